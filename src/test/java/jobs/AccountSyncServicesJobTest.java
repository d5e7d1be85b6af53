package jobs;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import solredor.Frynga.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account and contacts-sync services: the system finds both services by the actions the
 * manifest declares and binds them; the authenticator answers the account manager through its
 * binder and the sync adapter runs a contacts sync for the app's account to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncServicesJobTest {

    @Test
    public void systemBindsAuthenticatorAndSyncAdapter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The account manager service holds this permission when it calls an authenticator.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);

        // Resolved through the manifest, so a missing or duplicated declaration fails inside bind.
        Intent authenticatorIntent = new Intent("android.accounts.AccountAuthenticator");
        IBinder binder = bind(authenticatorIntent);
        // The descriptor shows the binder is an authenticator stub before it is called through
        // that interface.
        assertEquals("android.accounts.IAccountAuthenticator", binder.getInterfaceDescriptor());
        // One-element arrays let the anonymous callbacks hand their results back.
        final Bundle[] answer = new Bundle[1];
        IAccountAuthenticator.Stub.asInterface(binder).getAuthTokenLabel(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                answer[0] = result;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                throw new AssertionError("authenticator error " + code + ": " + message);
            }
        }, "full");
        // Checked straight after the call with no wait, so the answer must arrive before the call
        // returns.
        assertNotNull("the authenticator answers through its binder", answer[0]);
        assertTrue(answer[0].containsKey(AccountManager.KEY_AUTH_TOKEN_LABEL));
        // Any other action gets no binder.
        assertNull(serviceFor(authenticatorIntent).onBind(new Intent("android.content.SyncAdapter")));

        // The system's contacts provider, which a contacts sync is handed.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", Robolectric.setupContentProvider(ContactsStandIn.class));
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(bind(new Intent("android.content.SyncAdapter")));
        // The sync manager calls the adapter as the system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // The sync may finish on another thread, so the latch waits up to 10 s before the outcome
        // is read.
        final CountDownLatch finished = new CountDownLatch(1);
        final SyncResult[] outcome = new SyncResult[1];
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                outcome[0] = result;
                finished.countDown();
            }
        }, "com.android.contacts", new Account("alice", app.getString(R.string.AccountType)), new Bundle());
        assertTrue("the sync ends", finished.await(10, TimeUnit.SECONDS));
        // toDebugString puts the sync's counts into the failure message.
        assertFalse(outcome[0].toDebugString(), outcome[0].hasError());
    }

    /** Binds the app's service that the manifest declares for the intent's action. */
    private static IBinder bind(Intent intent) {
        // onBind is called directly with the resolving intent, not through bindService.
        IBinder binder = serviceFor(intent).onBind(intent);
        assertNotNull(intent.getAction() + " gives a binder", binder);
        return binder;
    }

    private static Service serviceFor(Intent action) {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app's services.
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA);
        // Exactly one service may answer each action.
        assertEquals(action.getAction() + " is declared once", 1, found.size());
        try {
            Class<? extends Service> type = Class.forName(found.get(0).serviceInfo.name).asSubclass(Service.class);
            // create() runs onCreate before the caller calls onBind.
            return Robolectric.buildService(type, intent).create().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Stands in for the system's contacts provider: the empty sync asks it nothing. */
    public static class ContactsStandIn extends ContentProvider {
        /**
         * Returning true marks the provider as started. Every other call answers empty.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
