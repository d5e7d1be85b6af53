package app.common;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static jobs.MessageScreens.answerDialog;
import static jobs.MessageScreens.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A pushed notice (the push receiver's broadcast) shows a dialog; its OK switches to the screen
 * the notice names. Log-in and registration notices are not shown to a logged-on user, screens
 * that need an account open the log-in screen for a logged-off user, and while the inbox is open
 * the notice goes to the inbox instead of a dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest {

    /**
     * The view type goes in as its decimal text, so 10 is sent as "10". A null url is passed
     * through unchanged.
     */
    private static void push(MainActivity main, int viewType, String content, String url) {
        Intent push = new Intent("MobibleVoipApplication_Broadcast_Push_Notification");
        push.putExtra("Title", "Notice");
        push.putExtra("Content", content);
        push.putExtra("ViewType", String.valueOf(viewType));
        push.putExtra("Url", url);
        main.sendBroadcast(push);
        // Lets the broadcast reach the activity and any dialog appear before the caller asserts on
        // it.
        AppHost.idle(300);
    }

    private static void pushAndOpen(MainActivity main, int viewType, String content, String url) {
        push(main, viewType, content, url);
        // The dialog must show the notice's content before OK is pressed, so a missing dialog
        // fails here rather than at the screen check.
        assertEquals(content, dialogMessage());
        answerDialog("OK");
        AppHost.idle(500);
    }

    private static String topScreen(MainActivity main) {
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        // The last fragment the manager holds counts as the screen on top. An empty list makes
        // get(-1) throw.
        return fragments.get(fragments.size() - 1).getClass().getSimpleName();
    }

    @Test
    public void noticesForALoggedOnUser() {
        MainActivity main = AppHost.startMain();
        AppHost.register("pushon", "secret1");
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        main.findViewById(R.id.nav_messages).performClick();
        AppHost.idle(500);

        // A type 1 notice to a logged-on user raises no dialog. The check only excludes its text,
        // since another dialog or none may be showing.
        push(main, 1, "Please log in", null);
        assertNotEquals("Please log in", dialogMessage());

        pushAndOpen(main, 10, "Your calls", null);
        assertEquals(R.id.nav_history, tabs.getSelectedItemId());

        // Type 12 starts a view intent on the notice's url, unchanged.
        pushAndOpen(main, 12, "Our rates", "https://rates.example/now");
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://rates.example/now"), browser.getData());

        pushAndOpen(main, 7, "See your notices", null);
        assertEquals("NotiBoxFragment", topScreen(main));
        // With the inbox on top, a type 8 notice raises no dialog and the inbox stays on top.
        push(main, 8, "While the inbox is open", null);
        assertNotEquals("While the inbox is open", dialogMessage());
        assertEquals("NotiBoxFragment", topScreen(main));
    }

    @Test
    public void noticesForALoggedOffUser() {
        MainActivity main = AppHost.startMain();
        pushAndOpen(main, 2, "Create your account", null);
        assertEquals("RegistrationFragment", topScreen(main));

        // Type 11 needs an account, so a logged-off user lands on the log-in screen instead.
        pushAndOpen(main, 11, "Buy credit now", null);
        assertEquals("LoginFragment", topScreen(main));
    }
}
