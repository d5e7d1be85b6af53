package jobs;

import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.callerid.CallerIdScreen;
import solredor.Frynga.R;
import support.AppHost;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Caller IDs, as a user does it from More -> Caller IDs: add a number, verify it (a code
 * by SMS, or a call from the phone itself), pick the caller ID.
 */
@RunWith(RobolectricTestRunner.class)
public class CallerIdJobTest {

    @Test
    public void addANumberVerifyItByTextMessageAndPickTheCallerId() {
        CallerIdScreen s = new CallerIdScreen("cid_sms", null);
        s.openList();
        assertEquals(Arrays.asList("No caller ID (anonymous) (selected)", "Add caller ID"), s.rows());

        s.tapRow("Add caller ID");
        assertThat(s.screen(), containsString("Enter the phone number you want to use as caller ID."));
        assertEquals("+31", s.field(R.id.addcallerid_prefix));
        s.type(R.id.addcallerid_number, "612345678");
        s.click(R.id.addcallerid_next);
        assertThat(s.screen(), containsString("How do you want to receive the verification code for this number?\n+31612345678\n"));

        s.click(R.id.selectmethod_sms);
        assertThat(s.screen(), containsString("A text message (SMS) with a verification code has been sent to you. Enter the code."));
        assertThat(CallerIdScreen.dialog(), containsString("Verifying +31612345678..."));
        // Waits long enough for the "Verifying" dialog to close. An empty string means no dialog
        // is shown.
        AppHost.idle(20000);
        assertEquals("", CallerIdScreen.dialog());

        s.type(R.id.Input_VerifyCode, "8765");
        s.click(R.id.Button_SubmitVerifyCode);
        assertThat(s.screen(), not(containsString("Enter the code")));
        assertEquals(Arrays.asList("Mobile +31612345678 Verified (selected)", "No caller ID (anonymous)", "Add caller ID"), s.rows());
        assertEquals("+31612345678", s.callerId());

        s.tapRow("No caller ID");
        // An empty caller ID is the anonymous choice.
        assertEquals("", s.callerId());
        assertEquals(Arrays.asList("Mobile +31612345678 Verified", "No caller ID (anonymous) (selected)", "Add caller ID"), s.rows());
        s.tapRow("+31612345678");
        assertEquals("+31612345678", s.callerId());
        assertEquals("Mobile +31612345678 Verified (selected)", s.rows().get(0));
    }

    @Test
    public void verifyThisPhonesNumberByACallToTheFreeLine() {
        CallerIdScreen s = new CallerIdScreen("cid_auto", "+31612345678");
        s.openList();
        s.tapRow("Add caller ID");
        assertThat(s.screen(), containsString("Your phone will call this free number: +318001234\n"));

        s.click(R.id.button_proceed);
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.intent.action.CALL tel:+318001234", call.getAction() + " " + call.getData());
        // The phone's dialer covers the app while it calls the line; the call ends by itself.
        s.controller.pause().stop();
        // Off-hook then idle is the phone's call starting and ending. The app watches this to
        // finish the verification.
        shadowOf(s.phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        AppHost.idle(3000);
        shadowOf(s.phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppHost.idle(1000);
        // Back in the foreground, the app shows the result of the verification.
        s.controller.restart().resume();
        AppHost.idle(3000);

        assertThat(CallerIdScreen.dialog(), containsString("Verifying your number\nYour number has been verified.\nOK"));
        assertEquals(Arrays.asList("Mobile +31612345678 Verified (selected)", "No caller ID (anonymous)", "Add caller ID"), s.rows());
        assertEquals("+31612345678", s.callerId());
    }
}
