/*
 * Stand-in for Google Analytics (com.google.android.gms:play-services-analytics). The served
 * artifact is an empty facade whose implementation (play-services-analytics-impl) is not served,
 * so the called members are written here. Hits are not sent anywhere: each one is written to the
 * Android log, unless dry run is on.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private boolean dryRun;

    private GoogleAnalytics() {
    }

    /**
     * The context is ignored here, unlike the real library, which uses it.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    boolean isDryRun() {
        return dryRun;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }
}
