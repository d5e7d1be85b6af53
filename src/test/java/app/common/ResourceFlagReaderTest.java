package app.common;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Feature flags as a brand's string resources set them, seen where the action bar uses one: the
 * balance shows only while show_balance reads "true" (in any case); any other text hides it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceFlagReaderTest {

    @Test
    public void theActionBarShowsTheBalanceOnlyWhileTheBrandsFlagReadsTrue() {
        MainActivity main = AppHost.startMain();
        AppHost.register("alice", "secret1");

        // The order matters. "yes" must hide a balance that "TRUE" showed, and "true" must show it
        // again. So each call replaces the flag reader and does not add to it.
        assertEquals("€ 1.00", balanceWithFlag(main, "TRUE"));
        assertEquals("", balanceWithFlag(main, "yes"));
        assertEquals("€ 1.00", balanceWithFlag(main, "true"));
    }

    /** The action bar's balance with the app reading show_balance from a brand that sets it to the given text. */
    private static String balanceWithFlag(MainActivity main, final String showBalance) {
        final Resources base = main.getApplication().getResources();
        // Shares the app's assets, display metrics and configuration, and overrides only
        // getString(int) for show_balance. Every other id reads the app's own text.
        final Resources brand = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.show_balance ? showBalance : base.getString(id);
            }
        };
        Context brandContext = new ContextWrapper(main.getApplication()) {
            @Override
            public Resources getResources() {
                return brand;
            }
        };
        // The reader is swapped before the menu is invalidated, so the rebuilt action bar reads
        // the new flag.
        AppHost.app().notificationSettings = new ResourceFlagReader(brandContext);
        main.invalidateOptionsMenu();
        AppHost.idle(200);
        TextView balance = main.findViewById(R.id.actionbar_balance);
        assertTrue(balance != null);
        // "" stands for a hidden balance, so a shown but empty balance cannot be told apart from a
        // hidden one.
        return balance.isShown() ? balance.getText().toString() : "";
    }
}
