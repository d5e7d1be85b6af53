/*
 * Shared loader that starts one contact load and hands the result to every caller. The first
 * loadContacts call, in the Idle state, moves to Loading, queues the caller and starts a thread
 * from ContactLoadTasks. Callers arriving while Loading are queued too, and once the state is
 * Loaded callers get a copy back directly. The loader thread reports through onLoaded, which
 * stores a copy, notifies each queued listener and empties the queue.
 */
package app.contacts;

import GarleLin.CLock;

import android.content.Context;

import java.util.HashSet;
import java.util.Iterator;

import tasks.ContactLoadTasks;

public class ContactSync
        implements ContactSyncListener {

    private static ContactSync instance = null;
    private HashSet listeners = new HashSet();
    LoadState loadState = LoadState.Idle;
    ContactSyncCallback data = new ContactSyncCallback();

    private ContactSync() {
        super();
    }

    public static ContactSync getInstance() {
        if (instance == null) {
            instance = new ContactSync();
        }

        return instance;
    }

    @Override
    public void onLoaded(ContactSyncCallback data) {
        CLock.getInstance().myLock();
        setLoadState(LoadState.Loaded);

        // The incoming data is copied, so later changes to the loader's object do not affect what
        // is stored or handed out.
        this.data = (ContactSyncCallback) data.clone();

        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ContactSyncListener listener = (ContactSyncListener) it.next();
            if (listener != null) {
                // Every queued listener receives the same stored copy, not a copy of its own.
                listener.onLoaded(this.data);
            }
        }

        // Clearing after notification means each queued listener is called once; later callers are
        // served by the Loaded branch.
        this.listeners.clear();

        CLock.getInstance().myUnlock();
    }

    void setLoadState(LoadState state) {
        this.loadState = state;
    }

    /**
     * Returns null while a load is pending, and the listener gets onLoaded later. When the state
     * is already Loaded it returns a copy, and the listener is neither queued nor called.
     */
    public ContactSyncCallback loadContacts(ContactSyncListener listener, Context context) {
        CLock.getInstance().myLock();

        ContactSyncCallback status = null;
        switch (loadState) {
            case Idle:
                data.clear();
                setLoadState(LoadState.Loading);
                Thread t = new Thread(ContactLoadTasks.createLoader(this, context));
                // The listener is added before start, so the loader thread cannot report before
                // the listener is in the set.
                listeners.add(listener);
                t.start();
                break;
            case Loading:
                listeners.add(listener);
                break;
            case Loaded:
                status = (ContactSyncCallback) data.clone();
                break;
            default:
                break;
        }

        CLock.getInstance().myUnlock();
        return status;
    }

    private enum LoadState {
        Idle(0),
        Loading(1),
        Loaded(2);

        private final int code;

        LoadState(int code) {
            this.code = code;
        }
    }
}
