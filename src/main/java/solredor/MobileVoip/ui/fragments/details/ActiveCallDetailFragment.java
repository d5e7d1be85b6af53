package solredor.MobileVoip.ui.fragments.details;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Date;

import app.common.AppCommunicationControl;
import app.common.CallEventListener;
import app.common.CallManager;
import app.common.MediaControl;
import app.contactdetails.VolumeControlFragment;

import solredor.Frynga.R;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;

import shared.MobileVoip.ActivityBroadcastSubscription;
import shared.MobileVoip.BroadcastSubscription;

import logging.Logger;

/**
 * The VoIP in-call screen: number, call state, duration, charge and quality, with mute, speaker,
 * Bluetooth audio, a DTMF keypad, the volume control and hang-up. It follows the call through the
 * call state, charge and quality broadcasts; AppCommunicationControl closes it when the call ends.
 */
public class ActiveCallDetailFragment extends BlueToothControl {

    private TextView nameView;
    private TextView numberView;
    private TextView stateView;
    private Chronometer durationView;
    private TextView chargeView;
    private TextView qualityView;
    private TextView dtmfView;
    private View keypad;
    private View spacer;
    private ToggleButton muteButton;
    private ToggleButton speakerButton;
    private ToggleButton bluetoothButton;

    public ActiveCallDetailFragment() {
        super();
        // This marks the fragment as the active-call body.
        m_eBodyFragmentType = BodyFragmentType.ActiveCall;
    }

    public static int getLayoutIds() {
        return R.layout.detail_fragment_activecall;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);

        nameView = (TextView) view.findViewById(R.id.activecall_name);
        numberView = (TextView) view.findViewById(R.id.activecall_number);
        stateView = (TextView) view.findViewById(R.id.activecall_state);
        durationView = (Chronometer) view.findViewById(R.id.activecall_duration);
        chargeView = (TextView) view.findViewById(R.id.activecall_charge);
        qualityView = (TextView) view.findViewById(R.id.activecall_quality);
        dtmfView = (TextView) view.findViewById(R.id.activecall_dtmf);
        keypad = view.findViewById(R.id.calls_keypad);
        spacer = view.findViewById(R.id.activecall_spacer);
        muteButton = (ToggleButton) view.findViewById(R.id.activecall_mute);
        speakerButton = (ToggleButton) view.findViewById(R.id.activecall_speaker);
        bluetoothButton = (ToggleButton) view.findViewById(R.id.activecall_bluetooth);

