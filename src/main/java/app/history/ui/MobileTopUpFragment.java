package app.history.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.common.AccountView;

import solredor.Frynga.R;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import logging.Logger;
import shared.MobileVoip.ActivityBroadcastSubscription;
import shared.MobileVoip.BroadcastSubscription;

/**
 * The mobile top-up tab: the user enters (or is handed) a phone number, the top-up page for that
 * number is asked for with AppUserControl.requestMobileTopUpUrl and opened in the browser.
 */
public class MobileTopUpFragment extends BaseFragment {
    private EditText numberField;
    private Button topUpButton;
    private TextView statusView;
    /**
     * A number handed over before the view exists. onCreateView copies it into the field.
     */
    private String pendingNumber = null;
    /**
     * -1 means no top-up request is outstanding. onDestroyView cancels any other value.
     */
    private int requestId = -1;

    public MobileTopUpFragment() {
        m_eTabFragmentType = TabFragmentType.MobileTopUp;
        m_eBodyFragmentType = BodyFragmentType.MobileTopUp;
        mTitle = "Mobile Top Up";
    }

    public static int getLayoutIds() {
        return R.layout.fragment_mobiletopup;
    }

    /**
     * Takes the number to top up from the arguments ("phonenumber"), if any.
     */
    public void applyArguments(Bundle arguments) {
        if (arguments != null) {
            // A missing or empty number keeps whatever number was set before.
            String number = arguments.getString("phonenumber", null);
            if (number != null && !number.isEmpty())
                setNumber(number);
        }
    }

    private void setNumber(String number) {
        pendingNumber = number;
        // The field is null before onCreateView and after onDestroyView. In that case only
        // pendingNumber keeps the number.
        if (numberField != null)
            numberField.setText(number);
    }

    private void requestTopUpPage() {
        String number = numberField.getText().toString().trim();
        if (number.isEmpty()) {
            statusView.setText(getString(R.string.TopUpScreen_EnterNumber));
            return;
        }

        statusView.setText(getString(R.string.TopUpScreen_Loading));
        // The button stays disabled until openPage or showFailed enables it again, so only one
        // request runs at a time.
        topUpButton.setEnabled(false);
        requestId = getApp().userAccountListener.requestMobileTopUpUrl(new AccountView.Callback() {
            @Override
            public void onUrl(final String url) {
                // The answer may arrive off the UI thread, so it is posted to the activity.
                // Without an activity it is dropped.
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        requestId = -1;
                        openPage(url);
                    }
                });
            }

            @Override
            public void onFailed() {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        requestId = -1;
                        showFailed();
                    }
                });
            }
        }, number);

        Logger.debug("TOPUP", "[" + getClass().getName() + "] requestMobileTopUpUrl() -> request: " + requestId);
        // -1 means no request was started and no callback will come, so the failure is shown here
        // and the button is enabled again.
        if (requestId == -1)
            showFailed();
    }

    private void runOnUi(Runnable runnable) {
        BaseActivity activity = getBaseActivity();
        if (activity != null)
            activity.runOnUiThread(runnable);
    }

    private void showFailed() {
        // After onDestroyView the views are null, so a late answer changes nothing.
        if (statusView == null)
            return;
        topUpButton.setEnabled(true);
        statusView.setText(getString(R.string.TopUpScreen_Failed));
    }

    private void openPage(String url) {
        if (statusView == null)
            return;
        topUpButton.setEnabled(true);
        statusView.setText("");

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Restricts the choice to apps that can open web links.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            // With no such app installed, startActivity throws. The user then sees a message
            // instead of a crash.
            startActivity(intent);
        } catch (Exception e) {
            Logger.error("TOPUP", "Error: " + e.getMessage());
            statusView.setText(getString(R.string.AppUserControl_OpenWebsiteFailed));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);

        numberField = (EditText) view.findViewById(R.id.topup_number);
        topUpButton = (Button) view.findViewById(R.id.topup_button);
        statusView = (TextView) view.findViewById(R.id.topup_status);

        // A number handed over before the view existed, else the one stored when the tab was
        // opened for a number (BaseActivity.handleNavigationItem).
        if (pendingNumber == null && getApp() != null)
            pendingNumber = getApp().configStorage.getGeneralString("TopUp_PhoneNumber", null);
        if (pendingNumber != null)
            numberField.setText(pendingNumber);

        topUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestTopUpPage();
            }
        });
        return view;
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        super.registerBroadcastReceivers(subscription);
        subscription.subscribe("solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER", new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                String number = intent.getStringExtra("solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER");
                // A number from the broadcast replaces what is in the field. An empty or missing
                // one is ignored.
                if (number != null && !number.isEmpty())
                    setNumber(number);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The outstanding request is cancelled before the views are cleared, so no answer is meant
        // to arrive once they are gone.
        if (requestId != -1 && getApp() != null) {
            getApp().userAccountListener.cancelGetUrl(requestId);
            requestId = -1;
        }
        numberField = null;
        topUpButton = null;
        statusView = null;
        super.onDestroyView();
    }
}
