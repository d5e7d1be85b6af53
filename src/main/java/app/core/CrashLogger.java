/*
 * Static helpers that forward crash-report data to Firebase Crashlytics: enabling collection,
 * attaching user id, username and email, setting custom keys, and adding breadcrumb log lines.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;

abstract public class CrashLogger {
    public static void enableCollection(final Context context) {       
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }
    
    /**
     * Prefixing the key with the current milliseconds makes each call add a new key instead of
     * overwriting one. For example, time 12345 and key login give key 12345_login, with the
     * formatted local time placed before the value.
     */
    public static void setTimestampedKey(String key, String value) {
        final long time = System.currentTimeMillis();
        @SuppressLint("SimpleDateFormat") final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final String date = dateFormat.format(new Date(time));
        final String fullKey = time + "_" + key;
        final String fullValue = date + " " + value;
        FirebaseCrashlytics.getInstance().setCustomKey(fullKey, fullValue);
    }

    public static void setUsername(final String username) {
        FirebaseCrashlytics.getInstance().setCustomKey("Username", username);
    }

    public static void setEmail(final String email) {
        FirebaseCrashlytics.getInstance().setCustomKey("Email", email);
    }

    public static void log(final String message) {
        // Each message is tagged with the D/CrashLytics prefix in the crash report log.
        FirebaseCrashlytics.getInstance().log("D/CrashLytics: " + message);
    }
    
    public static void setUserId(final String userId) {
        FirebaseCrashlytics.getInstance().setUserId(userId);
    }
}
