/*
 * Gives every ContactEnrichment method an empty body, so callers can run the same lifecycle
 * unchanged when the feature flag is off.
 */
package app.calllog;

import android.content.Context;

public class NoopContactEnrichment extends ContactEnrichment {

    @Override
    public void start() {
        // no-op
    }

    @Override
    public void stop() {
        // no-op
    }

    @Override
    public void attach(
            final Context context) {
        // no-op
    }

    @Override
    public void pause() {
        // no-op
    }

    @Override
    public void refresh() {
        // no-op
    }
}
