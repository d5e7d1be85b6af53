package jobs;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import solredor.MobileVoip.services.ActiveCallService;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Dial intents: a tel: link tapped in another app reaches the dialer's main screen, which
 * asks the user; on OK the logged-on user's VoIP call to that number starts and its call screen
 * rings.
 */
@RunWith(RobolectricTestRunner.class)
public class DialIntentJobTest {

    /** The engine stand-in outlives the test in this JVM: the call ends, as the user would end it. */
    @After
    public void hangUp() {
        // The listener outlives the test, so a call left active would carry into the next test.
        if (AppHost.app().callListener.isCallActive()) {
            AppHost.app().callListener.stopCall();
            AppHost.idle(500);
        }
    }

    @Test
    public void telLinkStartsVoipCall() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, so starting the call prompts for nothing.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        ActiveCallService service = Robolectric.setupService(ActiveCallService.class);
        // Binding to ActiveCallService hands the app this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ActiveCallService.class), service.onBind(null));
        // commit writes at once, so the activity built next skips the first-run screens.
        app.getSharedPreferences("startup_prefs", 0).edit()
                .putBoolean("FirstTimePolicy", false).putBoolean("FirstTimePermission", false).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        AppHost.idle(2000);
        AppHost.register("alice", "secret1");
        // Activities started during startup are dropped, so the next started activity read below
        // is the call screen.
        shadowOf(app).clearNextStartedActivities();

        // An empty link asks nothing.
        main.pause().stop();
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"))).restart().resume();
        AppHost.idle(100);
        // A tel: link without a number shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // A tel: link tapped in another app: the main screen behind it comes to the front and
        // asks before it calls.
        main.pause().stop();
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0101234567"))).restart().resume();
        AppHost.idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(500);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric does not launch started activities, so the call screen is built from the
        // recorded intent.
        CallActivity call = Robolectric.buildActivity(CallActivity.class, next).setup().get();
        AppHost.idle(1500);
        String screen = AppHost.screenText(call);
        assertTrue(screen, screen.contains("0101234567"));
        assertTrue(screen, screen.contains("Ringing"));

        // A web page's link with a raw "+" calls that international number.
        hangUp();
        main.pause().stop();
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+442079460000"))).restart().resume();
        AppHost.idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(500);
        call = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        AppHost.idle(1500);
        screen = AppHost.screenText(call);
        assertTrue(screen, screen.contains("+442079460000") && screen.contains("Ringing"));
    }
}
