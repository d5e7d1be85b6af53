package jobs;

import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import GarleLin.UserAccount.IUserAccount;
import app.contactdetails.LoginFragment;
import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Log off with the drawer's "Log out", log on again on the log-on screen opened from the
 * drawer's "Log in"; the account's name and balance show in the drawer header and the action bar
 * while logged on, and are gone while logged off.
 */
@RunWith(RobolectricTestRunner.class)
public class LogOnJobTest {

    @Test
    public void logOffAndOnFromTheDrawerShowsTheAccountAndItsBalance() {
        MainActivity main = AppHost.startMain();
        // Registering also logs alice on.
        AppHost.register("alice", "secret1");
        AppHost.idle(1000);
        assertLoggedOnShown(main, "alice");

        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Acts as a tap on the drawer item.
        drawer.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        AppHost.idle(1000);
        assertEquals(IUserAccount.UserState.LoggedOff, AppHost.app().userAccountListener.getUserState());
        assertTrue(loginShown(main));
        // The log-on form keeps the user name after log-out, so only the password has to be typed
        // again.
        assertEquals("alice", ((EditText) main.findViewById(R.id.login_user_name)).getText().toString());
        assertLoggedOffShown(main);

        // The user closes the log-on screen and opens it again from the drawer
        main.onBackPressed();
        AppHost.idle(500);
        assertFalse(loginShown(main));
        View logInIcon = main.findViewById(R.id.actionbar_login);
        // isShown also requires every ancestor to be visible.
        assertTrue("the action bar offers to log in", logInIcon != null && logInIcon.isShown());
        drawer.getMenu().performIdentifierAction(R.id.nav_login, 0);
        AppHost.idle(500);
        assertTrue(loginShown(main));

        ((EditText) main.findViewById(R.id.login_password)).setText("secret1");
        main.findViewById(R.id.login_button).performClick();
        AppHost.idle(2000);
        assertEquals(IUserAccount.UserState.LoggedOn, AppHost.app().userAccountListener.getUserState());
        assertFalse("the log-on screen closes", loginShown(main));
        assertLoggedOnShown(main, "alice");
    }

    @Test
    public void aTurnedScreenStillShowsTheLoggedOnAccount() {
        AppHost.startMain();
        AppHost.register("alice", "secret1");
        // Built after log-on, so this screen has to take the account from the logged-on state, not
        // from its own log-on.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle(1000);
        // recreate goes through the same teardown and rebuild as turning the screen.
        screen.recreate();
        AppHost.idle(1000);
        assertLoggedOnShown(screen.get(), "alice");
    }

    private static void assertLoggedOnShown(MainActivity main, String user) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        Menu items = drawer.getMenu();
        assertTrue(items.findItem(R.id.nav_logout).isVisible());
        assertFalse(items.findItem(R.id.nav_login).isVisible());
        View header = drawer.getHeaderView(0);
        assertEquals(user, text(header, R.id.name));
        // The drawer header and the action bar must show the same balance.
        assertEquals("€ 1.00", text(header, R.id.balance));
        assertEquals("€ 1.00", actionBarBalance(main));
    }

    private static void assertLoggedOffShown(MainActivity main) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().findItem(R.id.nav_login).isVisible());
        assertFalse(drawer.getMenu().findItem(R.id.nav_logout).isVisible());
        View header = drawer.getHeaderView(0);
        assertEquals("Not logged on", text(header, R.id.name));
        // Logged off, the balance text is empty, and the action bar shows no balance.
        assertEquals("", text(header, R.id.balance));
        assertEquals("", actionBarBalance(main));
    }

    private static boolean loginShown(MainActivity main) {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_pane);
        // A LoginFragment in the pane that is hidden does not count as shown.
        return shown instanceof LoginFragment && shown.isVisible();
    }

    /** The balance in the action bar, "" when none is shown. */
    private static String actionBarBalance(MainActivity main) {
        TextView balance = main.findViewById(R.id.actionbar_balance);
        // A missing or hidden balance view both read as "".
        return balance != null && balance.isShown() ? balance.getText().toString() : "";
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
