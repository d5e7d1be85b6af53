package solredor.MobileVoip.ui.fragments.details;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.provider.Settings;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import solredor.Frynga.R;
import solredor.MobileVoip.services.ActiveCallService;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Bluetooth rules of the in-call screen (BlueToothControl under ActiveCallDetailFragment):
 * with no headset the button opens the Bluetooth settings, a headset that connects during the
 * call takes the audio, and on Android 14+ the app asks for BLUETOOTH_CONNECT before it routes.
 */
@RunWith(RobolectricTestRunner.class)
public class BlueToothControlTest {

    /** The engine stand-in outlives the test in this JVM: the call ends, as the user would end it. */
    @After
    public void hangUp() {
        // Only a call that is still active is stopped; the 500 ms let the stop's answers, which
        // arrive on the main looper, run before the next test starts.
        if (AppHost.app().callListener.isCallActive()) {
            AppHost.app().callListener.stopCall();
            AppHost.idle(500);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * This same object is offered as an available communication device in callScreen, so the
     * routing check can compare against it directly.
     */
    private final AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();

    @Test
    public void noHeadsetOpensSettingsUntilOneConnects() {
        // Granted before the screen opens so the call screen routes without a permission request;
        // the other test leaves it out to see the request.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        CallActivity call = callScreen();
        ToggleButton bluetooth = call.findViewById(R.id.activecall_bluetooth);
        assertFalse(bluetooth.isChecked());

        // Drops the activities started while the call screen came up, so the next one read is the
        // one this click started.
        shadowOf(app).clearNextStartedActivities();
        bluetooth.performClick();
        AppHost.idle(100);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse("nothing to route to", bluetooth.isChecked());
        assertNull(audio.getCommunicationDevice());

        // The adapter must already report A2DP connected when the broadcast arrives, as on a
        // device where a headset has just connected.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        AppHost.idle(100);
        assertTrue("the headset that connected takes the call", bluetooth.isChecked());
        assertEquals(headset, audio.getCommunicationDevice());
    }

    @Test
    public void withoutBluetoothPermissionAsksFirst() {
        // The headset is connected before the screen opens, but BLUETOOTH_CONNECT is not granted
        // here (callScreen grants only audio and phone state), so the screen has to ask instead of
        // routing.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        CallActivity call = callScreen();

        ShadowActivity.PermissionsRequest request = shadowOf(call).getLastRequestedPermission();
        assertEquals(10, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, request.requestedPermissions);
        assertFalse(((ToggleButton) call.findViewById(R.id.activecall_bluetooth)).isChecked());
        assertNull("no route before the permission", audio.getCommunicationDevice());
    }

    /** A logged-on user's VoIP call screen, with Bluetooth on and a headset's audio device known. */
    private CallActivity callScreen() {
        // BLUETOOTH_CONNECT is left to each test.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        ActiveCallService service = Robolectric.setupService(ActiveCallService.class);
        // Robolectric does not bind services by itself; this hands the call screen's bindService
        // the binder of the service set up above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ActiveCallService.class), service.onBind(null));
        shadowOf(adapter).setEnabled(true);
        // The earpiece comes first, so picking the headset is a real choice and not just the only
        // device.
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(), headset));
        MainActivity main = AppHost.startMain();
        AppHost.register("alice", "secret1");
        // Clears earlier starts so the next started activity read below is the CallActivity that
        // startCall asked for.
        shadowOf(app).clearNextStartedActivities();
        main.startCall(R.id.fab_voip_type, "0101234567", null);
        AppHost.idle(500);
        // Robolectric only records the started intent; the call screen is built from it by hand.
        CallActivity call = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        AppHost.idle(1500);
        return call;
    }
}
