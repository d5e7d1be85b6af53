package app.verification;

import android.content.DialogInterface;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import GarleLin.UserAccount.UserAccount;
import app.callerid.CallerIdScreen;
import solredor.Frynga.R;
import support.AppHost;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The verification wizard's steps and branches: the method chosen, a code refused, a number that
 * cannot get a text message, the code the user already has, and the auto-verify result that the
 * app stores while the phone calls and reads back when the user returns.
 */
@RunWith(RobolectricTestRunner.class)
public class VerificationStepsTest {

    @Test
    public void aNumberThatGetsNoTextMessageGoesBackToTheNumber_thenACallAndAWrongCode() {
        CallerIdScreen s = new CallerIdScreen("cid_steps", null);
        // A single landline number is the only entry the wizard lists.
        AppHost.app().userAccountListener.setPhoneNumbers(new UserAccount.PhoneInfo[] {
                new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Landline, "+31201234567") }, false);
        s.openList();
        s.tapRow("+31201234567");
        assertThat(s.screen(), containsString("How do you want to receive the verification code for this number?\n+31201234567\n"));

        // A landline cannot get a text message. Retry goes back to the number step with the number
        // still filled in and nothing added to the list.
        s.click(R.id.selectmethod_sms);
        assertEquals("Verification\nA text message cannot be sent to this number.\nCancel\nRetry\n", CallerIdScreen.dialog());
        CallerIdScreen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertThat(s.screen(), containsString("Enter the phone number you want to use as caller ID."));
        assertEquals("+31201234567", s.field(R.id.addcallerid_number));
        assertEquals(Arrays.asList("No caller ID (anonymous) (selected)", "Add caller ID"), s.rows());

        s.click(R.id.addcallerid_next);
        s.click(R.id.selectmethod_call);
        // The redial countdown starts at 30 s and follows looper time: 5 s idle brings it to 25.
        assertThat(s.screen(), containsString("You will be called. Enter the verification code you hear."));
        assertThat(s.screen(), containsString("redial button after 30 seconds"));
        AppHost.idle(5000);
        assertThat(s.screen(), containsString("redial button after 25 seconds"));

        // An empty code gives a toast, not a dialog.
        s.click(R.id.Button_SubmitVerifyCode);
        assertEquals("Please enter the verification code.\n", CallerIdScreen.toast());
        s.type(R.id.Input_VerifyCode, "4567");
        s.click(R.id.Button_SubmitVerifyCode);
        // A refused code keeps the user on the code step. The number is listed as not verified
        // from then on.
        assertEquals("Verification\nThe verification code is not correct.\nCancel\nRetry\n", CallerIdScreen.dialog());
        CallerIdScreen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertThat(s.screen(), containsString("Enter the verification code you hear."));
        assertEquals(Arrays.asList("Mobile +31201234567 Not verified", "No caller ID (anonymous) (selected)", "Add caller ID"), s.rows());

