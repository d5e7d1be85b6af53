/*
 * Creates and versions the local SQLite table that holds call entries when the system call log
 * cannot be used. Its columns carry the same names as the system CallLog fields, and an upgrade
 * drops the table and recreates it.
 */
package app.calllog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Implementation of  SQLiteOpenHelper
 */
public class CallLogDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "calllog_database";
    /**
     * Raising this makes the next open run onUpgrade, which discards every stored local entry.
     */
    private static final int DB_VERSION = 2;

    public CallLogDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String tableCreation = "CREATE TABLE calllog_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, numberlabel TEXT, duration LONG, photo_id INTEGER, type INTEGER, date LONG, raw_contact_id TEXT)";
        db.execSQL(tableCreation);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS calllog_table");
        onCreate(db);
    }
}
