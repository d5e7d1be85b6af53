package app.verification;

import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.common.AppSettingsStore;
import app.contactdetails.VerificationWizardFragment;

import solredor.Frynga.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import logging.Logger;

/**
 * First step of adding a caller ID: the country prefix and the phone number. Next adds the number
 * to the account and goes on to the choice of verification method.
 */
public class AddCallerIdEnterInfoFragment extends BaseFragment {

    /**
     * Set by setVerificationWizard, or taken from the parent on attach. It is null after detach,
     * and addNumber uses it without a check.
     */
    private VerificationWizardFragment host = null;
    /**
     * True when the step is shown again after a failed verification; the number tried before is
     * then filled in for correction, unless the step was asked to start clean.
     */
    private boolean initialState = false;
    /**
     * When true, the number field stays empty even when the step is shown again.
     */
    private boolean clean = false;

    private EditText prefixField;
    private EditText numberField;

    public AddCallerIdEnterInfoFragment() {
        mTitle = "Add Caller ID";
    }

    public static int getLayoutIds() {
        return R.layout.wizard_fragment_add_callerid_enterinformation;
    }

    public void setInitialState(boolean fallback) {
        this.initialState = fallback;
    }

    public void setVerificationWizard(VerificationWizardFragment wizard) {
        this.host = wizard;
    }

    public void setClean(boolean clean) {
        this.clean = clean;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A wizard set before attach is kept. Otherwise the parent must be a
        // VerificationWizardFragment, or the cast throws.
        if (host == null) {
            host = (VerificationWizardFragment) getParentFragment();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);

        prefixField = view.findViewById(R.id.addcallerid_prefix);
        numberField = view.findViewById(R.id.addcallerid_number);

        // The prefix of the SIM country, as the registration form fills it in
        TelephonyManager tMgr = (TelephonyManager) getBaseActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // getSimCountryIso gives a two-letter country code, or an empty string without a SIM.
        String simCountry = tMgr != null ? tMgr.getSimCountryIso() : null;
        if (simCountry != null && !simCountry.isEmpty()) {
            AppSettingsStore.Country country = getApp().configStorage.getCountryByTwoCharCode(simCountry);
            if (country != null && country.dialCode != null) {
                // Without a SIM country or a known dial code, the prefix field keeps what the
                // layout gives it.
                prefixField.setText("+" + country.dialCode);
            }
        }

        if (initialState && !clean && host != null && host.getPhoneNumber() != null) {
            numberField.setText(host.getPhoneNumber());
        }

        Button nextButton = view.findViewById(R.id.addcallerid_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNumber();
            }
        });

        return view;
    }

    private void addNumber() {
        String prefix = prefixField.getText().toString().trim();
        String number = numberField.getText().toString().trim();

        // Only the number is required; an empty prefix is accepted.
        if (number.isEmpty()) {
            getApp().userAccountListener.showToast(getBaseResources().getString(R.string.addcallerid_missing_number), Toast.LENGTH_LONG, Gravity.CENTER);
            numberField.requestFocus();
            return;
        }

        // A number typed with its prefix is kept as it is; otherwise the prefix is put in front.
        String phoneNumber = number.startsWith(prefix) ? number : prefix + number;
        Logger.debug("VERIFY", "[AddCallerIdEnterInfoFragment] add number: " + phoneNumber);

        // The number and prefix must be on the wizard before addPhoneNumber and showSelectMethod
        // use them.
        host.setPhoneNumberAndPrefix(phoneNumber, prefix);
        host.setPhoneNumberType(UserAccount.PhoneNumberType.Mobile);
        host.addPhoneNumber();
        host.showSelectMethod();
    }
}
