package app.common;

import solredor.Frynga.R;

/**
 * Feature flags of the app. Each flag is a string resource of the same name whose text tells
 * whether the feature is on.
 */
public interface FeatureFlags
{
    /**
     * The value comes from a string resource, so it can vary with the resource configuration of
     * the build.
     */
    boolean isEnabled(FeatureId id);

    /**
     * Each constant name matches a string resource of the same name. A new flag needs that
     * resource, or its R.string reference will not compile.
     */
    enum FeatureId
    {
        buy_credit(R.string.buy_credit),
        call_back(R.string.call_back),
        caller_id(R.string.caller_id),
        contact_enrichment(R.string.contact_enrichment),
        display_custom_testscreen(R.string.display_custom_testscreen),
        inapp_billing(R.string.inapp_billing),
        local_access(R.string.local_access),
        notifications(R.string.notifications),
        show_LargeContactAvatars(R.string.show_LargeContactAvatars),
        show_SmallContactAvatars(R.string.show_SmallContactAvatars),
        show_balance(R.string.show_balance),
        show_customdialog(R.string.show_customdialog),
        show_mobile_top_up(R.string.show_mobile_top_up),
        sms(R.string.sms),
        sort_history(R.string.sort_history);

        /**
         * This is an R.string id, not the flag's value.
         */
        private final int resourceId;

        FeatureId(int resourceId)
        {
            this.resourceId = resourceId;
        }

        public int getResourceId()
        {
            return resourceId;
        }
    }
}
