package jobs;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount;
import app.common.CallHost;
import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static jobs.MessageScreens.answerDialog;
import static jobs.MessageScreens.pushNotice;
import static jobs.MessageScreens.dialogMessage;
import static jobs.MessageScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The new account's welcome notice lights the drawer's Notifications badge; the user
 * opens the inbox from the drawer, reads the notice, and the badge goes out and stays out after
 * logging off and on. A pushed notice shows as a dialog whose OK opens the screen it names.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticesJobTest {

    @After
    public void hangUp() {
        // Runs after every test, including one that failed partway, so a call left open is ended
        // before the next test.
        CallHost.endCalls();
    }

    @Test
    public void readANoticeFromTheInboxAndFollowAPushedOne() {
        MainActivity main = AppHost.startMain();
        AppHost.register("noticejob", "secret1");
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // The badge is the action view of the Notifications entry in the drawer.
        TextView badge = (TextView) drawer.getMenu().findItem(R.id.nav_notifications).getActionView();
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        // On a fresh account, the welcome notice is the only unread one.
        assertEquals("1", badge.getText().toString());

        drawer.getMenu().performIdentifierAction(R.id.nav_notifications, 0);
        // The inbox is created after the drawer action, so the test waits for it before looking it
        // up.
        waitFor(() -> main.findViewById(R.id.notibox_list) != null);
        ListView inbox = main.findViewById(R.id.notibox_list);
        waitFor(() -> inbox.getChildCount() == 1);
        TextView notice = inbox.getChildAt(0).findViewById(android.R.id.text1);
        assertTrue(notice.getText().toString().startsWith("Welcome, noticejob."));
        // An unread notice is shown in bold. Once it is read, it is no longer bold.
        assertTrue(bold(notice));

        inbox.performItemClick(inbox.getChildAt(0), 0, 0);
        AppHost.idle(200);
        // Tapping the notice shows its full text in a dialog, so the dialog text must equal the
        // row's text.
        assertEquals(notice.getText().toString(), dialogMessage());
        answerDialog(main.getString(R.string.Global_ButtonTextOk));
        waitFor(() -> badge.getVisibility() != View.VISIBLE);
        assertFalse(bold(inbox.getChildAt(0).findViewById(android.R.id.text1)));
        main.onBackPressed();

        drawer.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        waitFor(() -> main.findViewById(R.id.login_button) != null);
        main.findViewById(R.id.login_button).performClick();
        waitFor(() -> AppHost.app().userAccountListener.getUserState() == IUserAccount.UserState.LoggedOn);
        // The extra second gives any late count update time to appear. The badge must stay hidden,
        // so the read state survives logging off and on.
        AppHost.idle(1000);
        assertTrue(badge.getVisibility() != View.VISIBLE);

        Intent push = new Intent("MobibleVoipApplication_Broadcast_Push_Notification");
        push.putExtra("Title", "New rates");
        push.putExtra("Content", "See who you call most");
        // The "8" view type must lead to the Contacts tab, as the checks below show.
        push.putExtra("ViewType", "8");
        main.sendBroadcast(push);
        AppHost.idle(200);
        assertEquals("See who you call most", dialogMessage());
        answerDialog("OK");
        AppHost.idle(500);
        assertEquals(R.id.nav_contacts, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("app.history.ui.ContactsFragment"));
    }

    /**
     * A notice that comes while the call screen is in front counts once the main screen is back;
     * opening a notice from its push dialog takes it off the count.
     */
    @Test
    public void theBadgeFollowsNoticesFromCallsAndPushDialogs() {
        MainActivity main = CallHost.startLoggedOn("longcall");
        NavigationView drawer = main.findViewById(R.id.nav_view);
        TextView badge = (TextView) drawer.getMenu().findItem(R.id.nav_notifications).getActionView();
        // This waits on the count "1" itself, not on visibility.
        waitFor(() -> "1".contentEquals(badge.getText()));
        AppHost.app().callListener.setCallerIdWarned(true);
        main.findViewById(R.id.fab_dialpad).performClick();
        CallHost.idle(300);
        CallActivity call = CallHost.dial(main, "0031612345670");
        // 18 minutes to a mobile leave EUR 0.09: the provider sends a low-credit notice.
        CallHost.idle(4000 + 18 * 60000);
        // The low-credit notice arrives during the long idle while the call screen is in front.
        // The badge shows it only after hang-up: the welcome notice plus this one makes "2".
        call.findViewById(R.id.activecall_hangup).performClick();
        CallHost.idle(1000);
        assertEquals("2", badge.getText().toString());

        // Entry 0 must be the low-credit notice, because its dialog text is checked below.
        NotiboxMessage notice = (NotiboxMessage) AppHost.app().paymentModule.getAllCachedPushMessages().get(0);
        pushNotice(main, notice, "Notice", 3);
        assertTrue(dialogMessage().startsWith("Your credit is nearly used up"));
        answerDialog("OK");
        AppHost.idle(500);
        // Opening the notice from its push dialog takes the count from 2 to 1.
        assertEquals("1", badge.getText().toString());
    }

    private static boolean bold(TextView text) {
        // A null typeface counts as not bold. Bold is tested as a bit of the style, so BOLD_ITALIC
        // also counts.
        return text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }
}
