package app.verification;

import GarleLin.CLock;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.common.AccountView;
import app.contactdetails.VerificationWizardFragment;

import solredor.Frynga.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Verification step that picks the method for the caller ID: a code by text message, a code by
 * phone call, or a code the user already has. Each goes on to the enter-code step.
 */
public class CallerIdFragment extends BaseFragment {

    private VerificationWizardFragment host = null;
    /**
     * Null until setPhoneNumber. onCreateView then falls back to the number held by the wizard.
     */
    private String phoneNumber = null;
    private TextView numberView;

    public CallerIdFragment() {
        mTitle = "Verification";
    }

    public static int getLayoutIds() {
        return R.layout.wizard_fragment_verification_selectmethod;
    }

    /**
     * Takes the number as the account stores it, once the wizard has found it in the account's
     * list.
     */
    public void setPhoneNumber(String number) {
        // May come before or after the view exists. The number is kept for onCreateView and shown
        // at once when the view is already there.
        phoneNumber = number;
        if (numberView != null) {
            numberView.setText(number);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent must be a VerificationWizardFragment, or the cast throws.
        host = (VerificationWizardFragment) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);

        if (phoneNumber == null) {
            // host is set by onAttach, which runs before onCreateView.
            phoneNumber = host.getPhoneNumber();
        }
        numberView = view.findViewById(R.id.selectmethod_number);
        numberView.setText(phoneNumber);

        view.findViewById(R.id.selectmethod_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMethod(AccountView.Verification.VerificationMethod.Text);
            }
        });
        view.findViewById(R.id.selectmethod_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMethod(AccountView.Verification.VerificationMethod.PhoneCall);
            }
        });
        view.findViewById(R.id.selectmethod_have_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMethod(AccountView.Verification.VerificationMethod.Validate);
            }
        });

        return view;
    }

    /**
     * Text and PhoneCall ask the account for a code; Validate only goes on to enter the code.
     */
    private void selectMethod(AccountView.Verification.VerificationMethod method) {
        // The method is recorded before any request, so the enter-code step sees it.
        host.setVerificationType(method);

        // The unlock in finally runs even when the request throws.
        CLock.getInstance().myLock();
        try {
            switch (method) {
                case Text:
                    getApp().userAccountListener.requestSmsVerification(phoneNumber);
                    break;
                case PhoneCall:
                    getApp().userAccountListener.requestNarratorVerification(phoneNumber);
                    break;
                default:
                    break;
            }
        } finally {
            CLock.getInstance().myUnlock();
        }

        // Goes on at once, without waiting for the code request to answer.
        host.showEnterCode();
    }
}
