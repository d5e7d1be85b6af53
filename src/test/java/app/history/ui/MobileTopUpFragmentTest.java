package app.history.ui;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The top-up tab: offered only to a logged-on user; a missing number is asked for, a number the
 * server cannot top up says so, and neither opens a page.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileTopUpFragmentTest {

    @Test
    public void topUpNeedsLogOnAndANumberTheServerAccepts() {
        MainActivity main = AppHost.startMain();
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        // The tab stays hidden until log-on, and registering shows it without a restart.
        assertFalse(tabs.getMenu().findItem(R.id.nav_topup).isVisible());

        AppHost.register("topper", "secret12");
        assertTrue(tabs.getMenu().findItem(R.id.nav_topup).isVisible());
        main.findViewById(R.id.nav_topup).performClick();
        AppHost.idle(300);
        main.findViewById(R.id.topup_button).performClick();
        AppHost.idle(300);
        // Pressing top-up with no number sets the status and opens nothing.
        assertEquals(main.getString(R.string.TopUpScreen_EnterNumber), status(main));

        ((EditText) main.findViewById(R.id.topup_number)).setText("12");
        // With "12" entered, the server refuses the number.
        main.findViewById(R.id.topup_button).performClick();
        AppHost.idle(300);
        assertEquals(main.getString(R.string.TopUpScreen_Failed), status(main));
        // The button is enabled again after a failure, so the user can retry.
        assertTrue(main.findViewById(R.id.topup_button).isEnabled());
        // Drains every activity the app started. None may be a view intent, so no page was opened.
        for (Intent intent; (intent = shadowOf(AppHost.app()).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_VIEW, intent.getAction());
        }
    }

    private static String status(MainActivity main) {
        return ((TextView) main.findViewById(R.id.topup_status)).getText().toString();
    }
}
