package jobs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import GarleLin.Notibox.NotiboxMessage;
import solredor.Frynga.R;
import support.AppHost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the SMS and notice tests do on screen: type, wait, answer dialogs and long-press menus,
 * read a conversation's rows and the stored messages.
 */
public final class MessageScreens {

    private MessageScreens() {
    }

    /** Types the text one character at a time, as the keyboard does. */
    public static void type(EditText field, String text) {
        // Focus goes to the field first, as a tap would, so the field handles the typing as input
        // from the user.
        field.requestFocus();
        // Each character is appended on its own, so text watchers fire once per keystroke. A
        // watcher that reacts to one character, such as the "," that closes a recipient token,
        // sees it just as it does from the keyboard.
        for (char c : text.toCharArray()) {
            field.getText().append(c);
        }
    }

    /**
     * Waits for a condition: lets main looper time pass in small steps, and real time for the
     * store's own threads, for up to 60 s of real time.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The 60000 ms limit is real time. Looper time moves only by the idle steps below.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Lets 100 ms of main-looper time pass, so posted work and delayed runnables on the
            // main thread run.
            AppHost.idle(100);
            try {
                // Sleeps 20 ms of real time so the store's own threads can make progress between
                // checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Checks once more after the loop. A condition met on the last pass still passes, and only
        // a timeout fails with this message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Pushes a stored notice to the main screen, as the provider's push does, leading to viewType. */
    public static void pushNotice(android.app.Activity main, NotiboxMessage notice, String title, int viewType) {
        Intent push = new Intent("MobibleVoipApplication_Broadcast_Push_Notification");
        push.putExtra("Title", title);
        push.putExtra("Content", notice.m_MessageContent);
        // Every extra goes in as a string, including the numbers, the same way the hand-built push
        // in NoticesJobTest sends its "ViewType".
        push.putExtra("ViewType", String.valueOf(viewType));
        push.putExtra("MessageStatusId", String.valueOf(notice.m_MessageSatusID));
        push.putExtra("MessageStatusCreated", String.valueOf(notice.m_MessageStatusCreatedTimestamp));
        main.sendBroadcast(push);
        // Gives the receiver 200 ms of looper time to take the broadcast and show its dialog.
        AppHost.idle(200);
    }

    /** Presses the button with this label on the dialog shown last. */
    public static void answerDialog(String label) {
        // The last dialog must be an androidx AlertDialog, or the cast fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Only the positive and negative buttons are searched. A label on the neutral button is
        // never found.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            if (dialog.getButton(which) != null && label.contentEquals(dialog.getButton(which).getText())) {
                dialog.getButton(which).performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** The text of the dialog shown last, or null when none is showing. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // The dialog must have a view with android.R.id.message.
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** Long-presses the view and picks the menu entry with this title. */
    public static void pickFromContextMenu(View view, String title) {
        assertTrue(view.performLongClick());
        Dialog menu = ShadowDialog.getLatestDialog();
        // The long-press menu shows as a framework android.app.AlertDialog whose list items are
        // MenuItems.
        ListView items = ((android.app.AlertDialog) menu).getListView();
        Adapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.contentEquals(((MenuItem) adapter.getItem(i)).getTitle().toString())) {
                // The position also serves as the item id.
                items.performItemClick(items, i, i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** Each message of the conversation shown: its text and the status its icon shows. */
    public static List<String> statuses(ListView history) {
        List<String> rows = new ArrayList<>();
        // Only child views are read, which are the rows currently laid out. Rows scrolled out of
        // view are not in the list.
        for (int i = 0; i < history.getChildCount(); i++) {
            View row = history.getChildAt(i);
            ImageView icon = row.findViewById(R.id.history_details_sms_row_imageview_status);
            String status = "none";
            // A hidden icon gives "none". The success drawable with an animation running gives
            // "sending", the success drawable alone gives "sent", and any other drawable gives
            // "failed".
            if (icon.getVisibility() == View.VISIBLE) {
                boolean ok = shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_sms_success_color_24dp;
                status = !ok ? "failed" : icon.getAnimation() != null ? "sending" : "sent";
            }
            // Each row reads as text and status, for example "Hello there:sent".
            rows.add(((TextView) row.findViewById(R.id.history_details_sms_row_textview_text)).getText() + ":" + status);
        }
        return rows;
    }

    /** The stored messages to the number: text and result code, oldest first. */
    public static List<String> stored(String number) {
        List<String> rows = new ArrayList<>();
        java.io.File file = RuntimeEnvironment.getApplication().getDatabasePath("SmsData");
        // Before the first message is stored there is no database file, so an empty list is
        // returned rather than a new database being created.
        if (!file.exists()) {
            return rows;
        }
        String path = file.getPath();
        // Opened read-only, and closed by try-with-resources even when a check returns early.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)) {
            // The file can exist before the sms4 table does. In that case the list is also empty.
            if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "name='sms4'") == 0) {
                return rows;
            }
            // Ordering by _id returns rows in insertion order. Each row reads as text and result
            // code, for example "Hello there:2".
            Cursor c = db.rawQuery("select sms, result from sms4 where bnr=? order by _id", new String[]{number});
            while (c.moveToNext()) {
                rows.add(c.getString(0) + ":" + c.getInt(1));
            }
            c.close();
        }
        return rows;
    }
}
