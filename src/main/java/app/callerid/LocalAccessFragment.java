/*
 * Runs a seven-page setup wizard for local-access calling inside a ViewFlipper, collects the
 * user's own phone number and, on finish, can start a call to a receiver passed in the arguments.
 * onCreateView inflates the layout, caches the views in fields, hands the flipper to the static
 * WizardNavigator and wires every page button to a WizardNavigator.showStep jump. onResume then
 * fills those cached views: the receiver row, the SIM and network country names, and an intro text
 * that depends on the account's permission check. The number typed on page 3 goes through
 * applyEnteredNumber into phoneNumberValue, and finishWizard later reads it from there to extend
 * the account's phone list. onCreateView must therefore run before onResume and before any
 * navigation, since both use the cached views and the static flipper.
 */
package app.callerid;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.security.InvalidParameterException;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;

import app.common.AccountView;
import app.common.AppSettingsStore;

public class LocalAccessFragment extends BaseFragment {
    /**
     * Sets the title later pushed to the action bar in onResume. It also gives a new fragment an
     * empty argument bundle, so a caller can put a receiver number into getArguments() without
     * creating one. If nothing is added, getString("phonenumber") returns null in onResume and the
     * receiver row stays hidden.
     */
    public LocalAccessFragment() {
        super();
        mTitle = "Local Access";

        if (getArguments() == null) {
            setArguments(new Bundle());
        }
    }

    /**
     * Reads the number from phoneNumberValue, which applyEnteredNumber fills, and does nothing
     * when it is empty. It builds an array one longer than the account's current list, copies
     * every existing entry and puts the new number last as a Mobile entry. For example, with 2
     * stored numbers the new array has 3 slots and slot 2 holds the new one. If an identical
     * number is already stored, it returns without writing anything.
     */
    private void addPhoneNumber() {
        String inPhoneNumber = phoneNumberValue.getText().toString();
        if (inPhoneNumber.isEmpty()) {
            return;
        }
        // The lock is taken before the try, so the finally block releases it on every exit,
        // including the early return on a duplicate.
        CLock.getInstance().myLock();
        logging.DebugLog.enter();
        try {
            UserAccount.PhoneNumberInfo numberInfo = this.getApp().userAccountListener.getPhoneNumberInfo();

            // add it as a new phone number
            int oldNumbers = numberInfo.phoneVerifyInfoList.size();
            // newNumbers is always oldNumbers + 1, so index oldNumbers is the single free slot for
            // the new entry.
            int newNumbers = oldNumbers + 1;
            UserAccount.PhoneInfo[] phoneInfo = new UserAccount.PhoneInfo[newNumbers];

            // Each existing entry is compared before it is copied. The comparison is an exact
            // string match, so the same number written with a different prefix counts as new.
            for (int i = 0; i < phoneInfo.length; ++i) {
                if (i == oldNumbers) {
                    phoneInfo[i] = new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Mobile, inPhoneNumber);
                } else {
                    if (inPhoneNumber.equals(numberInfo.phoneVerifyInfoList.get(i).phoneInfo.phoneNr))
                        return;

                    phoneInfo[i] = numberInfo.phoneVerifyInfoList.get(i).phoneInfo;
                }
            }

            // phoneInfo[oldNumbers] is the newly added entry, so the log shows the number being
            // appended.
            logging.Logger.debug("LOCALACCESS", "[LocalAccessFragment::addPhoneNumber]  getApp().mUserControl.SetPhoneNumbers()[" + newNumbers + "], number[" + oldNumbers + "]: " + phoneInfo[oldNumbers].phoneNr);
            // Replaces the account's whole phone list with the extended array rather than adding
            // one item.
            this.getApp().userAccountListener.setPhoneNumbers(phoneInfo, false);
        } finally {
            logging.DebugLog.leave();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Accepts the edit text only when it has more than 2 characters: "123" passes, "12" does not.
     * On success it stores the text as the own number and copies it into phoneNumberValue for
     * addPhoneNumber and the summary page. On failure it shows a toast and returns false, so the
     * caller does not advance.
     */
    private boolean applyEnteredNumber() {
        if (phoneNumberEdit.getText().length() > 2) {
            getApp().callListener.setOwnNumber(phoneNumberEdit.getText().toString());
            phoneNumberValue.setText(phoneNumberEdit.getText());
            return true;
        }

        Toast.makeText(getActivity().getApplicationContext(), R.string.LocalAccessActivity_AskForValidPhoneNumberWizard, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Hides the keyboard first, because the phone number field may still hold focus. It then adds
     * the number to the account, thanks the user, marks the wizard completed and records an
     * analytics event. A call is placed only when inCallAfterWizard is set and the receiver text
     * is not empty. When the CALL_PHONE permission has to be requested, it returns before removing
     * the fragment, so the wizard stays on screen.
     */
    private void finishWizard(boolean inCallAfterWizard) {
        InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(phoneNumberEdit.getWindowToken(), 0);

        // Add the phone number to the account
        addPhoneNumber();

        // end wizard
        this.getApp().userAccountListener.showToast(this.getBaseResources().getString(R.string.LocalAccessActivity_ThankLocalAccessWizard), 1, 0);
        this.getApp().callListener.setWizardCompleted();
        mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LocalAccess),
                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LocalAccessEndWizard),
                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                1L);

        // Place the call if requested
        if (inCallAfterWizard && receiverValue.getText().toString().isEmpty() == false) {
            final BaseActivity baseActivity = getBaseActivity();
            // Below Android M, permissions are granted at install time, so the runtime check is
            // skipped and the call goes straight through.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && baseActivity != null) {
                if (ContextCompat.checkSelfPermission(baseActivity, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                    logging.Logger.error("PERMISSION", "[" + getClass().getName() + "] wizardFinished() -> We've not been granted the CALL_PHONE permission  -> requestPermissions()");
                    // Stores this fragment on the activity before the request with code 7 is sent.
                    // placeCall issues the same startLocalAccess call that this branch skips.
                    baseActivity.currentFragment = this;
                    ActivityCompat.requestPermissions(baseActivity, new String[]{android.Manifest.permission.CALL_PHONE}, 7);
                    return;
                }
            }

            this.getApp().callListener.startLocalAccess(getBaseActivity(), receiverValue.getText().toString(), "");
        }

        // Close this fragment
        logging.Logger.debug("FRAGMENT", String.format(Locale.US, "Removing LocalAccessFragment with tag %s", this.getFragmentTag()));
        // Removes this fragment from the activity by its own tag once the wizard is done or the
        // call has started.
        this.getBaseActivity().popFragmentsByName(this.getFragmentTag());
    }

