package jobs;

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
import android.view.View;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import java.util.Arrays;

import solredor.Frynga.R;
import solredor.MobileVoip.services.ActiveCallService;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Bluetooth audio: a VoIP call made with a Bluetooth headset connected goes to the
 * headset and the call screen's Bluetooth button shows it; the button moves the call to the phone
 * and back; when the headset disconnects the call returns to the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothAudioJobTest {

    /** The engine stand-in outlives the test in this JVM: the call ends, as the user would end it. */
    @After
    public void hangUp() {
        // Stops only a call that is still active, so a test that failed before its call started
        // does not stop a call that never began.
        if (AppHost.app().callListener.isCallActive()) {
            AppHost.app().callListener.stopCall();
            AppHost.idle(500);
        }
    }

    @Test
    public void callAudioFollowsHeadset() {
        Application app = RuntimeEnvironment.getApplication();
        // All three permissions are granted up front, so the call never waits on a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BLUETOOTH_CONNECT);
        ActiveCallService service = Robolectric.setupService(ActiveCallService.class);
        // Binding to ActiveCallService hands back this instance's binder, so the app and the test
        // share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ActiveCallService.class), service.onBind(null));
        // A paired headset is connected.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(), headset));

        MainActivity main = AppHost.startMain();
        AppHost.register("alice", "secret1");
        shadowOf(app).clearNextStartedActivities();
        main.startCall(R.id.fab_voip_type, "0101234567", null);
        AppHost.idle(500);
        // Builds the call screen from the app's own intent, so it gets the number and call type
        // extras.
        CallActivity call = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        AppHost.idle(1500);

        ToggleButton bluetooth = call.findViewById(R.id.activecall_bluetooth);
        assertEquals(View.VISIBLE, bluetooth.getVisibility());
        assertTrue("the call screen shows the headset route", bluetooth.isChecked());
        assertEquals(headset, audio.getCommunicationDevice());

        bluetooth.performClick();
        AppHost.idle(100);
        assertFalse(bluetooth.isChecked());
        // A null communication device means no route is forced and the call plays on the phone.
        assertNull("the call is back on the phone", audio.getCommunicationDevice());
        bluetooth.performClick();
        AppHost.idle(100);
        assertTrue(bluetooth.isChecked());
        assertEquals(headset, audio.getCommunicationDevice());

        // The headset is switched off.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
        // Changing the shadow state is not enough, because the app reacts to this broadcast.
        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        AppHost.idle(100);
        assertFalse(bluetooth.isChecked());
        assertNull(audio.getCommunicationDevice());
        // The call goes on after the headset is lost, and its number is still on screen.
        assertTrue(AppHost.screenText(call).contains("0101234567"));
    }
}
