package app.calllog;

import android.content.Context;

/**
 * Opens the named preference stores of the app.
 */
public class PreferenceFactory {

    public static PreferenceStore open(String name, Context context) {
        // MODE_PRIVATE limits the file to this app.
        return new PreferenceStore(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    /**
     * Opens the store of one name within a group of stores, e.g. the well-known addresses per
     * server name.
     */
    public static PreferenceStore open(String prefix, String name, Context context) {
        // Prefix "a" and name "b" open the store "a_b".
        return open(prefix + "_" + name, context);
    }
}
