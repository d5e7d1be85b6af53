/*
 * Runs an account sign-up screen with two panes: a provider list (main pane) and a form (detail
 * pane) for user name, password, e-mail, country and phone number. onResume picks a product id,
 * falling back to 253, and loads the provider list through the app's user-account listener. It
 * then fills fields from saved state, the SIM and the phone line. Broadcasts report provider-list
 * progress and, after the register button validates the form and calls createMvUser, the
 * registration outcome. State lives in fields that saveState mirrors into the arguments bundle and
 * restoreState reads back. Provider and account calls in onResume, onProviderListState and the
 * buy-credit action run between CLock myLock and myUnlock.
 */
package app.callerid;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.common.AccountView;
import app.common.AppUserControl;
import app.common.AppSettingsStore.Country;
import app.common.FeatureFlags;

import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.CountryTextView;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import shared.MobileVoip.ActivityBroadcastSubscription;
import shared.MobileVoip.AppDiagnostics;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

import logging.DebugLog;
import logging.Logger;
import providers.ProviderEntry;
import providers.ProviderRepository;

/**
 * The fragment is the token listener of its own country field, so onTokenAdded and onTokenRemoved
 * keep selectedCountry and the dial prefix in step with the single country token.
 */
public class RegistrationFragment extends BaseFragment implements TokenCompleteTextView.TokenListener<Country>
{
    /**
     * Raw list of AccountView.NamedItem entries from getProviderList. It is null until fetched,
     * and it stays null when the listener has none, which lets onResume show the loading state.
     */
    private ArrayList providers = null;
    /**
     * Set when onResume found no restored product id and applied the fixed default. It changes
     * back-button handling, hides the labels button while the list is shown and suppresses the
     * loading dialog.
     */
    private boolean defaultWxxSet = false;
    /**
     * Set when the list arrives while the default product is in use, so the provider help dialog
     * is deferred until the user reaches the list by the labels button or back.
     */
    private boolean displayProviderHint = false;
    /**
     * True from a Receiving state until resetRegistrationState. While it holds, the labels button
     * reopens the loading dialog and back from the list dismisses it.
     */
    private boolean waitingForResult = false;
    private Country selectedCountry = null;
    /**
     * Provider identity passed to createMvUser. A value of -1 means none chosen yet, and a -1
     * product id after restore makes onResume apply the default.
     */
    private int brandId = -1;
    private int productId = -1;
    private int wxxProductId = -1;
    /**
     * Display name of the chosen provider, used in the header title, the provider links and the
     * success message. Null or empty means no provider and fails validation.
     */
    private String label = null;
    /**
     * Restored values that onResume writes back into the fields; after that, saveState reads the
     * fields themselves, not these.
     */
    private String userName = null;
    private String phoneNumber = null;
    /**
     * Whether the form pane is shown instead of the list in portrait; it is a boxed Boolean, so
     * assignments autobox.
     */
    private Boolean detailVisible = false;

    public RegistrationFragment()
    {
        // Placeholder title, replaced from resources in onCreateView.
        mTitle = "Registration";

        // saveState stores into this bundle rather than into the one passed to
        // onSaveInstanceState, so the bundle must exist before the first pause.
        setArguments(new Bundle());                                                                 // Set empty argument list
    }

    /**
     * Static so the layout id is available without an instance; onCreateView inflates it.
     */
    public static int getLayoutIds()
    {
        return R.layout.fragment_register_label;
    }

    /**
     * Checks the form in a fixed order and stops at the first rule that fails, showing one warning
     * dialog for it and returning false. It returns true only when every rule passes.
     */
    private boolean validateInput()
    {
        if (label == null || label.length() == 0)
        {
            // Every rule uses the same dialog shape: a warning title, a message and only a
            // positive OK button with no action.
            getApp().userAccountListener.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForProvider),
                new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);

