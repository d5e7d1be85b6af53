package jobs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's contacts and call-log providers, which Robolectric does not have: raw contacts and
 * their data rows in, the contacts, data and phones views out (with the columns of
 * ContactsContract), and CallLog.Calls. Like the real providers, they refuse columns they do not
 * know and notify observers of their URIs. Test data goes in through the ContentResolver, as an
 * app on a device writes it.
 */
public class DeviceProviders extends ContentProvider {

    /**
     * In memory, and made fresh for each provider instance, so each test starts with empty
     * providers.
     */
    private SQLiteDatabase db;

    /** Installs the providers for the contacts and call-log authorities. */
    public static void install() {
        // One provider serves both authorities; the ';' separates them, as in a manifest's
        // android:authorities.
        Robolectric.setupContentProvider(DeviceProviders.class, ContactsContract.AUTHORITY + ";" + CallLog.AUTHORITY);
    }

    /** Adds a contact with a display name and its phone numbers (number, Phone.TYPE_* pairs). */
    public static long addContact(String name, boolean starred, Object... numbersAndTypes) {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues raw = new ContentValues();
        // The contacts view takes max(starred), so any starred raw contact stars the whole
        // contact.
        raw.put(ContactsContract.RawContacts.STARRED, starred ? 1 : 0);
        // The raw contact comes first, because its id links the data rows; insert makes it its own
        // contact.
        long rawId = ContentUris.parseId(context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        ContentValues nameRow = new ContentValues();
        nameRow.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        nameRow.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        nameRow.put(StructuredName.DISPLAY_NAME, name);
        // Inserting the name row joins this raw contact to an existing contact of the same name.
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, nameRow);
        for (int i = 0; i < numbersAndTypes.length; i += 2) {
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            phone.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            phone.put(Phone.NUMBER, (String) numbersAndTypes[i]);
            phone.put(Phone.TYPE, (Integer) numbersAndTypes[i + 1]);
            context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
        }
        return rawId;
    }

