/*
 * Holds one fixed integer layout resource id as a static constant.
 */
package app.resources;

public abstract class ListLayoutId {
    public static final int layoutResId = 2130969555;
}
