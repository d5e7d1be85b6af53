/*
 * Holds fixed integer ids for large, medium and small padding as static constants.
 */
package app.resources;

public abstract class DimenIds {
    public static final int paddingLargeResId = 2131165389;
    public static final int paddingMediumResId = 2131165390;
    public static final int paddingSmallResId = 2131165391;
}
