package app.callerid;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import GarleLin.UserAccount.IUserAccount;
import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the caller-ID tests share: a phone (SIM country NL, the phone permissions granted as on
 * the first run), the main screen with a new Dutch account, the caller-ID list opened from the
 * "More" sheet, and what the user sees there.
 */
public final class CallerIdScreen {

    public final ActivityController<MainActivity> controller;
    public final MainActivity main;
    public final TelephonyManager phone;

    /**
     * The main screen past the first run, logged on with a new account. Without a line number
     * the phone has no SIM; with "" it has one whose number is unknown.
     */
    public CallerIdScreen(String user, String lineNumber) {
        Application application = RuntimeEnvironment.getApplication();
        // The permissions are granted before the activity is built, as they would be after the
        // first run.
        shadowOf(application).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.READ_PHONE_NUMBERS", "android.permission.CALL_PHONE");
        phone = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimCountryIso("nl");
        // A null line number leaves the SIM absent; any other value, even "", gives a ready SIM.
        shadowOf(phone).setSimState(lineNumber == null ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setLine1Number(lineNumber);
        // Both first-run steps are marked done, so setup lands on the main screen.
        application.getSharedPreferences("startup_prefs", 0).edit()
                .putBoolean("FirstTimePolicy", false).putBoolean("FirstTimePermission", false).commit();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(application, MainActivity.class)).setup();
        main = controller.get();
        AppHost.idle(2000);
        // As AppHost.register, with the Netherlands (ISO 3166 code 528) as the account's country
        AppHost.app().userAccountListener.createMvUser(253, 0, 0, user, "secret1", 528, user + "@mail.example", "");
        // Waits at most 100 × 100 ms of idle time for the logon. It does not fail on a timeout;
        // later assertions do.
        for (int i = 0; i < 100 && AppHost.app().userAccountListener.getUserState() != IUserAccount.UserState.LoggedOn; i++) {
            AppHost.idle(100);
        }
    }

    /** More -> Caller IDs. */
    public void openList() {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_settings);
        AppHost.idle(500);
        click(R.id.settings_callerids);
        AppHost.idle(2500);
    }

    public ListView list() {
        return main.findViewById(R.id.pnListViewPhoneList);
    }

    /** The rows as shown: their visible texts, and "(selected)" where the radio is checked. */
    public List<String> rows() {
        ListView list = list();
        List<String> rows = new ArrayList<>();
        // A row built through the adapter with no view to reuse is fresh each time, so rows off
        // screen are read too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each visible text ends with a newline. For example, "Mobile\n+31612345671\nNot
            // verified\n" becomes "Mobile +31612345671 Not verified".
            StringBuilder text = new StringBuilder(texts(row).trim().replace('\n', ' '));
            ImageView radio = row.findViewById(R.id.notification_icon);
            // A row counts as selected only when its icon was built from the checked radio
            // drawable.
            if (radio.getDrawable() != null && shadowOf(radio.getDrawable()).getCreatedFromResId() == R.drawable.btn_radio_checked_24dp) {
                text.append(" (selected)");
            }
            rows.add(text.toString());
        }
        return rows;
    }

    public int rowOf(String text) {
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            // The first row containing the text wins, so a prefix such as "No caller ID" is
            // enough.
            if (rows.get(i).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no row with " + text + " in " + rows);
    }

    public void tapRow(String text) {
        shadowOf(list()).performItemClick(rowOf(text));
        AppHost.idle(1000);
    }

    /** Long-presses the row: the items of the menu that opens, "" when none opens. */
    public String longPressRow(String text) {
        // Cleared so that a dialog from an earlier step is not taken for this press's menu.
        ShadowDialog.reset();
        ListView list = list();
        int position = rowOf(text);
        // The list is laid out so that the row has a child view; the child index is relative to
        // the first visible position.
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        AppHost.idle(500);
        return dialog();
    }

    /** Picks the first item of the menu a long press opened. */
    public void pickMenuItem() {
        // The context menu is a platform AlertDialog, unlike the androidx one that
        // pressDialogButton expects.
        shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        AppHost.idle(1000);
    }

    public void click(int id) {
        main.findViewById(id).performClick();
        AppHost.idle(1000);
    }

    public void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    public String screen() {
        return AppHost.screenText(main);
    }

    public String field(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The dialog on screen (title, message, buttons), or "" when none shows. */
    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives "" when no dialog was shown, or when the latest one has been dismissed.
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    public static void pressDialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        AppHost.idle(1000);
    }

    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // The latest toast of the test, even one from an earlier step; "" only when none was
        // shown.
        return toast == null ? "" : texts(toast.getView());
    }

    public String callerId() {
        return AppHost.app().userAccountListener.getCallerId();
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Views that are invisible or gone are skipped together with their children, so hidden
        // texts never match.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
