/*
 * Runs the wizard step that confirms a phone number with an automatic verification call. The view
 * shows the number passed to setAutoVerifyNumber and offers two choices: start the call, or switch
 * to entering a different number. On resume, the outcome is read from the autoverify_prefs
 * preferences and checked against the account's live verification request under the CLock. It is
 * then reported as a Verification_Done broadcast, and a verified number is first appended to the
 * account's phone list. The stored outcome is cleared on the same resume that finds it, so one
 * result is handled once.
 */
package app.verification;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.common.AccountView;
import app.contactdetails.VerificationWizardFragment;
import logging.DebugLog;
import logging.Logger;

import solredor.Frynga.R;
import solredor.MobileVoip.enums.VerificationState;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.Locale;

import shared.MobileVoip.ActivityBroadcastSubscription;
import shared.MobileVoip.BroadcastSubscription;

public class AutoVerifyCallerIdFragment extends BaseFragment {
    /**
     * Returns the layout that onCreateView inflates; it is static, so it can be read without an
     * instance.
     */
    public static int getLayoutIds() {
        return R.layout.wizard_fragment_autoverify_callerid;
    }

    /**
     * Parent wizard fragment, set in onAttach and cleared in onDetach; navigation and
     * showVerifyNumberFragment dereference it, so they must run while the fragment is attached.
     */
    private VerificationWizardFragment host = null;
    private Button proceedButton;
    private Button otherNumberButton;
    /**
     * Number shown in the info text and dialled by requestVerification; it must be set through
     * setAutoVerifyNumber before the view is created, or the text is formatted without it.
     */
    private String autoVerifyNumber;
    /**
     * Filled from the arguments "param1" and "param2" in onCreate.
     */
    private String firstArg;
    private String secondArg;
    private TextView infoText;
    /**
     * Private store opened in onCreate under "autoverify_prefs"; loadState reads the same seven
     * keys that resetState removes.
     */
    SharedPreferences prefs;

    /**
     * Snapshot of the last stored verification outcome, filled by loadState and reset by
     * resetState; phoneNumber and phoneNumberType also go into every Verification_Done broadcast.
     */
    Boolean verifySuccess;
    Boolean verificationAvailable;
    AccountView.Verification.VerificationResultCode verifyResultCode;
    String phoneNumber;
    int phoneNumberType;
    String alert;
    String title;

