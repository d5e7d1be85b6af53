package solredor.MobileVoip.ui.activities;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.contactdetails.ComposeMessageFragment;
import app.common.CallEventListener;
import solredor.Frynga.R;
import solredor.MobileVoip.services.ActiveCallService;
import solredor.MobileVoip.ui.widgets.ContactsTextView;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The branches of MainActivity.handleIntent, fed the intents another app hands a dialer:
 * CALL_PRIVILEGED calls at once when logged on, waits for the log-on while the account is
 * connecting and is refused when logged off; DIAL and VIEW ask first; SENDTO opens the composer.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityIntentTest {

    private static final String NUMBER = "0101234567";

    @Test
    public void privilegedCallsAtOnceDialAndViewAskFirst() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = startMain();
        AppHost.register("alice", "secret1");
        // Cleared so that activities started during set-up and registration are not taken for
        // calls.
        shadowOf(app).clearNextStartedActivities();

        handOver(main, new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse("tel:" + NUMBER)));
        // The extra key is spelled exactly as the call screen reads it.
        assertEquals(NUMBER, nextCall(app).getStringExtra("MobibleVoipCallActivity_Phone_Number"));
        // No dialog has been shown at all in this test, so the latest dialog is null.
        assertNull("no question asked", ShadowDialog.getLatestDialog());

        handOver(main, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + NUMBER)));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals(NUMBER, ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // nextCall drains the queue, so a later call only sees activities started after this
        // point.
        assertNull("nothing is dialled before the user confirms", nextCall(app));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(500);
        assertFalse(confirm.isShowing());
        assertNull("Cancel dials nothing", nextCall(app));
        // A raw "+" stays in the number asked for.
        handOver(main, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+31703456780")));
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("+31703456780", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(500);

        // A VIEW link with an escaped "+" asks for the decoded number; OK starts the call.
        handOver(main, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:%2B31101234567")));
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("+31101234567", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(500);
        Intent call = nextCall(app);
        assertNotNull("OK starts the call", call);
        assertEquals("+31101234567", call.getStringExtra("MobibleVoipCallActivity_Phone_Number"));
    }

    @Test
    public void callWaitsUntilLoggedOn() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = startMain();
        AppHost.register("alice", "secret1");
        NavigationView drawer = main.get().findViewById(R.id.nav_view);
        // Logs off through the drawer, then waits for the log-off to finish.
        drawer.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        AppHost.idle(1000);
        shadowOf(app).clearNextStartedActivities();

        // Logged off: the call is refused, nothing waits for a later log-on.
        Intent privileged = new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse("tel:" + NUMBER));
        handOver(main, privileged);
        assertEquals("The call has been cancelled.", toastText());
        assertNull(nextCall(app));
        ShadowDialog.getLatestDialog().dismiss();

        // The user logs on again; a call that arrives while connecting waits behind a progress
        // dialog and is placed once the account is logged on.
        main.get().findViewById(R.id.login_button).performClick();
        // Only 100 ms, so the account is still connecting when the intent arrives. The idle of
        // 1000 ms below lets the log-on complete.
        AppHost.idle(100);
        handOver(main, privileged);
        ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        assertTrue(shadowOf(waiting).getMessage().toString().contains("is getting ready to call " + NUMBER));
        assertNull(nextCall(app));
        AppHost.idle(1000);
        assertFalse(waiting.isShowing());
        Intent call = nextCall(app);
        assertNotNull("the waiting call is placed after log-on", call);
        assertEquals(NUMBER, call.getStringExtra("MobibleVoipCallActivity_Phone_Number"));
        // The queue is drained after the first call, so a second placement would show up here.
        assertNull("and only once", nextCall(app));
    }

    @Test
    public void smsIntentOpensComposer() {
        ActivityController<MainActivity> main = startMain();
        AppHost.register("alice", "secret1");

        handOver(main, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:0612345678")).putExtra("sms_body", "Hello there"));
        // Gives the composer time to be shown before the fragments are searched.
        AppHost.idle(900);

        ComposeMessageFragment composer = null;
        // If several composers exist, the last one listed is the one checked.
        for (androidx.fragment.app.Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ComposeMessageFragment) {
                composer = (ComposeMessageFragment) f;
            }
        }
        assertNotNull("the composer is shown", composer);
        List<CallEventListener.SmsRecipient> recipients = ((ContactsTextView) composer.getView().findViewById(R.id.layout_history_sms_edittext_recipient)).getObjects();
        assertEquals(1, recipients.size());
        assertEquals("0612345678", recipients.get(0).number);
        assertTrue(AppHost.screenText(main.get()).contains("Hello there"));
    }

    /** Another app hands the dialer the intent: the main screen behind it comes to the front. */
    private static void handOver(ActivityController<MainActivity> main, Intent intent) {
        // The screen goes to the background first, then gets the intent and comes back. Delivering
        // newIntent on a resumed activity would not follow the order in which the system brings it
        // to the front.
        main.pause().stop();
        main.newIntent(intent).restart().resume();
        AppHost.idle(100);
    }

    private static Intent nextCall(Application app) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // Only starts of CallActivity count; every other started intent is drained and
            // dropped.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(CallActivity.class.getName())) {
                return next;
            }
        }
        return null;
    }

    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Reads the text from the toast's own view by R.id.message, and gives null when no toast
        // was shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.message)).getText().toString();
    }

    /** The main screen, with the call service bound as the system binds it when a call starts. */
    private static ActivityController<MainActivity> startMain() {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front so no call path stops at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        ActiveCallService service = Robolectric.setupService(ActiveCallService.class);
        // Robolectric does not bind services by itself. Binding ActiveCallService now hands out
        // this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ActiveCallService.class), service.onBind(null));
        // Both first-run flags are false, so the main screen does not send the user back to the
        // first-run screens. commit writes them before the activity is built.
        app.getSharedPreferences("startup_prefs", 0).edit()
                .putBoolean("FirstTimePolicy", false).putBoolean("FirstTimePermission", false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        // Lets the engine finish starting before the test drives the screen.
        AppHost.idle(2000);
        return controller;
    }
}
