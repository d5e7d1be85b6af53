package app.common;

import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import logging.Logger;

/**
 * Local store of the pushed notices (Notibox messages) in table notibox of database "NotiboxData".
 * A message is stored once per status id and user name. Every request answers its listener
 * before it returns.
 */
public class NotiboxStorage {

    public interface Listener {
        void INotiboxStorageInsertPushMessageResult(NotiboxMessage message, boolean success);

        /**
         * messages holds NotiboxMessage elements, newest first.
         */
        void INotiboxStorageFetchPushMessagesResult(ArrayList messages);

        void INotiboxStorageUpdatePushMessageResult(boolean success);

        void INotiboxStorageDeletePushMessageResult(int result);

        void INotiboxStorageNrOfUnreadPushMessagesResult(int count);
    }

    private static class NotiboxDatabaseHelper extends SQLiteOpenHelper {
        public NotiboxDatabaseHelper(Context context) {
            // This is version 1. Raising the version runs onUpgrade, which drops the table and
            // every stored notice with it.
            super(context, "NotiboxData", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The primary key (id, username) is what insert's CONFLICT_REPLACE matches, so a
            // status id is kept once per user. The "long" columns get numeric affinity in SQLite,
            // so the timestamps are stored as integers.
            db.execSQL("create table notibox (id integer not null, created long not null, content text not null, "
                    + "modified long not null, status integer not null, username text not null, primary key (id, username));");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No migration is done: an upgrade starts with an empty table.
            db.execSQL("DROP TABLE IF EXISTS notibox");
            onCreate(db);
        }
    }

    private final NotiboxDatabaseHelper dbHelper;
    private final Listener listener;

    public NotiboxStorage(Context context, Listener listener) {
        this.dbHelper = new NotiboxDatabaseHelper(context);
        this.listener = listener;
    }

    /**
     * The content and username columns are not null, so null is stored as the empty string. fetch
     * looks the user up the same way, so a null user name finds the rows stored with a null one.
     */
    private static String text(String value) {
        return value != null ? value : "";
    }

    /**
     * A notice is updated and deleted by its status id and creation time, as the engine knows it:
     * the push dialog marks a notice opened without its user name.
     */
    private static String[] keyOf(NotiboxMessage message) {
        // The user name is not part of this key. The same id and creation time stored under two
        // users are updated or deleted together.
        return new String[]{String.valueOf(message.m_MessageSatusID), String.valueOf(message.m_MessageStatusCreatedTimestamp)};
    }

    /**
     * A message that is already stored is replaced, so messages the server sends again are kept
     * once.
     */
    public synchronized void insert(NotiboxMessage message) {
        // Stays false when anything throws, including when the database cannot be opened.
        boolean success = false;
        try {
            ContentValues values = new ContentValues();
            values.put("id", message.m_MessageSatusID);
            values.put("created", message.m_MessageStatusCreatedTimestamp);
            values.put("content", text(message.m_MessageContent));
            values.put("modified", message.m_OuboxModifiedTimeStamp);
            values.put("status", message.m_OutboxStatus);
            values.put("username", text(message.m_Username));
            // insertWithOnConflict returns -1 on failure. With CONFLICT_REPLACE, an existing row
            // with the same (id, username) is removed and the new one is inserted.
            success = dbHelper.getWritableDatabase()
                    .insertWithOnConflict("notibox", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (Throwable e) {
            Logger.error("NOTIBOXSTORAGE", "insert", e);
        }
        // The listener is called exactly once, on the calling thread, while this object's lock is
        // held. It must not wait on another thread that is calling this storage.
        listener.INotiboxStorageInsertPushMessageResult(message, success);
    }

    public synchronized void fetch(String userName) {
        // Never null: the list stays empty when the user has none or the query fails. Rows read
        // before a failure are kept.
        ArrayList messages = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query("notibox",
                    new String[]{"id", "created", "content", "modified", "status", "username"},
                    "username=?", new String[]{text(userName)}, null, null, "created DESC");
            while (cursor.moveToNext()) {
                // The NotiboxMessage constructor takes created before id. The cursor indexes
                // follow the column list of the query, not the constructor order.
                messages.add(new NotiboxMessage(cursor.getLong(1), cursor.getInt(0), cursor.getString(2),
                        cursor.getLong(3), cursor.getInt(4), cursor.getString(5)));
            }
        } catch (Throwable e) {
            Logger.error("NOTIBOXSTORAGE", "fetch", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        listener.INotiboxStorageFetchPushMessagesResult(messages);
    }

    /**
     * Sets the message's status, in the given object and in the store.
     */
    public synchronized void update(NotiboxMessage message, IUserAccount.OutboxStatus status) {
        boolean success = false;
        // The object's status changes before the write, so it stays changed even when the write
        // fails.
        message.m_OutboxStatus = status.getId();
        try {
            ContentValues values = new ContentValues();
            values.put("status", message.m_OutboxStatus);
            // Reports success only when exactly one row matched. If the key matches rows of two
            // users, both are updated and false is reported.
            success = dbHelper.getWritableDatabase().update("notibox", values, "id=? and created=?", keyOf(message)) == 1;
        } catch (Throwable e) {
            Logger.error("NOTIBOXSTORAGE", "update", e);
        }
        listener.INotiboxStorageUpdatePushMessageResult(success);
    }

    /**
     * Reports the number of rows deleted, 0 when nothing was deleted.
     */
    public synchronized void delete(NotiboxMessage message) {
        int deleted = 0;
        try {
            // Can be more than 1 when the same id and creation time are stored for several users.
            deleted = dbHelper.getWritableDatabase().delete("notibox", "id=? and created=?", keyOf(message));
        } catch (Throwable e) {
            Logger.error("NOTIBOXSTORAGE", "delete", e);
        }
        listener.INotiboxStorageDeletePushMessageResult(deleted);
    }

    /**
     * Counts the messages still in state New; an empty user name counts those of every user.
     */
    public synchronized void countUnread(String userName) {
        int count = 0;
        try {
            // Bound as a string against an integer column; SQLite's column affinity turns the
            // argument back into a number for the comparison.
            String status = String.valueOf(IUserAccount.OutboxStatus.New.getId());
            if (userName == null || userName.isEmpty()) {
                // queryNumEntries returns a long; the cast keeps the low 32 bits.
                count = (int) DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), "notibox", "status=?",
                        new String[]{status});
            } else {
                count = (int) DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), "notibox",
                        "status=? and username=?", new String[]{status, userName});
            }
        } catch (Throwable e) {
            Logger.error("NOTIBOXSTORAGE", "countUnread", e);
        }
        listener.INotiboxStorageNrOfUnreadPushMessagesResult(count);
    }
}
