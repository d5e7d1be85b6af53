/*
 * Runs the wizard step where the user types a verification code, then reports the result to the
 * rest of the app by broadcast. The parent VerificationWizardFragment supplies the verification
 * type, the phone number and its type. For phone or SMS verification, onCreateView starts a
 * one-second countdown whose remaining time is kept in fields and saved on pause and on state
 * save, so a recreated view resumes it. Submitting hands the number and code to the app's
 * userAccountListener. Update broadcasts then run refreshState, which routes a completed result to
 * finishVerification or notifyVerificationFailed, with most listener access bracketed by CLock
 * myLock and myUnlock.
 */
package app.verification;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import app.contactdetails.VerificationWizardFragment;
import solredor.Frynga.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.Locale;

import shared.MobileVoip.ActivityBroadcastSubscription;
import shared.MobileVoip.BroadcastSubscription;

import app.common.AccountView;

import logging.DebugLog;
import logging.Logger;

public class EnterCodeFragment extends BaseFragment {

    /**
     * Set from the parent fragment in onAttach and cleared in onDetach; the cast throws if the
     * parent is not a VerificationWizardFragment, and every method that reads host assumes the
     * fragment is attached.
     */
    private VerificationWizardFragment host = null;

    private TextView topInfoView;

    private TextView extraInfoView;

    private EditText codeInput;

    private Button submitButton;

    /**
     * Remaining milliseconds of the SMS countdown: updated on each tick, set to 0 on finish, and
     * defaulting to 20000 when nothing was saved.
     */
    private long smsTimerValue = 0;

    /**
     * Remaining milliseconds of the phone countdown, kept the same way, with a default of 30000.
     */
    private long phoneTimerValue = 0;

    private ProgressDialog progressDialog;

    private CountDownTimer timer;

    /**
     * Validation result that already existed when the view was created; refreshState skips that
     * same object so an old result is not acted on again, and submitCode clears it so the next
     * result is always handled.
     */
    private AccountView.Verification pendingState;

    /**
     * Guarantees an arguments Bundle exists, so onPause always has somewhere to store the timer
     * values.
     */
    public EnterCodeFragment() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (VerificationWizardFragment) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(EnterCodeFragment.getLayoutIds(), container, false);

        pendingState = null;
        topInfoView = view.findViewById(R.id.TextView_TopInfo);
        extraInfoView = view.findViewById(R.id.TextView_ExtraInfo);
        codeInput = view.findViewById(R.id.Input_VerifyCode);
        submitButton = view.findViewById(R.id.Button_SubmitVerifyCode);

        // Saved instance state wins over the arguments; for example, after recreation with 12000
        // ms left, the countdown restarts from 12000 and not from the 20000 default.
        Bundle args = savedInstanceState;
        if (args == null) {
            args = getArguments();
        }
        if (args != null) {
            smsTimerValue = args.getLong("SmsTimerValue", 20000);
            phoneTimerValue = args.getLong("PhoneTimerValue", 30000);
        }

