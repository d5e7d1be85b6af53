package support;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import GarleLin.UserAccount.IUserAccount;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.MainActivity;

/**
 * What the tests share: the app's main screen started past the first-run screens, time passing
 * on the main looper (the engine stand-in answers there, some answers after a delay), an account
 * created through the app, and the texts a user sees.
 */
public final class AppHost {

    private AppHost() {
    }

    public static MobileApplication app() {
        return MobileApplication.instance;
    }

    /** The main screen, as the launcher opens it once the policy and permissions were answered. */
    public static MainActivity startMain() {
        Application application = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so MainActivity reads these flags when it is built below
        // and skips the first-run screens.
        application.getSharedPreferences("startup_prefs", 0).edit()
                .putBoolean("FirstTimePolicy", false).putBoolean("FirstTimePermission", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(application, MainActivity.class)).setup().get();
        idle(2000);
        return activity;
    }

    /** Lets the given time pass on the main looper in small steps, running what falls due. */
    public static void idle(long millis) {
        // Runs in whole steps of 100 ms: idle(150) lets 200 ms pass, and idle(0) runs nothing.
        for (long done = 0; done < millis; done += 100) {
            // Small steps let an answer posted with a delay during one step fall due in a later
            // step.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Creates an account in the Netherlands (ISO 3166 code 528) through the app, as the
     * registration screen does, and waits for log-on.
     */
    public static void register(String user, String password) {
        app().userAccountListener.createMvUser(253, 0, 0, user, password, 528, user + "@mail.example", "0612345678");
        // Waits at most 100 steps of 100 ms (10 s of looper time) and returns without failing if
        // log-on never happens.
        for (int i = 0; i < 100 && app().userAccountListener.getUserState() != IUserAccount.UserState.LoggedOn; i++) {
            idle(100);
        }
    }

    /** The texts a user sees on the activity's screen, one per line. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is INVISIBLE or GONE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews too, so their labels and typed texts are included.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
