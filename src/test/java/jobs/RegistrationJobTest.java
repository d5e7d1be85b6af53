package jobs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import GarleLin.UserAccount.IUserAccount;
import app.callerid.RegistrationFragment;
import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new user opens "Create a new account" on the log-on screen, picks a provider from the
 * engine's list, reads its terms and rates, fills in the form and registers; the account is made
 * with the number in the SIM's country, the user is logged on with the welcome credit.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobTest {

    @Test
    public void registerANewAccountWithAChosenProvider() {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country must be set before the main screen starts, so the form's prefix comes
        // from it: "nl" gives "+31".
        shadowOf(phone).setSimCountryIso("nl");
        MainActivity main = AppHost.startMain();

        main.findViewById(R.id.login_create_account).performClick();
        AppHost.idle(1000);
        assertTrue(registrationShown(main));
        assertEquals("the SIM's country gives the dialling code", "+31", text(main, R.id.RegistrationEditTextPhoneNumberPrefix));
        // Before a provider is picked, the form is for the app's own brand
        assertEquals("Register with MobileVoip", text(main, R.id.RegistrationTextViewHeader));
        main.findViewById(R.id.textViewTerms).performClick();
        // Each call takes the next activity that was started and not yet read, so every click here
        // must start exactly one browser page, in this order.
        assertEquals("https://www.MobileVoip.com/terms_of_use", nextBrowserPage(main));

        // The provider list comes from the engine, the app's own brand first; a hint explains it
        main.findViewById(R.id.RegistrationButtonLabels).performClick();
        AppHost.idle(500);
        ListView providers = main.findViewById(R.id.ListViewSelectLabel);
        assertTrue(providers.isShown());
        assertEquals("MobileVoip", providers.getAdapter().getItem(0).toString());
        // The whole dialog text is the failure message, so a wrong hint shows what was there
        // instead.
        assertTrue(dialogText(), dialogText().contains("Choose a provider"));
        // The hint dialog is dismissed before the list is tapped.
        ShadowDialog.getLatestDialog().dismiss();
        // This stays -1 if "MobiCalls" is not in the engine's list. If the name occurs more than
        // once, the last match wins.
        int mobiCalls = -1;
        for (int i = 0; i < providers.getAdapter().getCount(); i++) {
            if (providers.getAdapter().getItem(i).toString().equals("MobiCalls")) {
                mobiCalls = i;
            }
        }
        shadowOf(providers).performItemClick(mobiCalls);
        AppHost.idle(500);
        assertFalse(providers.isShown());
        assertEquals("Register with MobiCalls", text(main, R.id.RegistrationTextViewHeader));

        // The provider's terms and rates open in the browser
        main.findViewById(R.id.textViewTerms).performClick();
        // After the provider is picked, the terms link follows the chosen brand.
        assertEquals("https://www.MobiCalls.com/terms_of_use", nextBrowserPage(main));
        main.findViewById(R.id.RegistrationButtonRates).performClick();
        assertEquals("http://www.MobiCalls.com/mobile_info/", nextBrowserPage(main));

        enter(main, R.id.RegistrationEditTextUserName, "carol");
        enter(main, R.id.RegistrationEditTextPassword, "secret1");
        enter(main, R.id.RegistrationEditTextRepeatPassword, "secret1");
        enter(main, R.id.RegistrationEditTextEmail, "carol@mail.example");
        // Only the national part is typed. With the SIM prefix, the stored number is "+31" +
        // "612345678" = "+31612345678".
        enter(main, R.id.RegistrationEditTextPhoneNumber, "612345678");
        // The terms box must be ticked before Register is pressed.
        main.findViewById(R.id.checkBoxTermsPolicy).performClick();
        main.findViewById(R.id.RegistrationButtonRegister).performClick();
        // Three seconds of looper time for the engine to create the account and log on.
        AppHost.idle(3000);

        String result = dialogText();
        assertTrue(result, result.contains("Your account carol has been created with MobiCalls.") && result.contains("Buy credit"));
        assertFalse("the registration screen closes", registrationShown(main));
        assertEquals(IUserAccount.UserState.LoggedOn, AppHost.app().userAccountListener.getUserState());
        assertEquals("+31612345678", AppHost.app().userAccountListener.getPhoneNumberInfo().phoneVerifyInfoList.get(0).phoneInfo.phoneNr);
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("carol", ((TextView) header.findViewById(R.id.name)).getText().toString());
        // The new account starts with the welcome credit of € 1.00.
        assertEquals("€ 1.00", ((TextView) header.findViewById(R.id.balance)).getText().toString());
    }

    private static boolean registrationShown(MainActivity main) {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_pane);
        // A fragment that is hidden or not attached counts as not shown.
        return shown instanceof RegistrationFragment && shown.isVisible();
    }

    private static String nextBrowserPage(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static void enter(MainActivity main, int id, String value) {
        ((EditText) main.findViewById(id)).setText(value);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog showing, the result is an empty string, so "contains" checks fail with a
        // readable message instead of an exception.
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    private static String texts(View view) {
        // Collects the text of every TextView depth-first, one per line, including buttons.
        String out = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        // The loop ends at once for a view that is not a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out += texts(((ViewGroup) view).getChildAt(i));
        }
        return out;
    }
}
