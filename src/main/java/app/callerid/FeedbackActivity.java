package app.callerid;

import GarleLin.UserAccount.UserAccount;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.common.AccountView;

import solredor.Frynga.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import logging.Logger;
import shared.MobileVoip.ActivityBroadcastSubscription;
import shared.MobileVoip.BroadcastSubscription;

/**
 * The feedback screen (shown as a fragment in the main pane): the user picks the kind of issue,
 * writes a text and optionally an e-mail address, and sends it through
 * AppUserControl.sendFeedback. The outcome arrives as SUBMIT_FEEDBACK_UPDATE.
 */
public class FeedbackActivity extends BaseFragment {
    private Spinner typeSpinner;
    private EditText textField;
    private EditText emailField;
    private Button sendButton;
    private TextView statusView;

    public FeedbackActivity() {
        mTitle = "Feedback";
    }

    public static int getLayoutIds() {
        return R.layout.fragment_feedback;
    }

    /**
     * Describes where the feedback comes from: device, Android version and app version.
     */
    private String getFromDescription() {
        // Stays empty when the package lookup fails, so the description then ends in " v".
        String version = "";
        try {
            version = getBaseActivity().getPackageManager().getPackageInfo(getBaseActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("FEEDBACK", "Error: " + e.getMessage());
        }
        return "Android [" + Build.MODEL + " " + Build.VERSION.RELEASE + "] " + getString(R.string.app_name) + " v" + version;
    }

    private void send() {
        String text = textField.getText().toString().trim();
        // Text that is only spaces counts as empty: nothing is sent and a hint is shown instead.
        if (text.isEmpty()) {
            statusView.setText(getString(R.string.FeedbackScreen_EmptyText));
            return;
        }

        // The spinner holds the EIssueType values set in onCreateView, so the cast holds.
        UserAccount.EIssueType issueType = (UserAccount.EIssueType) typeSpinner.getSelectedItem();
        // The e-mail address is optional and may be sent as an empty string.
        getApp().userAccountListener.sendFeedback(getFromDescription(), text, issueType, emailField.getText().toString().trim());
        // Shows at once the state sendFeedback left the flow in, so a waiting state disables the
        // button before the broadcast arrives.
        updateState();
    }

    /**
     * Shows the state of the feedback flow. After a successful send the screen closes.
     */
    private void updateState() {
        // Broadcasts and onResume can come before the views exist or while no app is reachable.
        if (getApp() == null || statusView == null)
            return;

        AccountView.FeedbackFlow flow = getApp().userAccountListener.getFeedbackFlow();
        AccountView.FeedbackFlow.FeedbackState state = flow.getState();
        Logger.debug("FEEDBACK", "[" + getClass().getName() + "] state: " + state);

        // While a send is pending the button stays off, so the same text cannot be sent twice.
        sendButton.setEnabled(state != AccountView.FeedbackFlow.FeedbackState.WaitResponse);
        switch (state) {
            case WaitResponse:
                statusView.setText(getString(R.string.FeedbackScreen_Sending));
                break;
            case Submitted:
                statusView.setText("");
                // updateState runs again on every resume and broadcast; the notified flag makes
                // the toast and the closing happen only once per send.
                if (!flow.wasUserNotified()) {
                    flow.setUserNotified();
                    getApp().userAccountListener.showToast(getString(R.string.FeedbackScreen_Sent), Toast.LENGTH_LONG, Gravity.CENTER);
                    getBaseActivity().popFragmentsByName(getFragmentTag());
                }
                break;
            case Error:
                statusView.setText(getString(R.string.FeedbackScreen_Failed));
                flow.setUserNotified();
                break;
            default:
                statusView.setText("");
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);
        // Taps must not fall through to the screen below.
        view.setClickable(true);

        typeSpinner = (Spinner) view.findViewById(R.id.feedback_type);
        textField = (EditText) view.findViewById(R.id.feedback_text);
        emailField = (EditText) view.findViewById(R.id.feedback_email);
        sendButton = (Button) view.findViewById(R.id.feedback_send);
        statusView = (TextView) view.findViewById(R.id.feedback_status);

        // The spinner lists the issue types in the order of EIssueType.values().
        ArrayAdapter<UserAccount.EIssueType> types = new ArrayAdapter<>(getBaseActivity(),
                android.R.layout.simple_spinner_item, UserAccount.EIssueType.values());
        types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(types);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        return view;
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        super.registerBroadcastReceivers(subscription);
        subscription.subscribe("solredor.MobileVoip.BroadCastId.SUBMIT_FEEDBACK_UPDATE", new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                updateState();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flow may have changed while the screen was hidden.
        updateState();
    }
}
