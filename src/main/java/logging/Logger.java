package logging;

import android.util.Log;

/**
 * The app's log: each call writes one line to the Android log under the caller's tag.
 * The names are the ones the callers use; those that share a level write at that level.
 */
public final class Logger {

    /**
     * Only static methods; no instances.
     */
    private Logger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void write(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warning(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    /**
     * The message is String.valueOf(t), so a null t logs the text "null" and no stack trace;
     * otherwise the throwable's own text is the message and its stack trace follows.
     */
    public static void exception(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }

    public static void exception(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void failure(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void writeException(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void logException(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    /**
     * The string is formatted before Log.d is called, so the formatting cost is paid even when
     * debug output is filtered out.
     */
    public static void logFormat(String tag, String format, Object... args) {
        Log.d(tag, DebugLog.format(format, args));
    }
}