    /**
     * Static so the layout id is available without an instance. onCreateView inflates it.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_localaccess_wizard;
    }

    /**
     * Its children, in order, are the pages whose positions WizardNavigator.Step indexes.
     */
    ViewFlipper viewFlipper;

    RelativeLayout headerF1Layout;
    RelativeLayout headerF2Layout;
    RelativeLayout headerF3Layout;
    RelativeLayout headerF4Layout;
    RelativeLayout headerF5Layout;
    RelativeLayout headerF6Layout;

    Button getStartedButton;
    TextView moreInfoText;

    Button backButton;
    TextView descriptionText;
    ImageView explainedImage;

    Button previousButtonF3;
    Button nextButtonF3;
    EditText phoneNumberEdit;

    Button previousButtonF4;
    Button nextButtonF4;
    TextView simCountryText;

    Button previousButtonF5;
    Button nextButtonF5;
    TextView callingCountryText;
    Button previousButtonF6;
    Button finishButton;

    ImageView callImage;
    TextView receiverValue;
    TextView receiverLabel;
    TextView phoneNumberValue;
    TextView simCountryValue;
    TextView callCountryValue;
    TextView howDescriptionText;

    View rootView;
    /**
     * Boxed, and unboxed by the == false test in prefillPhoneNumber. onResume sets it to FALSE
     * before any button can reach that test. Once it is TRUE, the SIM-number dialog is not shown
     * again until the next resume.
     */
    Boolean phoneNumberPrompted;

