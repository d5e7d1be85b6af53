package tasks;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;

import androidx.core.content.ContextCompat;

import java.util.HashMap;

import app.contacts.ContactSyncCallback;
import app.contacts.ContactSyncListener;
import app.net.ContactProvider;
import logging.Logger;

/**
 * Background jobs that read the address book for ContactSync.
 */
public class ContactLoadTasks {

    /**
     * Static factory only.
     */
    private ContactLoadTasks() {
    }

    /**
     * Returns a job that reads every phone number of the address book, one entry per contact with
     * its name and numbers, and hands the result to the listener on the thread that runs it.
     * Without READ_CONTACTS, or when the query fails, the listener gets the entries read so far.
     */
    public static Runnable createLoader(final ContactSyncListener listener, final Context context) {
        return new Runnable() {
            @Override
            public void run() {
                ContactSyncCallback data = new ContactSyncCallback();
                // Without the permission the listener is still called, with no entries.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    Logger.warn("PERMISSION", "[ContactLoadTasks] createLoader() -> We've not been granted the READ_CONTACTS permission");
                } else {
                    ContactProvider provider = ContactProvider.getInstance();
                    String[] projection = {provider.getIdColumn(), provider.getNameColumn(), provider.getNumberColumn()};
                    // A contact with several numbers yields one row per number. The rows are
                    // merged here by contact id into a single entry.
                    HashMap entriesById = new HashMap();
                    Cursor cursor = null;
                    try {
                        cursor = context.getContentResolver().query(provider.getContentUri(), projection, null, null,
                                provider.getNameColumn() + " ASC");
                        while (cursor != null && cursor.moveToNext()) {
                            String id = cursor.getString(cursor.getColumnIndex(provider.getIdColumn()));
                            String name = cursor.getString(cursor.getColumnIndex(provider.getNameColumn()));
                            String number = cursor.getString(cursor.getColumnIndex(provider.getNumberColumn()));
                            // Rows without a number are skipped, so a contact with no numbers gets
                            // no entry.
                            if (number == null || number.isEmpty()) {
                                continue;
                            }
                            ContactSyncCallback.ContactEntry entry = (ContactSyncCallback.ContactEntry) entriesById.get(id);
                            if (entry == null) {
                                entry = data.newEntry();
                                entry.key = id;
                                entry.name = name != null ? name : "";
                                // The address is what the account receives as the contact's name.
                                entry.address = entry.name;
                                entriesById.put(id, entry);
                                data.entries.add(entry);
                            }
                            entry.phoneNumbers.add(number);
                        }
                    } catch (Throwable e) {
                        Logger.error("MobileVoip", "createLoader", e);
                    } finally {
                        // The cursor is closed on every path, including failure.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                // This runs exactly once per run, on the thread that runs the job.
                listener.onLoaded(data);
            }
        };
    }
}
