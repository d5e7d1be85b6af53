/*
 * Builds the header bar above the contacts list, with a search button that reveals a text field,
 * an add-contact button that opens the platform's contact-insert screen, and a filter button that
 * opens a ContactFilterPopup placed beside it. onCreateView finds the views, attaches the
 * listeners and then calls refreshPage(true); onResume calls it again. refreshPage builds an
 * Intent with all three visibility flags set and passes it to applyActionBarButtons. Typed text
 * goes into a static field so a recreated header can refill the field, and each real change is
 * broadcast with the new search string. onPause closes the popup.
 */
package app.history.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import contacts.ContactFilterPopup;

import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import logging.Logger;

/**
 * Header of the contacts container with the search, add contact and filter contact buttons.
 * Use the {@link ContainerHeaderFragment#newInstance} factory method to create an instance of this
 * fragment.
 */
public class ContainerHeaderFragment extends BaseFragment {


    /**
     * Static, so the last typed query outlives any single instance and is shared by all of them.
     * The text watcher writes it on every edit, and applyActionBarButtons reads it back to refill
     * the field.
     */
    private static String searchText;

    private ImageButton searchButton;
    private EditText searchInput;
    private ImageButton addContactButton;
    private ImageButton filterContactButton;

    /**
     * Created in onCreateView and dismissed in onPause, so onPause depends on onCreateView having
     * run first.
     */
    private ContactFilterPopup filterPopup;
    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ContainerHeaderFragment.
     */
    public static final ContainerHeaderFragment newInstance() {
        Logger.debug("CONTAINER", "ContainerHeaderFragment > newInstance");

        ContainerHeaderFragment fragment = new ContainerHeaderFragment();

        return fragment;
    }

    public ContainerHeaderFragment() {
        Logger.debug("CONTAINER", "Constructor Container Footer Fragment");
    }

    /**
     *
     * @param fragmentIntent intent containing options of ActionBar Buttons
     *
     */
    private void applyActionBarButtons(final Intent fragmentIntent)
    {

        // A null intent only logs an error and returns, leaving every button as it was.
        if (fragmentIntent == null)
        {
            Logger.error("MobileVOIP", "Missing intent for showing ActionBar Buttons");
            return;
        }

        // Each flag defaults to false, so a missing extra hides the matching button.
        Boolean searchButtonVisible = fragmentIntent.getBooleanExtra("SearchButtonVisible", false);
        Boolean addContactButtonVisible = fragmentIntent.getBooleanExtra("AddContactButtonVisible", false);
        Boolean filterContactButtonVisible = fragmentIntent.getBooleanExtra("FilterContactButtonVisible", false);


        // The field starts hidden here, and the search branch below shows it again only when saved
        // text exists.
        searchInput.setVisibility(View.GONE);

        Logger.debug("CONTAINER", "[" + this.getClass().getName() + "] > showActionBarButtons() > " +
                "search: " + Boolean.toString(searchButtonVisible) +
                ", add contact: " + Boolean.toString(addContactButtonVisible) +
                ", filter contact: " + Boolean.toString(filterContactButtonVisible));

        // Example: with saved text "ann" the field is filled and shown; with null or "" it stays
        // hidden and only the button appears.
        if(searchButtonVisible)
        {
            searchButton.setVisibility(View.VISIBLE);

            String seaText = this.searchText;
            Logger.info("SEARCH", "SearchText: " + seaText);
            if (seaText != null && seaText.length() != 0){
                // setText fires the TextWatcher below, which broadcasts again only if the new text
                // differs from what the field held.
                searchInput.setText(seaText);
                searchInput.setVisibility(View.VISIBLE);
            }
            else
            {
                searchInput.setVisibility(View.GONE);
            }
        }
        else
        {
            // When search is not offered, the module's contact filter is reset to the empty
            // string.
            this.getApp().paymentModule.setContactFilter("");
            searchButton.setVisibility(View.GONE);
        }

        if (addContactButtonVisible)
        {
            addContactButton.setVisibility(View.VISIBLE);
        }
        else
        {
            addContactButton.setVisibility(View.GONE);
        }

        if (filterContactButtonVisible)
        {
            filterContactButton.setVisibility(View.VISIBLE);
        }
        else
        {
            filterContactButton.setVisibility(View.GONE);
        }
    }

    public static int getLayoutIds()
    {
        return R.layout.fragment_container_header;
    }

    /**
     * True only when the field exists and holds at least one character. It is false before
     * onCreateView has assigned searchInput.
     */
    public boolean hasSearchText()
    {
        boolean bHasText = false;
        if (searchInput != null)
        {
            Editable eText = searchInput.getText();
            if (eText != null)
            {
                bHasText = !eText.toString().isEmpty();
            }
        }

        return bHasText;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {




        // Inflate the layout for this fragment
        View rootView = inflater.inflate(getLayoutIds(), container, false);

        this.searchButton = (ImageButton) rootView.findViewById(R.id.imagebuttonsearch);
        this.searchButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));



        this.searchInput = (EditText) rootView.findViewById(R.id.edittextsearchinput);

        this.searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("CONTAINER", "[" + getClass().getName() + "] > onClick() -> Search Contact");
                // The field is revealed and given focus. That focus change runs the listener
                // below, which opens the soft keyboard.
                searchInput.setVisibility(View.VISIBLE);

