package app.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.calllog.PhoneNormalizer;
import app.calllog.SmsCallback;
import app.common.SmsStorage.SmsMessage;

import static org.junit.Assert.assertEquals;

/**
 * The SMS store (SQLite "SmsData", table sms4): what is inserted, updated, deleted and fetched,
 * each answered through the callback from the store's own thread, and the upgrade of a version 3
 * database.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsStorageTest {

    /** Every answer of the store, as text, in the order they came. */
    private final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<>();

    /**
     * One recorder is both the store's callback and the one fetches answer to. Every answer is
     * queued as text for the test thread to wait on.
     */
    private final SmsCallback recorder = new SmsCallback() {
        @Override
        public void onFetchSmsResult(Object owner, ArrayList list) {
            List<String> rows = new ArrayList<>();
            // The callback gets a raw list. Each row becomes "number body result direction".
            for (SmsMessage sms : (ArrayList<SmsMessage>) list) {
                rows.add(sms.phoneNumber.getNumber() + " " + sms.body + " " + sms.resultType + " " + sms.direction);
            }
            answers.add(rows);
        }

        @Override
        public void onSmsInserted(Object owner, boolean success, long id) {
            answers.add("inserted " + success + " " + id);
        }

        @Override
        public void onSmsUpdated(Object owner, boolean success) {
            answers.add("updated " + success);
        }

        @Override
        public void onSmsDeleted(Object owner, int deleted) {
            answers.add("deleted " + deleted);
        }
    };

    private Object answer() throws InterruptedException {
        // Answers come from the store's thread, so each wait is bounded to 5 s. A timeout fails
        // the test instead of hanging it.
        Object answer = answers.poll(5, TimeUnit.SECONDS);
        if (answer == null) {
            throw new AssertionError("the store did not answer");
        }
        return answer;
    }

    private static SmsMessage sms(String number, long time, String body, SmsMessage.Direction direction) {
        // Every message built here starts as sendRequestSuccess.
        return new SmsMessage(new PhoneNormalizer(number), new Date(time), body, SmsMessage.ResultType.sendRequestSuccess, direction);
    }

    /** One SMS sent to two numbers on a new database: both rows are kept, round after round. */
    @Test
    public void twoInsertsAtOnceOnANewDatabaseAreBothKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SmsStorage storage = new SmsStorage(context, recorder);
        // Each of the 40 rounds starts from a deleted database and queues two inserts back to
        // back. Their answers may come in either order, hence the set. Ids 1 and 2 show that both
        // rows were written.
        for (int round = 0; round < 40; round++) {
            context.deleteDatabase("SmsData");
            storage.insertSms(null, sms("+31612345678", 1000, "both", SmsMessage.Direction.outgoing));
            storage.insertSms(null, sms("+4915123456789", 1000, "both", SmsMessage.Direction.outgoing));
            assertEquals(Set.of("inserted true 1", "inserted true 2"), new HashSet<>(List.of(answer(), answer())));
        }
    }

    @Test
    public void insertUpdateDeleteAndFetch() throws Exception {
        SmsStorage storage = new SmsStorage(RuntimeEnvironment.getApplication(), recorder);
        SmsMessage first = sms("+31 6 12345678", 1000, "one", SmsMessage.Direction.outgoing);
        storage.insertSms(null, first);
        assertEquals("inserted true 1", answer());
        // Gives first the id the store assigned, so later writes of first address row 1.
        first.id = 1;
        storage.insertSms(null, sms("+4915123456789", 3000, "two", SmsMessage.Direction.outgoing));
        assertEquals("inserted true 2", answer());
        storage.insertSms(null, sms("+31 6 12345678", 2000, "three", SmsMessage.Direction.outgoing));
        assertEquals("inserted true 3", answer());
        // An incoming message for a stored number, written here without spaces, is answered as an
        // update. The fetch below shows no incoming row.
        storage.insertSms(null, sms("+31612345678", 4000, "incoming", SmsMessage.Direction.incomming));
        assertEquals("updated true", answer());
        // first now carries id 1, so inserting it again updates that row.
        storage.insertSms(null, first);
        assertEquals("updated true", answer());

        // Only the result field is listed, so the new body is not written. The fetch still shows
        // "one" with sendResponseFailed.
        first.resultType = SmsMessage.ResultType.sendResponseFailed;
        first.body = "not written";
        storage.updateSms(null, first, new SmsStorage.SmsField[]{SmsStorage.SmsField.result});
        assertEquals("updated true", answer());
        // A message the store never gave an id matches no row, so the update answers false.
        storage.updateSms(null, sms("+31612345678", 5000, "unsaved", SmsMessage.Direction.outgoing),
                new SmsStorage.SmsField[]{SmsStorage.SmsField.result});
        assertEquals("updated false", answer());

        // Rows come newest first: dates 3000, 2000, 1000. Numbers keep the spacing they were
        // stored with.
        storage.fetchAllSms(null, recorder);
        assertEquals(List.of(
                "+4915123456789 two sendRequestSuccess outgoing",
                "+31 6 12345678 three sendRequestSuccess outgoing",
                "+31 6 12345678 one sendResponseFailed outgoing"), answer());

        storage.deleteSmsById(null, 3);
        assertEquals("deleted 1", answer());
        // Deleting a row that is already gone reports 0 rather than failing.
        storage.deleteSmsById(null, 3);
        assertEquals("deleted 0", answer());
        // Only row 1 still carries this number, so one row goes.
        storage.deleteSmsByNumber(null, new PhoneNormalizer("+31 6 12345678"));
        assertEquals("deleted 1", answer());
        storage.fetchAllSms(null, recorder);
        assertEquals(List.of("+4915123456789 two sendRequestSuccess outgoing"), answer());
    }

    @Test
    public void versionThreeMessagesSurviveTheUpgradeAsSent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A version 3 database is built by hand, with the old table and column names, before the
        // store opens it, so opening runs the upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("SmsData"), null);
        old.execSQL("create table sms (_id integer primary key autoincrement, bnr text not null, date long not null, sms text not null, result integer not null)");
        old.execSQL("insert into sms (bnr, date, sms, result) values ('+31612345678', 1000, 'kept', 2)");
        old.setVersion(3);
        old.close();

        new SmsStorage(context, recorder).fetchAllSms(null, recorder);
        // The old row comes back as outgoing, with stored result 2 read as sendResponseSuccess.
        assertEquals(List.of("+31612345678 kept sendResponseSuccess outgoing"), answer());
    }
}
