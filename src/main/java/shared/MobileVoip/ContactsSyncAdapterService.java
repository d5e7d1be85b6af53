/*
 * Bound service that gives the sync framework the binder of one SyncAdapterImpl, created on first
 * bind and kept in a static field. Each sync request runs onPerformSync, which passes all its
 * arguments, plus the adapter's stored Context, to performContactSync.
 */
package shared.MobileVoip;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

public class ContactsSyncAdapterService
        extends Service {
    private static SyncAdapterImpl adapter = null;

    private SyncAdapterImpl getSyncAdapter() {
        if (adapter == null) {
            adapter = new SyncAdapterImpl(this);
        }

        return adapter;
    }

    private static void performContactSync(Context context, Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) throws OperationCanceledException {
    }

    public IBinder onBind(Intent intent) {
        return getSyncAdapter().getSyncAdapterBinder();
    }


    private static class SyncAdapterImpl
            extends AbstractThreadedSyncAdapter {
        private Context context;

        public SyncAdapterImpl(Context context) {
            // The true argument is AbstractThreadedSyncAdapter's autoInitialize flag.
            super(context, true);
            this.context = context;
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
            try {
                // A cancellation ends the sync quietly; any other exception from this call is not
                // caught here.
                ContactsSyncAdapterService.performContactSync(this.context, account, extras, authority, provider, syncResult);
            } catch (OperationCanceledException ignored) {
            }
        }
    }
}
