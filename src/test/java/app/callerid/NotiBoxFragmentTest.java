package app.callerid;

import android.graphics.Typeface;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount.OutboxStatus;
import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static jobs.MessageScreens.answerDialog;
import static jobs.MessageScreens.pushNotice;
import static jobs.MessageScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The notices inbox: newest notice on top, unread ones in bold, a long press deletes a notice,
 * and a notice read from its push dialog shows as read.
 */
@RunWith(RobolectricTestRunner.class)
public class NotiBoxFragmentTest {

    private static ListView openInbox(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_notifications, 0);
        waitFor(() -> main.findViewById(R.id.notibox_list) != null);
        ListView inbox = main.findViewById(R.id.notibox_list);
        AppHost.idle(500);
        return inbox;
    }

    /** The rows of the inbox: the notice's first word, and "*" when shown in bold. */
    private static List<String> rows(ListView inbox) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < inbox.getChildCount(); i++) {
            TextView text = inbox.getChildAt(i).findViewById(android.R.id.text1);
            boolean bold = text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.BOLD) != 0;
            // Keeps the text up to the first space or comma. For example, "Newer, ..." gives
            // "Newer", with "*" added when it is bold.
            rows.add(text.getText().toString().replaceAll("[ ,].*", "") + (bold ? "*" : ""));
        }
        return rows;
    }

    @Test
    public void newestOnTopAndDeletedOnLongPress() {
        MainActivity main = AppHost.startMain();
        AppHost.register("inboxrule", "secret1");
        // Both notices are dated a minute ahead, so they sort above the Welcome notice the
        // registration brought.
        long later = System.currentTimeMillis() + 60000;
        AppHost.app().INotiboxMessagesResult(200, new NotiboxMessage[]{
                new NotiboxMessage(later, 301, "Older", later, OutboxStatus.Opened.getId(), "inboxrule"),
                new NotiboxMessage(later + 1000, 302, "Newer", later + 1000, OutboxStatus.New.getId(), "inboxrule")});
        ListView inbox = openInbox(main);
        assertEquals(List.of("Newer*", "Older", "Welcome*"), rows(inbox));

        // Row 1 is "Older". Deleting it must leave the others in their order.
        assertTrue(inbox.getChildAt(1).performLongClick());
        answerDialog(main.getString(R.string.NoticesScreen_Delete));
        // The list is updated after the dialog, so the test waits instead of reading it at once.
        waitFor(() -> rows(inbox).equals(List.of("Newer*", "Welcome*")));
    }

    @Test
    public void aNoticeReadFromItsPushShowsAsRead() {
        MainActivity main = AppHost.startMain();
        AppHost.register("pushread", "secret1");
        AppHost.idle(500);
        AppHost.app().paymentModule.requestPushMessages();
        // After the request, Welcome is the first cached push message, and it is the only notice
        // in the inbox.
        NotiboxMessage welcome = (NotiboxMessage) AppHost.app().paymentModule.getAllCachedPushMessages().get(0);

        pushNotice(main, welcome, "Welcome", 7);
        answerDialog("OK");
        waitFor(() -> main.findViewById(R.id.notibox_list) != null);
        ListView inbox = main.findViewById(R.id.notibox_list);
        // Read from its push dialog, Welcome loses the bold "*".
        waitFor(() -> rows(inbox).equals(List.of("Welcome")));
    }
}