            return false;
        }

        if (userNameField.getText().toString().length() == 0)
        {
            getApp().userAccountListener.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForUsername),
                new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);

            return false;
        }

        // User name length must be 4 to 39 characters inclusive: 3 characters fails here and 40
        // fails the next check.
        if (userNameField.getText().toString().length() < 4)
        {
            getApp().userAccountListener.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForLongerUsername),
                new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);

            return false;
        }

        if (userNameField.getText().toString().length() > 39)
        {
            getApp().userAccountListener.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForShorterUsername),
                new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);

            return false;
        }

        // An empty password is caught here before the repeat comparison, so two empty fields never
        // count as matching.
        if (passwordField.getText().toString().length() == 0)
        {
            getApp().userAccountListener.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForPassword),
                new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);

            return false;
        }

        // Exact, case-sensitive comparison; the password watcher colours the repeat field using
        // the same comparison while the user types.
        if (passwordField.getText().toString().compareTo(repeatPasswordField.getText().toString()) != 0)
        {
            getApp().userAccountListener.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersDifferentPassword), new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
                null);

            return false;
        }

        if (emailField.getText().toString().length() == 0)
        {
            getApp().userAccountListener.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForEmail),
                new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);

            return false;
        }

        // Only a rough shape check: any text containing both an '@' and a '.' passes, wherever
        // they appear.
        if (!emailField.getText().toString().contains("@") || !emailField.getText().toString().contains("."))
        {
            getApp().userAccountListener.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersInvalidEmail),
                new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);

            return false;
        }

        // onTokenAdded never keeps a country without a dial code, so a null here also covers that
        // case.
        if (selectedCountry == null || selectedCountry.name == null)
        {
            getApp().userAccountListener.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_SelectYourCountryToast),
                new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);

            return false;
        }

        // A layout without the checkbox skips this rule.
        if ((termsCheckBox != null) && !termsCheckBox.isChecked())
        {
            getApp().userAccountListener.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAcceptTermsPolicy),
                new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);

            return false;
        }

        return true;
    }

    /**
     * Called when a provider-list or registration phase ends. It clears both the dialog and the
     * waiting flag so the labels button no longer reopens the loading dialog.
     */
    private void resetRegistrationState()
    {
        dismissProgressDialog();

        waitingForResult = false;
    }


    /**
     * The list click handler reads items from this adapter by position, so it must be set before
     * clicks arrive.
     */
    private ProviderAdapter providerAdapter;

    /**
     * Builds a fresh adapter on every call and gives the entry whose product matches selectedId
     * its own header. A null list clears the list view.
     */
    private void showProviders(ArrayList list, int selectedId)
    {
        if (list != null)
        {
            providerAdapter = new ProviderAdapter(getApp(), R.layout.listview_row_provider_item, list, selectedId);

            listView.setAdapter(providerAdapter);
            providerAdapter.notifyDataSetChanged();
        }
        else
        {
            listView.setAdapter(null );
        }
    }

    /**
     * Builds a provider's base web address, always ending with a slash so callers can append a
     * page name. Five labels are matched ignoring case: three map to fixed addresses and two to
     * the label with spaces removed plus a country-specific or network suffix. Any other label
     * uses its space-free text with .com, so a label "A B" gives the host part AB.
     */
    private String getProviderUrl(String label)
    {
        String url;

        if (label.compareToIgnoreCase("discountvoip uk") == 0)
        {
            url = "https://www.provider-one.example/";
        }
        else if (label.compareToIgnoreCase("voipcheapcom") == 0)
        {
            url = "https://www.provider-two.example/";
        }
        else if (label.compareToIgnoreCase("voipcheapuk") == 0)
        {
            url = "https://www.provider-three.example/";
        }
        else if (label.compareToIgnoreCase("sparvoip") == 0)
        {
            url = String.format(Locale.US,"https://www.%s.de/", label.replace(" ", ""));
        }
        else if (label.compareToIgnoreCase("nonoh") == 0)
        {
            url = String.format(Locale.US,"https://www.%s.net/", label.replace(" ", ""));
        }
        else
        {
            url = String.format(Locale.US,"https://www.%s.com/", label.replace(" ", ""));
        }

        return url;
    }

    /**
     * Nulling the field makes the next showLoadingDialog or setRegistrationProgress build a new
     * dialog instead of reusing one that was dismissed.
     */
    private void dismissProgressDialog()
    {
        if (progressDialog != null)
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            progressDialog = null;
        }
    }

    /**
     * Opens the provider's privacy page or terms page in a browser and logs an analytics event
     * carrying the label. A null or empty label is replaced by a fixed default before the address
     * is built.
     */
    private void openProviderLink(String label, boolean privacyPolicy)
    {
        if (label == null || label.isEmpty())
        {
            label = "defaultprovider";
        }

        Uri uri;

        if (privacyPolicy)
        {
            // getProviderUrl ends with a slash, so the page name is appended directly.
            uri = Uri.parse(getProviderUrl(label) + "privacy");

            mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_RegistrationPrivacyPolicy), label, 1L);
        }
        else
        {
            uri = Uri.parse(getProviderUrl(label) + "terms_of_use");

            mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_RegistrationTermOfUse), label, 1L);
        }

        Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);

        // Resolution is checked before starting. The catch still covers a handler that disappears
        // between the check and startActivity, and both failures show the same toast, centred
        // horizontally and 100 pixels below the top.
        if (BaseActivity.canHandleIntent(getBaseActivity(), myIntent))
        {
            try
            {
                myIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(myIntent);
            }
            catch (android.content.ActivityNotFoundException ignored)
            {
                Toast t = Toast.makeText(getBaseActivity(), getString(R.string.Global_DialogTitleWarning) + "\n\n" + getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
                t.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 100);
                t.show();
            }
        }
        else
        {
            Toast t = Toast.makeText(getBaseActivity(), getString(R.string.Global_DialogTitleWarning) + "\n\n" + getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
            t.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 100);
            t.show();
        }
    }

    /**
     * Reads the keys written by saveState. A missing Brand or Product defaults to 0, while a
     * missing WxxProduct defaults to -1, which onResume treats as no provider and replaces with
     * the default product.
     */
    private void restoreState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            detailVisible = savedInstanceState.getBoolean("DetailVisible", false);
            brandId = savedInstanceState.getInt("Brand");
            productId = savedInstanceState.getInt("Product");
            wxxProductId = savedInstanceState.getInt("WxxProduct", -1);
            label = savedInstanceState.getString("Label");
            userName = savedInstanceState.getString("UserName");
            phoneNumber = savedInstanceState.getString("PhoneNumber");
            // Country must be Serializable to round-trip through the bundle. A missing key yields
            // null, and onResume then derives the country from the SIM.
            selectedCountry = (Country) savedInstanceState.getSerializable("Country");
            defaultWxxSet = savedInstanceState.getBoolean("DefaultWxxSet");
            displayProviderHint = savedInstanceState.getBoolean("DisplayProviderHint");
        }
    }

    /**
     * Copies the current state into the arguments bundle, reading user name and phone number live
     * from the fields. It runs on pause and when instance state is saved, so the views must
     * already exist.
     */
    private void saveState()
    {
        Bundle b = getArguments();

        if (b != null)
        {
            // Focus in any form field means the user was in the form, so the form pane is forced
            // visible on restore even if the flag was false.
            if (headerTextView.hasFocus() || userNameField.hasFocus() || passwordField.hasFocus() || repeatPasswordField.hasFocus()
                    || phonePrefixField.hasFocus() || emailField.hasFocus() ||  phoneNumberField.hasFocus() || countryTextView.hasFocus())
            {
                detailVisible = true;
            }

            b.putBoolean("DetailVisible", detailVisible);
            b.putInt("Brand", brandId);
            b.putInt("Product", productId);
            b.putInt("WxxProduct", wxxProductId);
            b.putString("Label", label);
            b.putString("UserName", userNameField.getText().toString());
            b.putString("PhoneNumber", phoneNumberField.getText().toString());
            b.putSerializable("Country", selectedCountry);
            b.putBoolean("DefaultWxxSet", defaultWxxSet);
            b.putBoolean("DisplayProviderHint", displayProviderHint);
        }
    }

    /**
     * Resolves brand, product and label for the current wxxProductId, first from the loaded
     * provider list, stopping at the first match. Only if that finds nothing does it search the
     * provider repository. The repository loop does not break, so among several matching entries
     * the last one wins. The header title changes only when a non-empty label results.
     */
    private void updateSelectedProvider()
    {
        boolean matched = false;

        if (providers != null)
        {
            for (Iterator<AccountView.NamedItem> iter = providers.iterator(); iter.hasNext(); )
            {
                AccountView.NamedItem entry = iter.next();

                if (entry.wxxProduct == wxxProductId)
                {
                    // Match found

                    brandId = entry.brand;
                    productId = entry.product;
                    wxxProductId = entry.wxxProduct;
                    label = entry.name;
                    matched = true;

                    break;
                }
            }
        }

        if (!matched)
        {
            // Fall back to the provider repository

            for (Iterator<ProviderEntry> iter = ProviderRepository.getInstance().getProviders().iterator(); iter.hasNext(); )
            {
                ProviderEntry item = iter.next();

                if (item.getWxxProduct() == wxxProductId)
                {
                    // Match found

                    brandId = item.getBrand();
                    productId = item.getProduct();
                    wxxProductId = item.getWxxProduct();
                    label = item.getLabel();
                }
            }
        }

        if (label != null && label.compareToIgnoreCase("") != 0)
        {
            headerTextView.setText(String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_RegistrationTitle), label));
        }
    }

    /**
     * Shows exactly one pane. With the default product in use, the labels button is visible only
     * in the form, where it leads back to the list. Nothing happens if either pane is missing from
     * the layout.
     */
    private void updatePaneVisibility()
    {
        if (mainPane != null && detailPane != null)
        {
            if (!detailVisible)
            {
                mainPane.setVisibility(View.VISIBLE);
                detailPane.setVisibility(View.GONE);

                if (defaultWxxSet && labelsButton != null)
                {
                    labelsButton.setVisibility(View.GONE);
                }
            }
            else
            {
                mainPane.setVisibility(View.GONE);
                detailPane.setVisibility(View.VISIBLE);

                if (defaultWxxSet && labelsButton != null)
                {
                    labelsButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * With true, it only records that a provider list is pending and shows the loading dialog
     * unless the default product is active. With false, it shows the registration wait dialog. The
     * dialog field is shared with showLoadingDialog, so an existing loading dialog is reused and
     * only its message changes.
     */
    private void setRegistrationProgress(boolean waitForResult)
    {
        if (waitForResult)
        {
            waitingForResult = true;

            if (!defaultWxxSet)
            {
                showLoadingDialog();
            }
        }
        else
        {
            if (progressDialog == null)
            {
                progressDialog = new ProgressDialog(getContext(), R.style.AlertDialogCustom);
                progressDialog.setTitle(getBaseResources().getString(R.string.hello));
                progressDialog.setMessage(getBaseResources().getString(R.string.RegistrationActivity_ProgressBarWaitRegistrationMessage));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                // The user can cancel with back but not by tapping outside the dialog.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }

            if (!progressDialog.isShowing())
            {
                progressDialog.show();
            }

            // The message is set again because a reused dialog may still carry the loading text.
            progressDialog.setMessage(getResources().getString(R.string.RegistrationActivity_ProgressBarWaitRegistrationMessage));
        }
    }

    /**
     * Same construction as the registration branch above, but with the loading message. An
     * existing dialog of either kind is reused and shown again.
     */
    private void showLoadingDialog()
    {
        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(getContext(), R.style.AlertDialogCustom);
            progressDialog.setTitle(getBaseResources().getString(R.string.hello));
            progressDialog.setMessage(getBaseResources().getString(R.string.SelectLabelActivity_ShowProgressLoadingMessage));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        if (!progressDialog.isShowing())
        {
            progressDialog.show();
        }

        progressDialog.setMessage(getResources().getString(R.string.SelectLabelActivity_ShowProgressLoadingMessage));
    }

    private void showProviderHelp()
    {
        String title = getResources().getString(R.string.RegistrationActivity_Hint);
        // The help text is formatted with the application name. Only the second, negative dialog
        // button is given.
        String message = String.format(getResources().getString(R.string.RegistrationActivity_ProviderHelp), getApp().getAppName ());
        String cancel = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Ok);

        getApp().userAccountListener.showDialog(title, message, null, new AccountView.TwoButtonDialog.DialogButton(cancel, null));
    }

    /**
     * Returns true when the press was used to switch panes and false to let the host handle it.
     * Only portrait is handled, where one pane is visible at a time. With the default product,
     * back from the list opens the form. Otherwise back from the form returns to the list and may
     * show the deferred provider help.
     */
    @Override
    public boolean onBackPressed()
    {
        Boolean handled = false;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if (defaultWxxSet)
            {
                if (!detailVisible)
                {
                    if (waitingForResult)
                    {
                        // Without this, the loading dialog would stay over the form.
                        dismissProgressDialog();
                    }

                    mainPane.setVisibility(View.GONE);
                    detailPane.setVisibility(View.VISIBLE);
                    handled = true;
                    detailVisible = handled;
                }
            }
            else
            {
                if (detailVisible)
                {
                    mainPane.setVisibility(View.VISIBLE);
                    detailPane.setVisibility(View.GONE);
                    // handled is used first to clear detailVisible and is then set to true as the
                    // return value.
                    handled = false;
                    detailVisible = handled;

                    if (displayProviderHint)
                    {
                        showProviderHelp();
                    }

                    handled = true;
                }
            }
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A null savedInstanceState means a fresh start, so nothing is restored even though the
        // constructor's arguments bundle exists.
        Bundle arguments = savedInstanceState;

        // When recreated, the state is restored from the arguments written by saveState()
        if (arguments != null)
        {
            // On recreation the values come from the arguments bundle, not from savedInstanceState
            // itself.
            arguments = getArguments();
        }

        if (arguments != null)
        {
            restoreState(arguments);
        }
    }

    /**
     * View references set in onCreateView. The handlers and the state methods use them without
     * null checks, except labelsButton and, in validateInput, termsCheckBox.
     */
    private EditText userNameField;
    private EditText passwordField;
    private EditText repeatPasswordField;
    private EditText emailField;
    private EditText phonePrefixField;
    private EditText phoneNumberField;
    private CheckBox termsCheckBox;
    private TextView termsTextView;
    private TextView policyTextView;
    private CountryTextView countryTextView;
    private TextView headerTextView;
    private ListView listView;
    /**
     * A single dialog is shared by the loading and the registration-wait states.
     */
    private ProgressDialog progressDialog;
    private Button registerButton;
    private Button labelsButton;
    private Button ratesButton;
    private View mainPane;
    private View detailPane;

    /**
     * Inflates the layout, wires every listener and pre-fills the e-mail field. Restored values
     * are applied afterwards in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        DebugLog.debug(this, "onCreateView - Start");

        mTitle = getResources().getString(R.string.register_fragment_title);

        View view = inflater.inflate(getLayoutIds(), container, false);

        // Swallow clicks on the fragment background
        view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View p1)
            {
            }});

        listView = view.findViewById(R.id.ListViewSelectLabel);
        mainPane = view.findViewById(R.id.main_pane);
        detailPane = view.findViewById(R.id.detail_pane);

        // Choosing a provider copies its identity into the fields that registration uses and, in
        // portrait, switches to the form.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
            {
                AccountView.NamedItem item = providerAdapter.getItem(position);
                brandId = item.brand;
                productId = item.product;
                wxxProductId = item.wxxProduct;
                label = item.name;

                // The analytics event is sent only for a non-empty label.
                if (label != null && label.compareToIgnoreCase("") != 0)
                {
                    headerTextView.setText(String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_RegistrationTitle), label));

                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_RegistrationLabelSelected), label, 1L);
                }

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    mainPane.setVisibility(View.GONE);
                    detailPane.setVisibility(View.VISIBLE);
                    detailVisible = true;
                }
            }
        });

        // Get references to views
        headerTextView = view.findViewById(R.id.RegistrationTextViewHeader);
        userNameField = view.findViewById(R.id.RegistrationEditTextUserName);
        passwordField = view.findViewById(R.id.RegistrationEditTextPassword);
        repeatPasswordField = view.findViewById(R.id.RegistrationEditTextRepeatPassword);
        // One watcher on both fields recolours the repeat field whenever either field changes.
        passwordField.addTextChangedListener(passwordWatcher);
        repeatPasswordField.addTextChangedListener(passwordWatcher);
        emailField = view.findViewById(R.id.RegistrationEditTextEmail);
        countryTextView = view.findViewById(R.id.textview_registration_country);

        // Use the first Google account whose name is an e-mail address

        Pattern emailPattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        final AccountManager manager = AccountManager.get(getApp());
        // An empty array leaves the e-mail field blank.
        final Account[] accounts = manager.getAccountsByType("com.google");

        for (Account account : accounts)
        {
            if(emailPattern.matcher(account.name).matches())
            {
                emailField.setText(account.name, TextView.BufferType.EDITABLE);
                break;
            }
        }

        // Exactly one country token and no duplicates. Suggestions start after one typed
        // character, and the token listener keeps selectedCountry up to date.
        countryTextView.allowCollapse(true);
        countryTextView.allowDuplicates(false);
        countryTextView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        countryTextView.setTokenLimit(1);
        countryTextView.setTokenListener(this);
        countryTextView.setThreshold(1);
        countryTextView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence p1, int p2, int p3, int p4)
            {
                // Every text change sends COUNTRY_CHANGED, which this fragment's own subscription
                // answers by refreshing the country view.
                Intent countryChanged = new Intent("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED");
                getBaseActivity().sendBroadcast(countryChanged);
            }

            @Override
            public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4)
            {
            }

            @Override
            public void afterTextChanged(Editable p1)
            {
            }
        });

        phonePrefixField = view.findViewById(R.id.RegistrationEditTextPhoneNumberPrefix);
        phoneNumberField = view.findViewById(R.id.RegistrationEditTextPhoneNumber);

        termsCheckBox = view.findViewById(R.id.checkBoxTermsPolicy);
        // Ticking the box enables registration and commits autofill data; unticking disables
        // registration and cancels autofill. The keyboard is hidden in both cases.
        termsCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AutofillManager afm = null;

                // Any failure here, such as a missing view, is ignored so that the button state
                // still updates below.
                try
                {
                    // AutofillManager exists only from Android O, so afm stays null on older
                    // versions and the autofill calls are skipped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        afm = requireContext().getSystemService(AutofillManager.class);
                    }

                    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
                catch (Exception ignored)
                {
                }

                if (termsCheckBox.isChecked())
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && afm != null)
                    {
                        afm.commit();
                    }

                    registerButton.setEnabled(true);
                }
                else
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && afm != null)
                    {
                        afm.cancel();
                    }

                    registerButton.setEnabled(false);
                }
            }
        });

        termsTextView = view.findViewById(R.id.textViewTerms);
        termsTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View p1)
            {
                openProviderLink(label, false);
            }
        });

        policyTextView = view.findViewById(R.id.textViewPolicy);
        policyTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View p1)
            {
                openProviderLink(label, true);
            }
        });

        registerButton = view.findViewById(R.id.RegistrationButtonRegister);
        registerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Validation runs first. On success the phone number is normalised, the request is
                // sent and the wait dialog stays until the REGISTRATION broadcast arrives.
                if (validateInput())
                {
                    // Register account

                    String phoneNumberOk = "";

                    // An empty number stays empty. Otherwise the dial prefix is added unless it is
                    // already present: prefix +49 and number 301234 give +49301234, while
                    // +49301234 is kept as typed. An empty prefix matches every number, so the
                    // number is then sent unchanged.
                    if (!phoneNumberField.getText().toString().contentEquals(""))
                    {
                        if (phoneNumberField.getText().toString().startsWith(phonePrefixField.getText().toString()))
                        {
                            phoneNumberOk = phoneNumberField.getText().toString();
                        }
                        else
                        {
                            phoneNumberOk = phonePrefixField.getText().toString() + phoneNumberField.getText().toString();
                        }
                    }

                    // selectedCountry is non-null here because validateInput rejects a missing
                    // country.
                    getApp().userAccountListener.createMvUser(wxxProductId, productId, brandId, userNameField.getText().toString(), passwordField.getText().toString(), selectedCountry.code,
                            emailField.getText().toString(), phoneNumberOk);

                    setRegistrationProgress(false);
                }
            }
        });

        ratesButton = view.findViewById(R.id.RegistrationButtonRates);
        ratesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the provider's rates page, using the same five special labels as
                // getProviderUrl but different paths. With no label, the ask-for-provider warning
                // is shown instead.
                if (label != null)
                {
                    Uri uri;

                    if (label.compareToIgnoreCase("discountvoip uk") == 0)
                    {
                        uri = Uri.parse("https://www.provider-one.example/rates");
                    }
                    else if (label.compareToIgnoreCase("voipcheapcom") == 0)
                    {
                        uri = Uri.parse("http://www.provider-two.example/mobile_info/");
                    }
                    else if (label.compareToIgnoreCase("voipcheapuk") == 0)
                    {
                        uri = Uri.parse("http://www.provider-three.example/mobile_info/");
                    }
                    else if (label.compareToIgnoreCase("sparvoip") == 0)
                    {
                        uri = Uri.parse(String.format(Locale.US,"http://www.%s.de/mobile_info/", label.replace(" ", "")));
                    }
                    else if (label.compareToIgnoreCase("nonoh") == 0)
                    {
                        uri = Uri.parse(String.format(Locale.US,"http://www.%s.net/mobile_info/", label.replace(" ", "")));
                    }
                    else
                    {
                        uri = Uri.parse(String.format(Locale.US,"http://www.%s.com/mobile_info/", label.replace(" ", "")));
                    }

                    Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);

                    if (BaseActivity.canHandleIntent(getBaseActivity(), myIntent))
                    {
                        try
                        {
                            // The event is tracked only once the intent is known to resolve.
                            mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_RegistrationRates), label, 1L);
                            myIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                            getBaseActivity().startActivity(myIntent);
                        }
                        catch (android.content.ActivityNotFoundException ignored)
                        {
                            getApp().userAccountListener.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.AppUserControl_OpenWebsiteFailed),
                                new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
                        }
                    }
                    else
                    {
                        getApp().userAccountListener.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.AppUserControl_OpenWebsiteFailed),
                            new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
                    }
                }
                else
                {
                    getApp().userAccountListener.showDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForProvider),
                        new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
                }
            }
        });

        labelsButton = view.findViewById(R.id.RegistrationButtonLabels);

        // Only some layouts contain the labels button.
        if (labelsButton != null)
        {
            labelsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Returns to the list. A pending list load reopens the loading dialog;
                    // otherwise any deferred provider hint is shown.
                    mainPane.setVisibility(View.VISIBLE);
                    detailPane.setVisibility(View.GONE);
                    detailVisible = false;

                    if (waitingForResult)
                    {
                        showLoadingDialog();
                    }
                    else if (displayProviderHint)
                    {
                        showProviderHelp();
                    }
                }
            });
        }

        DebugLog.debug(this, "onCreateView - End");

        return view;
    }

    /**
     * Cancels any pending provider-list request and stores the state into the arguments before the
     * fragment may be destroyed.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        getApp().userAccountListener.cancelProviderList();

        saveState();
    }

    /**
     * Restores or sets up the provider choice and the form. Order matters here: the default
     * product is applied before the list is fetched, and updateSelectedProvider runs after the
     * list is shown so it can resolve the label. Pre-filling the fields runs in a try block whose
     * failures are only logged.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        CLock.getInstance().myLock();

        if (wxxProductId == -1)
        {
            // Use the default Wxx product if none was restored

            wxxProductId = 253;
            // Starting in the form means the list is reached only through the labels button or
            // back.
            defaultWxxSet = true;
            detailVisible = true;
        }

        if (providers == null)
        {
            // Fetch provider list if not restored

            providers = getApp().userAccountListener.getProviderList(true);
        }

        // When no list is available yet, onProviderListState fetches and shows it once a Received
        // state arrives.
        if (providers != null)
        {
            // Update list with providers

            showProviders(providers, getApp().userAccountListener.getApplicationId());
        }
        else if (!detailVisible)
        {
            // The loading dialog appears only when no default product is active; the waiting flag
            // is set in either case.
            setRegistrationProgress(true);
        }

        updateSelectedProvider();

        // Show registration progress if a user creation is still running

        if (getApp().userAccountListener.getRegistrationResult().mCreating)
        {
            setRegistrationProgress(false);
        }

        // The lock covers only the provider and account calls above; the field setup below runs
        // without it.
        CLock.getInstance().myUnlock();

        try
        {
            // Init text fields

            TelephonyManager tMgr = (TelephonyManager) MobileApplication.instance.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            if (tMgr != null)
            {
                // A restored number takes priority over the device number. From Android M the line
                // number is read only when READ_PHONE_STATE is granted; below M the check is
                // skipped.
                if (phoneNumber != null && !phoneNumber.isEmpty())
                {
                    phoneNumberField.setText(phoneNumber);
                }
                else
                {
                    // Get phone number

                    // Does the user have this permission?
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getBaseActivity() != null && (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED))
                    {
                        Logger.write("PERMISSION", "[" + getClass().getName() + "] Start() -> We've not been granted the READ_PHONE_STATE");
                    }
                    else
                    {
                        String mobileNumber = tMgr.getLine1Number();

                        if (mobileNumber != null && !mobileNumber.isEmpty())
                        {
                            phoneNumberField.setText(mobileNumber);
                        }
                    }
                }

                // Removes the dial prefix from the displayed number: prefix +44 and number +441234
                // leave 1234. An empty prefix matches every number but removes nothing.
                if (phoneNumberField.getText().toString().startsWith(phonePrefixField.getText().toString()))
                {
                    phoneNumberField.setText(phoneNumberField.getText().toString().substring(phonePrefixField.getText().toString().length()));
                }

                // Runs only when no country was restored. The SIM's two-letter ISO code is looked
                // up in the app configuration, and a found country is added as the token and
                // passed to onTokenAdded to fill the prefix.
                if (selectedCountry == null)
                {
                    // Get country from the SIM

                    String simCountry = tMgr.getSimCountryIso();

                    if (simCountry != null && !simCountry.contentEquals(""))
                    {
                        selectedCountry = getApp().configStorage.getCountryByTwoCharCode(simCountry);

                        if (selectedCountry != null)
                        {
                            countryTextView.addObject(selectedCountry);
                            onTokenAdded(selectedCountry);
                        }
                    }
                }
            }

            if (userName != null && !userName.isEmpty())
            {
                userNameField.setText(userName);
            }

            if (label != null && !label.isEmpty())
            {
                headerTextView.setText(String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_RegistrationTitle), label));
            }

            // Pane switching is applied only in portrait.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                updatePaneVisibility();
            }
        }
        catch (Throwable i)
        {
            Logger.writeException("mobilevoip", "onCreate - Exception caught", i);
        }
    }

    /**
     * saveState writes to the arguments bundle, not to outState.
     */
    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        saveState();
    }

    /**
     * After each edit, compares the two password fields and shows the repeat field in the
     * incorrect colour while they differ.
     */
    private TextWatcher passwordWatcher = new TextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence p1, int p2, int p3, int p4)
        {
            // Nothing to do on text changes
        }

        @Override
        public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4)
        {
            // Nothing to do before a text has been changed
        }

        @Override
        public void afterTextChanged(Editable p1)
        {
            if (passwordField.getText().toString().compareTo(repeatPasswordField.getText().toString()) != 0)
            {
                repeatPasswordField.setTextColor(ContextCompat.getColor(getBaseActivity(), R.color.ContentTextIncorrect));
            }
            else
            {
                repeatPasswordField.setTextColor(ContextCompat.getColor(getBaseActivity(), R.color.ContentText));
            }
        }
    };

    /**
     * Keeps the single selected country and fills the prefix with + followed by its dial code. A
     * country without a dial code is dropped, leaving selectedCountry null so validation asks for
     * a country again, and the prefix field keeps its previous text.
     */
    @Override
    public void onTokenAdded(Country country)
    {
        selectedCountry = country;

        if (selectedCountry.dialCode != null)
        {
            phonePrefixField.setText("+" + selectedCountry.dialCode);
        }
        else
        {
            selectedCountry = null;
        }
    }

    /**
     * Removing the token clears both the country and the prefix, so registration fails validation
     * until a new country is chosen.
     */
    @Override
    public void onTokenRemoved(Country country)
    {
        selectedCountry = null;
        phonePrefixField.setText("");
    }

    /**
     * Subscribes to three broadcasts: provider-list progress, the registration result with its
     * success flag, error code and texts, and the country-change signal this fragment sends
     * itself.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription)
    {
        //Register broadcast listeners
        subscription.subscribe("solredor.MobileVoip.BroadCastId.PROVIDER_LIST_STATE", new ActivityBroadcastSubscription.BroadcastListener()
        {
            @Override
            public void receive(Intent intent)
            {
                onProviderListState(intent);
            }
        });
        subscription.subscribe("solredor.Scydo.BroadCastId.REGISTRATION", new ActivityBroadcastSubscription.BroadcastListener()
        {
            @Override
            public void receive(Intent intent)
            {
                // Missing extras default to failure with error code 0 and null texts.
                boolean ok = intent.getBooleanExtra("solredor.Scydo.Value.REGISTRATION_RESULT", false);
                int error = intent.getIntExtra("solredor.Scydo.Value.REGISTRATION_ERROR", 0);
                String errorString = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING");
                String errorStringHdr = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER");

                onRegistrationResult(ok, error, errorString, errorStringHdr);
            }
        });
        subscription.subscribe("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED", new ActivityBroadcastSubscription.BroadcastListener()
        {
            @Override
            public void receive(Intent intent)
            {
                countryTextView.refresh();
            }
        });
    }

    //Broadcast function
    void onRegistrationResult(boolean ok, int error, String errorString, String errorStringHdr)
    {
        // The result ends the wait, so the progress dialog is closed first in both outcomes.
        resetRegistrationState();

        // Analytics use the current activity, or the last one when none is current. With neither,
        // tracking is skipped but the dialogs still show.
        BaseActivity activity = BaseActivity.current;

        if (activity == null)
        {
            activity = BaseActivity.lastActivity;
        }

        if (ok)
        {
            getActivity();
            getActivity().setResult(Activity.RESULT_OK);

            // A successful registration lifts the call block on the app's call listener.
            getApp().callListener.setCallBlocked( false);

            final AppUserControl appUserControl = getApp().userAccountListener;

            if (activity != null)
            {
                mTracker.trackEvent(activity.getResources().getString(R.string.AnalyticsCategories_NewUser), activity.getResources().getString(R.string.AnalyticsEventAction_RegistrationOk),
                    activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

                mTracker.logEvent(activity.getResources().getString(R.string.FirebaseAnalyticsEvent_Registration), activity.getResources().getString(R.string.AnalyticsEventAction_RegistrationOk));
            }

            // With the buy-credit feature enabled, the success dialog offers a buy-credit button
            // that acts only when the user is already logged on. Otherwise a plain OK dialog is
            // shown.
            if (getApp().notificationSettings.isEnabled(FeatureFlags.FeatureId.buy_credit))
            {
                final BaseActivity resultActivity = activity;

                getApp().userAccountListener.showDialog(getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessTitle), String.format(Locale.US,
                    getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessMessage), userNameField.getText(), label),
                    new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.LayoutSettings_ButtonTextBuyCredit), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (appUserControl.getUserState() == IUserAccount.UserState.LoggedOn)
                            {
                                if (resultActivity != null)
                                {
                                    mTracker.trackEvent(resultActivity.getResources().getString(R.string.AnalyticsCategories_Registration), resultActivity.getResources().getString(R.string.AnalyticsEventAction_BuyCredit),
                                        resultActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                                }

                                // startBuyCredit() on the user control is held under the same CLock as
                                // other provider and user state.
                                CLock.getInstance().myLock();
                                appUserControl.startBuyCredit();
                                CLock.getInstance().myUnlock();
                            }
                        }
                    }),
                    new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.close), null));
            }
            else
            {
                // Show regular dialog

                String msg = String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessMessage), userNameField.getText(), label);

                // Both success messages format the user name from the field and the provider label
                // into the same string.
                getApp().userAccountListener.showDialog(getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessTitle), msg, new AccountView.TwoButtonDialog.DialogButton("Ok",
                        null), null);
            }

            // Leaves the registration screen by popping fragments with this fragment's tag once
            // the dialog has been requested.
            getBaseActivity().popFragmentsByName(getFragmentTag());
        }
        else
        {
            // Failures are written to the diagnostics log as text and code, so text X with code 12
            // logs Create result: X (12).
            AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.Creation, String.format(Locale.US, "Create result: %s (%d)", errorString, error));

            if (activity != null)
            {
                mTracker.trackEvent(activity.getResources().getString(R.string.AnalyticsCategories_NewUser), activity.getResources().getString(R.string.AnalyticsEventAction_RegistrationNotOk),
                    activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

                mTracker.logEvent(activity.getResources().getString(R.string.FirebaseAnalyticsEvent_Registration), activity.getResources().getString(R.string.AnalyticsEventAction_RegistrationNotOk));
            }

            // The header and text come straight from the broadcast extras and may be null.
            getApp().userAccountListener.showDialog(errorStringHdr, errorString,
                new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
        }
    }

    /**
     * Handles provider-list progress under CLock. A missing state extra is passed to fromValue as
     * -1. Idle clears any wait, Receiving marks a pending load, and Received closes the dialog,
     * fetches the list again and shows it.
     */
    public void onProviderListState(Intent intent)
    {
        CLock lock = CLock.getInstance();
        lock.myLock();

        AccountView.ReceiveState state = AccountView.ReceiveState.fromValue(intent.getIntExtra("solredor.MobileVoip.Value.PROVIDER_LIST_STATE", -1));

        switch (state)
        {
            case Idle:
            {
                resetRegistrationState();
                break;
            }
            case Receiving:
            {
                setRegistrationProgress(true);

                break;
            }
            case Received:
            {
                resetRegistrationState();

                providers = getApp().userAccountListener.getProviderList(false);

                if (providers != null)
                {
                    showProviders(providers, getApp().userAccountListener.getApplicationId());

                    // Without the default product, help is shown at once. With it, the hint waits
                    // for the list to become visible and the provider is resolved against the new
                    // list.
                    if (!defaultWxxSet)
                    {
                        showProviderHelp();
                    }
                    else
                    {
                        // Show the provider hint next time the provider list view is visible

                        displayProviderHint = true;

                        updateSelectedProvider();
                    }
                }

                break;
            }
            default:
                break;
        }

        lock.myUnlock();
    }

    /**
     * List adapter that puts a letter header above the first entry of each initial letter, and a *
     * header above the selected provider.
     */
    public class ProviderAdapter extends ArrayAdapter
    {
        /**
         * Maps a list position to the header text for that row; positions without a key get no
         * header.
         */
        HashMap letterHeaders = new HashMap();

        /**
         * itemIndex and the two letter fields are working state used only while the constructor
         * builds the headers.
         */
        int itemIndex = 0;
        private String previousLetter = null;
        private String currentLetter = null;

        private int layoutResId;
        private List items;

        public ProviderAdapter(Context context, int layoutResourceId, List items, int selectedId)
        {
            super(context, layoutResourceId, items);

            this.layoutResId = layoutResourceId;
            this.items = items;

            // Build index of start positions of letters

            for (Iterator iterItem = items.iterator(); iterItem.hasNext(); )
            {
                AccountView.NamedItem entry = (AccountView.NamedItem) iterItem.next();

                // Skip empty items

                if (entry != null && entry.toString() != null)
                {
                    if (entry.wxxProduct == selectedId)
                    {
                        // The selected item gets its own header

                        currentLetter = "*";
                    }
                    else
                    {
                        currentLetter = entry.toString().substring(0, 1);
                    }

                    if (previousLetter == null || previousLetter.compareToIgnoreCase(currentLetter) != 0)
                    {
                        letterHeaders.put(itemIndex, currentLetter);

                        previousLetter = currentLetter;
                    }

                    itemIndex = itemIndex + 1;
                }
            }
        }

        @Override
        public AccountView.NamedItem getItem(int position)
        {
            return (AccountView.NamedItem) items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are simply positions.
            return position;
        }

        /**
         * Reuses a recycled row when one is given. The header and divider line are hidden
         * explicitly for rows without a header, because a recycled row may still be showing one.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = getLayoutInflater(null).inflate(layoutResId, null);
            }

            View line = convertView.findViewById(R.id.ProviderLine);
            TextView text = convertView.findViewById(R.id.TextViewProviderName);
            TextView letterText = convertView.findViewById(R.id.TextViewIndexLetter);

            AccountView.NamedItem item = getItem(position);

            if (item != null)
            {
                text.setText(item.name);

                if (letterHeaders.containsKey(position) && letterHeaders.get(position) != null)
                {
                    letterText.setVisibility(View.VISIBLE);
                    line.setVisibility(View.VISIBLE);
                    // Headers are shown in upper case, so a lowercase initial appears as its
                    // capital.
                    letterText.setText(((String)letterHeaders.get(position)).toUpperCase());
                }
                else
                {
                    letterText.setVisibility(View.GONE);
                    line.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }
}
