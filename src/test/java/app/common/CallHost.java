package app.common;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import GarleLin.Overview.StateView;
import solredor.MobileVoip.services.ActiveCallService;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the call tests share: a logged-on main screen, the call screen the app starts (with the
 * call service bound as Android binds it), the dialogs and toasts the user sees, and the values
 * the engine stand-in registers for a call.
 */
public final class CallHost {

    private CallHost() {
    }

    /** The main screen and the call screen, driven through their lifecycles as Android does. */
    private static ActivityController<MainActivity> mainScreen;
    private static ActivityController<CallActivity> callScreen;
    private static boolean callInFront;

    /**
     * The main screen (as AppHost.startMain opens it, past the first run) with a new account
     * logged on; the permissions given are granted first.
     */
    public static MainActivity startLoggedOn(String user, String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
        app.getSharedPreferences("startup_prefs", 0).edit()
                .putBoolean("FirstTimePolicy", false).putBoolean("FirstTimePermission", false).commit();
        mainScreen = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        callScreen = null;
        AppHost.idle(2000);
        AppHost.register(user, "secret1");
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        return mainScreen.get();
    }

    public static MainActivity startLoggedOn(String user) {
        return startLoggedOn(user, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE);
    }

    /** Ends a call a failed test left running, so that its audio threads stop. */
    public static void endCalls() {
        AppCommunicationControl calls = AppHost.app() != null ? AppHost.app().callListener : null;
        if (calls != null && calls.isCallActive()) {
            calls.abortAllCalls();
            idle(500);
        }
    }

    /**
     * The activity's screen text once it holds the text looked for; the call log is read on a
     * thread of its own, so this also gives that thread a little real time.
     */
    public static String waitForText(android.app.Activity activity, String text) {
        String screen = AppHost.screenText(activity);
        for (int i = 0; i < 50 && !screen.contains(text); i++) {
            idle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            screen = AppHost.screenText(activity);
        }
        return screen;
    }

    /** The call screen the app asked Android to start, or null when it started none. */
    public static CallActivity openCallScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = nextStarted(CallActivity.class.getName());
        if (intent == null) {
            return null;
        }
        Intent bind = new Intent(app, ActiveCallService.class);
        ActiveCallService service = Robolectric.buildService(ActiveCallService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ActiveCallService.class), service.onBind(bind));
        mainScreen.pause();
        callScreen = Robolectric.buildActivity(CallActivity.class, intent).setup();
        callInFront = true;
        mainScreen.stop();
        idle(100);
        return callScreen.get();
    }

    /** Back on the call screen: the main screen comes to the front, the call goes on. */
    public static void leaveCallScreen() {
        callScreen.get().onBackPressed();
        nextStarted(MainActivity.class.getName());
        callScreen.pause();
        mainScreen.restart().resume();
        callScreen.stop();
        callInFront = false;
        idle(100);
    }

    /** The call screen the main screen asked for comes to the front again. */
    public static void returnToCallScreen() {
        Intent intent = nextStarted(CallActivity.class.getName());
        if (intent == null) {
            throw new AssertionError("the call screen is not asked for");
        }
        mainScreen.pause();
        callScreen.newIntent(intent).restart().resume();
        mainScreen.stop();
        callInFront = true;
        idle(100);
    }

    /** Lets time pass; a call screen that finished goes away and the main screen comes back. */
    public static void idle(long millis) {
        for (long done = 0; done < millis; done += 100) {
            AppHost.idle(100);
            if (callScreen != null && callScreen.get().isFinishing()) {
                if (callInFront) {
                    callScreen.pause();
                    mainScreen.restart().resume();
                }
                callScreen.stop().destroy();
                callScreen = null;
            }
        }
    }

    /** The next activity intent the app started for the given class (others are skipped), or null. */
    public static Intent nextStarted(String className) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(className)));
        return intent;
    }

    /** The texts of the dialog on screen, or "" when none shows. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    /** Taps the button with this label in the dialog on screen. */
    public static void tapDialogButton(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || !tap(dialog.getWindow().getDecorView(), label)) {
            throw new AssertionError("No dialog button '" + label + "' in: " + dialogText());
        }
        idle(200);
    }

    /** Taps the button with this label among the view's descendants. */
    public static boolean tap(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText()) && view.getVisibility() == View.VISIBLE) {
            view.performClick();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The texts of the last toast shown (its custom view, else its text), or "". */
    public static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return "";
        }
        return toast.getView() != null ? texts(toast.getView()) : String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** A value the engine stand-in registers, as the Overview screen reads it; null when not set. */
    public static String engineValue(String group, String key) {
        for (StateView.Group g : StateView.instance.GetGroups()) {
            if (g.name.equals(group)) {
                for (StateView.KeyValue value : g.keyValues) {
                    if (value.key.equals(key)) {
                        return value.value;
                    }
                }
            }
        }
        return null;
    }

    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
