package jobs;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import solredor.MobileVoip.services.ActiveCallService;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 14, dial intents: another app hands the dialer a tel: number (the system's CALL_PRIVILEGED
 * intent, delivered to the running main screen); the logged-on user's VoIP call to that number
 * starts and its call screen rings.
 */
@RunWith(RobolectricTestRunner.class)
public class DialIntentJobTest {

    /** The engine stand-in outlives the test in this JVM: the call ends, as the user would end it. */
    @After
    public void hangUp() {
        if (AppHost.app().callListener.isCallActive()) {
            AppHost.app().callListener.stopCall();
            AppHost.idle(500);
        }
    }

    @Test
    public void telIntentStartsVoipCall() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        ActiveCallService service = Robolectric.setupService(ActiveCallService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ActiveCallService.class), service.onBind(null));
        app.getSharedPreferences("startup_prefs", 0).edit()
                .putBoolean("FirstTimePolicy", false).putBoolean("FirstTimePermission", false).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        AppHost.idle(2000);
        AppHost.register("alice", "secret1");
        shadowOf(app).clearNextStartedActivities();

        main.newIntent(new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse("tel:0101234567")));
        AppHost.idle(500);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), next.getComponent().getClassName());
        CallActivity call = Robolectric.buildActivity(CallActivity.class, next).setup().get();
        AppHost.idle(1500);
        String screen = AppHost.screenText(call);
        assertTrue(screen, screen.contains("0101234567"));
        assertTrue(screen, screen.contains("Ringing"));
    }
}
