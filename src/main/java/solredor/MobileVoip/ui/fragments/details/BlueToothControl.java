/*
 * Switches call audio between a Bluetooth headset and the phone and tracks the state behind a
 * Bluetooth toggle button. onCreate gets the AudioManager and default adapter, sets the first
 * route and button state, and registers a receiver for A2DP connection changes that reroutes audio
 * when a device connects or disconnects; onDestroy unregisters it. toggleBluetooth and the
 * receiver lead to routeAudioToBluetooth or routeAudioToPhone, each of which updates
 * audioRouteState and sends a broadcast so listeners read the getters again. On API 31 and up
 * routing uses the communication-device calls; below that it uses the SCO calls.
 */
package solredor.MobileVoip.ui.fragments.details;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.List;

import logging.Logger;

public abstract class BlueToothControl extends BaseFragment {
    public enum BluetoothState {
        BluetoothOn(0),
        BluetoothOff(1);

        private final int value;

        BluetoothState(int value) {
            this.value = value;
        }
    }

    /**
     * Hide is used when there is no adapter, Inactive when audio goes to the phone, and Active
     * when it is routed to Bluetooth.
     */
    public enum AudioRouteState {
        Inactive(0),
        Active(1),
        NotClickable(2),
        Hide(3); // button is hidden

        private final int value;

        AudioRouteState(int value) {
            this.value = value;
        }
    }

    /**
     * Null when the device has no adapter or the lookup threw; isBluetoothConnected reports false
     * in that case.
     */
    private BluetoothAdapter bluetoothAdapter = null;

    private AudioManager audioManager;

    //toggle button state
    BluetoothState bluetoothState = BluetoothState.BluetoothOff;

    //audio state broadcast receiver
    BluetoothConnectActivityReceiver connectReceiver = null;

    /**
     * Stays Hide until onCreate decides the real state.
     */
    private AudioRouteState audioRouteState = AudioRouteState.Hide;

    /**
     * Reacts only to A2DP connection-state changes. Connected routes to Bluetooth, disconnected or
     * disconnecting routes to the phone, and the connecting state is ignored.
     */
    public class BluetoothConnectActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Logger.debug("AUDIO_CTRL_BT", "BluetoothConnectActivityReceiver::onReceive() -> action: " + intent.getAction());

