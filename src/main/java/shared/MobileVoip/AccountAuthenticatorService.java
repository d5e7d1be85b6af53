/*
 * Bound service that exposes an account authenticator to the Android account framework. onBind
 * returns the authenticator's binder only for the "android.accounts.AccountAuthenticator" action
 * and null for any other action. The authenticator is created on the first such bind and kept in a
 * static field. Later service instances reuse it, with the first service as its Context. Each
 * operation of AccountAuthenticatorImpl logs its own name under the AccountAuthenticatorService
 * tag and returns null.
 */
package shared.MobileVoip;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import logging.Logger;

public class AccountAuthenticatorService
        extends Service {
    /**
     * Static, so it outlives the service instance that created it.
     */
    private static AccountAuthenticatorImpl authenticator = null;

    private AccountAuthenticatorImpl getAuthenticator() {
        if (authenticator == null) {
            authenticator = new AccountAuthenticatorImpl(this);
        }

        return authenticator;
    }

    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        // Any other action leaves ret null, so that bind request gets no binder.
        if (intent.getAction().equals("android.accounts.AccountAuthenticator")) {
            ret = getAuthenticator().getIBinder();
        }
        return ret;
    }


    private static class AccountAuthenticatorImpl
            extends AbstractAccountAuthenticator {
        public AccountAuthenticatorImpl(Context context) {
            super(context);
        }


        /**
         * Logs and returns null instead of a result Bundle; every operation below follows the same
         * pattern.
         */
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
            Logger.log("AccountAuthenticatorService", "addAccount");
            return null;
        }

        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            Logger.log("AccountAuthenticatorService", "confirmCredentials");

            return null;
        }

        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            Logger.log("AccountAuthenticatorService", "editProperties");
            return null;
        }

        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            Logger.log("AccountAuthenticatorService", "getAuthToken");
            return null;
        }

        public String getAuthTokenLabel(String authTokenType) {
            Logger.log("AccountAuthenticatorService", "getAuthTokenLabel");
            return null;
        }

        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Logger.log("AccountAuthenticatorService", "hasFeatures: " + features);
            return null;
        }

        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            Logger.log("AccountAuthenticatorService", "updateCredentials");
            return null;
        }
    }
}
