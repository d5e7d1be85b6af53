package app.common;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import GarleLin.Overview.StateView;
import app.contactdetails.ContactDetailsFragment;
import app.history.ui.CallHistoryFragment;
import app.net.CallTypeItem;
import solredor.Frynga.R;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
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
    /**
     * Null when no call screen exists; idle clears it once the call screen finishes.
     */
    private static ActivityController<CallActivity> callScreen;
    /**
     * Whether the call screen rather than the main screen is in front; idle brings the main screen
     * back only when it is.
     */
    private static boolean callInFront;

    /**
     * The main screen (as AppHost.startMain opens it, past the first run) with a new account
     * logged on; the permissions given are granted first.
     */
    public static MainActivity startLoggedOn(String user, String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
        // Both first-run flags are written before the main screen is built, so startup goes
        // straight to the main screen.
        app.getSharedPreferences("startup_prefs", 0).edit()
                .putBoolean("FirstTimePolicy", false).putBoolean("FirstTimePermission", false).commit();
        mainScreen = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        // The fields are static, so a call screen left by an earlier test is dropped here.
        callScreen = null;
        AppHost.idle(2000);
        AppHost.register(user, "secret1");
        // Drains the activities started during setup and log-on, so nextStarted and openCallScreen
        // see only what the test's own steps start.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        return mainScreen.get();
    }

    public static MainActivity startLoggedOn(String user) {
        return startLoggedOn(user, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE);
    }

    /**
     * The contact details of a number, opened in the history tab's detail pane as a tap on a
     * history row opens them.
     */
    public static void openContactDetails(MainActivity main, String name, String number) {
        BaseFragment history = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CallHistoryFragment) {
                history = (BaseFragment) fragment;
            }
        }
        Bundle args = new Bundle();
        args.putString("ContactName", name);
        args.putString("ContactNumber", number);
        args.putInt("ContactDetailType", ContactDetailType.History.getValue());
        args.putInt("Contact", ContactDetailType.History.getValue());
        // history stays null when no CallHistoryFragment is among the fragments, and is passed on
        // as is.
        main.onDisplayDetailFragment(args, history, new ContactDetailsFragment(), null, true);
        idle(500);
    }

    /**
     * On the contact details: taps the first number, then the call type with this label in the
     * list that opens beside it; false when the list does not offer it.
     */
    public static boolean callNumberAs(MainActivity main, String callType) {
        ListView numbers = main.findViewById(R.id.ListViewPhoneList);
        numbers.performItemClick(numbers.getAdapter().getView(0, null, numbers), 0, 0);
        idle(300);
        // The call types sit in the latest popup window; the first ListView found depth-first is
        // taken.
        ListView types = list(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            if (((CallTypeItem) types.getAdapter().getItem(i)).getLabel().equals(callType)) {
                types.performItemClick(types.getAdapter().getView(i, null, types), i, 0);
                idle(500);
                return true;
            }
        }
        return false;
    }

    /** Taps the entry with this text in the list dialog on screen. */
    public static void tapDialogItem(String item) {
        // The cast requires a framework AlertDialog; an androidx dialog would fail here.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by their string form.
            if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, 0);
                idle(500);
                return;
            }
        }
        throw new AssertionError("No list entry '" + item + "'");
    }

    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Gives the account a verified number (the engine sends its code by SMS), as the caller-ID screens do. */
    public static void verifyNumber(String number, String code) {
        AppHost.app().userAccountListener.requestSmsVerification(number);
        idle(1000);
        AppHost.app().userAccountListener.requestValidation(number, code);
        idle(1000);
    }

    /** Ends a call a failed test left running, so that its audio threads stop. */
    public static void endCalls() {
        // AppHost.app() may be null when setup failed before the app existed.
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
        // At most 50 rounds: 5 s of simulated time and about 1 s of real sleep. The screen is
        // returned even when the text never came, and the caller's assertion decides.
        for (int i = 0; i < 50 && !screen.contains(text); i++) {
            idle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it.
                Thread.currentThread().interrupt();
            }
            screen = AppHost.screenText(activity);
        }
        return screen;
    }

    /** The texts of the history list's first row once it has one ("" when none comes). */
    public static String waitForHistoryRow(MainActivity main) {
        for (int i = 0; i < 50; i++) {
            ListView history = main.findViewById(R.id.ListViewHistory);
            if (history != null && history.getAdapter() != null && history.getAdapter().getCount() > 0) {
                // trim drops the trailing newline texts adds.
                return texts(history.getAdapter().getView(0, null, history)).trim();
            }
            idle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return "";
    }

    /** The call screen the app asked Android to start, or null when it started none. */
    public static CallActivity openCallScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = nextStarted(CallActivity.class.getName());
        if (intent == null) {
            return null;
        }
        // The bind intent is answered with this service's binder, so the call screen's bindService
        // connects as on a device.
        Intent bind = new Intent(app, ActiveCallService.class);
        ActiveCallService service = Robolectric.buildService(ActiveCallService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ActiveCallService.class), service.onBind(bind));
        // Main pauses, the call screen is created and resumed, then main stops: the order Android
        // uses for an activity switch.
        mainScreen.pause();
        callScreen = Robolectric.buildActivity(CallActivity.class, intent).setup();
        // Set before idle, so a call screen that finishes at once brings the main screen back.
        callInFront = true;
        mainScreen.stop();
        CallActivity activity = callScreen.get();
        idle(100);
        return activity;
    }

    /** Dials the number in the dialer on screen; the call screen the app opens, or null. */
    public static CallActivity dial(MainActivity main, String number) {
        ((EditText) main.findViewById(R.id.dialer_number)).setText(number);
        main.findViewById(R.id.dialer_call).performClick();
        idle(300);
        return openCallScreen();
    }

    /** Back on the call screen: the main screen comes to the front, the call goes on. */
    public static void leaveCallScreen() {
        callScreen.get().onBackPressed();
        // Consumes the main-screen intent the back press started, so a later nextStarted does not
        // take it.
        nextStarted(MainActivity.class.getName());
        callScreen.pause();
        // The main screen resumes before the call screen stops, matching the switch order above.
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
        // The new intent is delivered before the restart, as when an activity already running is
        // brought forward.
        callScreen.newIntent(intent).restart().resume();
        mainScreen.stop();
        callInFront = true;
        idle(100);
    }

    /**
     * The user answers the system's permission dialog, which pauses the main screen meanwhile;
     * the main screen acts on the answer when it resumes.
     */
    public static void permissionAnswered(org.robolectric.shadows.ShadowActivity.PermissionsRequest request, boolean granted) {
        int[] results = new int[request.requestedPermissions.length];
        // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED; every permission in the request
        // gets the same answer.
        java.util.Arrays.fill(results, granted ? 0 : -1);
        // The result arrives between pause and resume, so the main screen acts on it in its
        // resume.
        mainScreen.pause();
        mainScreen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        mainScreen.resume();
        idle(300);
    }

    /**
     * The phone's own call screen is in front for a call of this length (the phone goes off hook,
     * then idle); then the main screen comes back.
     */
    public static void phoneCall(long millis) {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        mainScreen.pause();
        mainScreen.stop();
        // The phone is off hook for the given time, then idle again, before the main screen
        // returns.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle(millis);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(100);
        mainScreen.restart().resume();
        idle(100);
    }

    /** Lets time pass; a call screen that finished goes away and the main screen comes back. */
    public static void idle(long millis) {
        // Time passes in 100 ms steps, rounded up: 250 gives 300, 0 gives no step.
        for (long done = 0; done < millis; done += 100) {
            AppHost.idle(100);
            if (callScreen != null && callScreen.get().isFinishing()) {
                // When the main screen is already in front, the finished call screen is only
                // stopped and destroyed.
                if (callInFront) {
                    callScreen.pause();
                    mainScreen.restart().resume();
                }
                callScreen.stop().destroy();
                callScreen = null;
            }
        }
    }

    /**
     * The next activity intent the app started for the given class (others are skipped), or null;
     * a null class name looks for an intent to another app (one without a component).
     */
    public static Intent nextStarted(String className) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && (className == null ? intent.getComponent() != null || "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())
                : intent.getComponent() == null || !intent.getComponent().getClassName().equals(className)));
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
        // getText is a CharSequence, hence contentEquals; only a visible button is tapped.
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
        // A toast with a custom view is read through its views; otherwise its plain text is used.
        return toast.getView() != null ? texts(toast.getView()) : String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** A value the engine stand-in registers, as the Overview screen reads it; null when not set. */
    public static String engineValue(String group, String key) {
        // The first group and key that match win; null when either is missing.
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
        // Views that are not visible give no text, and neither do their children.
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
