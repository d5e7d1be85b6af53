package jobs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.contactdetails.LoginFragment;
import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.GetStartedActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.PermissionsActivity;
import solredor.MobileVoip.ui.activities.SplashScreenActivity;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first start from the launcher, through the splash and the two first-run screens, to
 * the main screen, where the engine's answer for a phone without an account shows: the log-on
 * screen, and the drawer offering "Log in".
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartWalksThroughTheFirstRunScreensToTheLogOnScreen() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The walk starts where a tap on the launcher icon starts, so the launch intent itself
        // must name the splash.
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());

        Intent next = leaveSplash(launch);
        assertEquals(GetStartedActivity.class.getName(), next.getComponent().getClassName());

        // The policy must be accepted before "Get started" works
        GetStartedActivity getStarted = Robolectric.buildActivity(GetStartedActivity.class, next).setup().get();
        // The button is looked up once and checked before and after the accept tap: it starts
        // disabled, and only the accept control enables it.
        View start = getStarted.findViewById(R.id.getstarted_button);
        assertFalse(start.isEnabled());
        getStarted.findViewById(R.id.getstarted_accept).performClick();
        assertTrue(start.isEnabled());
        start.performClick();
        next = nextScreen();
        assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());

        // Continue asks for the permissions; the user grants them
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, next).setup().get();
        permissions.findViewById(R.id.permissions_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        assertNotNull("the permissions are asked for", request);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(android.Manifest.permission.RECORD_AUDIO));
        // The shadow grant makes later permission checks agree with the result delivered on the
        // next line.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and zero is PERMISSION_GRANTED, so this reports every
        // requested permission as granted.
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        next = nextScreen();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Gives the engine time to start and to answer for a phone without an account before the
        // screen is read.
        AppHost.idle(2000);

        assertTrue("the engine runs", AppHost.app().isStarted());
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_pane);
        assertTrue("the log-on screen is shown, got " + shown, shown instanceof LoginFragment);
        String screen = AppHost.screenText(main);
        assertTrue(screen, screen.contains("Log in") && screen.contains("Create a new account"));

        NavigationView drawer = main.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().findItem(R.id.nav_login).isVisible());
        assertFalse(drawer.getMenu().findItem(R.id.nav_logout).isVisible());
        assertEquals("Not logged on", ((TextView) drawer.getHeaderView(0).findViewById(R.id.name)).getText().toString());
        // Checked after the main screen is up: the first-run screens close themselves once the
        // main screen is reached.
        assertTrue("the first-run screens are closed", permissions.isFinishing());

        // The answers are kept: the next start goes from the splash straight to the main screen
        next = leaveSplash(launch);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Shows the splash screen and taps it, which ends its wait; returns the screen it opens. */
    private Intent leaveSplash(Intent launch) throws InterruptedException {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN is enough to end the splash's wait, so the test does not sit out
        // its full delay.
        splash.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        return nextScreen();
    }

    /**
     * The next screen of the app that was started (system screens such as a permission request
     * are passed over); the splash decides on a thread of its own (at most 0.5 s).
     */
    private Intent nextScreen() throws InterruptedException {
        // 40 rounds, each idling 100 ms and then sleeping 25 ms of real time. The real sleep lets
        // the splash's own thread run, which idling the main looper alone does not.
        for (int i = 0; i < 40; i++) {
            AppHost.idle(100);
            Intent next = shadowOf(app).getNextStartedActivity();
            // Started intents without a component, such as the system's permission request, are
            // passed over rather than returned.
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no next screen");
    }
}