        switch (host.getVerificationType()) {
            case Validate:
                topInfoView.setText(getBaseResources().getString(R.string.EnterVerificationCodeActivity_InfoAlreadyCode));
                CLock.getInstance().myLock();
                pendingState = getApp().userAccountListener.getValidationRequest();
                CLock.getInstance().myUnlock();
                break;
            case PhoneCall:
                topInfoView.setText(getBaseResources().getString(R.string.EnterVerificationCodeActivity_InfoPhone));
                extraInfoView.setVisibility(View.VISIBLE);
                if (smsTimerValue > 0) {
                    this.startPhoneTimer(phoneTimerValue);
                }
                // The initial text shows the remaining seconds, as onTick does.
                extraInfoView.setText(String.format(Locale.US, getResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo), phoneTimerValue / 1000));
                CLock.getInstance().myLock();
                pendingState = getApp().userAccountListener.getValidationRequest();
                CLock.getInstance().myUnlock();
                break;
            case Text:
                topInfoView.setText(getBaseResources().getString(R.string.EnterVerificationCodeActivity_InfoSMS));
                extraInfoView.setVisibility(View.VISIBLE);
                // A stored value of 0 means the SMS countdown already ran out, so neither the
                // progress dialog nor a new timer is started.
                if (smsTimerValue > 0) {
                    this.showProgress();
                    this.startSmsTimer(smsTimerValue);
                }
                // As with the phone text, this shows the remaining seconds.
                extraInfoView.setText(String.format(Locale.US, getBaseResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo), smsTimerValue / 1000));
                break;
            default:
                break;
        }
        // The analytics event and the submission both run under the lock, and the finally block
        // releases it even if submitCode throws.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CLock.getInstance().myLock();
                try {
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActCode),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    submitCode();
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CLock.getInstance().myLock();
        try {
            // timer is null when no countdown was started or after onFinish cleared it; the
            // resulting exception is swallowed. Cancelling stops ticks from writing into a view
            // that no longer exists.
            timer.cancel();
        } catch (Throwable ignored) {
        }
        CLock.getInstance().myUnlock();

    }

    @Override
    public void onPause() {
        // Writing the remaining times into the arguments lets a view rebuilt from arguments resume
        // the countdown; the dialog is closed so it does not outlive the screen.
        this.saveTimerValues(getArguments());
        dismissProgress();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        saveTimerValues(savedInstanceState);
    }

    private void saveTimerValues(Bundle args) {
        if (args != null) {
            args.putLong("SmsTimerValue", smsTimerValue);
            args.putLong("PhoneTimerValue", phoneTimerValue);
        }
    }

    /**
     * Builds the dialog only once, with the host's phone number formatted into the message; the
     * second check shows an existing dialog again if it was hidden.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext(), R.style.AlertDialogCustom);
            progressDialog.setTitle(getBaseResources().getString(R.string.EnterVerificationCodeActivity_ProgressTitle));
            progressDialog.setMessage(String.format(Locale.US, getBaseResources().getString(R.string.EnterVerificationCodeActivity_ProgressMessage), host.getPhoneNumber()));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Nulling the field makes the next showProgress build a new dialog, and makes repeated calls
     * harmless.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    private void startPhoneTimer(long duration) {
        // Ticks every 1000 ms. Each tick stores the remaining time so pause and save capture it,
        // and the text shows whole seconds; for example, 29500 ms displays 29.
        timer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                phoneTimerValue = millisUntilFinished;

                String message;
                try {
                    message = getBaseResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo);
                } catch (Exception re) {
                    Logger.error("VERIFY", "Error: " + re.getMessage());
                    message = "Did something go wrong during the call? Please use the redial button after %d seconds to request another verification code by phone call";
                }
                extraInfoView.setText(String.format(Locale.US, message, phoneTimerValue / 1000));
            }

            @Override
            public void onFinish() {
                // The fallback text is preset so the finally block can still format a message if
                // the resource lookup throws.
                String message = "Did something go wrong during the call? Please use the redial button after %d seconds to request another verification code by phone call";
                CLock.getInstance().myLock();
                try {
                    // Clearing the field lets onDestroyView and later code see that no countdown
                    // is running.
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    phoneTimerValue = 0;
                    message = getBaseResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo);
                } catch (Exception e) {
                    Logger.error("VERIFY", "Error: " + e.getMessage());
                } finally {
                    // phoneTimerValue was set to 0 just above, so the finished text shows 0
                    // seconds.
                    extraInfoView.setText(String.format(Locale.US, message, phoneTimerValue));
                    CLock.getInstance().myUnlock();
                }

            }
        };

        timer.start();
    }

    private void startSmsTimer(long duration) {
        timer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                smsTimerValue = millisUntilFinished;
                String message;
                try {
                    message = getBaseResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo);
                } catch (Exception re) {
                    Logger.error("VERIFY", "Error: " + re.getMessage());
                    message = "Still no text message (SMS)? Please use the \\\u2018resend\\\u2019 button after %d seconds to request another verification code by text message (SMS).";
                }
                extraInfoView.setText(String.format(Locale.US, message, smsTimerValue / 1000));
            }

            @Override
            public void onFinish() {
                // Same fallback as in onTick, preset so the finally block always has a message to
                // show.
                String message = "Still no text message (SMS)? Please use the \\\u2018resend\\\u2019 button after %d seconds to request another verification code by text message (SMS).";
                CLock.getInstance().myLock();
                try {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    smsTimerValue = 0;
                    message = getBaseResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo);
                    // Waiting for the SMS ends with the countdown, so the progress dialog is
                    // closed here.
                    dismissProgress();
                } catch (Exception e) {
                    Logger.error("VERIFY", "Error: " + e.getMessage());
                } finally {
                    extraInfoView.setText(String.format(Locale.US, message, smsTimerValue));
                    CLock.getInstance().myUnlock();
                }
                // Repeated outside the try so the dialog still closes when the lookup above threw
                // before the first call; if the dialog is already gone, this does nothing.
                dismissProgress();
            }
        };

        timer.start();
    }

    /**
     * Static, so the layout can be resolved without an instance, as onCreateView does.
     */
    public static int getLayoutIds() {
        return R.layout.wizard_fragment_verification_entercode;
    }

    private void submitCode() {
        // An empty code or an unknown phone number shows a toast and returns focus to the input,
        // without sending anything.
        if (codeInput.getText().toString().length() == 0 || host.getPhoneNumber() == null) {
            getApp().userAccountListener.showToast(getBaseResources().getString(R.string.EnterVerificationCodeActivity_MissingFields),
                    Toast.LENGTH_LONG, Gravity.CENTER);
            codeInput.requestFocus();
            return;
        }

        // Hides the soft keyboard before the request, so it does not cover the result.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);

        CLock.getInstance().myLock();
        try {
            // With pendingState null, refreshState treats any validation result as new, even the
            // object that was present at creation.
            pendingState = null;
            getApp().userAccountListener.requestValidation(host.getPhoneNumber(), codeInput.getText().toString());
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Called for every verification or validation update broadcast; it reads both requests from
     * the listener while holding the lock.
     */
    private void refreshState() {
        CLock.getInstance().myLock();
        DebugLog.enter();
        try {
            AccountView.Verification inProgress = getApp().userAccountListener.getVerificationRequest();
            AccountView.Verification done = getApp().userAccountListener.getValidationRequest();

            // Only react to a result that differs from the one present when the screen was opened
            if (done != null) {
                // This is a reference comparison, so only a different result object counts as new.
                if (pendingState == null || (pendingState != done)) {
                    if (done.isComplete()) {
                        dismissProgress();
                        if (done.isVerified()) {
                            this.finishVerification(done.getResultCode());
                        } else {
                            this.notifyVerificationFailed(done.getResultCode(), done.getPhoneNumber());
                        }
                    }
                }
            }
            // A completed, unverified verification request is reported on every refresh, whatever
            // pendingState holds.
            if (inProgress != null && inProgress.isComplete() && !inProgress.isVerified()) {
                this.notifyVerificationFailed(inProgress.getResultCode(), inProgress.getPhoneNumber());
            }
        } finally {
            DebugLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    private void notifyVerificationFailed(AccountView.Verification.VerificationResultCode code, String codeName) {
        // An invalid code or an account-lock velocity code returns without a broadcast, so the
        // user stays on this screen and can try again.
        if (code == AccountView.Verification.VerificationResultCode.rcValidateInvalidCode
                || code == AccountView.Verification.VerificationResultCode.rcAccountLockVelocityExceeded) {
            return;
        }
        // Already verified and the username or CLI velocity codes keep the number and ask for a
        // clean back stack; every other code asks for the number to be removed and rewinds the
        // wizard here.
        boolean cleanBackStack = true;
        boolean removeNumber = false;
        if (code == AccountView.Verification.VerificationResultCode.rcAlreadyVerified
                || code == AccountView.Verification.VerificationResultCode.rcAccountUsernameVelocityExceeded
                || code == AccountView.Verification.VerificationResultCode.rcAccountCliVelocityExceeded) {

            cleanBackStack = true;
            removeNumber = false;
        } else {
            cleanBackStack = false;
            removeNumber = true;

            try {
                FragmentManager fm = host.getChildFragmentManager();
                if (fm.findFragmentByTag(AddCallerIdEnterInfoFragment.class.getName()) != null) {
                    // Flag 0 pops back to the entry step but keeps it. Flag 1 (inclusive) also
                    // removes the CallerIdFragment entry, after which the host shows the add step
                    // again.
                    fm.popBackStack(AddCallerIdEnterInfoFragment.class.getName(), 0);
                } else if (fm.findFragmentByTag(CallerIdFragment.class.getName()) != null) {
                    fm.popBackStack(CallerIdFragment.class.getName(), 1);
                    host.showAddCallerIdStep(true);
                }
            } catch (Exception sex) {
                Logger.error("VERIFY", "Error: " + sex.getMessage());
            }
        }

        // Failure broadcast; receivers read the two flags, the host's number and type id, and the
        // numeric result code.
        Intent intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", false);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", cleanBackStack);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", removeNumber);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", host.getPhoneNumber());
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", host.getPhoneNumberType().getId());
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", code.getValue());

        getBaseActivity().sendBroadcast(intent);
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscriptionMgr) {
        // Both update broadcasts lead to the same refreshState; the super call registers the base
        // class's subscriptions as well.
        subscriptionMgr.subscribe("solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE",
                new ActivityBroadcastSubscription.BroadcastListener() {
                    @Override
                    public void receive(Intent intent) {
                        refreshState();
                    }
                });

        subscriptionMgr.subscribe("solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE",
                new ActivityBroadcastSubscription.BroadcastListener() {
                    @Override
                    public void receive(Intent intent) {
                        refreshState();
                    }
                });

        super.registerBroadcastReceivers(subscriptionMgr);
    }

    /**
     * Copies the listener's verified phone entries into an array, sets the last entry's type to
     * the type chosen in the wizard, stores the list through setPhoneNumbers, and then broadcasts
     * success. With an empty list, an empty array is stored and no type is set.
     */
    public void finishVerification(AccountView.Verification.VerificationResultCode code) {

        CLock.getInstance().myLock();
        try {
            UserAccount.PhoneNumberInfo pinfo = getApp().userAccountListener.getPhoneNumberInfo();
            // The array is sized from the list, so plist and phoneVerifyInfoList share the same
            // indexes.
            int nlist = pinfo.phoneVerifyInfoList.size();
            UserAccount.PhoneInfo[] plist = new UserAccount.PhoneInfo[nlist];
            for (int i = 0; i < nlist; i++) {
                UserAccount.PhoneInfo pnf = pinfo.phoneVerifyInfoList.get(i).phoneInfo;
                plist[i] = pnf;

                // The last entry is the number that was just verified
                if (i == nlist - 1) {
                    plist[i].phoneNrType = host.getPhoneNumberType();
                }
            }

            getApp().userAccountListener.setPhoneNumbers(plist, true);
        } finally {
            CLock.getInstance().myUnlock();
        }

        // Success broadcast: it carries the same number, type and result-code extras as the
        // failure one, but no back-stack or removal flags.
        Intent intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", host.getPhoneNumber());
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", host.getPhoneNumberType().getId());
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", code.getValue());

        getBaseActivity().sendBroadcast(intent);
    }
}
