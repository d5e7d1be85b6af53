package start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import solredor.Frynga.R;
import support.AppHost;
import solredor.MobileVoip.ui.activities.GetStartedActivity;
import solredor.MobileVoip.ui.activities.PermissionsActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does: the launcher intent from the manifest, then each screen the app
 * hands over to, printing what the user sees on it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int screen = 0; intent != null && screen < 6; screen++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            ShadowLooper.idleMainLooper();
            show(activity);
            actAsUser(activity);
            intent = next(app);
        }
    }

    /**
     * What a user does on the first-run screens: accept the policy, grant the permissions asked.
     */
    private static void actAsUser(Activity activity) {
        if (activity instanceof GetStartedActivity) {
            activity.findViewById(R.id.getstarted_accept).performClick();
            activity.findViewById(R.id.getstarted_button).performClick();
            System.out.println("  (the user accepts the policy and taps Get started)");
        }
        if (activity instanceof PermissionsActivity) {
            activity.findViewById(R.id.permissions_button).performClick();
            System.out.println("  (the user taps Continue)");
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            int[] granted = new int[request.requestedPermissions.length];
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            System.out.println("  (the user grants " + String.join(", ", request.requestedPermissions) + ")");
        }
    }

    private static Intent next(Application app) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void show(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        System.out.print(AppHost.screenText(activity).replaceAll("(?m)^", "  "));
    }
}
