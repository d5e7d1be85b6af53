package app.callerid;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.common.CallHost;
import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The local-access wizard's steps (a number is needed to go on, each step leads back), that it
 * is shown only until it was finished once, and the gates of a local-access call: a SIM, the
 * phone-call permission, and a destination the provider serves.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalAccessFragmentTest {

    @After
    public void hangUp() {
        // Any call still open is ended, so it cannot carry into the next test.
        CallHost.endCalls();
    }

    @Test
    public void theWizardStepsForwardOnlyWithANumberAndComeBackOnce() {
        // A SIM and a network in the Netherlands; without a SIM no local-access call is offered,
        // as the second test shows.
        inTheNetherlands();
        MainActivity main = CallHost.startLoggedOn("hank");
        CallHost.openContactDetails(main, "Office", "+31201234567");
        CallHost.callNumberAs(main, "Local Access");

        // More information leads to its own page, and Back returns to the start page.
        main.findViewById(R.id.layout_local_access_text_view_more_information_f1).performClick();
        assertTrue(page(main).contains("You call a local access number in Netherlands."));
        main.findViewById(R.id.layout_local_access_button_back_f2).performClick();
        assertTrue(page(main).contains("Get started"));
        CallHost.tap(main.getWindow().getDecorView(), "Get started");
        ((EditText) main.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3)).setText("06");
        main.findViewById(R.id.layout_local_access_button_next_f3).performClick();
        assertEquals("Please enter a valid phone number.", String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertTrue("the wizard stays on the number", page(main).contains("Your phone number"));
        ((EditText) main.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3)).setText("+31612345678");
        main.findViewById(R.id.layout_local_access_button_next_f3).performClick();
        // Going back a page keeps the number that was entered.
        main.findViewById(R.id.layout_local_access_button_previous_f4).performClick();
        assertEquals("+31612345678", ((EditText) main.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3)).getText().toString());
        main.findViewById(R.id.layout_local_access_button_next_f3).performClick();
        main.findViewById(R.id.layout_local_access_button_next_f4).performClick();
        main.findViewById(R.id.layout_local_access_button_previous_f5).performClick();
        // Each page's Previous leads to the page before it.
        assertTrue(page(main).contains("SIM card country"));
        main.findViewById(R.id.layout_local_access_button_next_f4).performClick();
        main.findViewById(R.id.layout_local_access_button_next_f5).performClick();
        main.findViewById(R.id.layout_local_access_button_previous_f6).performClick();
        assertTrue(page(main).contains("Calling country"));
        main.findViewById(R.id.layout_local_access_button_next_f5).performClick();
        main.findViewById(R.id.layout_local_access_image_view_call_f6).performClick();
        CallHost.idle(1000);
        // The phone dials this number, not the contact's +31201234567.
        assertEquals("tel:+31101234567", CallHost.nextStarted(null).getDataString());
        CallHost.phoneCall(30000);

        // Once finished, a local-access call goes straight to the provider.
        CallHost.openContactDetails(main, "Shop", "+31301234567");
        // The second call uses another contact, so only the finished wizard explains why no wizard
        // shows.
        CallHost.callNumberAs(main, "Local Access");
        CallHost.idle(1000);
        // The wizard is not shown again.
        assertFalse(AppHost.screenText(main).contains("Get started"));
        assertEquals("tel:+31101234567", CallHost.nextStarted(null).getDataString());
    }

    @Test
    public void aLocalAccessCallNeedsASimThePhonePermissionAndAServedDestination() {
        // CALL_PHONE is not granted and no SIM is set yet, so the first attempt must not be
        // offered.
        MainActivity main = CallHost.startLoggedOn("ivy", Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        CallHost.openContactDetails(main, "Hotline", "+319001234567");
        assertFalse("no SIM, no local access", CallHost.callNumberAs(main, "Local Access"));

        inTheNetherlands();
        // The user refused phone calls when the first run asked.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        CallHost.openContactDetails(main, "Hotline", "+319001234567");
        assertTrue(CallHost.callNumberAs(main, "Local Access"));
        assertTrue(CallHost.dialogText().contains("To make a local access call the app needs permission to make phone calls."));
        CallHost.tapDialogButton("OK");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // The permission is granted before the answer arrives, because the app may check it when
        // the answer comes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        CallHost.permissionAnswered(request, true);

        // The wizard, then the provider's answer: premium-rate numbers are not served.
        CallHost.tap(main.getWindow().getDecorView(), "Get started");
        ((EditText) main.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3)).setText("+31612345678");
        main.findViewById(R.id.layout_local_access_button_next_f3).performClick();
        main.findViewById(R.id.layout_local_access_button_next_f4).performClick();
        main.findViewById(R.id.layout_local_access_button_next_f5).performClick();
        // The wizard is finished here without the call page, so the provider decides for this
        // destination.
        main.findViewById(R.id.layout_local_access_button_finish_f5).performClick();
        CallHost.idle(1000);
        assertEquals("This destination cannot be called with local access.\n", CallHost.toastText());
        // null means that no activity was started, so no number was dialled.
        assertNull("nothing is dialled", CallHost.nextStarted(null));
    }

    private static void inTheNetherlands() {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimCountryIso("nl");
        shadowOf(phone).setNetworkCountryIso("nl");
        shadowOf(phone).setSimOperator("20404");
        shadowOf(phone).setNetworkOperator("20404");
    }

    /** The texts of the wizard page on screen. */
    private static String page(MainActivity main) {
        android.widget.ViewFlipper flipper = main.findViewById(R.id.layout_local_access_view_flipper);
        // Only the page shown counts, so texts on the other pages of the flipper never match.
        return CallHost.texts(flipper.getCurrentView());
    }
}
