package app.callerid;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import GarleLin.UserAccount.IUserAccount;
import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.widgets.CountryTextView;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The registration form's checks: each incomplete form gets its own warning and makes no account;
 * a refusal by the server is shown with the server's words and the form stays for a correction.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationFragmentTest {

    @Test
    public void eachIncompleteFormGetsItsOwnWarningAndMakesNoAccount() {
        MainActivity main = openRegistration();

        // Each press of Register checks the form as it stands. A warning shows only once every
        // earlier field passes, so the fields are filled in order.
        assertWarning(main, "Please enter a user name.");
        enter(main, R.id.RegistrationEditTextUserName, "abc");
        // At 3 characters, "abc" is too short, while "carol" (5) is accepted.
        assertWarning(main, "The user name is too short.");
        // At 41 characters this name is too long.
        enter(main, R.id.RegistrationEditTextUserName, "carol456789012345678901234567890123456789");
        assertWarning(main, "The user name is too long.");
        enter(main, R.id.RegistrationEditTextUserName, "carol");
        assertWarning(main, "Please enter a password.");
        enter(main, R.id.RegistrationEditTextPassword, "secret1");
        // The passwords differ only in case, and they must count as different.
        enter(main, R.id.RegistrationEditTextRepeatPassword, "Secret1");
        assertWarning(main, "The two passwords are not the same.");
        enter(main, R.id.RegistrationEditTextRepeatPassword, "secret1");
        assertWarning(main, "Please enter your e-mail address.");
        // Without an "@" the address is not valid.
        enter(main, R.id.RegistrationEditTextEmail, "carol.mail.example");
        assertWarning(main, "The e-mail address is not valid.");
        enter(main, R.id.RegistrationEditTextEmail, "carol@mail.example");
        assertWarning(main, "Please choose your country.");

        // The user picks a country: its dialling code becomes the number's prefix
        pickCountry(main, "nl");
        assertEquals("+31", ((TextView) main.findViewById(R.id.RegistrationEditTextPhoneNumberPrefix)).getText().toString());
        assertWarning(main, "Please accept the terms of use and the privacy policy.");

        // Register follows the terms box
        View terms = main.findViewById(R.id.checkBoxTermsPolicy);
        // Two clicks leave the box unchecked, and Register is then disabled; a third click checks
        // it and enables Register.
        terms.performClick();
        terms.performClick();
        assertFalse(main.findViewById(R.id.RegistrationButtonRegister).isEnabled());
        terms.performClick();
        assertTrue(main.findViewById(R.id.RegistrationButtonRegister).isEnabled());
    }

    @Test
    public void aNameTakenIsShownInTheServersWordsAndTheFormStays() {
        MainActivity main = AppHost.startMain();
        // alice is registered and then signed out, so her name exists and the login screen offers
        // a new account.
        AppHost.register("alice", "secret1");
        AppHost.app().userAccountListener.signOut();
        AppHost.idle(1000);
        main.findViewById(R.id.login_create_account).performClick();
        AppHost.idle(1000);

        enter(main, R.id.RegistrationEditTextUserName, "alice");
        enter(main, R.id.RegistrationEditTextPassword, "secret2");
        enter(main, R.id.RegistrationEditTextRepeatPassword, "secret2");
        enter(main, R.id.RegistrationEditTextEmail, "alice@mail.example");
        pickCountry(main, "nl");
        main.findViewById(R.id.checkBoxTermsPolicy).performClick();
        main.findViewById(R.id.RegistrationButtonRegister).performClick();
        AppHost.idle(2000);

        String shown = dialogText();
        // The server's code and its own message are both shown.
        assertTrue(shown, shown.contains("Registration failed (201)") && shown.contains("The user name 'alice' is taken."));
        assertTrue(registrationShown(main));
        // A refusal leaves the user logged off.
        assertEquals(IUserAccount.UserState.LoggedOff, AppHost.app().userAccountListener.getUserState());
    }

    private static MainActivity openRegistration() {
        MainActivity main = AppHost.startMain();
        main.findViewById(R.id.login_create_account).performClick();
        AppHost.idle(1000);
        assertTrue(registrationShown(main));
        return main;
    }

    private static void assertWarning(MainActivity main, String warning) {
        main.findViewById(R.id.RegistrationButtonRegister).performClick();
        AppHost.idle(500);
        String shown = dialogText();
        assertTrue(shown, shown.contains("Warning") && shown.contains(warning));
        // Dismissed so the next check reads its own dialog and not this one.
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(registrationShown(main));
        assertEquals(IUserAccount.UserState.LoggedOff, AppHost.app().userAccountListener.getUserState());
    }

    /** The country as a token in the country field, as when the user picks it from the list. */
    private static void pickCountry(MainActivity main, String code) {
        ((CountryTextView) main.findViewById(R.id.textview_registration_country)).addObject(AppHost.app().configStorage.getCountryByTwoCharCode(code));
        AppHost.idle(200);
    }

    private static boolean registrationShown(MainActivity main) {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_pane);
        return shown instanceof RegistrationFragment && shown.isVisible();
    }

    private static void enter(MainActivity main, int id, String value) {
        ((EditText) main.findViewById(id)).setText(value);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    /**
     * Unlike CallerIdScreen.texts, this also takes hidden views and empty texts, which is harmless
     * for the contains checks made here.
     */
    private static String texts(View view) {
        String out = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out += texts(((ViewGroup) view).getChildAt(i));
        }
        return out;
    }
}
