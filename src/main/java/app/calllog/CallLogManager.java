/*
 * Records calls and reads them back, using the system call log when WRITE_CALL_LOG or
 * READ_CALL_LOG is granted and a private SQLite table opened by init otherwise. insertCallLog adds
 * contact and photo ids before writing. resolveCallsAsync and deleteCallLogAsync each start a
 * request on its own thread, register that thread in a map keyed by the request, and report
 * through a ResultListener from the worker thread. Both stores use the same column names, so one
 * ContentValues and one cursor-reading loop serve either. init must run before use, and release
 * closes the table and stops registered threads.
 */
package app.calllog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import app.common.PhoneDataController;
import logging.DebugLog;
import logging.Logger;
import shared.MobileVoip.MobileApplication;

public class CallLogManager implements CallLogWriter{

    /**
     * The single shared instance; the constructor is private, and inner requests reach back
     * through it for the context and the local table.
     */
    public static final CallLogManager INSTANCE = new CallLogManager();

    /**
     * Set by init; while it is null, the resolve and delete paths treat the system call log as
     * inaccessible.
     */
    private Context context = null;

    /**
     * Maps each running request to its worker thread. It is guarded by synchronizing on the map
     * itself, and each request removes its own entry when its run ends.
     */
    private final HashMap requests = new HashMap();
    /**
     * The last array produced by a resolve request, written only through the synchronized setter.
     */
    private CallEntry[] recentCalls = null;

    /**
     * Writable handle to the local table, opened by init. Every local read, write and delete first
     * checks isOpen, so after release those statements are skipped instead of throwing.
     */
    private SQLiteDatabase database;

    private CallLogManager() {
    }

    /**
     * Deletes local rows for the given name or number whose date lies in the given range. Returns 0
     * even when rows were deleted.
     */
    private int deleteCallLogDb(String number, Date startDate, Date endDate) {
        // The range is inlined as epoch milliseconds, and BETWEEN includes both ends: start 1000
        // and end 2000 give date BETWEEN 1000 AND 2000. The single input is bound twice so it can
        // hit either column.
        if (database != null && database.isOpen()) {
            database.delete("calllog_table",
                    "(name=? OR number=?) AND date BETWEEN "
                            + startDate.getTime() + " AND "
                            + endDate.getTime(), new String[]{String.valueOf(number), String.valueOf(number)});
        }
        return 0;
    }

    /**
     * Reads the local table newest first. The caller passes either an empty string or a clause
     * such as " LIMIT 20", which is appended to the sort order to give date DESC LIMIT 20. Returns
     * null when the table is not open, and the caller owns the returned cursor and must close it.
     */
    private Cursor queryCallLog(String limitDB) {
        Cursor callLogList = null;
        Logger.debug("CallLog", "[readFromCallLogDB] -> limit: " + limitDB);
        // These names equal the system CallLog constants the reader looks up, so getColumnIndex
        // behaves the same on this cursor as on the provider's.
        String[] projection = {"number",
                "date",
                "type",
                "name",
                "duration",
                "numberlabel",
                "photo_id"};

        if (database != null && database.isOpen()) {
            Cursor cursor = database.query("calllog_table", projection,
                    null, null, null, null, "date DESC" + limitDB);

            if (cursor != null) {
                Logger.debug("CALL_LOG",
                        "The total cursor count is " + cursor.getCount());
                callLogList = cursor;
            }
        }
        return callLogList;
    }

    /**
     * Inserts one row into the local table and never throws on failure. insert reports failure as
     * -1, and the initial -1 is kept when the table is closed, so both cases are logged the same
     * way.
     */
    private void saveToCallLogDb(ContentValues values) {
        long val = -1;
        Logger.debug("CallLog", "Try to save: <" + values.get("number") + "> to CallLogDB");

        if (database != null && database.isOpen()) {
            val = database.insert("calllog_table", null, values);
        }

        if (val == -1) {
            Logger.debug("CallLog", "Failed to write callLog database: " + val);
        } else {
            Logger.debug("CallLog", "Successful written to the local callLog database: " + val);
        }
    }

