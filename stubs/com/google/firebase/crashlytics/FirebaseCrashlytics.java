/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics). The served library
 * cannot run under Robolectric with this app's AndroidX set: its session service
 * (firebase-sessions) needs a binder Robolectric does not provide and ends the process from a
 * background thread. Nothing is sent anywhere: log lines, keys and the user id are written to the
 * Android log while collection is on.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    /**
     * Starts off in this stub, unlike Crashlytics, where collection is on by default.
     */
    private boolean collectionEnabled;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void log(String message) {
        if (collectionEnabled) {
            Log.d(TAG, message);
        }
    }

    public void setCustomKey(String key, String value) {
        if (collectionEnabled) {
            Log.d(TAG, "key " + key + "=" + value);
        }
    }

    public void setUserId(String userId) {
        if (collectionEnabled) {
            Log.d(TAG, "user " + userId);
        }
    }
}
