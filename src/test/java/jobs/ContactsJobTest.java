package jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import app.contacts.ContactSync;
import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.widgets.ContactsTextView;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts tab. The address book is the device's contacts provider; the VoIP contacts
 * are the engine's answer to the address book the app uploads after log-on.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {

    /**
     * Robolectric's application object; permissions, popups and started activities are read and
     * set through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void addressBook() {
        // The providers must be in place first, because addContact writes through the
        // ContentResolver.
        DeviceProviders.install();
        // Zoe is starred, so she alone fills Favorites. Her number without spaces, +31612345678,
        // is the one the other user verifies below.
        DeviceProviders.addContact("Zoe Young", true, "+31 6 12345678", Phone.TYPE_MOBILE);
        // Bob is not starred and has two numbers, a home and a mobile one.
        DeviceProviders.addContact("Bob Jones", false, "020-1234567", Phone.TYPE_HOME, "+31 6 87654321", Phone.TYPE_MOBILE);
    }

    @Test
    public void contactsTabShowsTheFourViewsFromTheFilterPopup() {
        // The first-run screen got READ_CONTACTS; the app uploads the address book at log-on.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The static field lives as long as the JVM, so clearing it keeps an earlier test's
        // ContactSync out of this one.
        ReflectionHelpers.setStaticField(ContactSync.class, "instance", null);
        MainActivity activity = AppHost.startMain();
        // Another user verified Zoe's number, so the engine answers her as a VoIP contact.
        AppHost.register("friend", "secret1");
        // The engine gets idle time after each step, before the next step depends on its answer.
        AppHost.app().userAccountListener.requestSmsVerification("+31612345678");
        AppHost.idle(500);
        AppHost.app().userAccountListener.requestValidation("+31612345678", "8765");
        AppHost.idle(500);
        AppHost.app().userAccountListener.signOut();
        AppHost.idle(500);

        // Logging on after the friend's verification lets the address-book upload find Zoe's
        // number already verified.
        AppHost.register("tester", "secret1");
        activity.findViewById(R.id.nav_contacts).performClick();
        AppHost.idle(500);
        assertShows(activity, "Favorites is the first view", Arrays.asList("Zoe Young"));

        pickFilter(activity, "All Contacts");
        // Four rows: Zoe as a favorite, then Bob and Zoe as phone contacts, then Zoe again as a
        // VoIP contact.
        assertShows(activity, "favorites on top, then the phone and the VoIP contacts",
                Arrays.asList("Zoe Young", "Bob Jones", "Zoe Young", "Zoe Young"));
        pickFilter(activity, "Favorites");
        assertShows(activity, Arrays.asList("Zoe Young"));
        pickFilter(activity, "Phone");
        assertShows(activity, Arrays.asList("Bob Jones", "Zoe Young"));
        pickFilter(activity, "VOIP Users");
        assertShows(activity, "only the contact the engine knows as a VoIP user", Arrays.asList("Zoe Young"));
    }

    @Test
    public void searchNarrowsTheListAndAddOpensTheContactEditor() {
        // No READ_CONTACTS grant here, so opening the tab makes the app ask for it.
        MainActivity activity = AppHost.startMain();
        activity.findViewById(R.id.nav_contacts).performClick();
        AppHost.idle(500);
        grantRequestedPermissions(activity, Manifest.permission.READ_CONTACTS);
        // No one is logged on in this test, so there is no VoIP row.
        assertShows(activity, Arrays.asList("Zoe Young"));
        pickFilter(activity, "All Contacts");

        activity.findViewById(R.id.imagebuttonsearch).performClick();
        EditText search = activity.findViewById(R.id.edittextsearchinput);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setText("bob");
        AppHost.idle(500);
        assertShows(activity, Arrays.asList("Bob Jones"));
        search.setText("");
        AppHost.idle(500);
        // Clearing the search brings back all three rows: favorite Zoe, Bob and phone Zoe.
        assertShows(activity, Arrays.asList("Zoe Young", "Bob Jones", "Zoe Young"));

        activity.findViewById(R.id.imagebuttoncontactadd).performClick();
        // Robolectric only records started intents; this returns the one the add button fired.
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the contact editor is opened", editor);
        assertEquals(Intent.ACTION_INSERT, editor.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, editor.getData());
    }

    @Test
    public void contactDetailsShowNumbersAndCallsAndOfferTheCallTypes() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG);
        long now = System.currentTimeMillis();
        // Times are now minus 1 h, 2 h and 2.5 h. Durations are 65 s, 30 s and 0 s, the missed
        // call. The numbers are spelled differently from the address book.
        DeviceProviders.addCall("+31 6 87654321", "Bob Jones", CallLog.Calls.OUTGOING_TYPE, now - 3_600_000, 65);
        DeviceProviders.addCall("020 1234567", "Bob Jones", CallLog.Calls.INCOMING_TYPE, now - 7_200_000, 30);
        DeviceProviders.addCall("+31 6 12345678", "Zoe Young", CallLog.Calls.MISSED_TYPE, now - 9_000_000, 0);
        MainActivity activity = AppHost.startMain();
        AppHost.register("tester", "secret1");
        activity.findViewById(R.id.nav_contacts).performClick();
        AppHost.idle(500);
        pickFilter(activity, "Phone");
        assertShows(activity, Arrays.asList("Bob Jones", "Zoe Young"));

        ListView contacts = activity.findViewById(R.id.ListViewMultipleContact);
        // Under the Phone filter, position 0 is Bob.
        contacts.performItemClick(null, 0, 0);
        // The call history loads on a worker thread; Bob's two calls must both be listed before
        // the details are checked.
        waitFor(() -> rows(activity.findViewById(R.id.ListViewHistoryDetailsCallsCalls),
                R.id.history_calls_row_textview_phonenumber).size() == 2);
        assertEquals("Bob Jones", ((TextView) activity.findViewById(R.id.ContactDetailsTextViewName)).getText().toString());
        ListView numbers = activity.findViewById(R.id.ListViewPhoneList);
        List<String> shown = rows(numbers, R.id.contactdetails_row_textview_number);
        shown.addAll(rows(numbers, R.id.contactdetails_row_textview_label));
        // containsAll, because the order of numbers and labels within the list is not asserted.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("020 1234567", "+31 6 87654321", "Home", "Mobile")));
        // The mobile call, 1 h ago, comes before the home call, 2 h ago.
        assertEquals("Bob's calls, newest first", Arrays.asList("+31 6 87654321", "020 1234567"),
                rows(activity.findViewById(R.id.ListViewHistoryDetailsCallsCalls), R.id.history_calls_row_textview_phonenumber));
        // Back shows the list under its own title; the user opens Bob again
        activity.onBackPressed();
        assertEquals("Contacts", activity.getSupportActionBar().getTitle().toString());
        contacts.performItemClick(null, 0, 0);
        AppHost.idle(500);
        // The list is looked up again after the contact is reopened, not reused from the first
        // opening.
        numbers = activity.findViewById(R.id.ListViewPhoneList);

        // Found by text, so the order of the numbers does not matter. If the number is missing,
        // the index is -1 and getView fails.
        int mobile = rows(numbers, R.id.contactdetails_row_textview_number).indexOf("+31 6 87654321");
        numbers.performItemClick(numbers.getAdapter().getView(mobile, null, numbers), mobile, mobile);
        AppHost.idle(200);
        // The call-type selector is the popup opened last.
        PopupWindow selector = shadowOf(app).getLatestPopupWindow();
        assertTrue("the call types are offered", selector != null && selector.isShowing());
        ListView types = firstList(selector.getContentView());
        List<String> labels = rows(types, R.id.calltype_action_name);
        assertTrue(labels.toString(), labels.containsAll(Arrays.asList("VOIP Call", "Message")));
        int message = labels.indexOf("Message");
        types.performItemClick(types.getAdapter().getView(message, null, types), message, message);
        AppHost.idle(500);
        ContactsTextView recipients = activity.findViewById(R.id.layout_history_sms_edittext_recipient);
        assertNotNull("the message screen opens", recipients);
        // The message goes to the number that was tapped, not to Bob's first number.
        assertEquals("+31 6 87654321", recipients.getObjects().get(0).number);
    }

    /** The user answers the app's permission request by granting it; the app resumes after the dialog. */
    static void grantRequestedPermissions(MainActivity activity, String expected) {
        // Fails when the app made no permission request at all.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("the app asks for " + expected, request);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(expected));
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // new int[n] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every requested
        // permission is answered as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        // The permission dialog covered the activity: it pauses, and resumes when the dialog closes.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        // The parameter types must match Activity's hidden performResume(boolean, String), or the
        // reflective call finds no method.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(String.class, "permission dialog closed"));
        AppHost.idle(100);
    }

    /** Waits for the app's worker threads (call log, contact match) and the main looper. */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, () -> "timed out");
    }

    public static void waitFor(BooleanSupplier condition, Supplier<String> failure) {
        // At most 100 rounds. Each round idles the app, then sleeps 20 ms of real time so worker
        // threads can post their results; that is 2 s of sleep before giving up.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppHost.idle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Interruption becomes unchecked, so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
        // The condition is checked once more after the loop, so success in the last round still
        // passes.
        assertTrue(failure.get(), condition.getAsBoolean());
    }

    /** The texts of one view of every row the list's adapter shows. */
    static List<String> rows(ListView list, int textId) {
        List<String> out = new ArrayList<>();
        // A missing, unadapted or hidden list reads as empty, so waitFor keeps polling instead of
        // failing on null.
        if (list == null || list.getAdapter() == null || list.getVisibility() != View.VISIBLE) {
            return out;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView inflates a fresh row for each position, so rows off
            // the screen are read too.
            TextView text = list.getAdapter().getView(i, null, list).findViewById(textId);
            // Rows whose text view is not visible add nothing to the result.
            if (text != null && text.getVisibility() == View.VISIBLE) {
                out.add(text.getText().toString());
            }
        }
        return out;
    }

    /** The contact list shows these names, once the app's loader thread has answered. */
    private static void assertShows(MainActivity activity, List<String> expected) {
        assertShows(activity, "", expected);
    }

    private static void assertShows(MainActivity activity, String message, List<String> expected) {
        // The comparison is exact, including order and repeats.
        waitFor(() -> names(activity).equals(expected), () -> message + " " + expected + " but the list shows " + names(activity));
    }

    private static List<String> names(MainActivity activity) {
        return rows(activity.findViewById(R.id.ListViewMultipleContact), R.id.TextViewContactName);
    }

    private static ListView firstList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // Depth-first in child order; returns null when the tree holds no ListView.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = firstList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Opens the filter popup of the contacts header and taps one of its views. */
    private void pickFilter(MainActivity activity, String view) {
        activity.findViewById(R.id.imagebuttoncontactfilter).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ViewGroup items = popup.getContentView().findViewById(R.id.contact_filter_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            // Every child of the filter items is taken to be a TextView and is matched by its
            // exact text.
            if (((TextView) items.getChildAt(i)).getText().toString().equals(view)) {
                items.getChildAt(i).performClick();
            }
        }
        // Tapping an item must close the popup.
        assertTrue("the popup closes", !popup.isShowing());
        AppHost.idle(500);
    }
}
