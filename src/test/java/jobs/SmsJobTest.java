package jobs;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.widgets.ContactsTextView;
import support.AppHost;

import static jobs.MessageScreens.answerDialog;
import static jobs.MessageScreens.pickFromContextMenu;
import static jobs.MessageScreens.statuses;
import static jobs.MessageScreens.stored;
import static jobs.MessageScreens.type;
import static jobs.MessageScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The user opens the Messages tab, writes an SMS to a number typed as a recipient token,
 * sends it (past the no-caller-ID question), sees it in the conversation with its status, sends
 * it again and removes one copy from the history's long-press menu, finds the conversation in the
 * list and opens it again.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsJobTest {

    private static final String NUMBER = "+31612345678";

    @Test
    public void writeSendResendAndRemoveAnSms() {
        MainActivity main = AppHost.startMain();
        AppHost.register("smsjob", "secret1");
        main.findViewById(R.id.nav_messages).performClick();
        // An empty message list shows "No conversations".
        waitFor(() -> AppHost.screenText(main).contains("No conversations"));

        main.findViewById(R.id.new_message_button).performClick();
        AppHost.idle(500);
        ContactsTextView recipient = main.findViewById(R.id.layout_history_sms_edittext_recipient);
        EditText message = main.findViewById(R.id.layout_history_sms_edittext_text);
        TextView counter = main.findViewById(R.id.layout_history_sms_textview_counter);
        // The trailing comma turns the typed number into one recipient token.
        type(recipient, NUMBER + ",");
        assertEquals(1, recipient.getObjects().size());
        assertEquals(NUMBER, recipient.getObjects().get(0).number);
        type(message, "Hello there");
        // "Hello there" is 11 characters, so 160 − 11 = 149 remain, in 1 part.
        assertEquals("149/1", counter.getText().toString());

        main.findViewById(R.id.layout_history_sms_button_send).performClick();
        AppHost.idle(300);
        // The first dialog is the no-caller-ID question, answered with Later. The second dialog is
        // confirmed with OK.
        answerDialog(main.getString(R.string.Global_ButtonTextLater));
        AppHost.idle(300);
        answerDialog(main.getString(R.string.Global_ButtonTextOk));

        ListView history = main.findViewById(R.id.layout_history_sms_listview_sms);
        waitFor(() -> statuses(history).equals(List.of("Hello there:sent")));
        // The text field is emptied once the message is sent.
        assertEquals("", message.getText().toString());
        assertEquals(List.of("Hello there:2"), stored(NUMBER));
        // One SMS costs € 0.05 here: € 1.00 − 0.05 = € 0.95, and after the resend € 0.90.
        assertTrue(AppHost.screenText(main).contains("€ 0.95"));

        // Resending from the first row stores a second copy with the same text and result code 2.
        pickFromContextMenu(history.getChildAt(0), main.getString(R.string.context_menu_resend_message));
        waitFor(() -> statuses(history).equals(List.of("Hello there:sent", "Hello there:sent")));
        assertEquals(List.of("Hello there:2", "Hello there:2"), stored(NUMBER));
        assertTrue(AppHost.screenText(main).contains("€ 0.90"));

        // Removing one copy leaves one row on screen and one in the store.
        pickFromContextMenu(history.getChildAt(0), main.getString(R.string.context_menu_remove_message));
        waitFor(() -> statuses(history).size() == 1);
        assertEquals(List.of("Hello there:2"), stored(NUMBER));

        main.onBackPressed();
        // In the conversation list, the number is followed by a line break before the last
        // message's text.
        waitFor(() -> AppHost.screenText(main).contains(NUMBER + "\n"));
        assertEquals("Message", main.getSupportActionBar().getTitle().toString());
        String list = AppHost.screenText(main);
        assertTrue(list, list.contains("Hello there"));
        assertFalse(list, list.contains("No conversations"));

        ListView conversations = main.findViewById(R.id.ListViewHistory);
        conversations.performItemClick(conversations.getChildAt(0), 0, 0);
        waitFor(() -> main.findViewById(R.id.layout_history_sms_listview_sms) != null);
        ListView reopened = main.findViewById(R.id.layout_history_sms_listview_sms);
        // Reopening shows only the remaining copy.
        waitFor(() -> statuses(reopened).equals(List.of("Hello there:sent")));
    }
}
