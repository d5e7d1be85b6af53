package app.calllog;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.provider.CallLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jobs.DeviceProviders;

import static jobs.ContactsJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * CallLogManager keeps calls in the system call log when the app may read and write it, and in its
 * own log otherwise. Both are read back the same way, newest first.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final CallLogManager log = CallLogManager.INSTANCE;
    /**
     * Newer is 100,000 ms after older, so a window of newer ± 1 ms holds only the newer call.
     */
    private final Date newer = new Date(1_700_000_100_000L);
    private final Date older = new Date(1_700_000_000_000L);

    @Before
    public void setUp() {
        DeviceProviders.install();
        log.init(app);
    }

    @Test
    public void withoutCallLogPermissionCallsAreKeptInTheAppsOwnLog() {
        assertTrue(log.insertCallLog(older, CallLog.Calls.INCOMING_TYPE, "", "0201234567", null, null, 30L));
        assertTrue(log.insertCallLog(newer, CallLog.Calls.OUTGOING_TYPE, "", "0612345678", "Bob", 25L, 65L));
        assertEquals("nothing in the system call log", 0, systemLog().size());

        // A limit of 1 gives the newest call only, and -1 gives them all. The order is by date,
        // not by insertion: older was inserted first.
        assertEquals("the limit keeps the newest", "[Bob 0612345678 2 " + newer.getTime() + "]", resolve(1));
        assertEquals("[Bob 0612345678 2 " + newer.getTime() + ", null 0201234567 1 " + older.getTime() + "]", resolve(-1));

        deleted.clear();
        // The window runs from newer - 1 to newer + 1 ms and the number is Bob's, so only that
        // call matches.
        log.deleteCallLogAsync(listener, "0612345678", new Date(newer.getTime() - 1), new Date(newer.getTime() + 1));
        waitFor(() -> !deleted.isEmpty());
        assertEquals("[null 0201234567 1 " + older.getTime() + "]", resolve(-1));
    }

    @Test
    public void withCallLogPermissionCallsGoToTheSystemCallLog() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        assertTrue(log.insertCallLog(newer, CallLog.Calls.OUTGOING_TYPE, "", "0612345678", "Bob", 25L, 65L));
        assertTrue(log.insertCallLog(older, CallLog.Calls.INCOMING_TYPE, "", "0201234567", null, null, null));
        // The label column reads "MobileVoip" plus ":25" where the sixth argument was given. A
        // null duration is stored as 0 and a null name stays null.
        assertEquals("[0612345678 Bob 2 65 MobileVoip:25, 0201234567 null 1 0 MobileVoip]", systemLog().toString());
        assertEquals("[Bob 0612345678 2 " + newer.getTime() + ", null 0201234567 1 " + older.getTime() + "]", resolve(-1));

        deleted.clear();
        // Start and end are both the call's own time: the range includes its ends, so exactly one
        // row is deleted.
        log.deleteCallLogAsync(listener, "0201234567", older, older);
        waitFor(() -> !deleted.isEmpty());
        assertEquals(Integer.valueOf(1), deleted.get(0));
        assertEquals(1, systemLog().size());
    }

    private final List<String> resolved = new ArrayList<>();
    private final List<Integer> deleted = new ArrayList<>();
    private final CallLogManager.ResultListener listener = new CallLogManager.ResultListener() {
        @Override
        public void onCallsResolved(CallLogManager.CallsResolveRequest request, CallLogManager.CallEntry[] calls) {
            List<String> out = new ArrayList<>();
            for (CallLogManager.CallEntry call : calls) {
                out.add(call.name + " " + call.number + " " + call.type + " " + call.calendar.getTimeInMillis());
            }
            resolved.add(out.toString());
        }

        @Override
        public void onCallsDeleted(CallLogManager.CallLogDeleteRequest request, int count) {
            deleted.add(count);
        }
    };

    /**
     * Clears earlier answers, so the first answer that arrives belongs to this request.
     */
    private String resolve(int limit) {
        resolved.clear();
        log.resolveCallsAsync(listener, limit);
        waitFor(() -> !resolved.isEmpty());
        return resolved.get(0);
    }

    private List<String> systemLog() {
        List<String> rows = new ArrayList<>();
        // Sorted date DESC so the rows list newest first, like the manager's own result.
        try (Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{"number", "name", "type",
                "duration", "numberlabel"}, null, null, "date DESC")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getInt(2) + " " + c.getLong(3) + " " + c.getString(4));
            }
        }
        return rows;
    }
}