                searchInput.requestFocus();
                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Contacts),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SearchContact),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
            }
        });

        this.searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On losing focus, an empty field is hidden again, while a field with text stays
                // visible so the active query remains on screen. The keyboard is closed either
                // way.
                if(!hasFocus) {
                    searchInput.clearFocus();
                    if (searchInput.getText() == null || searchInput.getText().length() == 0)
                    {
                        searchInput.setVisibility(View.GONE);
                    }
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
                else
                {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        this.searchInput.addTextChangedListener(new TextWatcher() {

            // Holds the text captured in beforeTextChanged, so afterTextChanged can compare the
            // old and new content of the same edit.
            String previousText = "";
            @Override

            public void afterTextChanged(Editable s) {
                Logger.debug("CONTAINER", "[" + getClass().getName() + "] > afterTextChanged() -> old: '" + previousText + "', new: '" + s.toString() + "'");
                // The static query is updated on every callback, even when the content did not
                // change.
                searchText = s.toString();

                // A broadcast is sent only on a real change. Example: setting "ann" over "ann"
                // sends nothing, but "ann" to "anna" sends SearchText "anna" with UpdateContacts
                // true.
                if (previousText.compareTo(s.toString()) != 0){
                    Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED");
                    intent.putExtra("UpdateContacts", true);
                    intent.putExtra("SearchText", s.toString());

                    getBaseActivity().sendBroadcast(intent);
                }


            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The platform calls this before each edit, so previousText holds the content as
                // it was before that edit.
                previousText = s.toString();
                Logger.debug("CONTAINER", "[" + getClass().getName() + "] > beforeTextChanged() -> s: '" + s + "' count: " + count + ", after: " + after);
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logger.debug("CONTAINER", "[" + getClass().getName() + "] > onTextChanged() -> s: '" + s + "' before: " + before + ", count: " + count);
            }
        });

        this.addContactButton = (ImageButton) rootView.findViewById(R.id.imagebuttoncontactadd);
        this.addContactButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));
        this.addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("CONTAINER", "[" + getClass().getName() + "] > onClick() -> Add Contact");


                // Direct user to create a new contact on Android..
                Intent createNewContact = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);

                // This checks first whether any activity resolves ACTION_INSERT on the contacts
                // URI. If none does, the error toast is shown without trying to launch.
                if (BaseActivity.canHandleIntent(getBaseActivity(), createNewContact))
                {
                     // startActivity can still throw ActivityNotFoundException. That case shows
                     // the same message, with 1 instead of 0 as the second toast argument.
                     try
                     {
                         mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Contacts),
                                 getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_AddContact),
                                 getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                 1L);

                         getBaseActivity().startActivity(createNewContact);
                     }
                     catch (ActivityNotFoundException ex)
                     {
                         // Show no contact manager error
                         getApp().userAccountListener.showToast(getBaseResources().getString(R.string.AppUserControl_OpenCreateNewContactWizardFailed), 1, 0);
                     }
                }
                else
                {
                    // Show no contact manager error
                    getApp().userAccountListener.showToast(getBaseResources().getString(R.string.AppUserControl_OpenCreateNewContactWizardFailed), 0, 0);
                }
            }
        });

        // A new popup is created each time the view is created and is bound to the base activity.
        this.filterPopup = ContactFilterPopup.create(getBaseActivity());

        this.filterContactButton = (ImageButton) rootView.findViewById(R.id.imagebuttoncontactfilter);
        this.filterContactButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));
        this.filterContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Logger.debug("CONTAINER", "[" + getClass().getName() + "] > onClick() -> Filter Contact");
                // Opening the filter clears the query and hides the field. If text was present,
                // the watcher then broadcasts an empty SearchText.
                searchInput.setText("");
                searchInput.setVisibility(View.GONE);

                int[] location = new int[2];
                int statubarHeight = getStatusBarHeight();

                // location receives the button's x at index 0 and its y at index 1, in screen
                // coordinates.
                view.getLocationOnScreen(location);


                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Contacts),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ContactsFilter),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);

                // Example: a 48×48 button at (600, 120) with a 24-pixel status bar gives show(96,
                // 648, 48, navigation height). The vertical position is measured below the status
                // bar, and the horizontal one is the button's right edge.
                filterPopup.show(
                        location[1] - statubarHeight,
                        location[0] + view.getWidth(),
                        view.getHeight(),
                        getNavigationBarHeight()
                );

            }
        });

        // This must follow the view lookups above, because applyActionBarButtons uses searchInput
        // and all three buttons.
        this.refreshPage(true);
        return rootView;
    }



    @Override
    public void onPause() {
        super.onPause();

        Logger.debug("CONTAINER", "[" + this.getClass().getName() + "] >>>>>>>>  onPause() > ");
        // Any open filter popup is closed when the fragment pauses.
        this.filterPopup.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();


        Logger.debug("CONTAINER", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() > ");
        // Running the refresh again on resume reapplies the button flags and restores any saved
        // query into the field.
        this.refreshPage(true);
    }

    @Override
    public void refreshPage(boolean bForceRefresh) {
        // Only a forced refresh does anything. With false, the method returns before the base
        // class is called.
        if(bForceRefresh == false)
            return;

        super.refreshPage(bForceRefresh);

        // The intent is never sent. It only carries the flags into applyActionBarButtons, and here
        // all three buttons are set to visible.
        Intent intent = new Intent();
        intent.putExtra("ShowActionBarButtons", true);
        intent.putExtra("SearchButtonVisible", true);
        intent.putExtra("AddContactButtonVisible", true);
        intent.putExtra("FilterContactButtonVisible", true);
        this.applyActionBarButtons(intent);
    }
}
