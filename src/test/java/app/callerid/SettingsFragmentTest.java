package app.callerid;

import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.common.FeatureFlags;
import app.common.ResourceFlagReader;
import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The More sheet's own rules: a tap beside it or on More again returns to the tab shown before;
 * Log off is offered only to a logged-on user, Notifications only with the notifications feature.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Only the notifications feature is turned off here. Every other flag reads as the resources
     * set it, so the Notifications entry must be hidden while the rest stays as usual.
     */
    @Test
    public void sheetClosesBackToTheTabAndOffersOnlyWhatApplies() {
        AppHost.app().notificationSettings = new ResourceFlagReader(AppHost.app()) {
            @Override
            public boolean isEnabled(FeatureId id) {
                return id != FeatureFlags.FeatureId.notifications && super.isEnabled(id);
            }
        };
        MainActivity main = AppHost.startMain();
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        // Contacts is chosen first, so the checks below can tell that closing the sheet returns to
        // the tab shown before rather than to a default tab.
        main.findViewById(R.id.nav_contacts).performClick();
        AppHost.idle(300);

        main.findViewById(R.id.nav_settings).performClick();
        AppHost.idle(300);
        // No user is registered yet, so Log off must be hidden.
        assertEquals(View.GONE, main.findViewById(R.id.settings_logoff).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.settings_notices).getVisibility());
        main.findViewById(R.id.settings_root).performClick();
        AppHost.idle(300);
        assertNull("the sheet closed", main.findViewById(R.id.settings_sheet));
        assertEquals(R.id.nav_contacts, tabs.getSelectedItemId());

        // From here a user is logged on, so the same sheet must offer Log off.
        AppHost.register("sheetuser", "secret12");
        main.findViewById(R.id.nav_settings).performClick();
        AppHost.idle(300);
        assertEquals(View.VISIBLE, main.findViewById(R.id.settings_logoff).getVisibility());
        main.findViewById(R.id.nav_settings).performClick();
        AppHost.idle(300);
        assertNull("More again closed the sheet", main.findViewById(R.id.settings_sheet));
        assertEquals(R.id.nav_contacts, tabs.getSelectedItemId());
    }
}
