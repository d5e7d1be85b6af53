/*
 * Reads the device advertising id by binding to the Google Play services advertising id service
 * and making raw Binder calls, without the client library. fetchAdInfo creates a fresh fetcher.
 * Its execute stores the listener and a main-looper Handler, then runs bindAndQuery on a new
 * thread. That thread blocks in AdServiceConnection.takeBinder until the connection callback hands
 * over the binder. It then reads the id and the limit-ad-tracking flag through
 * AdvertisingIdService and unbinds. Results and failures are posted through notifySuccess or
 * notifyError, so listener callbacks run on the main thread.
 */
package app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.concurrent.LinkedBlockingQueue;

public class AdvertisingIdFetcher {

    protected AdInfoListener listener;
    protected Handler handler;

    /**
     * The lock only covers creating and starting the fetcher. The query runs later on its own
     * thread, so concurrent calls each get an independent fetcher, handler and listener.
     */
    public static synchronized void fetchAdInfo(final Context context, AdInfoListener listener) {
        AdvertisingIdFetcher fetcher = new AdvertisingIdFetcher();
        fetcher.execute(context, listener);
    }

    private void bindAndQuery(Context context) {
        try {
            // Throws NameNotFoundException when the com.android.vending package is not installed.
            // The outer catch then reports it through notifyError, and no bind is attempted.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);

            String id;
            boolean trackingEnabled;

            Intent i = new Intent("com.google.android.gms.ads.identifier.service.START");
            i.setPackage("com.google.android.gms");

            AdServiceConnection conn = new AdServiceConnection();
            try {
                // A query follows only a successful bind. takeBinder then blocks this worker
                // thread until onServiceConnected delivers the binder on the main thread.
                if (context.bindService(i, conn, Context.BIND_AUTO_CREATE)) {
                    AdvertisingIdService svc = new AdvertisingIdService(conn.takeBinder());
                    id = svc.getAdId();
                    // A null or empty id is reported as an error instead of an AdInfo. The
                    // tracking flag is read only when an id exists.
                    if(!TextUtils.isEmpty(id)){
                        trackingEnabled = svc.getLimitAdTracking(true);
                        AdInfo info = new AdInfo(id, trackingEnabled);
                        notifySuccess(info);
                    } else {
                        notifyError(new Exception("1"));
                    }
                }

            } catch (Exception e) {
                notifyError(e);
            } finally {
                // Sits in finally so the connection is released whether the query succeeded or
                // threw.
                context.unbindService(conn);
            }
        } catch (Exception e) {
            notifyError(e);
        }
    }

    /**
     * Passes the binder from the connection callback, which runs on the main thread, to the worker
     * thread waiting in takeBinder, through a one-slot blocking queue.
     */
    protected class AdServiceConnection implements ServiceConnection {

        boolean connected = false;

        private final LinkedBlockingQueue binderQueue = new LinkedBlockingQueue(1);

        // Blocks until the service has connected; may only be called once.
        public IBinder takeBinder() throws InterruptedException {
            if (connected){
                throw new IllegalStateException();
            }
            connected = true;
            return (IBinder) binderQueue.take();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // put waits while the slot is full. An interrupt during that wait drops the binder
                // without notice.
                binderQueue.put(service);
            } catch (InterruptedException localInterruptedException) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    // Calls the advertising id service directly through its Binder transactions.
    protected class AdvertisingIdService implements IInterface {

        private IBinder binder;

        public AdvertisingIdService(IBinder pBinder) {
            binder = pBinder;
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }

        public String getAdId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String id;
            try {
                // The interface token must match the descriptor the remote service checks.
                // readException rethrows any exception the service wrote into the reply before the
                // string is read.
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                binder.transact(1, data, reply, 0);
                reply.readException();
                id = reply.readString();
            } finally {
                // Both pooled parcels are recycled in finally, so they are returned even when
                // transact or readException throws.
                reply.recycle();
                data.recycle();
            }
            return id;
        }

        public boolean getLimitAdTracking(boolean paramBoolean) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean check;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // The boolean travels as an int, 1 for true and 0 for false. The reply int is read
                // back the same way, so a reply of 0 gives false and any other value gives true.
                data.writeInt(paramBoolean ? 1 : 0);
                binder.transact(2, data, reply, 0);
                reply.readException();
                check =  0 != reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return check;
        }
    }

    /**
     * Posts to the main-looper handler set in execute. The listener field is read when the
     * runnable runs and is skipped if it is null.
     */
    protected void notifySuccess(final AdInfo adInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdInfoListener l = listener;
                if (l != null) {
                    l.onAdInfo(adInfo);
                }
            }
        });

    }

    protected void notifyError(final Exception ex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdInfoListener l = listener;
                if (l != null) {
                    l.onError(ex);
                }
            }
        });
    }

    protected void execute(final Context context, AdInfoListener listener) {
        // The handler and listener must be set before the thread starts, because bindAndQuery
        // posts its results through them.
        handler = new Handler(Looper.getMainLooper());
        this.listener = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                bindAndQuery(context);
            }
        }).start();
    }

    public interface AdInfoListener {
        void onAdInfo(AdInfo pAdInfo);

        void onError(Exception pEx);
    }

    /**
     * Non-static inner class, so an instance needs an enclosing fetcher; bindAndQuery creates it
     * from one.
     */
    public class AdInfo {
        private final String id;
        private final boolean limitAdTracking;
        AdInfo(String pId, boolean pLimitAdTracking) {
            id = pId;
            limitAdTracking = pLimitAdTracking;
        }

        public String getId() {
            return id;
        }

    }
}