    /**
     * Reads the SIM's line number only on Android M or later with READ_PHONE_STATE granted;
     * otherwise fromSim stays null. A stored own number longer than 1 character wins and is placed
     * in the edit field. If a different, non-empty SIM number exists, the user is asked once
     * whether to use it instead. With no stored number, a SIM number is filled in silently. Any
     * Throwable is logged and swallowed, so the caller still moves to the next page.
     */
    protected void prefillPhoneNumber() {
        try {
            String fromSim = null;

            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && getBaseActivity() != null) {
                if (ContextCompat.checkSelfPermission(getBaseActivity(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    final TelephonyManager telephonyManager = ((TelephonyManager) getBaseActivity().getSystemService(Context.TELEPHONY_SERVICE));
                    fromSim = telephonyManager.getLine1Number();
                }
            }

            // Example: a stored "0612" and a SIM value "+31612" differ under compareTo, so the
            // dialog is offered on the first call after a resume.
            if (getApp().callListener.getOwnNumber().length() > 1) {
                phoneNumberEdit.setText(getApp().callListener.getOwnNumber());

                // We have a stored phone number, and it's not the same as the one on the SIM:
                // Ask whether to use the number from the SIM instead.
                if (fromSim != null && fromSim.length() > 0 &&
                        getApp().callListener.getOwnNumber().compareTo(fromSim) != 0 && phoneNumberPrompted == false) {
                    phoneNumberPrompted = Boolean.TRUE;

                    // A final copy is needed because the anonymous click listener captures it.
                    final String simNumber = fromSim;

                    getApp().userAccountListener.showDialog(
                            getResources().getString(R.string.LocalAccessActivity_UseSimPhoneNumber),
                            String.format(Locale.US, getResources().getString(R.string.LocalAccessActivity_HelpText), fromSim),
                            new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextYes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the edit field changes here. The own number is updated
                                    // later, when applyEnteredNumber runs on Next.
                                    phoneNumberEdit.setText(simNumber);
                                }
                            }),
                            new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextNo), null)
                    );
                }
            } else if (fromSim != null && fromSim.length() > 0) {
                // Marks the prompt as done, so a later call in the same resume takes no different
                // path for the SIM number.
                phoneNumberPrompted = Boolean.TRUE;
                phoneNumberEdit.setText(fromSim);
            }
        } catch (Throwable t) {
            logging.Logger.error("FRAGMENT", "Unable to get phone number, error: " + t.toString());
        }
    }

    /**
     * A static helper that moves the shared flipper from its current page to a target page, one
     * page at a time. setFlipper must have run before showStep, because showStep reads the static
     * flipper directly.
     */
    public static abstract class WizardNavigator {
        /**
         * The index of each constant must equal the position of its page among the flipper's
         * children, because showStep turns the difference between indexes into a number of page
         * moves.
         */
        private enum Step {
            LocalAccessSetupIntro(0),
            LocalAccessExplained(1),
            LocalAccessSetupStep1(2),
            LocalAccessSetupStep2(3),
            LocalAccessSetupStep3(4),
            LocalAccessSetupStep4(5),
            LocalAccessOverview(6);

            private final int index;

            Step(int index) {
                this.index = index;
            }

            /**
             * Maps a flipper child position back to a step. Any value outside 0..6 throws
             * InvalidParameterException, so a flipper with more than seven pages would make
             * showStep throw while showing one of the extra pages.
             */
            public static Step fromIndex(int index) {
                switch (index) {
                    case 0:
                        return LocalAccessSetupIntro;
                    case 1:
                        return LocalAccessExplained;
                    case 2:
                        return LocalAccessSetupStep1;
                    case 3:
                        return LocalAccessSetupStep2;
                    case 4:
                        return LocalAccessSetupStep3;
                    case 5:
                        return LocalAccessSetupStep4;
                    case 6:
                        return LocalAccessOverview;
                }

                throw new InvalidParameterException();
            }

            public int getIndex() {
                return index;
            }
        }

        /**
         * A static field, so it is shared by every instance of the fragment, and the latest
         * onCreateView call decides which flipper it points to.
         */
        static ViewFlipper flipper;

        static void setFlipper(ViewFlipper theFlipper) {
            flipper = theFlipper;
        }

        public static void showStep(Step step) {
            // A target beyond the flipper's last child is ignored instead of wrapping around.
            if (step.getIndex() >= flipper.getChildCount()) {
                return;
            }

            Step currentStep = Step.fromIndex(flipper.getDisplayedChild());

            // The sign of the difference gives the direction and its size gives the count. For
            // example, going from LocalAccessOverview (6) to LocalAccessSetupStep1 (2) gives -4,
            // so showPrevious runs four times.
            int numberOfSteps = step.index - currentStep.index;

            if (numberOfSteps < 0) {
                // The test reads the value before incrementing it, so the loop runs exactly
                // -numberOfSteps times. The decrementing loop below mirrors this for forward
                // moves.
                while (numberOfSteps++ < 0) {
                    flipper.showPrevious();
                }
            } else if (numberOfSteps > 0) {
                while (numberOfSteps-- > 0) {
                    flipper.showNext();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutIds(), container, false);

        // A click on the main container of the fragment should not propagate - eat it!
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        // The flipper has to be registered here, before any click handler can call showStep.
        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.layout_local_access_view_flipper);
        WizardNavigator.setFlipper(viewFlipper);

        // Tint the arrow drawables
        Drawable drawable = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_arrow_back_white_36dp);
        drawable.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        drawable = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_arrow_forward_white_36dp);
        drawable.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        // Page 2 - Description
        descriptionText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_what_description_f2);
        // The current call country is inserted into the explanatory text with Locale.US
        // formatting.
        String country = this.getApp().callListener.getCallCountry();
        String messageFormat = getResources().getString(R.string.LayoutLocalAccess_MoreInfoExplained);
        String message = String.format(Locale.US, messageFormat.toString(), country);
        descriptionText.setText(message);

        explainedImage = (ImageView) rootView.findViewById(R.id.layout_local_access_image_view_explained_f2);
        explainedImage.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));

        // Common page headers
        headerF1Layout = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f1);
        headerF2Layout = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f2);
        headerF3Layout = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f3);
        headerF4Layout = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f4);
        headerF5Layout = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f5);
        headerF6Layout = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f6);

        // Page 1 - Intro
        getStartedButton = (Button) rootView.findViewById(R.id.layout_local_access_button_get_started_f1);
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click does nothing unless the account may use local access. onResume also
                // hides this button when the permission check fails.
                if (getApp().userAccountListener.canPerformAction(AccountView.AccountAction.LocalAccess)) {
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LocalAccess),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LocalAccessStart),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1L);
                    // Prefills the number before page 3 is shown, so the SIM dialog, if any,
                    // appears over that page.
                    prefillPhoneNumber();
                    WizardNavigator.showStep(WizardNavigator.Step.LocalAccessSetupStep1);
                }
            }
        });

        // Information button
        moreInfoText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_more_information_f1);
        moreInfoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LocalAccess),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LocalAccessMoreInfo),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
                WizardNavigator.showStep(WizardNavigator.Step.LocalAccessExplained);
            }
        });

        // Page 2 - Back button
        backButton = (Button) rootView.findViewById(R.id.layout_local_access_button_back_f2);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WizardNavigator.showStep(WizardNavigator.Step.LocalAccessSetupIntro);
            }
        });

        // Page 3 - Buttons
        previousButtonF3 = (Button) rootView.findViewById(R.id.layout_local_access_button_previous_f3);
        previousButtonF3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WizardNavigator.showStep(WizardNavigator.Step.LocalAccessSetupIntro);
            }
        });

        nextButtonF3 = (Button) rootView.findViewById(R.id.layout_local_access_button_next_f3);
        nextButtonF3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves forward only when the entered number was accepted and stored.
                if (applyEnteredNumber()) {
                    WizardNavigator.showStep(WizardNavigator.Step.LocalAccessSetupStep2);
                }
            }
        });

        // Page 3 - Edit control
        phoneNumberEdit = (EditText) rootView.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3);
        // While the field has focus, the window pans so the field stays visible above the
        // keyboard. When focus leaves, the default mode is restored and the keyboard is hidden.
        phoneNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    ((InputMethodManager) LocalAccessFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(phoneNumberEdit, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
                    ((InputMethodManager) LocalAccessFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(phoneNumberEdit.getWindowToken(), 0);
                }
            }
        });

        // Page 4 - Buttons
        previousButtonF4 = (Button) rootView.findViewById(R.id.layout_local_access_button_previous_f4);
        previousButtonF4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prefills again before going back to page 3. Because applyEnteredNumber already
                // stored the entered number as the own number, the field shows that value.
                // phoneNumberPrompted stops the SIM dialog from coming back within the same
                // resume.
                prefillPhoneNumber();
                WizardNavigator.showStep(WizardNavigator.Step.LocalAccessSetupStep1);
            }
        });

        nextButtonF4 = (Button) rootView.findViewById(R.id.layout_local_access_button_next_f4);
        nextButtonF4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WizardNavigator.showStep(WizardNavigator.Step.LocalAccessSetupStep3);
            }
        });

        // Page 4 - SIM country
        simCountryText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_simcard_country_f4);

        // Page 5 - Buttons
        previousButtonF5 = (Button) rootView.findViewById(R.id.layout_local_access_button_previous_f5);
        previousButtonF5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WizardNavigator.showStep(WizardNavigator.Step.LocalAccessSetupStep2);
            }
        });

        nextButtonF5 = (Button) rootView.findViewById(R.id.layout_local_access_button_next_f5);
        nextButtonF5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WizardNavigator.showStep(WizardNavigator.Step.LocalAccessSetupStep4);
            }
        });

        // Page 5 - Calling country
        callingCountryText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_calling_country_f5);

        // Page 6 - Buttons
        previousButtonF6 = (Button) rootView.findViewById(R.id.layout_local_access_button_previous_f6);
        previousButtonF6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WizardNavigator.showStep(WizardNavigator.Step.LocalAccessSetupStep3);
            }
        });

        finishButton = (Button) rootView.findViewById(R.id.layout_local_access_button_finish_f5);
        // Finishing here and tapping the call image on the summary page both call
        // finishWizard(true). A call is placed only if a receiver number was supplied.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWizard(true);
            }
        });

        // Page 6 - Summary
        callImage = (ImageView) rootView.findViewById(R.id.layout_local_access_image_view_call_f6);
        callImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWizard(true);
            }
        });

        receiverValue = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_receiver_value_f6);
        receiverLabel = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_receiver_f6);
        phoneNumberValue = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_phonenumber_value_f6);
        simCountryValue = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_simcountry_value_f6);
        callCountryValue = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_callcountry_value_f6);

        // Introductory text
        howDescriptionText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_how_description_f1);

        // Closing goes through the activity's back handling instead of removing this fragment
        // directly.
        FloatingActionButton closeButton = (FloatingActionButton) rootView.findViewById(R.id.close_subview);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        return rootView;
    }

    /**
     * Runs after onCreateView, so every cached view is ready. It resets the SIM prompt flag and
     * rebuilds each value that depends on the arguments, the SIM or the account.
     */
    @Override
    public void onResume() {
        super.onResume();
        phoneNumberPrompted = Boolean.FALSE;

        Bundle arguments = getArguments();
        // Without a "phonenumber" argument, the receiver text is cleared. finishWizard then sees
        // an empty receiver and skips the call.
        if (arguments != null && arguments.getString("phonenumber") != null) {
            receiverValue.setText(arguments.getString("phonenumber"));
            receiverValue.setVisibility(View.VISIBLE);
            callImage.setVisibility(View.VISIBLE);
            receiverLabel.setVisibility(View.VISIBLE);
        } else {
            receiverValue.setText("");
            receiverValue.setVisibility(View.GONE);
            callImage.setVisibility(View.GONE);
            receiverLabel.setVisibility(View.GONE);
        }

        TelephonyManager manager = (TelephonyManager) getBaseActivity().getSystemService(Context.TELEPHONY_SERVICE);

        // The SIM's ISO country code is looked up in the configured country list. If no entry
        // matches, the call listener's own SIM country is shown instead; the network country below
        // works the same way.
        AppSettingsStore.Country entry = getApp().configStorage.getCountryByTwoCharCode(manager.getSimCountryIso());
        if (entry != null) {
            simCountryText.setText(entry.name);
            simCountryValue.setText(entry.name);
        }

        else {
            simCountryText.setText(getApp().callListener.getSimCountry());
            simCountryValue.setText(getApp().callListener.getSimCountry());
        }

        entry = getApp().configStorage.getCountryByTwoCharCode(manager.getNetworkCountryIso());
        if (entry != null) {
            callingCountryText.setText(entry.name);
            callCountryValue.setText(entry.name);
        }

        else {
            callingCountryText.setText(getApp().callListener.getCallCountry());
            callCountryValue.setText(getApp().callListener.getCallCountry());
        }

        AccountView.RegistrationInfo registrationInfo = new AccountView.RegistrationInfo();
        // When the check fails, its reason is returned in registrationInfo.username. Matching the
        // no-phone-country reason string selects the no-SIM message; any other reason selects the
        // general apology. Either way the get-started button is hidden, so the wizard cannot
        // begin.
        if (!getApp().userAccountListener.checkPermission(AccountView.AccountAction.LocalAccess, registrationInfo)) {
            if (getResources().getString(R.string.AppUserControl_PermissionNoPhoneCountryReason).equals(registrationInfo.username)) {
                howDescriptionText.setText(R.string.LayoutLocalAccess_HowMessageNoSim);
            } else {
                howDescriptionText.setText(R.string.LayoutLocalAccess_HowMessageSorry);
            }
            getStartedButton.setVisibility(View.GONE);
        } else {
            howDescriptionText.setText(R.string.LayoutLocalAccess_HowMessage);
        }

        // Update the activity title
        getBaseActivity().getSupportActionBar().setTitle(mTitle);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Registers nothing of its own; it logs and leaves all registration to the base class.
     */
    @Override
    protected void registerBroadcastReceivers(final BroadcastSubscription receivers) {
        logging.Logger.info("FRAGMENT", "[LocalAccessFragment] - registerBroadcastReceivers: Register receivers");
        super.registerBroadcastReceivers(receivers);
    }

    /**
     * Starts a local-access call to whatever receiverValue holds right now. Unlike finishWizard,
     * it does not check the CALL_PHONE permission, test for an empty receiver or close the
     * fragment.
     */
    public void placeCall() {
        this.getApp().callListener.startLocalAccess(getBaseActivity(), receiverValue.getText().toString(), "");
    }
}