        // The accepted code closes the wizard and selects the number in place of anonymous.
        s.type(R.id.Input_VerifyCode, "7654");
        s.click(R.id.Button_SubmitVerifyCode);
        assertThat(s.screen(), not(containsString("Enter the verification code")));
        assertEquals(Arrays.asList("Mobile +31201234567 Verified (selected)", "No caller ID (anonymous)", "Add caller ID"), s.rows());
    }

    @Test
    public void backFromTheCodeStepThenTheCodeTheUserAlreadyHas() {
        CallerIdScreen s = new CallerIdScreen("cid_code", null);
        // Verified beforehand, so it is listed ahead of the new number.
        verify("+31612345678", "8765");
        s.openList();
        s.tapRow("Add caller ID");
        // The number is typed without a country prefix and comes back as +31687654321.
        s.type(R.id.addcallerid_number, "687654321");
        s.click(R.id.addcallerid_next);
        s.click(R.id.selectmethod_sms);
        AppHost.idle(20000);
        // Back from the code step returns to the method step for the same number.
        s.main.onBackPressed();
        AppHost.idle(1000);
        assertThat(s.screen(), containsString("How do you want to receive the verification code for this number?\n+31687654321\n"));

        // A code the user already has is entered without a new request. The new number is
        // selected, and the earlier one stays verified.
        s.click(R.id.selectmethod_have_code);
        assertThat(s.screen(), containsString("Enter the verification code you received."));
        s.type(R.id.Input_VerifyCode, "1234");
        s.click(R.id.Button_SubmitVerifyCode);
        assertEquals(Arrays.asList("Mobile +31612345678 Verified", "Mobile +31687654321 Verified (selected)",
                "No caller ID (anonymous)", "Add caller ID"), s.rows());
        assertEquals("+31687654321", s.callerId());
    }

    @Test
    public void backFromAutoVerifyCancelsIt_andACallThatVerifiesNothingKeepsTheUserThere() {
        CallerIdScreen s = new CallerIdScreen("cid_autofail", "");
        s.openList();
        s.tapRow("Add caller ID");
        // With auto-verify the wizard opens straight on the call step.
        assertThat(s.screen(), containsString("Your phone will call this free number: +318001234\n"));
        s.main.onBackPressed();
        AppHost.idle(1000);
        // Back cancels auto-verify with a toast only, and the list is unchanged.
        assertEquals("Automatic verification has been cancelled.\n", CallerIdScreen.toast());
        assertEquals("", CallerIdScreen.dialog());
        assertEquals(Arrays.asList("No caller ID (anonymous) (selected)", "Add caller ID"), s.rows());
        assertThat(s.screen(), not(containsString("free number")));

        s.tapRow("Add caller ID");
        // A call that verifies nothing keeps the user on the call step. No auto-verify result and
        // no verify info are left behind.
        callTheLine(s);
        assertThat(s.screen(), containsString("Your phone will call this free number: +318001234\n"));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("autoverify_prefs", 0).getAll().isEmpty());
        assertEquals(0, AppHost.app().userAccountListener.getPhoneNumberInfo().phoneVerifyInfoList.size());
    }

    @Test
    public void autoVerifyOfANumberAlreadyVerifiedClosesTheWizardAndPicksIt() {
        CallerIdScreen s = new CallerIdScreen("cid_autoknown", "+31612345678");
        verify("+31687654321", "1234");
        verify("+31612345678", "8765");
        s.openList();
        // After both verifications +31687654321 is still the caller ID, so any change below comes
        // from the call.
        assertEquals("+31687654321", s.callerId());
        s.tapRow("Add caller ID");
        // Auto-verify of a number already verified closes the wizard and selects that number
        // without adding a row.
        callTheLine(s);
        assertThat(s.screen(), not(containsString("free number")));
        assertEquals(Arrays.asList("Mobile +31687654321 Verified", "Mobile +31612345678 Verified (selected)",
                "No caller ID (anonymous)", "Add caller ID"), s.rows());
        assertEquals("+31612345678", s.callerId());
    }

    /** Proceed: the phone's dialer calls the line, the app is covered until the call has ended. */
    private static void callTheLine(CallerIdScreen s) {
        // The order matters. The activity is stopped as the dialer covers it, the call goes off
        // hook and back to idle while it is stopped, and only then does it resume and read the
        // result.
        s.click(R.id.button_proceed);
        assertEquals("tel:+318001234", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        s.controller.pause().stop();
        shadowOf(s.phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        AppHost.idle(3000);
        shadowOf(s.phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppHost.idle(1000);
        s.controller.restart().resume();
        AppHost.idle(3000);
    }

    /** A number verified beforehand, through the account's requests as the wizard makes them. */
    private static void verify(String number, String code) {
        // Same request order as the wizard: code request, then validation, each given time to
        // answer.
        AppHost.app().userAccountListener.requestSmsVerification(number);
        AppHost.idle(1000);
        AppHost.app().userAccountListener.requestValidation(number, code);
        AppHost.idle(1000);
    }
}
