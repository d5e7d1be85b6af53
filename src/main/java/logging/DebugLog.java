package logging;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * The app's trace log: method entry and exit, lock events and formatted trace lines, written to
 * the Android log. A trace line is either (format, args...) or (owner, format, args...); the
 * owner's class names the tag. A format that does not fit its arguments is written as it is.
 */
public final class DebugLog {

    private static final String TAG = "MobileVoip";

    private DebugLog() {
    }

    /**
     * Without arguments the format is returned untouched, so a literal % is safe; a null format
     * gives "null".
     */
    static String format(String format, Object... args) {
        if (format == null || args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            // A format that does not fit still logs everything: "%d" with "x" gives "%d [x]".
            return format + " " + Arrays.toString(args);
        }
    }

    private static void trace(int priority, Object first, Object... rest) {
        // The owner form applies only when the first argument is a non-null non-String and the
        // next is a String. Otherwise everything is one format with its arguments.
        if (first instanceof String || first == null || rest.length == 0 || !(rest[0] instanceof String)) {
            Log.println(priority, TAG, format(String.valueOf(first), rest));
        } else {
            // A Class names itself and any other owner names its class. An anonymous class has an
            // empty simple name, so the default tag is used.
            String tag = first instanceof Class ? ((Class<?>) first).getSimpleName() : first.getClass().getSimpleName();
            Log.println(priority, tag.isEmpty() ? TAG : tag, format((String) rest[0], Arrays.copyOfRange(rest, 1, rest.length)));
        }
    }

    /**
     * The stack index holds only while each public entry calls this directly; one more layer would
     * name the wrong method.
     */
    private static void method(String what) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // [0] getStackTrace, [1] method, [2] enter/leave/..., [3] the traced method
        StackTraceElement caller = stack.length > 3 ? stack[3] : null;
        Log.v(TAG, what + (caller == null ? "" : " " + caller.getClassName() + "." + caller.getMethodName()));
    }

    /**
     * enter, begin and start log the same line, as do leave, exit, end and stop.
     */
    public static void enter() {
        method("enter");
    }

    public static void begin() {
        method("enter");
    }

    public static void start() {
        method("enter");
    }

    public static void leave() {
        method("leave");
    }

    public static void exit() {
        method("leave");
    }

    public static void end() {
        method("leave");
    }

    public static void stop() {
        method("leave");
    }

    public static void onLock() {
        method("lock");
    }

    public static void lockAcquired() {
        method("lock");
    }

    public static void onUnlock() {
        method("unlock");
    }

    public static void lockReleased() {
        method("unlock");
    }

    public static void d(Object first, Object... rest) {
        trace(Log.DEBUG, first, rest);
    }

    public static void trace(Object first, Object... rest) {
        trace(Log.VERBOSE, first, rest);
    }

    public static void log(Object first, Object... rest) {
        trace(Log.DEBUG, first, rest);
    }

    public static void debug(Object first, Object... rest) {
        trace(Log.DEBUG, first, rest);
    }

    /**
     * For two Strings this overload wins over debug(Object, Object...), so the message is logged
     * as is, without formatting.
     */
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void print(String message) {
        Log.d(TAG, message);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void logException(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }

    public static void flush() {
        // The Android log writes each line at once; nothing is held back.
    }
}
