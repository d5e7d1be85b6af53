package jobs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.widgets.ContactsTextView;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: the user opens the Messages tab, writes an SMS to a number typed as a recipient token,
 * sends it (past the no-caller-ID question), sees it in the conversation with its status, sends
 * it again and removes one copy from the history's long-press menu, and finds the conversation in
 * the list.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsJobTest {

    private static final String NUMBER = "+31612345678";

    @Test
    public void writeSendResendAndRemoveAnSms() {
        MainActivity main = AppHost.startMain();
        AppHost.register("smsjob", "secret1");
        main.findViewById(R.id.nav_messages).performClick();
        waitFor(() -> AppHost.screenText(main).contains("No conversations"));

        main.findViewById(R.id.new_message_button).performClick();
        AppHost.idle(500);
        ContactsTextView recipient = main.findViewById(R.id.layout_history_sms_edittext_recipient);
        EditText message = main.findViewById(R.id.layout_history_sms_edittext_text);
        TextView counter = main.findViewById(R.id.layout_history_sms_textview_counter);
        type(recipient, NUMBER + ",");
        assertEquals(1, recipient.getObjects().size());
        assertEquals(NUMBER, recipient.getObjects().get(0).number);
        type(message, "Hello there");
        assertEquals("149/1", counter.getText().toString());

        main.findViewById(R.id.layout_history_sms_button_send).performClick();
        AppHost.idle(300);
        answerDialog(main.getString(R.string.Global_ButtonTextLater));
        AppHost.idle(300);
        answerDialog(main.getString(R.string.Global_ButtonTextOk));

        ListView history = main.findViewById(R.id.layout_history_sms_listview_sms);
        waitFor(() -> statuses(history).equals(List.of("Hello there:sent")));
        assertEquals("", message.getText().toString());
        assertEquals(List.of("Hello there:2"), stored());
        assertTrue(AppHost.screenText(main).contains("€ 0.95"));

        pickFromContextMenu(history.getChildAt(0), main.getString(R.string.context_menu_resend_message));
        waitFor(() -> statuses(history).equals(List.of("Hello there:sent", "Hello there:sent")));
        assertEquals(List.of("Hello there:2", "Hello there:2"), stored());
        assertTrue(AppHost.screenText(main).contains("€ 0.90"));

        pickFromContextMenu(history.getChildAt(0), main.getString(R.string.context_menu_remove_message));
        waitFor(() -> statuses(history).size() == 1);
        assertEquals(List.of("Hello there:2"), stored());

        main.onBackPressed();
        waitFor(() -> AppHost.screenText(main).contains(NUMBER + "\n"));
        String list = AppHost.screenText(main);
        assertTrue(list, list.contains("Hello there"));
        assertFalse(list, list.contains("No conversations"));
    }

    /** Types the text one character at a time, as the keyboard does. */
    static void type(EditText field, String text) {
        field.requestFocus();
        for (char c : text.toCharArray()) {
            field.getText().append(c);
        }
    }

    /** Waits (main looper time, and a little real time for the store's threads) for a condition. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppHost.idle(100);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Presses the button with this label on the dialog shown last. */
    static void answerDialog(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            if (dialog.getButton(which) != null && label.contentEquals(dialog.getButton(which).getText())) {
                dialog.getButton(which).performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** Long-presses the view and picks the menu entry with this title. */
    static void pickFromContextMenu(View view, String title) {
        assertTrue(view.performLongClick());
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = ((android.app.AlertDialog) menu).getListView();
        Adapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.contentEquals(((android.view.MenuItem) adapter.getItem(i)).getTitle().toString())) {
                items.performItemClick(items, i, i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** Each message of the conversation shown: its text and the status its icon shows. */
    static List<String> statuses(ListView history) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < history.getChildCount(); i++) {
            View row = history.getChildAt(i);
            ImageView icon = row.findViewById(R.id.history_details_sms_row_imageview_status);
            String status = "none";
            if (icon.getVisibility() == View.VISIBLE) {
                boolean ok = shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_sms_success_color_24dp;
                status = !ok ? "failed" : icon.getAnimation() != null ? "sending" : "sent";
            }
            rows.add(((TextView) row.findViewById(R.id.history_details_sms_row_textview_text)).getText() + ":" + status);
        }
        return rows;
    }

    /** The stored messages: text and result code, oldest first. */
    static List<String> stored() {
        List<String> rows = new ArrayList<>();
        String path = RuntimeEnvironment.getApplication().getDatabasePath("SmsData").getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("select sms, result, bnr, direction from sms4 order by _id", null)) {
            while (c.moveToNext()) {
                assertEquals(NUMBER, c.getString(2));
                assertEquals(1, c.getInt(3));
                rows.add(c.getString(0) + ":" + c.getInt(1));
            }
        }
        return rows;
    }
}