    /**
     * Must run before any other call. It stores the context used for permission checks and content
     * queries, and it opens the local table, which makes the helper create or upgrade it as
     * needed.
     */
    public void init(Context t_context) {
        this.context = t_context;
        CallLogDatabaseHelper database = new CallLogDatabaseHelper(this.context);
        this.database = database.getWritableDatabase();
    }

    /**
     * Looks up the contacts Data row whose _ID equals the photo id and decodes its PHOTO blob.
     * Returns null when READ_CONTACTS is denied on Android M or later, when no row matches, or
     * when the blob is null.
     */
    private Bitmap loadContactPhoto(int photo_id) {
        Bitmap res = null;

        byte[] photoData = null;
        Cursor cursor = null;

        // Runtime permissions exist only from Android M, so older releases query without a check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                Logger.warn("PERMISSION", "[" + getClass().getName() + "] queryContactImage() -> We've not been granted the READ_CONTACTS permission");
            } else {
                cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, ContactsContract.Data._ID + "=?",
                        new String[]{Integer.toString(photo_id)}, null);
            }
        } else {
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, ContactsContract.Data._ID + "=?",
                    new String[]{Integer.toString(photo_id)}, null);
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                photoData = cursor.getBlob(0);
            }
            cursor.close();
        }

        // Wandeln unseren byte Strom in ein Bitmap um.
        if (photoData != null) res = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);

        return res;
    }

    /**
     * Synchronized on the manager, so another thread that synchronizes on it sees the array a
     * resolve thread wrote.
     */
    private synchronized void setRecentCalls(CallEntry[] in_calls) {
        recentCalls = in_calls;
    }

    /**
     * Called by each request at the end of its run; removing an entry that release already cleared
     * has no effect.
     */
    private void removeRequest(CallLogManager.AsyncRequest request) {
        synchronized (requests) {
            requests.remove(request);
        }
    }

    /**
     * init must have run first, because database is used here directly. Everything runs under the
     * map lock, so no request can register or deregister while threads are being stopped.
     */
    public void release() {
        synchronized (requests) {
            Iterator iterator;

            if (database.isOpen()) {
                database.close();
            }

            for (iterator = requests.values().iterator(); iterator.hasNext(); ) {
                // A failure while stopping one thread is logged, and the loop moves on to the next
                // thread.
                try {
                    Thread peek = (Thread) iterator.next();
                    peek.stop();
                } catch (Throwable thread) {
                    Logger.error("MobileVoip", "", thread);
                }
            }

            requests.clear();
        }
    }

    /**
     * Starts a background delete of entries whose name or number equals str within the inclusive
     * date range. The result arrives through listener.onCallsDeleted on the worker thread. Both
     * dates must be non-null: a null one throws inside run, the error is logged and the listener
     * is not called.
     */
    public CallLogDeleteRequest deleteCallLogAsync(CallLogManager.ResultListener listener, String str,
                                                   Date startDate, Date endDate) {
        CallLogDeleteRequest asyncRequest = new CallLogDeleteRequest(listener, str, startDate, endDate);

        // The thread is registered before it starts and under the same lock removeRequest takes,
        // so a request that finishes fast cannot try to remove itself before it is in the map.
        synchronized (requests) {
            Thread thread = new Thread(asyncRequest);
            requests.put(asyncRequest, thread);
            thread.start();
        }

        return asyncRequest;
    }

    /**
     * A limit of -1 reads every row; any other value becomes a LIMIT clause, so 20 gives date DESC
     * LIMIT 20. Entries are delivered newest first through onCallsResolved on the worker thread.
     */
    public CallsResolveRequest resolveCallsAsync(CallLogManager.ResultListener listener, int limit) {
        Logger.debug("CALLLOGRESOLVER", "[AsyncResolveRequest::ResolveCallsAsync()]");

        CallLogManager.CallsResolveRequest rvCallsResolveRequest
                = new CallLogManager.CallsResolveRequest(listener, limit);
        synchronized (requests) {
            Thread thread = new Thread(rvCallsResolveRequest);
            requests.put(rvCallsResolveRequest, thread);
            thread.start();
        }

        return rvCallsResolveRequest;
    }

    /**
     * Adds contact data when a name is given, then writes to the system call log if WRITE_CALL_LOG
     * is granted and to the local table otherwise. Returns true once either the first write or its
     * retry completes. Returns false when anything throws outside the inner catch, such as a
     * contact lookup or the retry itself.
     */
    @Override
    public boolean insertCallLog(Date date, int direction, String callType, String address, String name, Long endTime, Long duration) {
        DebugLog.debug(this, "InsertCallLogCall - data=%s, type=%d, label='%s', phoneNumber='%s', name='%s', charge=%d, duration=%d", date.toString(), direction, callType, address, name, endTime, duration);
        ContentValues values = null;
        // Stays "0" when no contact matches; this value is written into the row and is also what
        // the photo lookup parses.
        String raw_contact_id = "0";
        Integer photo_id = null;
        Cursor cursor = null;

        try {
            values = new ContentValues();
            boolean havePermission = false;

            // Contact lookup runs only for a non-empty name, but it searches by the address, not
            // by the name.
            if (name != null && !name.contentEquals("")) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null
                        && ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                    Logger.warn("PERMISSION", "[" + getClass().getName() + "] InsertCallLogCall() -> We've not been granted the READ_CONTACTS permission");
                } else {
                    ContentResolver contentResolver = context.getContentResolver();
                    // Finds contacts whose phone numbers match the address; when several rows
                    // match, the loop keeps the contact id from the last row.
                    final Cursor c = contentResolver.query(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone
                            .CONTENT_FILTER_URI, Uri.encode(address)),
                            new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                    ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);

                    if (c != null) {
                        while (c.moveToNext()) {
                            raw_contact_id = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                        }
                        c.close();
                    }

                    // Turns the contact id into a raw contact id by reading that contact's Data
                    // rows, again keeping the last row's value.
                    cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                            new String[]{ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.PHOTO_ID}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + raw_contact_id, null, null);


                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            raw_contact_id = cursor.getString(cursor
                                    .getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                        }
                        cursor.close();
                    }

                    // Takes the photo id from the first phone row of that raw contact. The id
                    // string is parsed as an integer first, so a non-numeric value throws into the
                    // outer catch and nothing is written.
                    Cursor photoCursor = contentResolver.query(ContactsContract.CommonDataKinds
                                    .Phone.CONTENT_URI,
                            new String[]{ContactsContract.CommonDataKinds.Phone.PHOTO_ID},
                            ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[]{Integer.toString(Integer.parseInt(raw_contact_id))}, null);

                    if (photoCursor != null) {

                        if (photoCursor.moveToFirst()) {
                            photo_id = photoCursor.getInt(0);
                        }
                        photoCursor.close();
                    }
                }
            }

            // Without a context, havePermission stays false and the row goes to the local table.
            if (context != null) {
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED) {
                    Logger.warn("PERMISSION", "[" + getClass().getName() + "] InsertCallLogCall() -> We've not been granted the WRITE_CALL_LOG permission");
                    havePermission = false;
                } else {
                    havePermission = true;
                }
            }

            try {
                if (name != null && !name.contentEquals("")) {
                    values.put(CallLog.Calls.CACHED_NAME, name);
                }

                if (address != null) {
                    values.put(CallLog.Calls.NUMBER, address);
                }

                // The label carries the end time so the reader can recover it: an endTime of 1500
                // is stored as MobileVoip:1500, and a null endTime leaves only the prefix.
                if (endTime == null) {
                    values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "MobileVoip");
                } else {
                    values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "MobileVoip:" + Long.toString(endTime));
                }

                // A null duration is stored as 0, so the duration column is always filled.
                if (duration == null) {
                    values.put(CallLog.Calls.DURATION, 0);
                } else {
                    values.put(CallLog.Calls.DURATION, duration);
                }

                if (photo_id != null) {
                    values.put(CallLog.Calls.CACHED_PHOTO_ID, photo_id);
                }

                values.put(CallLog.Calls.TYPE, direction);
                values.put(CallLog.Calls.DATE, date.getTime());

                // This is a column of the local table, not a system CallLog field name; the catch
                // below drops it and retries if the write throws.
                values.put("raw_contact_id", raw_contact_id);

                // InitCallLogState(true) is called on the payment module in both branches: before
                // the provider write here, and after the local save in the other branch.
                if (havePermission) {
                    MobileApplication.instance.paymentModule.InitCallLogState(true);
                    context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
                } else {

                    saveToCallLogDb(values);

                    PhoneDataController paymentModule = MobileApplication.instance.paymentModule;
                    if (paymentModule != null) {
                        paymentModule.InitCallLogState(true);
                        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] InsertCallLogCall() -> RefreshCallLog()");
                    }
                }

            } catch (Throwable exc) {
                // retry without the raw_contact_id value
                values.remove("raw_contact_id");
                // The retry repeats the same choice of store. Its local branch also calls
                // RefreshCallLog, where the first attempt only logs that name.
                if (havePermission) {
                    MobileApplication.instance.paymentModule.InitCallLogState(true);
                    context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
                } else {

                    saveToCallLogDb(values);

                    PhoneDataController paymentModule = MobileApplication.instance.paymentModule;
                    if (paymentModule != null) {
                        paymentModule.InitCallLogState(true);
                        MobileApplication.instance.paymentModule.RefreshCallLog();
                    }
                }
            }
            // Reached after either the first write or the retry, so true means only that no
            // exception escaped.
            return true;
        } catch (Throwable exc) {
            Logger.error("MobileVoip", "", exc);
        }

        return false;
    }

    // AsyncRequest class
    public abstract class AsyncRequest {
        /**
         * Guards reads of listener through getListener.
         */
        protected final Object lock = new Object();
        /**
         * The callback target; run sets it to null once the request is done, after which
         * getListener returns null.
         */
        protected CallLogManager.ResultListener listener;

        public CallLogManager.ResultListener getListener() {
            synchronized (lock) {
                return listener;
            }
        }
    }

    /**
     * Both callbacks run on the request's worker thread, not the caller's. The request object is
     * passed back so a listener can tell concurrent requests apart.
     */
    public interface ResultListener {
        public void onCallsResolved(CallLogManager.CallsResolveRequest callsResolveRequest, CallLogManager.CallEntry[] resolvedCalls);

        public void onCallsDeleted(CallLogManager.CallLogDeleteRequest callsDeleteRequest, int returnCode);
    }

    /**
     * Reads up to limit call entries, newest first, from whichever store is readable, and hands
     * them to the listener.
     */
    public class CallsResolveRequest extends CallLogManager.AsyncRequest implements Runnable {
        /**
         * -1 means no LIMIT clause is added.
         */
        private int limit;

        public CallsResolveRequest(CallLogManager.ResultListener listener, int limit) {
            this.listener = listener;
            this.limit = limit;
        }

        /**
         * Picks the system call log when READ_CALL_LOG is granted and the local table otherwise.
         * Each row becomes a CallEntry with a decoded contact photo, and the array is cached
         * through setRecentCalls before it is returned. The result is never null: with no cursor
         * or no rows it is an empty array.
         */
        private CallEntry[] queryRecentCalls() {
            ArrayList callLogList = new ArrayList();
            Logger.debug("CALLLOGRESOLVER", "[getRecentCalls()]");

            CallEntry[] result = null;

            boolean havePermission = false;

            if (context != null) {
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED) {
                    Logger.warn("PERMISSION", "[" + getClass().getName() + "] getRecentCalls() -> We've not been granted the READ_CALL_LOG permission");
                    havePermission = false;
                } else {
                    havePermission = true;
                }
            }

            // The leading space keeps the clause apart from DESC; for example, a limit of 20 gives
            // " LIMIT 20".
            final String LIMIT_DB = limit != -1 ? " LIMIT " + limit : "";

            Cursor cursor = null;

            if (havePermission) {
                // The LIMIT rides in the sort-order argument, because this query overload has no
                // separate limit parameter.
                cursor = INSTANCE.context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                        new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME, CallLog.Calls.DURATION, CallLog.Calls.CACHED_NUMBER_LABEL, CallLog.Calls.CACHED_PHOTO_ID},
                        null, null, CallLog.Calls.DATE + " DESC" + LIMIT_DB);
            } else {
                cursor = INSTANCE.queryCallLog(LIMIT_DB);
            }

            if (cursor != null) {

                // Indexes are looked up once, by name, which works for both cursor sources because
                // the local columns share the provider's names.
                int nameColumn = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
                int numberColumn = cursor.getColumnIndex(CallLog.Calls.NUMBER);
                int typeColumn = cursor.getColumnIndex(CallLog.Calls.TYPE);
                int durationColumn = cursor.getColumnIndex(CallLog.Calls.DURATION);
                int dateColumn = cursor.getColumnIndex(CallLog.Calls.DATE);
                int cachedNumberLabelColumn = cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL);
                int cachedPhotoId = cursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_ID);

                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(nameColumn);
                        String number = cursor.getString(numberColumn);
                        int type = cursor.getInt(typeColumn);
                        long duration = cursor.getLong(durationColumn);
                        long date = cursor.getLong(dateColumn);
                        String label = cursor.getString(cachedNumberLabelColumn);
                        Integer photo_id = cursor.getInt(cachedPhotoId);
                        // -1 means no end time was recovered from the label.
                        long endTime = -1;
                        try {
                            // Only outgoing calls carry an end time. A label longer than 11
                            // characters that starts with the 11-character prefix MobileVoip: is
                            // parsed after the prefix, so MobileVoip:1500 yields 1500. If the rest
                            // is not a number, the error is logged and the value stays -1.
                            if (type == CallLog.Calls.OUTGOING_TYPE) {
                                if (label != null && label.length() > 11 &&
                                        label.startsWith("MobileVoip:")) {
                                    endTime = Long.parseLong(
                                            label.substring(11));
                                }
                            }
                        } catch (Throwable exc) {
                            Logger.error("MobileVoip", "getRecentCalls", exc);
                        }

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(date);

                        // Photos are decoded on this worker thread, with one contacts query per
                        // row.
                        Bitmap img_ava = loadContactPhoto(photo_id);

                        callLogList.add(new CallEntry(name, number, img_ava, type, duration,
                                calendar, endTime));
                    }
                }
                // Closed here for both sources, because queryCallLog hands ownership of its cursor
                // to this caller.
                cursor.close();
            }

            result = (CallEntry[]) callLogList.toArray(new CallEntry[callLogList.size()]);

            setRecentCalls(result);

            return result;
        }

        /**
         * Runs on the thread started by resolveCallsAsync. Any Throwable is logged, and in every
         * case the request then removes itself from the map and drops its listener.
         */
        public void run() {
            try {
                Logger.debug("CALLOGRESOLVER", "[AsyncResolveRequest::run()]");
                CallLogManager.CallEntry[] call = queryRecentCalls();
                if (call != null) {
                    CallLogManager.ResultListener listener = getListener();
                    if (listener != null) {
                        Logger.debug("CALLOGRESOLVER", "[AsyncResolveRequest::run()] -> Trigger receiver CallLogResolved");
                        listener.onCallsResolved(this, call);
                    }
                }
            } catch (Throwable t) {
                Logger.error("MobileVoip", "run", t);
                t.printStackTrace();
            }

            INSTANCE.removeRequest(this);
            listener = null;
        }
    }

    /**
     * One resolved call row; Comparable orders entries newest first by calendar.
     */
    public class CallEntry implements Comparable {
        public String name;
        public String number;
        public Bitmap photo;
        public int type;
        public long date;
        public Calendar calendar;
        public long duration;

        public CallEntry(String name, String number, Bitmap img_ava, int type, long dur, Calendar calendar, long duration) {
            this.name = name;
            this.number = number;
            this.photo = img_ava;
            this.type = type;
            this.date = dur;
            this.calendar = calendar;
            this.duration = duration;
        }

        /**
         * Newer calls sort first, so calendar times of 2000 against 1000 give -1. On equal times,
         * names compare case-insensitively, and a null name is placed after a non-null one; then
         * numbers compare case-insensitively. An identical name and number give 1, so this never
         * returns 0.
         */
        public int compareEntries(CallLogManager.CallEntry entry) {
            int ret = 0;

            if (calendar.getTimeInMillis() == entry.calendar.getTimeInMillis()) {
                if (name == null)
                    ret = 1;
                else if (entry.name == null)
                    ret = -1;
                else if (name.toLowerCase().compareTo(entry.name.toLowerCase()) == 0) {
                    if (name == null)
                        ret = 1;
                    else if (entry.name == null)
                        ret = -1;
                    else if (number.toLowerCase().compareTo(entry.number.toLowerCase()) == 0)
                        ret = 1;
                    else
                        ret = number.toLowerCase().compareTo(entry.number.toLowerCase());
                } else
                    ret = name.toLowerCase().compareTo(entry.name.toLowerCase());
            } else if (calendar.getTimeInMillis() > entry.calendar.getTimeInMillis()) {
                ret = -1;
            } else
                ret = 1;

            return ret;
        }

        @Override
        public int compareTo(Object o) {
            // The argument is cast, so comparing with anything other than a CallEntry throws
            // ClassCastException.
            return compareEntries((CallLogManager.CallEntry) o);
        }
    }

    // CallLogDeleteRequest
    public class CallLogDeleteRequest extends CallLogManager.AsyncRequest implements Runnable {
        /**
         * The single value matched against both the name column and the number column.
         */
        private String name;
        /**
         * Inclusive bounds of the range, used as epoch milliseconds.
         */
        Date startDate;
        Date endDate;

        public CallLogDeleteRequest(CallLogManager.ResultListener listener, String cacheName, Date beginDate, Date finalDate) {
            this.listener = listener;
            this.name = cacheName;
            this.startDate = beginDate;
            this.endDate = finalDate;
        }

        /**
         * Uses the same condition as deleteCallLogDb: name or number matches within the date
         * range. Returns 0 without WRITE_CALL_LOG.
         */
        private int deleteFromCallLog(String number, Date startDate, Date endDate) {
            ContentResolver resolver = null;
            int callLogDelete = 0;

            // A null context also leaves the result at 0, which makes run fall back to the local
            // table.
            if (context != null) {
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                    resolver = INSTANCE.context.getContentResolver();
                }

                if (resolver != null) {
                    // Same inclusive BETWEEN on epoch milliseconds as the local delete, with the
                    // input bound to both placeholders; the result is the provider's count of
                    // removed rows.
                    callLogDelete = resolver.delete(CallLog.Calls.CONTENT_URI, "(" + CallLog.Calls.CACHED_NAME
                            + "=? OR " + CallLog.Calls.NUMBER + "=?) AND " + CallLog.Calls.DATE
                            + " BETWEEN " + this.startDate.getTime()
                            + " AND " + this.endDate.getTime(),
                            new String[]{String.valueOf(number), String.valueOf(number)});
                }
            }

            return callLogDelete;
        }

        public CallLogManager.ResultListener getListener() {
            synchronized (lock) {
                return listener;
            }
        }

        /**
         * Tries the system call log first and touches the local table only when that deleted
         * nothing. When the provider removes matches, the local rows stay untouched. Failures are
         * logged, and the request then deregisters itself and drops its listener.
         */
        public void run() {
            try {
                int call = deleteFromCallLog(name, this.startDate, this.endDate);
                if (call == 0) {
                    call = deleteCallLogDb(name, this.startDate, this.endDate);
                }

                CallLogManager.ResultListener listener = getListener();
                if (listener != null) {
                    listener.onCallsDeleted(this, call);
                }
            } catch (Throwable t) {
                Logger.error("MobileVoip", "run", t);
                t.printStackTrace();
            }

            INSTANCE.removeRequest(this);
            listener = null;
        }
    }
}
