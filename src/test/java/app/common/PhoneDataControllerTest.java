package app.common;

import android.Manifest;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.calllog.CallLogManager;
import app.contacts.Contact;
import jobs.DeviceProviders;
import support.AppHost;

import static jobs.ContactsJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneDataControllerTest {

    private PhoneDataController data;

    @Before
    public void setUp() {
        DeviceProviders.install();
        // Without these grants the contact and call-log reads below would be refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALL_LOG);
        data = AppHost.app().paymentModule;
    }

    @Test
    public void phoneBookRowsBecomeOneContactEachWithItsNumbers() {
        // Zoe is added as a favourite, Bob is not; each number is followed by its phone type.
        long zoe = DeviceProviders.addContact("Zoe Young", true, "+31 6 12345678", Phone.TYPE_MOBILE);
        DeviceProviders.addContact("Bob O'Brien", false, "020-1234567", Phone.TYPE_HOME, "0201234567", Phone.TYPE_WORK,
                "+31 6 87654321", Phone.TYPE_MOBILE);

        // An empty filter, no favourites-only and null ids give every contact. Bob comes first,
        // ahead of Zoe by name.
        List<Contact> all = load("", false, null);
        assertEquals(2, all.size());
        Contact bob = all.get(0);
        assertEquals("Bob O'Brien", bob.getName());
        // "020-1234567" and "0201234567" are one number, kept once in the "020 1234567" form with
        // its Home label.
        assertEquals("one number written two ways is kept once", set("020 1234567 Home", "+31 6 87654321 Mobile"), numbers(bob));
        assertTrue(!bob.isFavorite() && !all.get(1).isFavorite());

        // The lower-case filter with a quote still finds "Bob O'Brien".
        assertEquals("a name with a quote filters", "Bob O'Brien", load("o'b", false, null).get(0).getName());
        List<Contact> favorites = load("", true, null);
        assertEquals("Zoe Young", favorites.get(0).getName());
        assertTrue(favorites.size() == 1 && favorites.get(0).isFavorite());
        assertEquals("Zoe Young", data.getPhoneContactById(String.valueOf(zoe)).getName());

        // Lookup matches across ways of writing a number; an unknown number gives null.
        assertEquals("Bob O'Brien", data.findContactByNumber("0201234567").getName());
        assertEquals("Zoe Young", data.findContactByNumber("+31612345678").getName());
        assertNull(data.findContactByNumber("+44 20 7123 4567"));
    }

    @Test
    public void consecutiveCallsOfOneNumberAreOneHistoryRow() {
        long now = System.currentTimeMillis();
        // Bob's calls at -1000 and -2000 are consecutive and make one row with count 2. The
        // withheld call at -3000 breaks the run, so Bob's call at -4000 is a row of its own; rows
        // run newest first.
        DeviceProviders.addCall("+31687654321", "Bob", CallLog.Calls.OUTGOING_TYPE, now - 1000, 60);
        DeviceProviders.addCall("+31687654321", "Bob", CallLog.Calls.MISSED_TYPE, now - 2000, 0);
        DeviceProviders.addCall("", null, CallLog.Calls.INCOMING_TYPE, now - 3000, 10);
        DeviceProviders.addCall("+31687654321", "Bob", CallLog.Calls.INCOMING_TYPE, now - 4000, 30);
        CallLogManager.INSTANCE.init(RuntimeEnvironment.getApplication());
        data.InitCallLogState(true);

        // The first call starts the load and may still return null; waitFor polls until the rows
        // exist.
        data.getHistorySequenceCalls();
        waitFor(() -> data.getHistorySequenceCalls() != null);
        List<PhoneDataSource.CallSequence> rows = data.getHistorySequenceCalls();
        assertEquals(3, rows.size());
        PhoneDataSource.CallSequence bob = rows.get(0);
        assertEquals("Bob +31687654321 2", bob.name + " " + bob.number + " " + bob.count);
        // A row's start is its oldest call and its end its newest.
        assertEquals(now - 2000, bob.startDate.getTimeInMillis());
        assertEquals(now - 1000, bob.endDate.getTimeInMillis());
        assertEquals(CallLog.Calls.MISSED_TYPE, bob.types.get(2));
        // An empty number is shown as "Private" with no number.
        assertEquals("a withheld number", "Private ", rows.get(1).name + " " + rows.get(1).number);
        assertEquals("Bob", rows.get(2).name);

        // All of a number's calls are returned, across the rows they were split into.
        assertEquals(3, data.GetHistoryCalls("Bob", "+31687654321").size());
        assertEquals(1, data.GetHistoryCalls("Private", "").size());
    }

    private List<Contact> load(String filter, boolean favorites, String[] ids) {
        ArrayList list = new ArrayList();
        data.loadPhoneContacts(list, filter, favorites, ids, null);
        return list;
    }

    private static Set<String> numbers(Contact contact) {
        Set<String> out = new HashSet<>();
        for (Contact.ContactNumber number : contact.getNumberEntries()) {
            out.add(number.number + " " + number.label);
        }
        return out;
    }

    private static Set<String> set(String... items) {
        return new HashSet<>(java.util.Arrays.asList(items));
    }
}
