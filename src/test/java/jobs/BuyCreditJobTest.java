package jobs;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import GarleLin.ConfigurationStorage.IConfigurationStorage.ApplicationType;
import shared.MobileVoip.MobileApplication;
import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Buying credit with a payment method the server offers (the billing stand-in never
 * pays), and topping up a mobile phone through the top-up page.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyCreditJobTest {

    @Test
    public void buyingCreditWithAPaymentMethodEndsUnpaid() throws Exception {
        // The method picker is the MobiCalls brand's; the brand follows the build's app_name.
        Field brand = MobileApplication.class.getDeclaredField("applicationType");
        // The field is private, so access must be opened before it can be set.
        brand.setAccessible(true);
        // Set before startMain, so the activity built next already sees the MobiCalls brand.
        brand.set(AppHost.app(), ApplicationType.MobiCalls);
        MainActivity main = AppHost.startMain();
        AppHost.register("buyjob", "secret12");

        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_credit, 0);
        AppHost.idle(500);
        // The payment methods appear in a popup window, not in a new activity.
        PopupWindow popup = shadowOf(AppHost.app()).getLatestPopupWindow();
        assertTrue("the payment methods are offered", popup.isShowing());
        View methods = popup.getContentView();
        assertEquals(View.VISIBLE, methods.findViewById(R.id.popup_buy_credit_gpay).getVisibility());
        assertEquals(View.VISIBLE, methods.findViewById(R.id.popup_buy_credit_online).getVisibility());
        methods.findViewById(R.id.popup_buy_credit_paypal).performClick();
        AppHost.idle(500);

        String screen = AppHost.screenText(main);
        assertTrue(screen, screen.contains("PayPal\nAmount\nEUR 5.00\nTotal: EUR 6.24 (including 21% VAT)"));
        main.findViewById(R.id.payment_pay).performClick();
        AppHost.idle(500);
        screen = AppHost.screenText(main);
        assertTrue(screen, screen.contains("The payment failed (error 1)."));
        // This is the balance the newly registered account already had, so the failed payment
        // added nothing.
        assertEquals("€ 1.00", ((TextView) main.findViewById(R.id.actionbar_balance)).getText().toString());
    }

    @Test
    public void mobileTopUpOpensTheTopUpPageForTheNumber() {
        MainActivity main = AppHost.startMain();
        AppHost.register("topupjob", "secret12");

        main.findViewById(R.id.nav_topup).performClick();
        AppHost.idle(300);
        ((EditText) main.findViewById(R.id.topup_number)).setText("+31 6 12345678");
        main.findViewById(R.id.topup_button).performClick();
        AppHost.idle(300);
        Intent page = shadowOf(main).getNextStartedActivity();
        // Skips any other started intents and takes the first ACTION_VIEW one, which opens the
        // page.
        while (page != null && !Intent.ACTION_VIEW.equals(page.getAction())) {
            page = shadowOf(main).getNextStartedActivity();
        }
        // The number's spaces are dropped and "+" is encoded, so "+31 6 12345678" becomes
        // "%2B31612345678".
        assertEquals("https://mobilevoip.example/topup?user=topupjob&number=%2B31612345678", page.getDataString());
    }
}
