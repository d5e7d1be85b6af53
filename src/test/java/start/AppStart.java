package start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import solredor.Frynga.R;
import support.AppHost;
import solredor.MobileVoip.ui.activities.GetStartedActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.PermissionsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does: the launcher intent from the manifest, then each screen the app
 * hands over to, printing what the user sees on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Sends Android log output to the console next to the printed screens.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent declared in the manifest; null means the walk shows no screen.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // At most 6 screens, so screens that keep handing over to each other cannot loop forever.
        for (int screen = 0; intent != null && screen < 6; screen++) {
            // asSubclass throws ClassCastException if the started component is not an Activity.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            ShadowLooper.idleMainLooper();
            show(activity);
            actAsUser(activity);
            if (activity instanceof MainActivity) {
                logOn((MainActivity) activity);
            }
            intent = next(app);
        }
        save(activity, new File("target/start-screen.png"));
    }

    /** The last screen as a picture, drawn by Robolectric's native graphics. */
    private static void save(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Needs a laid-out window: Bitmap.createBitmap rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(last screen saved as " + file + ")");
    }

    /**
     * With -Dstart.user and -Dstart.password, the user creates that account on the main screen
     * ("Create a new account": a provider, the form, Register), which the engine logs on.
     */
    private static void logOn(MainActivity activity) {
        String user = System.getProperty("start.user");
        String password = System.getProperty("start.password");
        // Without both properties the walk stops at the main screen as a logged-off user sees it.
        if (user == null || password == null) {
            return;
        }
        // The device's SIM, which the form takes the country from.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimCountryIso("nl");
        activity.findViewById(R.id.login_create_account).performClick();
        AppHost.idle(2000);
        show(activity);
        ListView providers = activity.findViewById(R.id.ListViewSelectLabel);
        // getChildAt(0) is null unless the list has laid out at least one row, which is why the
        // wait above comes first.
        providers.performItemClick(providers.getChildAt(0), 0, providers.getItemIdAtPosition(0));
        AppHost.idle(500);
        type(activity, R.id.RegistrationEditTextUserName, user);
        type(activity, R.id.RegistrationEditTextPassword, password);
        type(activity, R.id.RegistrationEditTextRepeatPassword, password);
        type(activity, R.id.RegistrationEditTextEmail, user + "@mail.example");
        type(activity, R.id.RegistrationEditTextPhoneNumber, "612345678");
        ((CheckBox) activity.findViewById(R.id.checkBoxTermsPolicy)).setChecked(true);
        show(activity);
        activity.findViewById(R.id.RegistrationButtonRegister).performClick();
        System.out.println("  (the user picks a provider, fills in the form as " + user + " and taps Register)");
        AppHost.idle(5000);
        show(activity);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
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
            // A new array is all zeros, and PackageManager.PERMISSION_GRANTED is 0, so every
            // requested permission is reported as granted.
            int[] granted = new int[request.requestedPermissions.length];
            // Granted in the application as well, so later permission checks agree with the
            // reported result.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            System.out.println("  (the user grants " + String.join(", ", request.requestedPermissions) + ")");
        }
    }

    private static Intent next(Application app) throws InterruptedException {
        // Up to 50 tries of 100 ms, about 5 seconds; null ends the walk in start.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedActivity();
            // Intents without a component, such as implicit ones, are taken off the queue and
            // skipped.
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void show(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        // (?m) makes ^ match at every line start, so each line of the screen text is indented by
        // two spaces.
        System.out.print(AppHost.screenText(activity).replaceAll("(?m)^", "  "));
    }
}
