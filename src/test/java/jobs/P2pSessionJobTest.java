package jobs;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.concurrent.Executor;

import GarleLin.P2P.IP2P;
import app.common.CallEventListener;
import shared.MobileVoip.AppDiagnostics;
import solredor.MobileVoip.application.TestMobileVoipApplication;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * P2P sessions: an incoming session from the engine rings the phone until the caller
 * hangs up; while the phone is in a mobile call, an incoming session is rejected as busy and the
 * phone does not ring. The engine stand-in's server opens no sessions, so the test hands the
 * app's IP2P listener what the engine would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = P2pSessionJobTest.PhoneStateGranted.class, shadows = P2pSessionJobTest.DeviceTelephony.class)
public class P2pSessionJobTest {

    /**
     * A device reports a new call-state callback's first state through the callback's executor;
     * Robolectric calls it inside registerTelephonyCallback, before the app has wired the
     * controller that registers it.
     */
    @Implements(TelephonyManager.class)
    public static class DeviceTelephony extends ShadowTelephonyManager {
        @Override
        public void registerTelephonyCallback(final Executor executor, final Object callback) {
            // The app only sees the first state after its start-up work on the main looper has
            // run.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Posting defers the real registration to the main looper. The first-state
                    // callback then comes after the app has wired its controller, as on a device,
                    // instead of inside the call.
                    DeviceTelephony.super.registerTelephonyCallback(executor, callback);
                }
            });
        }
    }

    /** The app as it starts once the phone-state permission was granted on an earlier run. */
    public static class PhoneStateGranted extends TestMobileVoipApplication {
        @Override
        public void onCreate() {
            // The permission must be granted before super.onCreate, so start-up already sees it.
            shadowOf(this).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            super.onCreate();
        }
    }

    @Test
    public void incomingSessionRingsUnlessPhoneBusy() {
        AppHost.startMain();
        AppHost.register("alice", "secret1");
        Context app = RuntimeEnvironment.getApplication();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The application itself is the IP2P listener the engine would call.
        IP2P engine = AppHost.app();

        engine.IP2PIncommingSession(31, IP2P.SessionType.sessionTypeCall, "+31612345678", "Bob", "");
        AppHost.idle(100);
        assertTrue("the phone rings", shadowOf(vibrator).isVibrating());
        assertEquals(CallEventListener.P2PState.incomming, AppHost.app().callListener.getP2PState());

        // It uses the same session id 31 as the ringing session. The result Missed stands for the
        // caller hanging up.
        engine.IP2PEndSession(31, IP2P.SessionType.sessionTypeCall, "+31612345678", IP2P.SessionResult.Missed, "");
        AppHost.idle(100);
        assertFalse("the caller hung up", shadowOf(vibrator).isVibrating());
        assertEquals(CallEventListener.P2PState.idle, AppHost.app().callListener.getP2PState());

        // A mobile call is going on: the next session is turned away as busy.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Lets the off-hook call state reach the app before the next session comes in.
        AppHost.idle(100);
        // A new session id, 32, so the busy answer cannot be mixed up with the ended session.
        engine.IP2PIncommingSession(32, IP2P.SessionType.sessionTypeCall, "+31612345678", "Bob", "");
        AppHost.idle(100);
        assertFalse("a busy phone does not ring", shadowOf(vibrator).isVibrating());
        assertEquals(CallEventListener.P2PState.idle, AppHost.app().callListener.getP2PState());
        // The newest event log entry must record why the session was ended.
        assertEquals("EndSession because Busy", AppDiagnostics.eventLog.getEvents(1).get(0).message);
    }
}
