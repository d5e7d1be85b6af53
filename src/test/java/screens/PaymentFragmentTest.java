package screens;

import android.view.View;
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
 * The outcome each payment method shows: Google Pay is never ready (its stand-in), every other
 * method is started at the engine, which never pays; no method adds credit.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentFragmentTest {

    @Test
    public void noPaymentMethodPaysForCredit() throws Exception {
        // The brand is a private field set at start-up. Setting it to MobiCalls before the main
        // screen starts makes credit open the payment-method picker.
        Field brand = MobileApplication.class.getDeclaredField("applicationType");
        brand.setAccessible(true);
        brand.set(AppHost.app(), ApplicationType.MobiCalls);
        MainActivity main = AppHost.startMain();
        // A Dutch account (ISO 3166 code 528), to which the server also offers iDEAL.
        AppHost.app().userAccountListener.createMvUser(253, 0, 0, "payer", "secret12", 528, "payer@mail.example", "0612345678");
        AppHost.idle(2000);

        int[] methods = {R.id.popup_buy_credit_gpay, R.id.popup_buy_credit_paypal, R.id.popup_buy_credit_ideal};
        String[] outcomes = {"Google Pay is not available on this device.", "The payment failed (error 1).",
                "The payment failed (error 1)."};
        // Each round reopens the credit popup from the drawer, because picking a method closes it.
        for (int i = 0; i < methods.length; i++) {
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_credit, 0);
            AppHost.idle(500);
            PopupWindow popup = shadowOf(AppHost.app()).getLatestPopupWindow();
            View button = popup.getContentView().findViewById(methods[i]);
            // The iDEAL button is visible only because the account is Dutch.
            assertEquals(View.VISIBLE, button.getVisibility());
            button.performClick();
            AppHost.idle(500);
            main.findViewById(R.id.payment_pay).performClick();
            AppHost.idle(1000);
            String status = ((TextView) main.findViewById(R.id.payment_status)).getText().toString();
            assertEquals(outcomes[i], status);
        }
        // After three failed payments the balance is still the 1.00 the account started with.
        assertEquals("€ 1.00", ((TextView) main.findViewById(R.id.actionbar_balance)).getText().toString());
        assertTrue(AppHost.app().userAccountListener.getBalance().text.contains("1.00"));
    }
}
