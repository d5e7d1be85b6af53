package app.calllog;

import android.Manifest;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.common.VoipContacts;
import jobs.DeviceProviders;

import static jobs.ContactsJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactMatchServiceTest {

    @Test
    public void aNumberFindsTheContactByItsWholeNumberOrItsLongestTail() {
        DeviceProviders.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Each number ends in the digits of the next contact's number, so every lookup below has
        // more than one candidate and the test shows which rule picks the winner.
        DeviceProviders.addContact("Bob Jones", false, "+31 6 87654321", Phone.TYPE_MOBILE);
        DeviceProviders.addContact("Bob Office", false, "87654321", Phone.TYPE_WORK);
        DeviceProviders.addContact("Reception", false, "4321", Phone.TYPE_WORK);

        // 0031687654321 and "+31 6 87654321" normalize to the same digits, a whole-number match.
        assertEquals("[Bob Jones]", match("0031687654321"));
        // 687654321 shares nine final digits with Bob Jones and only eight with Bob Office.
        assertEquals("the longer tail wins", "[Bob Jones]", match("06-87654321"));
        assertEquals("a whole number wins over a tail", "[Bob Office]", match("87654321"));
        assertEquals("[Reception]", match("4321"));
        // Only Reception's four digits could match, and they do not count as a tail. The listener
        // gets null, not an empty array.
        assertEquals("four digits are no tail", "null", match("+44 20 4321"));
    }

    private static String match(String number) {
        List<String> answer = new ArrayList<>();
        ContactMatchService.INSTANCE.findMatchesAsync(new VoipContacts.MatchListener() {
            @Override
            public void onContactMatchResolved(VoipContacts.MatchRequest request, VoipContacts.ContactMatch[] matches) {
                List<String> names = new ArrayList<>();
                // Matches may be null; that is recorded as "null" so it differs from "[]".
                for (int i = 0; matches != null && i < matches.length; i++) {
                    names.add(matches[i].displayName);
                }
                answer.add(matches == null ? "null" : names.toString());
            }
        }, number);
        waitFor(() -> !answer.isEmpty());
        return answer.get(0);
    }
}
