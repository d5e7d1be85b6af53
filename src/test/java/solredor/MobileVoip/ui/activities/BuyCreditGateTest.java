package solredor.MobileVoip.ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import GarleLin.ConfigurationStorage.IConfigurationStorage.ApplicationType;
import app.common.FeatureFlags;
import app.common.ResourceFlagReader;
import shared.MobileVoip.MobileApplication;
import solredor.Frynga.R;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Who may buy credit and how: only a logged-on user, not for products 193 and 207, not where the
 * brand's buy_credit flag is off; the MobiCalls brand picks a payment method, the other brands go
 * to the online payment page.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyCreditGateTest {

    @Test
    public void loggedOffUserIsToldToLogOnFirst() {
        MainActivity main = AppHost.startMain();
        drawer(main).getMenu().performIdentifierAction(R.id.nav_credit, 0);
        AppHost.idle(500);

        // Logged off, the only result is the alert dialog: no method picker and no browser page.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = texts(dialog.getWindow().getDecorView());
        assertTrue(text, text.contains(main.getString(R.string.google_pay_alert_text)));
        assertNull(shadowOf(AppHost.app()).getLatestPopupWindow());
        assertNull(browserOpened(main));
    }

    @Test
    public void otherBrandsOpenTheOnlinePaymentPage() {
        MainActivity main = AppHost.startMain();
        AppHost.register("webbuyer", "secret12");
        tapBalance(main);

        assertNull("no method picker", shadowOf(AppHost.app()).getLatestPopupWindow());
        Intent page = browserOpened(main);
        // The payment page carries the logged-on user's name as the user parameter.
        assertEquals("https://mobilevoip.example/myaccount?user=webbuyer", page.getDataString());
    }

    @Test
    public void productsWithoutCreditSaleGetNoBuyCredit() throws Exception {
        setBrand(ApplicationType.MobiCalls);
        MainActivity main = AppHost.startMain();
        // Product 193, one of the two without credit sale. The drawer hides the credit item and
        // the balance tap does nothing.
        AppHost.app().userAccountListener.createMvUser(193, 0, 0, "product193", "secret12", 31, "p@mail.example", "0612345678");
        AppHost.idle(2000);

        assertFalse(drawer(main).getMenu().findItem(R.id.nav_credit).isVisible());
        tapBalance(main);
        assertNull(shadowOf(AppHost.app()).getLatestPopupWindow());
        assertNull(browserOpened(main));
    }

    @Test
    public void buyCreditFlagOffHidesAndRefusesIt() throws Exception {
        setBrand(ApplicationType.MobiCalls);
        // Replaced before the main screen starts, so the screen reads the flag when it is built.
        AppHost.app().notificationSettings = new ResourceFlagReader(AppHost.app()) {
            @Override
            public boolean isEnabled(FeatureId id) {
                // Only buy_credit is switched off. Every other flag keeps the reader's own answer.
                return id != FeatureFlags.FeatureId.buy_credit && super.isEnabled(id);
            }
        };
        MainActivity main = AppHost.startMain();
        AppHost.register("noflag", "secret12");

        assertFalse(drawer(main).getMenu().findItem(R.id.nav_credit).isVisible());
        tapBalance(main);
        assertNull(shadowOf(AppHost.app()).getLatestPopupWindow());
        assertNull(browserOpened(main));
    }

    /** The brand follows the build's app_name; the test sets what the start derived from it. */
    private static void setBrand(ApplicationType type) throws Exception {
        Field brand = MobileApplication.class.getDeclaredField("applicationType");
        brand.setAccessible(true);
        brand.set(AppHost.app(), type);
    }

    private static NavigationView drawer(MainActivity main) {
        return main.findViewById(R.id.nav_view);
    }

    /** Taps the balance in the action bar. */
    private static void tapBalance(MainActivity main) {
        ((View) main.findViewById(R.id.actionbar_balance).getParent()).performClick();
        AppHost.idle(500);
    }

    /** The browser page the app opened, if any. */
    private static Intent browserOpened(MainActivity main) {
        // Drains the queue of started activities and drops any intent that is not ACTION_VIEW, so
        // a second call finds nothing.
        for (Intent intent; (intent = shadowOf(AppHost.app()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Gathers every text in the tree depth-first, one per line.
        if (view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
