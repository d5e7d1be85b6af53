package app.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The in-app purchase flow (a notice's Buy credit action, the registration dialog, the low-credit
 * dialog) has no billing behind it: it ends as "in-app billing not possible" and sends the user to
 * the website, and no credit is added.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyCreditFlowTest {

    @Test
    public void inAppPurchaseFallsBackToTheWebsite() {
        MainActivity main = AppHost.startMain();
        AppHost.register("inapp", "secret12");
        AppUserControl user = AppHost.app().userAccountListener;

        user.startBuyCredit();
        AppHost.idle(500);
        assertEquals(AccountView.PurchaseFlow.PurchaseState.InAppBillingNotPossible, user.getPurchaseFlow().getState());
        // The website page must be opened for the logged-on user; browserOpened skips non-view
        // intents started on the way.
        assertEquals("https://mobilevoip.example/myaccount?user=inapp", browserOpened().getDataString());

        user.handleLowBalance();
        AppHost.idle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(500);
        assertEquals(AccountView.PurchaseFlow.PurchaseState.InAppBillingNotPossible, user.getPurchaseFlow().getState());
        assertEquals("https://mobilevoip.example/myaccount?user=inapp", browserOpened().getDataString());
        // After both attempts the balance is unchanged, so neither path added credit.
        assertEquals("€ 1.00", user.getBalance().text);
    }

    private static Intent browserOpened() {
        // Drains the started-activity queue up to the first view intent; the intents before it are
        // consumed and later lookups no longer see them.
        for (Intent intent; (intent = shadowOf(AppHost.app()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no page was opened");
    }
}
