package shared.MobileVoip;

import android.view.View;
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

import static jobs.MessageScreens.waitFor;
import static org.junit.Assert.assertEquals;

/**
 * Notices the engine reports (INotiboxMessagesResult): all but the removed ones are stored, the
 * badge counts the unread notices of the logged-on user, and the store answers the inbox with
 * the user's notices, newest first, and the unread count per user or for all users.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileApplicationNoticesTest {

    private static NotiboxMessage notice(long created, int id, String text, OutboxStatus status, String user) {
        // The creation time is passed for both timestamps of the notice.
        return new NotiboxMessage(created, id, text, created, status.getId(), user);
    }

    @Test
    public void storesReportedNoticesAndCountsTheUsersUnreadOnes() {
        MainActivity main = AppHost.startMain();
        AppHost.register("noticerule", "secret1");
        TextView badge = (TextView) ((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_notifications).getActionView();
        // Registration brings its own unread notice, so the badge is shown before the test's
        // notices arrive.
        waitFor(() -> badge.getVisibility() == View.VISIBLE);

        // A minute ahead, so the test's notices sort as newer than the registration's Welcome
        // notice.
        long later = System.currentTimeMillis() + 60000;
        AppHost.app().INotiboxMessagesResult(200, new NotiboxMessage[]{
                notice(later, 201, "new", OutboxStatus.New, "noticerule"),
                notice(later + 1000, 202, "new too", OutboxStatus.New, "noticerule"),
                notice(later + 2000, 203, "read", OutboxStatus.Opened, "noticerule"),
                notice(later + 3000, 204, "removed", OutboxStatus.Removed, "noticerule"),
                notice(later + 4000, 205, "someone else's", OutboxStatus.New, "otheruser")});
        AppHost.idle(200);
        // Only the two New notices of the logged-on user count. The opened one is read, the
        // removed one is not stored, and otheruser's belongs to someone else.
        assertEquals("2", badge.getText().toString());

        AppHost.app().paymentModule.requestPushMessages();
        List<String> cached = new ArrayList<>();
        for (Object message : AppHost.app().paymentModule.getAllCachedPushMessages()) {
            // Only the text before the first comma is kept from each message.
            cached.add(((NotiboxMessage) message).m_MessageContent.replaceAll(",.*", ""));
        }
        // Newest first: read (+2 s), new too (+1 s), new, then Welcome. The removed notice and
        // otheruser's are absent.
        assertEquals(List.of("read", "new too", "new", "Welcome"), cached);

        AppHost.app().paymentModule.getNrOfUnreadPushMessages(true);
        AppHost.idle(200);
        // With true the count covers the user's unread notices, including Welcome: 3. With false
        // it covers all users, adding otheruser's notice: 4.
        assertEquals("3", badge.getText().toString());
        AppHost.app().paymentModule.getNrOfUnreadPushMessages(false);
        AppHost.idle(200);
        assertEquals("4", badge.getText().toString());
    }
}