    /**
     * Rebuilds the full phone list and hands it to setPhoneNumbers, so the new number is appended
     * rather than set alone. With two numbers already listed, phoneCnt is 3: slots 0 and 1 copy
     * the existing entries and slot 2 gets phoneNumber with its parsed type. The finally block
     * releases the CLock even if the listener throws.
     */
    private void addPhoneNumber() {
        CLock.getInstance().myLock();
        DebugLog.lockAcquired();
        try {

            UserAccount.PhoneNumberInfo phoneNumberInfo = getApp().userAccountListener.getPhoneNumberInfo();
            // The extra slot holds the new number, so the array is never empty and phones[0] in
            // the log below always exists.
            int phoneCnt = phoneNumberInfo.phoneVerifyInfoList.size() + 1;
            UserAccount.PhoneInfo[] phones = new UserAccount.PhoneInfo[phoneCnt];

            // existing numbers first, the new number last
            for(int i = 0; i < phoneCnt; ++i){
                if(i == phoneCnt - 1){
                    phones[i] = new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.parse(phoneNumberType),
                            phoneNumber);
                }else{
                    phones[i] = phoneNumberInfo.phoneVerifyInfoList.get(i).phoneInfo;
                }
            }

            Logger.debug("PHONENUMBERS", "[AutoVerifyCallerIdFragment::addPhoneNumber] call -> getApp().mUserControl.SetPhoneNumbers()[" + phoneCnt + "], number[0]: " + phones[0].phoneNr);
            getApp().userAccountListener.setPhoneNumbers(phones, false);
        } finally {
            DebugLog.lockReleased();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Removes the stored outcome with commit, which writes synchronously, so the next onResume
     * reads Available as false and does not handle the same result again. The alert and title
     * fields keep their loaded values.
     */
    private void resetState() {
		prefs.edit()
                .remove("Available")
                .remove("Success")
                .remove("ResultCode")
                .remove("AutoVerifyNumber")
                .remove("PhoneType")
                .remove("Alert")
                .remove("Title")
                .commit();

        verifySuccess = verificationAvailable = false;
        verifyResultCode = AccountView.Verification.VerificationResultCode.rcUnknown;
        phoneNumber = "";
        phoneNumberType = 0;
    }

    /**
     * Missing keys fall back to false, code 0, empty strings and type 0; the code is mapped
     * through fromCode.
     */
    private void loadState() {
        verificationAvailable = prefs.getBoolean("Available", false);
        verifySuccess = prefs.getBoolean("Success", false);
        verifyResultCode = AccountView.Verification.VerificationResultCode.fromCode(prefs.getInt("ResultCode", 0));
        phoneNumber = prefs.getString("AutoVerifyNumber", "");
        phoneNumberType = prefs.getInt("PhoneType", 0);
        alert = prefs.getString("Alert", "");
        title = prefs.getString("Title", "");
    }

    /**
     * Checks the account's live verification request rather than the stored flags. Nothing happens
     * while the request is null or not yet complete, and a complete request is routed to either
     * the success path or the failure path.
     */
    private void checkVerificationResult() {
        CLock.getInstance().myLock();
        DebugLog.lockAcquired();
        try {
            AccountView.Verification curVerification = getApp().userAccountListener.getVerificationRequest();
            if (curVerification != null && curVerification.isComplete()) {
                if( curVerification.isVerified() ) {
                    // success
                    verificationSuccess();
                } else {
                    // failed
                    verificationFailed(curVerification.getResultCode(), curVerification.getPhoneNumber());
                }
            }
        } finally {
            DebugLog.lockReleased();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Sends nothing for an invalid code or an account-lock velocity limit. Already-verified and
     * the username or CLI velocity limits leave the wizard where it is, with cleanBackstack true
     * and removeNumber false. Every other code sends the user back to a number-entry step and
     * reports removeNumber true and cleanBackstack false.
     */
    private void verificationFailed(AccountView.Verification.VerificationResultCode resultCode, String number) {
        Logger.debug("AUTOVERIFY", "[AutoVerifyCallerIdFragment::verificationFailed]");

        if (resultCode != AccountView.Verification.VerificationResultCode.rcValidateInvalidCode
            && resultCode != AccountView.Verification.VerificationResultCode.rcAccountLockVelocityExceeded) {
            boolean cleanBackstack = true;
            boolean removeNumber;

            if (resultCode != AccountView.Verification.VerificationResultCode.rcAlreadyVerified && resultCode != AccountView.Verification.VerificationResultCode.rcAccountUsernameVelocityExceeded && resultCode != AccountView.Verification.VerificationResultCode.rcAccountCliVelocityExceeded) {
                // go back to the previous wizard step
                try {
                    FragmentManager fm = host.getChildFragmentManager();
                    if (fm.findFragmentByTag(AddCallerIdEnterInfoFragment.class.getName()) != null) {
                        // Flag 0 pops down to the entry fragment's transaction but keeps that
                        // fragment on screen.
                        fm.popBackStack(AddCallerIdEnterInfoFragment.class.getName(), 0);
                    } else if (fm.findFragmentByTag(CallerIdFragment.class.getName()) != null) {
                        // Flag 1 is POP_BACK_STACK_INCLUSIVE, so the caller id entry is removed
                        // too and the add-caller-id step is shown again in its place.
                        fm.popBackStack(CallerIdFragment.class.getName(), 1);
                        host.showAddCallerIdStep(true);
                    }
                } catch (Exception e) {
                    Logger.error("VERIFY", "Error: " + e.getMessage());
                }
                removeNumber = true;
                cleanBackstack = false;
            } else {
                removeNumber = false;
            }

            Intent intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", false);
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", cleanBackstack);
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", removeNumber);
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", phoneNumber);
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", phoneNumberType);
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", resultCode.getValue());
            getBaseActivity().sendBroadcast(intent);
        }
    }

    public AutoVerifyCallerIdFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casts the parent fragment, so hosting this fragment under any other fragment type throws
        // ClassCastException here.
        host = (VerificationWizardFragment)getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }

        // Opened here, so that loadState in onResume always has a store to read.
        prefs = getContext().getSharedPreferences("autoverify_prefs", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mainview = inflater.inflate(getLayoutIds(), container, false);

        infoText = (TextView) mainview.findViewById(R.id.textView);
        // Drops the alpha byte and formats the rest as six hex digits for the HTML text; for
        // example, 0xFF336699 becomes #336699.
        String COLOR16 = String.format(Locale.US, "#%06X", (0xFFFFFF & getResources().getColor(R.color.COLOR16)));
        // The string takes five arguments: the color four times, with the number third.
        String infoTxt = String.format(Locale.US,
                getResources().getString(R.string.LayoutCurphone_InfoText1),
                COLOR16, COLOR16, this.autoVerifyNumber, COLOR16, COLOR16);
        infoText.setText(Html.fromHtml(infoTxt));

        proceedButton = (Button) mainview.findViewById(R.id.button_proceed);
        otherNumberButton = (Button) mainview.findViewById(R.id.button_other_number);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerification();
            }
        });
        otherNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes false as the clean flag of the entry fragment.
                showVerifyNumberFragment(false);
            }
        });

        return mainview;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    /**
     * Acts only when Available is stored. Success or already-verified codes are confirmed against
     * the live request. The username velocity code shows the stored title and alert, and its OK
     * button reports the failure. Any other code is only logged. The state is reset right after,
     * before any dialog button can be pressed.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadState();

        if(verificationAvailable) {
            Logger.debug("AUTOVERIFY", "New Verified number available: " + phoneNumber + ", success: " + verifySuccess + " , mVerifyResultCode: " + verifyResultCode);
            if(verifyResultCode == AccountView.Verification.VerificationResultCode.rcSuccess || verifyResultCode == AccountView.Verification.VerificationResultCode.rcAlreadyVerified) {
                checkVerificationResult();
            }else {
                Logger.debug("AUTOVERIFY",
                        "Verification FAILED, success: " + verifySuccess +
                                "\n , mVerifyResultCode: " + verifyResultCode +
                                "\n , mVerificationAvailable: " + verificationAvailable
                );

                // Copied to effectively final locals so that the dialog listener can capture them.
                AccountView.Verification.VerificationResultCode failureCode = verifyResultCode;
                if(failureCode == AccountView.Verification.VerificationResultCode.rcAccountUsernameVelocityExceeded){
                    String number = phoneNumber;
                    getApp().userAccountListener.showDialog(title, alert,
                            new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) {
                                    verificationFailed(failureCode, number);
                                }

                            }), null);
                }
            }
            resetState();
        }else{
            Logger.debug("AUTOVERIFY", "NO Verified number available, success: " + verifySuccess +
                        "\n , mVerifyResultCode: " + verifyResultCode +
                        "\n , mVerificationAvailable: " + verificationAvailable);
        }
    }

    /**
     * Switches the wizard state to addCallerId, then replaces the current step with a new entry
     * fragment and adds the transaction to the host's back stack, so Back returns here.
     */
    public void showVerifyNumberFragment(boolean clean) {
        // create the caller id entry fragment and display it
        AddCallerIdEnterInfoFragment fragment = new AddCallerIdEnterInfoFragment();
        host.setVerificationState(VerificationState.addCallerId);
        fragment.setVerificationWizard(host);
        fragment.setClean(clean);

        FragmentManager fm = host.getChildFragmentManager();
        fm.getFragments();
        FragmentTransaction transaction = fm.beginTransaction();
        // verificationFailed looks up this class-name tag with findFragmentByTag.
        transaction.replace(R.id.verification_wizard, fragment, AddCallerIdEnterInfoFragment.class.getName());
        transaction.addToBackStack(fragment.getTag());
        transaction.commit();
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        // Each request update restarts the auto-verification call for autoVerifyNumber; the number
        // and type carried in the broadcast are only logged.
        subscription.subscribe("solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE", new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                String sAutoVerifyNumber = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
                int phoneType = intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", -1);
                Logger.debug("AUTOVERIFY", "[AutoVerifyCallerIdFragment:Receive] ==> BROADCASTID_VERIFICATION_REQUEST_UPDATE, mAutoVerifyNumber: " + autoVerifyNumber
                    + " (sAutoVerifyNumber: " + sAutoVerifyNumber + ", type: " + phoneType + ")");

                requestVerification();
            }
        });
        super.registerBroadcastReceivers(subscription);
    }

    public void setAutoVerifyNumber(String number) {
        this.autoVerifyNumber = number;
    }

    /**
     * Dials the number set by setAutoVerifyNumber; both the proceed button and the update
     * broadcast call this.
     */
    public void requestVerification(){
        getApp().callListener.startAutoVerificationCall(autoVerifyNumber);
    }

    /**
     * Appends the number to the account before broadcasting success with the stored code, alert
     * and title.
     */
    public void verificationSuccess(){
        Logger.debug("AUTOVERIFY", "[AutoVerifyCallerIdFragment::verificationSuccess]");
        addPhoneNumber();

        Intent intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", phoneNumber);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", phoneNumberType);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", verifyResultCode.getValue());
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert", alert);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title", title);
        getBaseActivity().sendBroadcast(intent);
    }
}