            if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing state extra defaults to 0, which equals STATE_DISCONNECTED, so such a
                // broadcast routes audio back to the phone.
                int status = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, 0);

                Logger.debug("AUDIO_CTRL_BT", "BluetoothConnectActivityReceiver::onReceive() -> status: " + status);

                //Bluetooth audio gateway is now connected
                if (status == BluetoothAdapter.STATE_CONNECTED) {
                    routeAudioToBluetooth();
                }

                //Bluetooth disconnected
                if ((status == BluetoothAdapter.STATE_DISCONNECTED) ||
                        (status == BluetoothAdapter.STATE_DISCONNECTING)) {

                    routeAudioToPhone();
                }
            }
        }
    }

    /**
     * Does nothing but log unless isBluetoothConnected confirms a device, so a stale connect
     * broadcast cannot switch the route.
     */
    private void routeAudioToBluetooth() {
        Logger.debug("AUDIO_CTRL_BT", "BluetoothControl::routeAudioBlueTooth()");

        if (isBluetoothConnected()) {
            Logger.debug("AUDIO_CTRL_BT", "BluetoothControl::routeAudioBlueTooth() => ENABLE");

            // The mode is set to normal before rerouting and to communication afterwards, so the new
            // route takes effect under the communication mode.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int numConnections = 0;
                AudioDeviceInfo connectedCommDevice = null;
                List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
                // When several SCO or BLE headset devices are listed, the last one wins; for
                // example SCO followed by BLE headset selects the BLE headset. The counter only
                // numbers the log lines.
                for (AudioDeviceInfo device : devices) {
                    if ((device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) ||
                        (device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET)) {
                        Logger.debug("AUDIO_CTRL_BT", "BluetoothControl::routeAudioBlueTooth() connection[" + numConnections + "]: " + device.getType());
                        numConnections++;
                        connectedCommDevice = device;
                    }
                }

                if (connectedCommDevice != null) {
                    // A refused setCommunicationDevice is only logged; the state below still
                    // becomes Active.
                    if (!audioManager.setCommunicationDevice(connectedCommDevice)) {
                        Logger.debug("AUDIO_CTRL_BT", "BluetoothControl::routeAudioBluetoothRequest() Error connecting: " + connectedCommDevice.getType());
                    }
                }
            } else {
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
            }

            // Set to Active even when no matching device was found on API 31 and up.
            audioRouteState = AudioRouteState.Active;
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            Logger.debug("AUDIO_CTRL_BT", "BluetoothControl::routeAudioBlueTooth() => ENABLED  Send broadcast for state");
            notifyBluetoothStateChanged();
        } else {
            Logger.debug("AUDIO_CTRL_BT", "Bluetooth NOT CONNECTED!!");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        // getDefaultAdapter may throw a RuntimeException; that case is treated like a device with
        // no adapter.
        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (RuntimeException e) {
            Logger.error("AUDIO_CTRL_BT", "", e);
            bluetoothAdapter = null;
        }

        if (bluetoothAdapter != null) {
            int osVersionCode = Build.VERSION.SDK_INT;

            //Update & enable or disable the Bluetooth toggle button
            if (isBluetoothConnected()) {
                audioRouteState = AudioRouteState.Active;
                bluetoothState = BluetoothState.BluetoothOn;
                routeAudioToBluetoothRequest();
            } else {
                audioRouteState = AudioRouteState.Inactive;
                bluetoothState = BluetoothState.BluetoothOff;
            }

            //register broadcast receivers for Bluetooth extension on connection
            connectReceiver = new BluetoothConnectActivityReceiver();

            // From API 26 the overload with flags is used and the receiver is marked exported; the
            // action string is the value of BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, which
            // onReceive compares against.
            if (osVersionCode >= 26 /*Build.VERSION_CODES.O*/) {
                getActivity().registerReceiver(connectReceiver, new IntentFilter("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED"),
                                               Context.RECEIVER_EXPORTED);
            } else {
                getActivity().registerReceiver(connectReceiver, new IntentFilter("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED"));
            }
        } else {
            // Without an adapter the button is hidden and no receiver is registered, which is why
            // onDestroy checks for null.
            audioRouteState = AudioRouteState.Hide;
            bluetoothState = BluetoothState.BluetoothOff;

            connectReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (connectReceiver != null) {
            getActivity().unregisterReceiver(connectReceiver);
            connectReceiver = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Broadcasts on every resume so listeners pick up the current state after the fragment was
        // away.
        notifyBluetoothStateChanged();
    }

    public BluetoothState getBluetoothState() { return bluetoothState; }

    void notifyBluetoothStateChanged() {
        // Notify listeners that the Bluetooth button state changed
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED");
        getActivity().sendBroadcast(intent);
    }

    public AudioRouteState getAudioRouteState() { return audioRouteState; }

    /**
     * True only when an adapter exists, is enabled, and the A2DP or headset profile reports
     * connected; any exception while checking counts as not connected.
     */
    public boolean isBluetoothConnected() {
        boolean isConnected = false;

        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                try {
                    // On API 31 and up, a missing BLUETOOTH_CONNECT permission triggers a request
                    // (request code 10) and counts as not connected until it is granted.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) &&
                        (ContextCompat.checkSelfPermission(this.getBaseActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                        // Returns false at once, so a caller such as onCreate treats the device as
                        // not connected and sets the Inactive and Off state.
                        ActivityCompat.requestPermissions(this.getBaseActivity(), new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 10);
                        return false;
                    }
                    if ((bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED) ||
                        (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED)) {
                        isConnected = true;
                    }
                } catch (Exception e) {
                    isConnected = false;
                }

                Logger.debug("AUDIO_CTRL_BT", "BluetoothControl::isBluetoothDeviceConnected() isConnected: " + isConnected);
            }
        }

        return isConnected;
    }

    /**
     * On API 31 and up it first logs the current and available communication devices, which is
     * logging only. It then routes to Bluetooth when connected; otherwise it opens the system
     * Bluetooth settings, showing a toast if nothing can handle that intent or starting it throws.
     */
    public void routeAudioToBluetoothRequest() {
        int osVersionCode = Build.VERSION.SDK_INT;
        if (osVersionCode >= 31 /*android.os.Build.VERSION_CODES.S*/) {
            AudioDeviceInfo connDevice = audioManager.getCommunicationDevice();
            // Logs type 0 when no communication device is set.
            Logger.debug("AUDIO_CTRL_BT",
                     "BluetoothControl::routeAudioBluetoothRequest() Current connection: " + ((connDevice != null) ? connDevice.getType() : 0));
        }

        if (osVersionCode >= 31 /*android.os.Build.VERSION_CODES.S*/) {
            List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();

            int numConnections = 0;
            for (AudioDeviceInfo device : devices) {
                Logger.debug("AUDIO_CTRL_BT",
                         "BluetoothControl::routeAudioBluetoothRequest() Available connection[" + numConnections + "]: " + device.getType());
                numConnections++;
            }
        }

        if (isBluetoothConnected()) {
            Logger.debug("AUDIO_CTRL_BT", "BluetoothControl::routeAudioBluetoothRequest() is Connected, call -> routeAudioBlueTooth()");
            routeAudioToBluetooth();
        } else {
            Logger.debug("AUDIO_CTRL_BT", "BluetoothControl::routeAudioBluetoothRequest() NOT Connected call -> ACTION_BLUETOOTH_SETTINGS()");
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                if (BaseActivity.canHandleIntent(getBaseActivity(), intent))
                    startActivity(intent);
                else
                    getApp().userAccountListener.showToast(getBaseResources().getString(R.string.AppUserControl_OpenBluetoothFailed), 1, 0);
            } catch (Throwable e) {
                Logger.error("AUDIO_CTRL_BT", "", e);
                getApp().userAccountListener.showToast(getBaseResources().getString(R.string.AppUserControl_OpenBluetoothFailed), 1, 0);
            }
        }
    }

    /**
     * Unlike the Bluetooth route, this runs without a connection check and always ends with the
     * Inactive state and a broadcast.
     */
    public void routeAudioToPhone() {
        Logger.debug("AUDIO_CTRL_BT", "BluetoothControl::routeAudioPhone() => Switch BLUETOOTH OFF go back to phone");
        //disable audio routing back to Mobile Phone

        audioManager.setMode(AudioManager.MODE_NORMAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int numConnections = 0;
            AudioDeviceInfo connectedCommDevice = null;
            List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
            for (AudioDeviceInfo device : devices) {
                if ((device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) ||
                    (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) ||
                    (device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET)) {
                    Logger.debug("AUDIO_CTRL_BT", "BluetoothControl::routeAudioPhone() connection[" + numConnections + "]: " + device.getType());
                    numConnections++;
                    connectedCommDevice = device;
                }
            }

            // The communication device is cleared only when an A2DP, SCO or BLE headset device is
            // among the available ones.
            if (connectedCommDevice != null) {
                audioManager.clearCommunicationDevice();
            }
        } else {
            // Below API 31 SCO is switched off and the speakerphone is turned off too, so audio
            // returns to the earpiece.
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            audioManager.setSpeakerphoneOn(false);
        }

        // The phone route ends in communication mode, as does the Bluetooth route.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        audioRouteState = AudioRouteState.Inactive;

        notifyBluetoothStateChanged();
    }

    /**
     * Records the button state before routing, so On can stay set while the route is still
     * Inactive if routeAudioToBluetoothRequest opened the settings screen instead.
     */
    public void toggleBluetooth(boolean isOn) {
        if (isOn) {
            Logger.debug("AUDIO_CTRL_BT", "BluetoothControl::toggleBluetooth() => ON");
            bluetoothState = BluetoothState.BluetoothOn;
            routeAudioToBluetoothRequest();
        } else {
            Logger.debug("AUDIO_CTRL_BT", "BluetoothControl::toggleBluetooth() => OFF");
            bluetoothState = BluetoothState.BluetoothOff;
            routeAudioToPhone();
        }
    }
}
