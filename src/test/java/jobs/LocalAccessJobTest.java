package jobs;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.CallHost;
import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A local-access call chosen on a contact's number. The first time, the wizard takes the
 * user through the steps (own number, SIM and calling country, overview); finishing it asks the
 * provider for a local number of the SIM's country, which the phone dials; when that phone call
 * ends, the call is in the history.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalAccessJobTest {

    @After
    public void hangUp() {
        // Calls left running would carry into later tests in the same JVM.
        CallHost.endCalls();
    }

    @Test
    public void localAccessCallThroughTheWizard() {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM and the network report the same country, so both country steps show Netherlands.
        shadowOf(phone).setSimCountryIso("nl");
        shadowOf(phone).setNetworkCountryIso("nl");
        shadowOf(phone).setSimOperator("20404");
        shadowOf(phone).setNetworkOperator("20404");
        MainActivity main = CallHost.startLoggedOn("gina");
        // This number is the receiver in the overview and in the history.
        CallHost.openContactDetails(main, "Office", "+31201234567");
        assertTrue(CallHost.callNumberAs(main, "Local Access"));

        assertTrue(AppHost.screenText(main).contains("Local access\nWith local access you call through a local number"));
        CallHost.tap(main.getWindow().getDecorView(), "Get started");
        assertTrue(AppHost.screenText(main).contains("Your phone number"));
        ((EditText) main.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3)).setText("+31612345678");
        main.findViewById(R.id.layout_local_access_button_next_f3).performClick();
        assertTrue(AppHost.screenText(main).contains("SIM card country\nNetherlands"));
        main.findViewById(R.id.layout_local_access_button_next_f4).performClick();
        assertTrue(AppHost.screenText(main).contains("Calling country\nNetherlands"));
        main.findViewById(R.id.layout_local_access_button_next_f5).performClick();
        String screen = AppHost.screenText(main);
        // The overview lists its rows in this exact order, ending with the Previous and Finish
        // buttons.
        assertTrue(screen, screen.contains("Overview\nReceiver\n+31201234567\nPhone number\n+31612345678\n"
                + "SIM card country\nNetherlands\nCalling country\nNetherlands\nPrevious\nFinish"));
        main.findViewById(R.id.layout_local_access_button_finish_f5).performClick();
        // Finishing waits for the provider's answer before the toast and the dial intent exist.
        CallHost.idle(1000);

        assertEquals("Local access has been set up. Thank you.\n", CallHost.toastText());
        assertTrue("the wizard closes", !AppHost.screenText(main).contains("Overview"));
        // The phone dials the local number the provider handed out (a Dutch fixed line).
        Intent dial = CallHost.nextStarted(null);
        assertNotNull(dial);
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The phone dials the provider's local number, not the contact's number.
        assertEquals("tel:+31101234567", dial.getDataString());

        CallHost.phoneCall(60000);
        // The history row names the receiver, not the local number that was dialled.
        assertTrue(CallHost.waitForHistoryRow(main).startsWith("+31201234567\n"));
    }
}
