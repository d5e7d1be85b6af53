package app.contactdetails;

import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.common.AppCommunicationControl;
import app.common.CallManager;

import solredor.Frynga.R;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import shared.MobileVoip.ActivityBroadcastSubscription;
import shared.MobileVoip.BroadcastSubscription;

import logging.Logger;

/**
 * The call-back call screen: the called party and both sides of the call with their state. It
 * follows the call-back update and end broadcasts; once the call-back is over the end button
 * closes the screen.
 */
public class ActiveCallFragment extends BaseFragment {

    private TextView nameView;
    private TextView stateView;
    private TextView fromNumberView;
    private TextView fromStateView;
    private TextView toNumberView;
    private TextView toStateView;
    private Button endButton;

    public ActiveCallFragment() {
        super();
        // The body type is fixed here, before any view exists.
        m_eBodyFragmentType = BodyFragmentType.ActiveCall;
    }

    public static int getLayoutIds() {
        return R.layout.detail_fragment_callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here, because the fragment manager adds it
        // itself.
        View view = inflater.inflate(getLayoutIds(), container, false);

        nameView = (TextView) view.findViewById(R.id.callback_name);
        stateView = (TextView) view.findViewById(R.id.callback_state);
        fromNumberView = (TextView) view.findViewById(R.id.callback_from_number);
        fromStateView = (TextView) view.findViewById(R.id.callback_from_state);
        toNumberView = (TextView) view.findViewById(R.id.callback_to_number);
        toStateView = (TextView) view.findViewById(R.id.callback_to_state);
        endButton = (Button) view.findViewById(R.id.callback_end);

        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppCommunicationControl control = getApp().callListener;
                // A running call-back is ended (AppCommunicationControl then refreshes this
                // screen); when it is over, the button closes the screen.
                if (control.getPhone2PhoneInformation() != null) {
                    control.stopCallBack();
                } else {
                    // getBaseActivity can give null, as the check allows; the close is then
                    // skipped and the screen stays.
                    BaseActivity activity = getBaseActivity();
                    Logger.debug("CALLBACK", "[" + getClass().getName() + "] close -> activity: " + activity);
                    if (activity != null) {
                        CallManager.getInstance().stopCall(activity);
                    }
                }
            }
        });

        return view;
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        // One listener serves both broadcasts, since an update and an end both redraw from the
        // control's current state.
        ActivityBroadcastSubscription.BroadcastListener refresh = new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                updateView();
            }
        };
        subscription.subscribe("solredor.MobileVoip.Phone2Phone.UPDATE", refresh);
        subscription.subscribe("solredor.MobileVoip.Phone2Phone.END", refresh);
        super.registerBroadcastReceivers(subscription);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawn on resume so the screen shows the call-back's present state rather than the
        // state when it was left.
        updateView();
    }

    /**
     * Shows the call-back as the engine reports it, or that it has ended.
     */
    public void updateView() {
        // Broadcasts can arrive when there is no view; the view fields are then unset or detached,
        // so nothing is drawn.
        if (getView() == null || getApp() == null) {
            return;
        }
        AppCommunicationControl control = getApp().callListener;
        // The called number is cleared when the call-back ends, so the last one shown stays.
        String number = control.getCurrentNumber();
        String name = control.getCurrentName();
        // The name is shown when there is one, otherwise the number.
        if (number != null && !number.isEmpty()) {
            nameView.setText(name != null && !name.isEmpty() ? name : number);
        }

        // A null value means no call-back is running. The end button's click makes the same test,
        // so the label and the action always agree.
        IPhone2PhoneControl.CallInformation information = control.getPhone2PhoneInformation();
        if (information != null) {
            stateView.setText(R.string.calls_callback_running);
            fromNumberView.setText(information.ASideInfo.Nr);
            fromStateView.setText(getString(R.string.calls_callback_side_state,
                    String.valueOf(information.ASideInfo.State), information.ASideInfo.ConnectedSecs));
            toNumberView.setText(information.BSideInfo.Nr);
            toStateView.setText(getString(R.string.calls_callback_side_state,
                    String.valueOf(information.BSideInfo.State), information.BSideInfo.ConnectedSecs));
            endButton.setText(R.string.calls_button_hangup);
        } else {
            stateView.setText(R.string.calls_state_ended);
            endButton.setText(R.string.calls_button_close);
        }
    }
}
