package app.calllog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.RemoteException;
import android.provider.ContactsContract;

import solredor.Frynga.R;

import java.io.InvalidObjectException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashSet;

import logging.Logger;

/**
 * Mirrors phone numbers from the contact list into this app's own data rows, on one low-priority
 * worker thread driven by refresh(), blocked by start() and released by pause().
 */
public class ContactEnricher extends ContactEnrichment{
    /*
     * Thread & locks used to enrich call log records with contact info, if available.
     */
    private Context context = null;
    /**
     * Guards updatePending, stopped and the waits on the update signal.
     */
    private final Object updateLock = new Object();
    private Thread worker;
    private boolean stopped = false;
    private boolean updatePending = false;
    /**
     * Guards blocked and released; released lets exactly one waiter pass per pause() call.
     */
    private final Object blockLock = new Object();
    private boolean blocked = false;
    private boolean released = false;

    /*
     * Delay logic that makes sure we run contact update thread no
     * more than certain time intervals.
     */
    private long lastRunTime = 0;
    /**
     * Current minimum gap between enrichment runs; it doubles up to 8 hours or halves down to 10
     * seconds depending on how often refresh() arrives.
     */
    private long retryDelay = 10*1000; //in milliseconds



    /**
     * Helper method that executes a set of database operations and clears the arraylist
     * @param list List with operations
     * @return Whether the batch was applied successfully
     */
    private boolean applyBatch(ArrayList<ContentProviderOperation> list) {
        // On success and on failure the list is cleared, so callers always start the next batch
        // from empty and failed operations are dropped, not retried.
        try {
            //Now lets run all operations that we collected
            context.getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY, list);
            list.clear();
            return true;
        } catch (Exception e) {
            Logger.debug("enrich thrd", "Batch process failed");
            list.clear();
            return false;
        }
    }

    private String phoneRawContactId = null;
    private String nameRawContactId = null;
    private String phoneContactId = null;
    private String nameContactId = null;
    private String displayName = null;
    private String previousName = null;
    /**
     * Clears the state collected for one display name; must run before the next name's rows are
     * collected or they would merge into the previous group.
     */
    private void resetPending(ArrayList<String> phones, ArrayList<String> names) {
        phoneContactId = null;
        nameContactId = null;
        phoneRawContactId = null;
        nameRawContactId = null;
        displayName = null;
        previousName = null;
        phones.clear();
        names.clear();
    }

    /**
     * Helper method to wait until we are unblocked again
     * @throws InterruptedException if enrichment was stopped
     */
    private void awaitNotBlocked() throws InterruptedException{
        // Loops because each pause() consumes its release; a start() arriving after a release
        // blocks again.
        while(blocked) {
            Logger.debug("enrich thrd", "checkBlock - blocked");
            awaitUnblockSignal();
            Logger.debug("enrich thrd", "checkBlock - unblocked");
        }
        // Checked after unblocking so stop(), which also releases the block, ends the run here.
        if(stopped) { //Exit request
            throw(new InterruptedException("Contact enrichment was stopped"));
        }
    }

    /**
     * Helper method that groups phone numbers in the contact list by display name and mirrors them
     * into this app's own data records, linking raw contacts that belong together.
     * For names without such records a dedicated raw contact in this app's account is created.
     * @throws InvalidObjectException if the account can't be created
     * @throws InterruptedException if enrichment was stopped
     */
    private void enrichAllContacts() throws InvalidObjectException, InterruptedException {
        final ContentResolver resolver = context.getContentResolver();
        final String coreAccountType = context.getString(R.string.AccountType);
        final String mimeType = context.getString(R.string.MimeType);
        final String coreAccountName = context.getString(R.string.app_name);
        AccountManager am = AccountManager.get(context.getApplicationContext());
        Account[] accounts = am.getAccountsByType(coreAccountType);
        Account coreAccount = null;

        ArrayList<String> phones = new ArrayList<String>();
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> insertNames = new ArrayList<String>();
        ArrayList<String> removeNames = new ArrayList<String>();

        ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder;
        ContentValues values = new ContentValues();

        final String[] projection = new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.DATA1, ContactsContract.Data.DATA3, ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME};
        int mimePos = -1;
        int rawContactIdPos = -1;
        int number1Pos = -1;
        int number2Pos = -1;
        int contactIdPos = -1;
        int displayNamePos = -1;

        // The app's account is created only once; later runs reuse the first account of this type.
        if(accounts.length == 0) {
            coreAccount = new Account(coreAccountName, coreAccountType);
            boolean success = am.addAccountExplicitly(coreAccount, "enrichContacts", null);
            if(success) {
                //When account is first added we need to manually enable its visibility
                final ContentProviderClient client = resolver.acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
                values.clear();
                values.put(ContactsContract.Settings.ACCOUNT_NAME, coreAccount.name);
                values.put(ContactsContract.Settings.ACCOUNT_TYPE, coreAccount.type);
                values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, true);
                try {
                    if(client != null) {
                        client.insert(ContactsContract.Settings.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), values);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                accounts = am.getAccountsByType(coreAccountType);
                // Accounts are re-read so accounts[0] below refers to the newly added account.
                ContentResolver.setSyncAutomatically(coreAccount, coreAccountName, true);
            } else {
                throw(new InvalidObjectException("Unable to create account"));
            }
        }

        //Query phone numbers and this app's own entries, sorted by display name
        Cursor query = null;

        // Honors a start() block before the potentially long query.
        awaitNotBlocked();
        list.clear();
        query = resolver.query(ContactsContract.Data.CONTENT_URI, projection,
                ContactsContract.Data.MIMETYPE + " = 'vnd.android.cursor.item/phone_v2' OR " + ContactsContract.Data.MIMETYPE + " = '" + mimeType + "'", null, ContactsContract.Data.DISPLAY_NAME + " ASC");

        if (query != null) {
            mimePos = query.getColumnIndex(projection[0]);
            rawContactIdPos = query.getColumnIndex(projection[1]);
            number1Pos = query.getColumnIndex(projection[2]);
            number2Pos = query.getColumnIndex(projection[3]);
            contactIdPos = query.getColumnIndex(projection[4]);
            displayNamePos = query.getColumnIndex(projection[5]);
        }
        resetPending(phones, names);
        while (query != null && query.moveToNext()) {
            // The last row has no successor, so an empty next name forces its group to be
            // processed.
            if(query.isLast()) {
                displayName = query.getString(displayNamePos);
                previousName = "";
            } else {
                displayName = query.getString(displayNamePos);
                // Rows without a display name are skipped before peeking, so they never start or
                // join a group.
                if (displayName == null) {
                    //Skip entries without names
                    continue;
                }
                //Peek at the name of the following row
                query.moveToNext();
                previousName = query.getString(displayNamePos);
                if (previousName == null) { //Reset on empty tags to avoid matching on null
                    previousName = "";
                }
                // Moves back so the column reads below refer to the current row again.
                query.moveToPrevious();
            }

            if (query.getString(mimePos).contentEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                //Phone entry
                phones.add(query.getString(number1Pos));
                phoneRawContactId = query.getString(rawContactIdPos);
                phoneContactId = query.getString(contactIdPos);
            } else if (query.getString(mimePos).contentEquals(mimeType)) {
                //Name entry
                names.add(query.getString(number2Pos));
                nameRawContactId = query.getString(rawContactIdPos);
                nameContactId = query.getString(contactIdPos);
            }

            // Same name on the next row: keep collecting, the group is not complete yet.
            if(previousName.contentEquals(displayName) ) {
                continue;
            }

            // Nothing collected for this name, for example when only unrecognized rows were seen,
            // so only reset.
            if(phoneRawContactId == null && nameRawContactId == null) {
                resetPending(phones, names);
                continue;
            }

            //So lets run through all the phone numbers we collected for this name
            //   and filter them down to those that we don't have dedicated records in our contact
            AbstractCollection set = new HashSet(phones);
            phones.clear();
            phones.addAll(set);

            removeNames.clear();
            insertNames.clear();
            // Own records whose number no longer exists among the phones are scheduled for
            // deletion.
            for (String name : names) {
                if (!phones.contains(name)) {
                    removeNames.add(name);
                }
            }
            // Phones with no own record yet are scheduled for insertion.
            for (String phone : phones) {
                if (!names.contains(phone)) {
                    insertNames.add(phone);
                }
            }
            //Flush the collected operations before the batch grows past 480 operations
            if ((insertNames.size() + removeNames.size() + list.size() + 2) > 480) {
                awaitNotBlocked();
                if (!applyBatch(list)) {
                    break;
                }
            }
            if (insertNames.size() == 0 && removeNames.size() == 0) {
                // Records already match; if phone and own rows sit in different contacts they are
                // asked to be joined. nameContactId is non-null here because nameRawContactId is
                // set with it from the same row.
                if (phoneRawContactId != null && nameRawContactId != null && !nameContactId.contentEquals(phoneContactId)) {
                    values.clear();
                    values.put(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
                    values.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, phoneRawContactId);
                    values.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, nameRawContactId);
                    builder = ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
                    builder.withValues(values);
                    list.add(builder.build());
                }
                resetPending(phones, names);
                continue;
            }

            //If we don't have this anonymous contact, lets create it now,
            //  otherwise we need to just delete what is not needed and add what is missing
            if (names.size() == 0 && nameRawContactId == null) {
                builder = ContentProviderOperation.newInsert(
                        ContactsContract.RawContacts.CONTENT_URI);
                builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accounts[0].name);
                builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accounts[0].type);
                list.add(builder.build());
                // Back-reference index; valid only while these operations stay in the same batch
                // as the raw contact insert.
                int rawContactInsertIndex = list.size() - 1;

                // Name
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex);
                builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
                list.add(builder.build());

                //Insert phone numbers
                for (String phone : phones) {
                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex);
                    builder.withValue(ContactsContract.Data.MIMETYPE, mimeType);
                    builder.withValue(ContactsContract.Data.DATA2, coreAccountName);
                    builder.withValue(ContactsContract.Data.DATA3, phone);
                    builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
                    list.add(builder.build());
                }
            } else {
                //Insert needs to be performed directly into existing contact
                for (String name : insertNames) {
                    values.clear();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, nameRawContactId);
                    values.put(ContactsContract.Data.MIMETYPE, mimeType);
                    values.put(ContactsContract.Data.DATA2, coreAccountName);
                    values.put(ContactsContract.Data.DATA3, name);
                    values.put(ContactsContract.Data.DATA1, name);
                    builder = ContentProviderOperation.newInsert(
                            ContactsContract.Data.CONTENT_URI);
                    builder.withValues(values);
                    list.add(builder.build());
                }
                for (String name : removeNames) {
                    // The number is escaped because it is placed into the SQL selection text.
                    String escapedName = DatabaseUtils.sqlEscapeString(String.valueOf(name));
                    String selection = "(" + ContactsContract.CommonDataKinds.Phone.NUMBER + " = " + escapedName + " OR " + ContactsContract.Data.DATA3 + " = " + escapedName + ") AND " + ContactsContract.Data.DATA2 + " = '" + coreAccountName + "' AND " +
                            ContactsContract.Data.CONTACT_ID + " = '" + nameContactId + "'";
                    builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
                    builder.withSelection(selection, null);
                    list.add(builder.build());
                }

                // The name group now has no phone numbers, so the whole own contact is deleted.
                if (phones.size() == 0) { //Remove the whole contact if this contact no longer has phones
                    builder = ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI);
                    builder.withSelection(ContactsContract.RawContacts.CONTACT_ID + " = '" + nameContactId + "' AND " +
                            ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?", new String[]{coreAccountType});
                    list.add(builder.build());
                }
            }
            resetPending(phones, names);
        }
        // Flushes what is left after the loop; also reached after a failed batch break, where the
        // list is already empty.
        if(list.size() > 0) {
            awaitNotBlocked();
            applyBatch(list);
        }
        if(query != null) { query.close(); }
    }

    /**
     * Helper function thats needed to enrich contact data
     * This will sleep while thread is blocked and can only exit after pause() method is called
     */
    private void awaitUnblockSignal() {
        synchronized(blockLock) {
            // Waits until pause() sets released; released is cleared afterwards so one pause()
            // frees one wait.
            while(!released) {
                //Continue waiting if not released
                try {
                    blockLock.wait(); //This releases the lock
                } catch (InterruptedException e) {
                    Logger.exception("waitOnBlockReleaseSignal", e);
                }
            }
            released = false;
        }
    }

    /**
     * Helper function that waits for the refresh() call and for the retry delay since the last run to pass before returning to perform update
     * To be used internally by the refresh thread to know when to perform the refresh and to implement anti-hogging safety waiting timeout
     */
    private void awaitUpdateSignal() {
        synchronized(updateLock) {
            // -1 means wait without a time limit for the first refresh() signal.
            long delay = -1L; //Initial moment that will block for infinity
            boolean tout = false; //Set to true once an update arrived before the retry delay passed, never reset
            do {
                // After a too-early update, waits out the remaining delay even though the update
                // is still pending.
                if(!updatePending || delay > -1) { //Wait if no signal indicating new updates or if we are still waiting out the delay
                    do {
                        try {
                            if(delay == -1) {
                                updateLock.wait();
                            } else {
                                updateLock.wait(delay); //This releases the lock and waits no more than delay milliseconds
                            }
                        } catch (InterruptedException e) {
                            Logger.exception("waitOnUpdateSignal", e);
                        }
                    } while(!updatePending);
                }
                long timeSpan = System.currentTimeMillis() - lastRunTime; //Time elapsed in milliseconds since last update run
                // Example: retryDelay 10000 and last run 4000 ms ago gives delay 6000, so the
                // thread waits about 6 more seconds.
                delay = retryDelay - timeSpan; //We now know when next delay timeout will happen
                if(delay > 0) {
                    tout = true; //Update arrived too early, so the delay has to be waited out
                }
            } while(!stopped && delay > 0); //We can't continue waiting if update was stopped

            updatePending = false;
            // Example: from 10 s, repeated early updates give 20 s, 40 s, 80 s, capped at 28800000
            // ms (8 hours).
            if(tout) { //Updates arrive faster than the delay, so increase next trigger delay to defend against CPU hogging
                retryDelay *= 2;
                if(retryDelay > (8*3600*1000)){
                    retryDelay = (8*3600*1000); //Max 8 hour delay
                }
            } else { //Means received signal after the delay passed, so we can afford to run more often
                // Example: 40 s halves to 20 s, then 10 s, and stays at the 10 s floor.
                retryDelay /= 2;
                if(retryDelay < (10*1000)){
                    retryDelay = (10*1000); //Decrease until minimum delay of 10 seconds between updates
                }
            }
        }
    }

    /**
     * Signal enrich contact service to block at its next check and wait until pause() releases it
     * */
    @Override
    public void start() {
        Logger.debug("enrich thrd", "Block");
        synchronized(blockLock) {
            blocked = true;
            released = false;
        }
    }

    /**
     * Signal enrich contact service to stop and unwind all processing
     * */
    @Override
    public void stop() {
        Logger.debug("enrich thrd", "Cancel");
        synchronized(updateLock) {
            // updatePending is set too so the wait loop in awaitUpdateSignal() can exit.
            updatePending = true;
            stopped = true;
            updateLock.notifyAll(); //If update thread is waiting for lock then wake him up
        }

        // Releases any block so a worker waiting in awaitNotBlocked() sees stopped and exits.
        pause(); //If enrichment thread is now blocked then release it
    }

    /**
     * Start the enrich contact thread, which then waits for refresh() signals
     * */
    @Override
    public void attach(Context context) {
        this.context = context;
        //Init our call log update handler thread
        stopped = false;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!stopped) {
                        awaitUpdateSignal();
                        if(!stopped) {
                            try {
                                Logger.debug("enrich thrd", "Start");
                                enrichAllContacts();
                                Logger.debug("enrich thrd", "Done");
                                // Recorded only after a successful run, so failed runs do not
                                // reset the retry delay window.
                                lastRunTime = System.currentTimeMillis();
                            } catch (Throwable e) {
                                Logger.exception("Exception while enriching contacts", e);
                            }
                        }
                    }
                } catch (Throwable e) {
                    Logger.exception("Exception while running enriching contacts thread", e);
                }
            }
        });
        // Minimum priority keeps this background work from competing with the user interface.
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    /**
     * Release the enrichment thread blocked by start()
     * */
    @Override
    public void pause() {
        Logger.debug("enrich thrd", "Unblock");
        synchronized(blockLock) {
            blocked = false;
            released = true;
            blockLock.notify(); //Notify thread that he is unblocked
        }
    }

    /**
     * Call to signal thread to run enrichment of call log with contact data
     * */
    @Override
    public void refresh() {
        Logger.debug("enrich thrd", "Update");
        synchronized(updateLock) {
            // Repeated refresh() calls before the worker wakes collapse into one run.
            updatePending = true;
            updateLock.notify(); //Notify thread that he has an update pending
        }
    }
}
