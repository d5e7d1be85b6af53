/*
 * Holds one call option's icon, label and view id, together with the account action and feature
 * flag behind it; it has no setters, and only the icon, label and view id can be read back.
 */
package app.net;

import android.graphics.drawable.Drawable;

import app.common.AccountView;
import app.common.FeatureFlags;

public class CallTypeItem
{
    /**
     * call_type and action may be null, as CallTypeList passes for the VOIP and Top Up options.
     */
    public CallTypeItem(Drawable icon, int view, String label, AccountView.AccountAction call_type, FeatureFlags.FeatureId action)
    {
        this.icon = icon;
        this.label = label;
        this.callType = call_type;
        this.action = action;
        this.viewId = view;
    }

    public Drawable getIcon()
    {
        return icon;
    }

    public String getLabel()
    {
        return label;
    }

    private Drawable icon;
    private String label;
    private AccountView.AccountAction callType;
    private FeatureFlags.FeatureId action;
    private int viewId;

    public int getViewId()
    {
        return viewId;
    }
};
