package app.contactdetails;

import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import GarleLin.UserAccount.IUserAccount;
import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The log-on screen's failure paths: what the user is shown when the engine refuses the log-on,
 * and that the screen stays up with the drawer still offering "Log in".
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    @Test
    public void refusedLogOnsShowTheReasonOnTheLogOnScreen() {
        MainActivity main = AppHost.startMain();

        // Each refusal shows the code and the reason on two lines.
        assertRefused(main, "", "", "Log-on failed (110)\nEnter a user name and a password.");
        assertRefused(main, "bob", "secret1", "Log-on failed (113)\nThe user name 'bob' is unknown.");

        // alice is registered and then logged off, so a wrong password gives 133 rather than the
        // unknown-user 113.
        AppHost.register("alice", "secret1");
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        AppHost.idle(1000);
        assertRefused(main, "alice", "secret2", "Log-on failed (133)\nThe password for 'alice' is wrong.");
    }

    private static void assertRefused(MainActivity main, String user, String password, String shown) {
        ((EditText) main.findViewById(R.id.login_user_name)).setText(user);
        ((EditText) main.findViewById(R.id.login_password)).setText(password);
        main.findViewById(R.id.login_button).performClick();
        // Gives the engine time to answer the log-on.
        AppHost.idle(2000);

        // A refusal leaves the state at LoggedOnFailed, not logged off.
        assertEquals(IUserAccount.UserState.LoggedOnFailed, AppHost.app().userAccountListener.getUserState());
        assertEquals(shown, ((TextView) main.findViewById(R.id.login_status)).getText().toString());
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.main_pane);
        // The log-on screen must still be the visible fragment in main_pane.
        assertTrue(screen instanceof LoginFragment && screen.isVisible());
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_login).isVisible());
    }
}
