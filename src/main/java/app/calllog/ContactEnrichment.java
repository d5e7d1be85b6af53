/*
 * Defines a start, stop, attach, pause and refresh lifecycle for contact enrichment. The factory
 * picks the real implementation or an empty one, depending on the contact_enrichment feature flag.
 */
package app.calllog;

import android.content.Context;

import app.common.FeatureFlags;
import shared.MobileVoip.MobileApplication;

public abstract class ContactEnrichment {

    public abstract void start();

    public abstract void stop();

    public abstract void attach(Context context);

    public abstract void pause();

    public abstract void refresh();

    /**
     * Create instance of {@link ContactEnrichment} depending on feature flag set.
     *
     * @return {@link ContactEnrichment}
     */
    public static ContactEnrichment create(
            final Context context) {

        // The context must be the MobileApplication instance, because it is cast to reach
        // notificationSettings; any other context throws ClassCastException.
        final boolean enabled = ((MobileApplication) context)
                .notificationSettings
                .isEnabled(FeatureFlags.FeatureId.contact_enrichment);
        final ContactEnrichment contactEnrichment;
        if (enabled) {
            contactEnrichment = new ContactEnricher();
        } else {
            contactEnrichment = new NoopContactEnrichment();
        }
        return contactEnrichment;
    }

}
