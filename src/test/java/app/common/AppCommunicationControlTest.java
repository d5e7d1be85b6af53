package app.common;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import solredor.Frynga.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules a VoIP call rests on: what the user is told when the engine ends a call (busy,
 * invalid number, no credit), and the gates before a call (credit, the microphone permission,
 * being logged on).
 */
@RunWith(RobolectricTestRunner.class)
public class AppCommunicationControlTest {

    @After
    public void hangUp() {
        // Ends any call a test left, so the next test starts with no call going.
        CallHost.endCalls();
    }

    @Test
    public void theUserIsToldWhyACallEnded() {
        MainActivity main = CallHost.startLoggedOn("carol");
        // The account's own verified number (it is also the caller ID, so no warning comes).
        CallHost.verifyNumber("+31612345678", "8765");
        main.findViewById(R.id.fab_dialpad).performClick();
        CallHost.idle(300);

        // Dialling the account's own number gets a busy result from the engine.
        CallActivity call = CallHost.dial(main, "0031612345678");
        CallHost.idle(5000);
        assertTrue(call.isFinishing());
        assertEquals("Call failed\nThe number you called is busy.\n", CallHost.toastText());

        // 0031201 is too short, and the engine ends it as not valid.
        call = CallHost.dial(main, "0031201");
        CallHost.idle(1000);
        assertTrue(call.isFinishing());
        assertEquals("Call failed\nThe number you called is not valid.\n", CallHost.toastText());

        // The credit (EUR 1.00) pays ten minutes at EUR 0.10; then the engine ends the call.
        call = CallHost.dial(main, "0031851234567");
        CallHost.idle(4500);
        // After 4.5 s the call screen shows the rate.
        assertTrue(AppHost.screenText(call).contains("€ 0.100"));
        // Ten minutes of simulated time: 10 × EUR 0.10 uses up the EUR 1.00 credit.
        ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS);
        CallHost.idle(500);
        assertTrue(call.isFinishing());
        assertEquals("Buy credit\nYour credit is low. Do you want to buy credit now?\nClose\nBuy credit\n", CallHost.dialogText());
        CallHost.tapDialogButton("Close");
        // Close dismisses the dialog; no dialog text is left.
        assertEquals("", CallHost.dialogText());

        // Without credit a call ends at once, with the same offer.
        call = CallHost.dial(main, "0031201234567");
        CallHost.idle(1000);
        assertTrue(call.isFinishing());
        assertTrue(CallHost.dialogText().startsWith("Buy credit\n"));
        assertEquals("Idle", CallHost.engineValue("Call", "State"));
    }

    @Test
    public void aCallWaitsForTheMicrophonePermissionAndEndsFromItsNotification() {
        // Only READ_PHONE_STATE is granted, so the dial below cannot start a call; it asks for
        // RECORD_AUDIO instead and returns null.
        MainActivity main = CallHost.startLoggedOn("dave", Manifest.permission.READ_PHONE_STATE);
        // Marks the caller ID warning as already shown, so no dialog comes between the dial and
        // the permission request.
        AppHost.app().callListener.setCallerIdWarned(true);
        main.findViewById(R.id.fab_dialpad).performClick();
        CallHost.idle(300);
        assertNull(CallHost.dial(main, "0031201234567"));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        // The user grants it in the system's dialog, which pauses the main screen meanwhile.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CallHost.permissionAnswered(request, true);
        CallActivity call = CallHost.openCallScreen();
        assertNotNull("the call starts once the microphone may be used", call);
        assertTrue(AppHost.screenText(call).contains("0031201234567"));

        // The call's notification shows the number and ends the call.
        Notification notification = shadowOf(((MobileVoipApplication) AppHost.app()).getCallService()).getLastForegroundNotification();
        assertEquals("0031201234567", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("End call", notification.actions[0].title.toString());
        try {
            // Sending the action's intent is what a tap on "End call" does. A cancelled intent
            // fails the test.
            notification.actions[0].actionIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        CallHost.idle(500);
        assertTrue(call.isFinishing());
        assertEquals(CallEventListener.CallState.Idle, AppHost.app().callListener.getCurrentCallState());
    }

    @Test
    public void aCallNeedsTheUserLoggedOn() {
        MainActivity main = CallHost.startLoggedOn("erin");
        AppHost.app().callListener.setCallerIdWarned(true);
        MenuItem logout = ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_logout);
        // Logs off through the menu item, as a tap on it would.
        main.onNavigationItemSelected(logout);
        CallHost.idle(1000);
        main.findViewById(R.id.fab_dialpad).performClick();
        CallHost.idle(300);
        CallActivity call = CallHost.dial(main, "0031201234567");
        CallHost.idle(500);
        // The call screen may never open, or it closes at once; either way no call may go on.
        assertTrue(call == null || call.isFinishing());
        assertTrue(CallHost.dialogText(), CallHost.dialogText().contains("You cannot make a VoIP call now: you are not logged on."));
        assertEquals(CallEventListener.CallState.Idle, AppHost.app().callListener.getCurrentCallState());
    }

    @Test
    public void aCallBackNeedsAVerifiedCallerIdAndTellsWhyItEnded() {
        MainActivity main = CallHost.startLoggedOn("kim");
        CallHost.openContactDetails(main, "Office", "+31201234567");
        // Without a verified caller ID a call-back only shows the hint.
        assertTrue(CallHost.callNumberAs(main, "Call Back"));
        assertEquals("Hint\nA call-back call needs a verified caller ID: that is the phone that is called first.\nLater\nAdd now\n",
                CallHost.dialogText());
        assertNull("no call starts", CallHost.openCallScreen());
        CallHost.tapDialogButton("Add now");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_pane) instanceof app.callerid.CallerIdFragment);

        main.onBackPressed();
        // Once a number is verified, the call-back asks which phone to call first, and
        // tapDialogItem picks it.
        CallHost.verifyNumber("+31612345678", "8765");
        CallHost.openContactDetails(main, "Nobody", "0031201");
        CallHost.callNumberAs(main, "Call Back");
        CallHost.tapDialogItem("+31612345678");
        CallActivity call = CallHost.openCallScreen();
        CallHost.idle(1000);
        assertEquals("Call failed\nThe number you called is not valid.\n", CallHost.toastText());
        assertTrue(AppHost.screenText(call).contains("Call ended"));
        CallHost.tap(call.getWindow().getDecorView(), "Close");
        CallHost.idle(300);
        assertTrue(call.isFinishing());
        // The ended call shows in the history under the contact's name.
        assertTrue(CallHost.waitForHistoryRow(main).startsWith("Nobody\n"));
    }
}