        bindKeys(keypad);

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaControl media = getApp().mediaController;
                media.toggleMicrophoneMute();
                // The button is set from the media state rather than left as it flipped, so it
                // shows the real mute state even when the toggle did not take.
                muteButton.setChecked(media.getMediaState().microphoneMuted);
            }
        });

        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaControl media = getApp().mediaController;
                media.toggleSpeaker();
                // As with mute, the button follows the media state, not its own flip.
                speakerButton.setChecked(media.getMediaState().speakerOn);
            }
        });

        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button has already flipped, so it shows the route asked for.
                toggleBluetooth(bluetoothButton.isChecked());
                // The button is read back from the audio route, since the requested route may not
                // have been applied.
                updateBluetoothButton();
            }
        });

        view.findViewById(R.id.activecall_keypad_toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exactly one of the keypad and the spacer is visible at a time.
                boolean show = keypad.getVisibility() != View.VISIBLE;
                keypad.setVisibility(show ? View.VISIBLE : View.GONE);
                spacer.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        view.findViewById(R.id.activecall_volume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVolumeControl();
            }
        });

        view.findViewById(R.id.activecall_hangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppCommunicationControl control = getApp().callListener;
                Logger.debug("ACTIVECALL", "[" + getClass().getName() + "] hang up, state: " + control.getCurrentCallState());
                // Ending a live call moves it to Ended, and AppCommunicationControl then closes
                // this screen; a call that is no longer live only needs the screen closed.
                if (control.isCallActive()) {
                    // The screen is not closed here. Closing waits for the Ended state.
                    control.stopCall();
                } else {
                    close();
                }
            }
        });

        return view;
    }

    /**
     * Every key of the keypad sends the digit it shows as DTMF.
     */
    private void bindKeys(View view) {
        // Every Button anywhere below the keypad counts as a key, and its label is sent as the
        // DTMF digit. Views that are neither buttons nor groups are ignored.
        if (view instanceof Button) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View key) {
                    String digit = ((Button) key).getText().toString();
                    getApp().callListener.sendDtmf(digit);
                    // Digits accumulate for the whole life of the view and are never cleared here.
                    dtmfView.append(digit);
                }
            });
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                bindKeys(group.getChildAt(i));
            }
        }
    }

    private void toggleVolumeControl() {
        FragmentManager fm = getChildFragmentManager();
        Fragment volume = fm.findFragmentById(R.id.activecall_volume_pane);
        // A missing fragment in the pane means the volume control is closed.
        if (volume == null) {
            fm.beginTransaction().add(R.id.activecall_volume_pane, new VolumeControlFragment(), VolumeControlFragment.class.getName()).commit();
        } else {
            fm.beginTransaction().remove(volume).commit();
            // The panel had put its own title up; the call screen's comes back.
            getBaseActivity().getSupportActionBar().setTitle(getActivity().getTitle());
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes the volume control when it is open.
        Fragment volume = getChildFragmentManager().findFragmentById(R.id.activecall_volume_pane);
        if (volume != null) {
            toggleVolumeControl();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        // Broadcast ids and extra keys must match the sender's strings exactly, including the
        // prefix.
        subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE", new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                updateView();
            }
        });
        subscription.subscribe("finerae.MobileVoip.BroadcastId.CHARGE", new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                chargeView.setText(intent.getStringExtra("solredor.MobileVoip.Value.CHARGE"));
            }
        });
        subscription.subscribe("finerae.MobileVoip.BroadcastId.QUALITY", new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                String callQuality = intent.getStringExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING");
                String networkQuality = intent.getStringExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING");
                // A non-empty call quality wins. Otherwise the network quality is shown, and a
                // null there leaves the view empty.
                qualityView.setText(callQuality != null && !callQuality.isEmpty() ? callQuality : networkQuality);
            }
        });
        subscription.subscribe("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED", new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                updateBluetoothButton();
            }
        });
        subscription.subscribe("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST", new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                // The engine changed its audio path: a Bluetooth route the user chose is made
                // again.
                if (getBluetoothState() == BluetoothState.BluetoothOn && isBluetoothConnected()) {
                    routeAudioToBluetoothRequest();
                }
            }
        });
        // The subscriptions of BlueToothControl are added after these.
        super.registerBroadcastReceivers(subscription);
    }

    private void updateBluetoothButton() {
        // Broadcasts can arrive before onCreateView has set the button.
        if (bluetoothButton == null) {
            return;
        }
        // Hide removes the button, NotClickable disables it, and Active checks it. Other states
        // leave it visible, enabled and unchecked.
        AudioRouteState routeState = getAudioRouteState();
        bluetoothButton.setVisibility(routeState == AudioRouteState.Hide ? View.GONE : View.VISIBLE);
        bluetoothButton.setEnabled(routeState != AudioRouteState.NotClickable);
        bluetoothButton.setChecked(routeState == AudioRouteState.Active);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
        updateBluetoothButton();
        // The screen goes dark while the phone is held to the ear.
        CallManager.getInstance().setProximityWakeLock(getBaseActivity(), true);
    }

    @Override
    public void onPause() {
        CallManager.getInstance().setProximityWakeLock(getBaseActivity(), false);
        super.onPause();
    }

    /**
     * Shows the current call as AppCommunicationControl holds it. The number is cleared there when
     * the call ends, so the last number shown stays on screen.
     */
    private void updateView() {
        // Broadcasts can arrive while the fragment has no view or is detached.
        if (getView() == null || getApp() == null) {
            return;
        }
        AppCommunicationControl control = getApp().callListener;
        String number = control.getCurrentNumber();
        String name = control.getCurrentName();
        // An empty number keeps the last name and number on screen.
        if (number != null && !number.isEmpty()) {
            nameView.setText(name != null && !name.isEmpty() ? name : number);
            numberView.setText(number);
        }

        CallEventListener.CallState state = control.getCurrentCallState();
        stateView.setText(getStateText(state));

        Date start = control.getCallStartTime();
        if (state == CallEventListener.CallState.Connected && start != null) {
            // The start time is wall-clock, while the Chronometer counts from elapsedRealtime. A
            // call that started 90 s ago gives a base of elapsedRealtime() - 90000, and the view
            // shows 01:30.
            durationView.setBase(SystemClock.elapsedRealtime() - (System.currentTimeMillis() - start.getTime()));
            durationView.start();
        } else {
            // In any state other than Connected the count stops, so an ended call keeps its last
            // duration.
            durationView.stop();
        }

        chargeView.setText(control.getChargeText());

        MediaControl media = getApp().mediaController;
        muteButton.setChecked(media.getMediaState().microphoneMuted);
        speakerButton.setChecked(media.getMediaState().speakerOn);
    }

    private int getStateText(CallEventListener.CallState state) {
        switch (state) {
            case Dialing:
                return R.string.calls_state_dialing;
            case Ringing:
                return R.string.calls_state_ringing;
            case Connected:
                return R.string.calls_state_connected;
            case Ended:
                return R.string.calls_state_ended;
            // Idle, and any state not listed, shows the idle text.
            default:
                return R.string.calls_state_idle;
        }
    }

    /**
     * Closes the call screen once the call is over: in the call activity the call is stopped there
     * (notification removed, activity finished); anywhere else this screen is popped.
     */
    public void close() {
        BaseActivity activity = getBaseActivity();
        Logger.debug("ACTIVECALL", "[" + getClass().getName() + "] close() -> activity: " + activity);
        // A detached fragment has nothing to close.
        if (activity == null) {
            return;
        }
        if (activity instanceof CallActivity) {
            CallManager.getInstance().stopCall(activity);
        } else if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }
}
