package jobs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static jobs.ContactsJobTest.grantRequestedPermissions;
import static jobs.ContactsJobTest.rows;
import static jobs.ContactsJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call history tab (the device's call log), a call's detail, removing a number's
 * history, and the dialer.
 */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void phoneData() {
        // Runs before each test, so every test starts from the same contacts and call log.
        DeviceProviders.install();
        DeviceProviders.addContact("Bob Jones", false, "020-1234567", Phone.TYPE_HOME, "+31687654321", Phone.TYPE_MOBILE);
        long now = System.currentTimeMillis();
        // Times count back from now, so the order is fixed. The two calls with Bob's mobile are
        // the newest and form one run, "Bob Jones (2)".
        DeviceProviders.addCall("+31687654321", "Bob Jones", CallLog.Calls.OUTGOING_TYPE, now - 3_600_000, 65);
        DeviceProviders.addCall("+31687654321", "Bob Jones", CallLog.Calls.INCOMING_TYPE, now - 7_200_000, 30);
        // A day is 86_400_000 ms. Even 4 days (345,600,000) stays within int range before it is
        // subtracted from the long.
        DeviceProviders.addCall("+442071234567", null, CallLog.Calls.MISSED_TYPE, now - 3 * 86_400_000, 0);
        // The national form of Bob's mobile still shows his name. It is a row of its own because
        // the +44 call breaks the run.
        DeviceProviders.addCall("0687654321", null, CallLog.Calls.MISSED_TYPE, now - 4 * 86_400_000, 0);
    }

    @Test
    public void historyAsksForTheCallLogListsItAndOpensADetail() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = AppHost.startMain();
        AppHost.register("tester", "secret1");
        grantRequestedPermissions(activity, Manifest.permission.READ_CALL_LOG);

        assertRows(activity, "a run of calls with one number is one row; a number of the address book shows its name",
                "Bob Jones (2)", "+442071234567", "Bob Jones");

        ListView history = activity.findViewById(R.id.ListViewHistory);
        // Position 0 is the run of two calls, so its detail lists both.
        history.performItemClick(null, 0, 0);
        waitFor(() -> calls(activity).size() == 2, () -> "detail shows " + calls(activity));
        assertEquals("Bob Jones", ((TextView) activity.findViewById(R.id.ContactDetailsTextViewName)).getText().toString());
        assertEquals(Arrays.asList("+31687654321"), rows(activity.findViewById(R.id.ListViewPhoneList),
                R.id.contactdetails_row_textview_number));

        // Back shows the list under its own title; a number of no contact shows only the number
        activity.onBackPressed();
        assertEquals("Recent", activity.getSupportActionBar().getTitle().toString());
        // Position 1 is the +44 number, which belongs to no contact.
        history.performItemClick(null, 1, 1);
        waitFor(() -> calls(activity).size() == 1, () -> "detail shows " + calls(activity));
        assertEquals("+442071234567", ((TextView) activity.findViewById(R.id.ContactDetailsTextViewName)).getText().toString());
    }

    @Test
    public void aWithheldNewestCallStillLetsTheHistoryShowWithNames() {
        // A newest call one minute old from "-1" heads the list as "Private". The rest of the list
        // is unchanged.
        DeviceProviders.addCall("-1", null, CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 60_000, 10);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG);
        MainActivity activity = AppHost.startMain();
        assertRows(activity, "the withheld caller heads the list", "Private", "Bob Jones (2)", "+442071234567", "Bob Jones");
    }

    @Test
    public void removingANumbersHistoryDeletesItsCallsFromTheCallLog() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG);
        MainActivity activity = AppHost.startMain();
        assertRows(activity, "", "Bob Jones (2)", "+442071234567", "Bob Jones");

        ListView history = activity.findViewById(R.id.ListViewHistory);
        // The first row is Bob's run of two calls.
        history.getChildAt(0).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("a context menu opens", menu);
        ListView items = menu.getListView();
        assertEquals("Remove call history: +31687654321", items.getAdapter().getItem(0).toString());
        // The click needs a row view, so one is built from the adapter.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);

        assertRows(activity, "", "+442071234567", "Bob Jones");
        // callLogNumbers sorts by DATE DESC, so the expected list is newest first.
        assertEquals("the two calls of the run are gone from the call log, the others stay",
                Arrays.asList("+442071234567", "0687654321"), callLogNumbers());
    }

    @Test
    public void dialerCallsTheTypedNumber() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = AppHost.startMain();
        AppHost.register("tester", "secret1");

        activity.findViewById(R.id.fab_dialpad).performClick();
        AppHost.idle(200);
        assertEquals("Logged on", ((TextView) activity.findViewById(R.id.dialer_user_state)).getText().toString());
        for (char key : "0612345678".toCharArray()) {
            press(activity.findViewById(R.id.calls_keypad), String.valueOf(key));
        }
        assertEquals("0612345678", ((TextView) activity.findViewById(R.id.dialer_number)).getText().toString());
        activity.findViewById(R.id.dialer_call).performClick();
        // Tapping call asks for RECORD_AUDIO, which is granted here.
        grantRequestedPermissions(activity, Manifest.permission.RECORD_AUDIO);

        // Without a caller ID the app warns once; the user calls anyway.
        androidx.appcompat.app.AlertDialog warning = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("the missing caller ID warning", warning);
        Button later = warning.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Later", later.getText().toString());
        later.performClick();
        AppHost.idle(200);

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the call screen is opened", call);
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("0612345678", call.getStringExtra("MobibleVoipCallActivity_Phone_Number"));
        // The default 0 makes the assert fail if the call type extra is missing.
        assertEquals(R.id.fab_voip_type, call.getIntExtra("MobibleVoipCallActivity_Call_Type", 0));
    }

    private static void assertRows(MainActivity activity, String message, String... expected) {
        // Waits for the rows rather than reading them once. The message names both the expected
        // and the shown rows.
        waitFor(() -> names(activity).equals(Arrays.asList(expected)), () -> message + " " + Arrays.asList(expected)
                + " but the history shows " + names(activity));
    }

    private static List<String> names(MainActivity activity) {
        return rows(activity.findViewById(R.id.ListViewHistory), R.id.history_calls_row_textview_contact);
    }

    private static List<String> calls(MainActivity activity) {
        return rows(activity.findViewById(R.id.ListViewHistoryDetailsCallsCalls), R.id.history_calls_row_textview_date);
    }

    private List<String> callLogNumbers() {
        List<String> numbers = new ArrayList<>();
        // try-with-resources closes the cursor even if reading fails.
        try (Cursor cursor = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER},
                null, null, CallLog.Calls.DATE + " DESC")) {
            while (cursor.moveToNext()) {
                numbers.add(cursor.getString(0));
            }
        }
        return numbers;
    }

    private static void press(View view, String key) {
        // Clicks every button labelled with the key anywhere in the tree, so a label used twice
        // would be pressed twice.
        if (view instanceof Button && ((Button) view).getText().toString().equals(key)) {
            view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            press(((ViewGroup) view).getChildAt(i), key);
        }
    }
}
