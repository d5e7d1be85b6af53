package jobs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.common.CallHost;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A call-back call chosen on a contact's number. The provider rings the user's own phone
 * (a verified caller ID the user picks), then the number called; the call screen follows both
 * sides, and ending it shows the end and charges both legs.
 */
@RunWith(RobolectricTestRunner.class)
public class CallBackJobTest {

    @After
    public void hangUp() {
        // Ends any call still running, so it cannot carry into the next test in this JVM.
        CallHost.endCalls();
    }

    @Test
    public void callBackFromAContactsNumber() {
        MainActivity main = CallHost.startLoggedOn("frank");
        // The call-back needs a verified number to ring first, and this is the one picked at the
        // dialog.
        CallHost.verifyNumber("+31612345678", "8765");
        CallHost.openContactDetails(main, "Office", "+31201234567");
        assertTrue(CallHost.callNumberAs(main, "Call Back"));
        // The user's phone to be rung first: one of the verified caller IDs.
        CallHost.tapDialogItem("+31612345678");

        CallActivity call = CallHost.openCallScreen();
        assertNotNull("the call screen opens", call);
        String screen = AppHost.screenText(call);
        assertTrue(screen, screen.contains("Office\nCall-back running\nYour phone\n+31612345678\nCalling, 0 s\nCalled number\n+31201234567\nIdle, 0 s"));
        // Each 4 s step moves one leg on: first the user's phone connects and the called number
        // starts ringing.
        CallHost.idle(4000);
        screen = AppHost.screenText(call);
        assertTrue(screen, screen.contains("+31612345678\nConnected, 0 s\nCalled number\n+31201234567\nCalling, 0 s"));
        // Then the called number connects.
        CallHost.idle(4000);
        screen = AppHost.screenText(call);
        assertTrue(screen, screen.contains("+31201234567\nConnected, 0 s"));

        CallHost.idle(4000);
        CallHost.tap(call.getWindow().getDecorView(), "End call");
        CallHost.idle(500);
        screen = AppHost.screenText(call);
        assertTrue(screen, screen.contains("Call ended") && screen.contains("Close"));
        assertTrue(CallHost.toastText(), CallHost.toastText().contains("The call has ended."));
        CallHost.tap(call.getWindow().getDecorView(), "Close");
        CallHost.idle(500);
        assertTrue("the call screen closes", call.isFinishing());
        // Side A: EUR 0.01 setup and a started minute at 0.05 (mobile); side B: 0.01 (fixed line).
        screen = AppHost.screenText(main);
        // 1.00 - 0.01 - 0.05 - 0.01 = 0.93.
        assertTrue(screen, screen.contains("€ 0.93"));
        // The call the user ended is in Recent with the number called and its name.
        String row = CallHost.waitForHistoryRow(main);
        assertTrue(row, row.startsWith("Office\n") && row.contains("+31201234567"));
    }
}
