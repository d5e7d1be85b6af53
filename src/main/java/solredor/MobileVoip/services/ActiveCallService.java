package solredor.MobileVoip.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import logging.Logger;

/**
 * The service a call screen binds to while a call runs. The call controllers put it in the
 * foreground with the call's notification (startForeground) and take it out again
 * (stopForeground) when the call ends.
 */
public class ActiveCallService extends Service {

    public class LocalBinder extends Binder {
        public ActiveCallService getService() {
            return ActiveCallService.this;
        }
    }

    /**
     * One binder is shared by all clients.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("CALLSERVICE", "[" + getClass().getName() + "] onBind()");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug("CALLSERVICE", "[" + getClass().getName() + "] onUnbind()");
        // When the last client unbinds, the service leaves the foreground and its notification is
        // removed; returning false means onRebind is never called.
        stopForeground(true);
        return false;
    }
}
