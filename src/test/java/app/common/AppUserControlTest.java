package app.common;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import GarleLin.UserAccount.IUserAccount;
import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account-action gate as the account screens meet it: a screen that only asks (the top-up
 * tab) gets no dialog; an action the state allows goes ahead; an action tried while a log-on is
 * still running is refused with a dialog that tells why.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUserControlTest {

    @Test
    public void accountActionsFollowTheLogOnState() {
        MainActivity main = AppHost.startMain();
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);

        // Logged off: the top-up tab is left out without a word, and a forgotten password may be asked for
        assertFalse(tabs.getMenu().findItem(R.id.nav_topup).isVisible());
        // Logged off, the hidden top-up tab must not raise a dialog, so no dialog shows before any
        // action.
        assertEquals("", dialogText());
        main.findViewById(R.id.login_forgot_password).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals("https://www.dialer-two.example/mobile/forgotpassword/index.php", page.getDataString());

        // A registered account is logged off through the drawer, and the idle lets the log-off
        // settle before the log-on below starts.
        AppHost.register("alice", "secret1");
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        AppHost.idle(1000);

        // A second tap on "Log in" while the first log-on runs is refused, with the reason
        ((EditText) main.findViewById(R.id.login_password)).setText("secret1");
        main.findViewById(R.id.login_button).performClick();
        AppHost.idle(100);
        // The first tap must have put the state in Connecting within 100 ms; only then does the
        // second tap meet the gate.
        assertEquals(IUserAccount.UserState.Connecting, AppHost.app().userAccountListener.getUserState());
        main.findViewById(R.id.login_button).performClick();
        AppHost.idle(100);
        String refused = dialogText();
        assertTrue(refused, refused.contains("Not possible") && refused.contains("You cannot log on now: the log-off has not finished yet."));
        // Dismissed so the final check reads "" and does not see this refusal again.
        ShadowDialog.getLatestDialog().dismiss();

        // Time for the first log-on to finish; the refused second tap must not have disturbed it.
        AppHost.idle(2000);
        assertEquals(IUserAccount.UserState.LoggedOn, AppHost.app().userAccountListener.getUserState());
        assertTrue(tabs.getMenu().findItem(R.id.nav_topup).isVisible());
        assertEquals("", dialogText());
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog counts, so a dismissed latest dialog gives "".
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    private static String texts(View view) {
        // Each text ends with a newline so texts of neighbouring views do not run together in
        // contains checks.
        String out = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out += texts(((ViewGroup) view).getChildAt(i));
        }
        return out;
    }
}