    /** Adds a call-log row as the phone app writes it. */
    public static void addCall(String number, String cachedName, int type, long date, long duration) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.CACHED_NAME, cachedName);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        // A null name gives an in-memory database. With version 1 fixed, onUpgrade never runs.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT,"
                        + " starred INTEGER DEFAULT 0, account_name TEXT, account_type TEXT, deleted INTEGER DEFAULT 0)");
                d.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0,"
                        + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data15 BLOB)");
                // One row per contact_id, with the smallest name and the highest starred flag;
                // deleted raw contacts are left out.
                d.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, min(display_name) AS display_name, max(starred) AS starred,"
                        + " NULL AS photo_id FROM raw_contacts WHERE deleted = 0 GROUP BY contact_id");
                // data1 and data2 carry Phone.NUMBER and Phone.TYPE, or
                // StructuredName.DISPLAY_NAME in data1, as their ContactsContract column names.
                d.execSQL("CREATE VIEW data_view AS SELECT data.*, raw_contacts.contact_id AS contact_id, contacts.display_name AS display_name,"
                        + " contacts.starred AS starred, NULL AS photo_id, raw_contacts.account_type AS account_type"
                        + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
                        + " JOIN contacts ON contacts._id = raw_contacts.contact_id WHERE raw_contacts.deleted = 0");
                d.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER, should_sync INTEGER)");
                d.execSQL("CREATE TABLE aggregation_exceptions (_id INTEGER PRIMARY KEY, type INTEGER, raw_contact_id1 INTEGER,"
                        + " raw_contact_id2 INTEGER)");
                // "name" is CallLog.Calls.CACHED_NAME. New rows have new = 1.
                d.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER,"
                        + " name TEXT, numbertype INTEGER, numberlabel TEXT, photo_id INTEGER, new INTEGER DEFAULT 1)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** The table or view a URI reads, and the selection it adds. */
    private String[] target(Uri uri) {
        // Order matters: the phone filter comes before /data/phones, which comes before /data, and
        // the photo path comes before /contacts.
        String path = uri.getPath();
        // Any path under the call-log authority reads the calls table.
        if (CallLog.AUTHORITY.equals(uri.getAuthority())) {
            return new String[]{"calls", null};
        }
        if (path.startsWith("/raw_contacts")) {
            return new String[]{"raw_contacts", null};
        }
        if (path.startsWith("/settings") || path.startsWith("/aggregation_exceptions")) {
            return new String[]{path.substring(1), null};
        }
        if (path.startsWith("/data/phones/filter/")) {
            // Only digits and '+' are kept from the lookup. On the stored side, only spaces and
            // hyphens are removed. So "020 1234567" matches a stored "020-1234567", as 0201234567
            // on both sides. Quotes are dropped because the value is spliced into SQL.
            String digits = uri.getLastPathSegment().replaceAll("[^0-9+]", "");
            return new String[]{"data_view", "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "' AND replace(replace(data1, ' ', ''), '-', '') = '"
                    + digits.replace("'", "") + "'"};
        }
        if (path.startsWith("/data/phones")) {
            return new String[]{"data_view", "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'"};
        }
        if (path.startsWith("/data")) {
            return new String[]{"data_view", null};
        }
        if (path.matches("/contacts/\\d+/photo")) {
            // Photo lookups always find no rows.
            return new String[]{"data_view", "1 = 0"};
        }
        if (path.startsWith("/contacts")) {
            return new String[]{"contacts", null};
        }
        // Unknown URIs are refused, so a request to a provider that is not modelled fails loudly.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static String and(String a, String b) {
        // Either part may be null. Each part is put in parentheses, so an OR in the caller's
        // selection stays inside its own group.
        return a == null ? b : b == null ? a : "(" + a + ") AND (" + b + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] t = target(uri);
        String limit = null;
        // SQLiteDatabase.query takes the limit separately. "date DESC LIMIT 10" becomes the order
        // "date DESC" and the limit "10"; 7 is the length of " LIMIT ".
        if (sortOrder != null && sortOrder.toUpperCase().contains(" LIMIT ")) {
            int at = sortOrder.toUpperCase().indexOf(" LIMIT ");
            limit = sortOrder.substring(at + 7).trim();
            sortOrder = sortOrder.substring(0, at);
        }
        // An unknown column in the projection or selection makes SQLite throw.
        Cursor cursor = db.query(t[0], projection, and(t[1], selection), args, null, null, sortOrder, limit);
        // Observers on this URI see the notifyChange calls made by insert, update and delete.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = target(uri)[0];
        // SQLite cannot insert into a view, so writes to data URIs go to the data table.
        if (table.equals("data_view")) {
            table = "data";
            if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
                // The aggregator joins raw contacts of the same name into one contact.
                String name = values.getAsString(StructuredName.DISPLAY_NAME);
                String raw = values.getAsString(ContactsContract.Data.RAW_CONTACT_ID);
                // This runs before the name row is stored. The raw contact joins the lowest
                // contact_id among live raw contacts of that name, or keeps its own _id when there
                // is none. Raw contacts 1 and 3, both "Zoe", end up as contact 1.
                db.execSQL("UPDATE raw_contacts SET display_name = ?, contact_id = coalesce((SELECT min(contact_id) FROM raw_contacts"
                        + " WHERE display_name = ? AND deleted = 0), _id) WHERE _id = ?", new Object[]{name, name, raw});
            }
        }
        // insertOrThrow rejects unknown columns instead of returning -1.
        long id = db.insertOrThrow(table, null, values);
        if (table.equals("raw_contacts")) {
            // A new raw contact is its own contact until a name row joins it to another.
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[]{id});
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // addContact reads the new id back from this URI.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String table = target(uri)[0];
        // Writes through data URIs go to the data table. The caller's selection is used as given.
        int count = db.delete(table.equals("data_view") ? "data" : table, selection, args);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String table = target(uri)[0];
        int count = db.update(table.equals("data_view") ? "data" : table, values, selection, args);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
