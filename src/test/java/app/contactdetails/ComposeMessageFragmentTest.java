package app.contactdetails;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static jobs.MessageScreens.dialogMessage;
import static jobs.MessageScreens.stored;
import static jobs.MessageScreens.type;
import static jobs.MessageScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The compose screen's rules: the part counter and the length limit the engine gives, what a
 * send asks for when something is missing, and the recipient suggestions while typing a number.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeMessageFragmentTest {

    /**
     * A null user stays logged off. The compose screen appears after the click, so this waits for
     * its text field.
     */
    private static MainActivity openCompose(String user) {
        MainActivity main = AppHost.startMain();
        if (user != null) {
            AppHost.register(user, "secret1");
        }
        main.findViewById(R.id.nav_messages).performClick();
        AppHost.idle(500);
        main.findViewById(R.id.new_message_button).performClick();
        waitFor(() -> main.findViewById(R.id.layout_history_sms_edittext_text) != null);
        return main;
    }

    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Reads the latest toast, so a toast from an earlier step is read again if no new one
        // came. Null means no toast yet.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void partCounterAndLengthLimitFollowTheText() {
        MainActivity main = openCompose("smscount");
        EditText message = main.findViewById(R.id.layout_history_sms_edittext_text);
        TextView counter = main.findViewById(R.id.layout_history_sms_textview_counter);

        // One part holds 160 characters. Past that, parts hold 153: 161 characters take 2 parts,
        // and 2 × 153 − 161 = 145 left.
        type(message, "a".repeat(160));
        assertEquals("0/1", counter.getText().toString());
        type(message, "a");
        assertEquals(161, message.length());
        assertEquals("145/2", counter.getText().toString());

        // setText goes through the same length limit as typing: 10 parts × 153 = 1530.
        message.setText("a".repeat(1600));
        assertEquals(1530, message.length());
        assertEquals("0/10", counter.getText().toString());

        // A character outside the basic set makes parts of 67: 2 × 67 − 71 = 63 left.
        message.setText("\u0142".repeat(71));
        assertEquals("63/2", counter.getText().toString());
    }

    @Test
    public void sendAsksForWhatIsMissing() {
        MainActivity main = openCompose(null);
        EditText recipient = main.findViewById(R.id.layout_history_sms_edittext_recipient);
        EditText message = main.findViewById(R.id.layout_history_sms_edittext_text);
        main.findViewById(R.id.layout_history_sms_button_send).performClick();
        AppHost.idle(300);
        // Logged off, a send asks for log-on before it looks at recipient or text.
        assertEquals(main.getString(R.string.AppUserControl_NotLoggedOn), dialogMessage());

        AppHost.register("smsmissing", "secret1");
        type(message, "Hi");
        main.findViewById(R.id.layout_history_sms_button_send).performClick();
        AppHost.idle(300);
        assertEquals(main.getString(R.string.HistoryDetailsSmsActivity_NoRecipient), toastText());

        // A recipient followed by a comma, but no text, asks for a message and stores nothing for
        // that number.
        type(recipient, "+31612345678,");
        message.setText("");
        main.findViewById(R.id.layout_history_sms_button_send).performClick();
        AppHost.idle(300);
        assertEquals(main.getString(R.string.HistoryDetailsSmsActivity_NoMessage), toastText());
        assertTrue(stored("+31612345678").isEmpty());
    }

    /** Lets the contact loader's timer (real time) and the main looper run for a while. */
    private static void settle() {
        // 50 rounds of 100 ms looper time plus 10 ms real sleep. The sleep lets the loader's
        // real-time timer fire between looper runs.
        for (int i = 0; i < 50; i++) {
            AppHost.idle(100);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void typingANumberWithoutContactLoadsSuggestionsUntilSettled() {
        MainActivity main = openCompose("smssuggest");
        AtomicInteger loads = new AtomicInteger();
        main.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loads.incrementAndGet();
            }
        }, new IntentFilter("solredor.MobileVoip.BroadCastId.MESSAGE_CONTACT_FILTER_CHANGED"), Context.RECEIVER_NOT_EXPORTED);

        type(main.findViewById(R.id.layout_history_sms_edittext_recipient), "0612345678");
        settle();
        // The count after one settle must not grow during a second one, so loads stop once typing
        // has settled.
        int loaded = loads.get();
        settle();
        assertTrue("suggestion loads: " + loaded, loaded >= 1);
        assertEquals(loaded, loads.get());
    }
}
