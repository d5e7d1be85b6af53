/*
 * Sends app analytics to two backends at once: a Google Analytics tracker and Firebase Analytics,
 * both obtained for the application through initTrackers in the constructor. Each tracking method
 * checks each backend for null separately, so a missing backend does not stop the other from
 * receiving the hit. Google Analytics events carry a category, an action, and an optional label
 * and value. Firebase receives an event named after the category, with those fields in a Bundle.
 * logEvent and logFirebaseEventWithToken send to Firebase alone.
 */
package app.core;

import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import solredor.Frynga.R;

import shared.MobileVoip.MobileApplication;

import logging.Logger;

public class AnalyticsTracker {

    private Tracker tracker;
    private FirebaseAnalytics firebaseAnalytics;
    private MobileApplication application;

    public AnalyticsTracker(MobileApplication application) {
        Logger.debug("ANALYTICSTRACKER", "[" + this.getClass().getName() + "] Constructing AnalyticTracker Support");
        this.application = application;
        initTrackers();
    }

    /**
     * Synchronized, with null checks, so a repeated call keeps the existing trackers instead of
     * creating new ones.
     */
    private synchronized void initTrackers() {
        Logger.debug("ANALYTICSTRACKER", "[" + getClass().getName() + "] Client is ALLOWED to start AnalyticsTracker");

        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(application);
            // With dry run off, hits are actually dispatched and not just built.
            analytics.setDryRun(false);
            tracker = analytics.newTracker("UA-00000000-0");
            // Automatic activity tracking and uncaught-exception reporting are switched on here,
            // so screen and crash hits are sent without explicit calls.
            tracker.enableAutoActivityTracking(true);
            tracker.enableExceptionReporting(true);
        }

        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(application);
        }

        // This only logs whether Firebase is available. Every tracking method still checks the
        // field on each call.
        if (firebaseAnalytics != null) {
            Logger.debug("ANALYTICSTRACKER", "[" + getClass().getName() + "] >>>>>>> mFirebaseAnalytics Initialized");
        } else {
            Logger.error("ANALYTICSTRACKER", "[" + getClass().getName() + "] >>>>>>> mFirebaseAnalytics NOT Initialized");
        }
    }

    /**
     * Example: trackEvent("menu", "open") sends a Google Analytics event with category menu and
     * action open. It also sends a Firebase event named menu whose bundle holds action=open.
     */
    public void trackEvent(String category, String action) {
        if (tracker != null) {
            Logger.debug("ANALYTICSTRACKER", "category: " + category + ", action: " + action);

            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
            event.setAction(action).setCategory(category);

            tracker.send(event.build());
        }

        if (firebaseAnalytics != null) {
            application.getResources().getString(R.string.hello);
            Bundle mBundle = new Bundle();
            mBundle.putString("action", action);
            firebaseAnalytics.logEvent(category, mBundle);

        }
    }

    public void trackEventWithLabel(String category, String action, String label) {
        if (tracker != null) {
            Logger.debug("ANALYTICSTRACKER", "category: " + category + ", action: " + action + ", label: " + label);
            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
            event.setAction(action).setCategory(category).setLabel(label);
            tracker.send(event.build());
        }

        if (firebaseAnalytics != null) {
            application.getResources().getString(R.string.hello);
            Bundle mBundle = new Bundle();
            mBundle.putString("action", action);
            mBundle.putString("label", label);
            firebaseAnalytics.logEvent(category, mBundle);
        }
    }

    /**
     * Google Analytics gets value as the event value. Firebase receives it under its standard
     * value parameter key, next to action and label.
     */
    public void trackEvent(String category, String action, String label, Long value) {
        if (tracker != null) {
            Logger.debug("ANALYTICSTRACKER", "category: " + category + ", action: " + action + ", label: " + label + ", value: " + value);
            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
            event.setAction(action).setCategory(category).setLabel(label).setValue(value);
            tracker.send(event.build());
        }

        if (firebaseAnalytics != null) {
            application.getResources().getString(R.string.hello);
            Bundle mBundle = new Bundle();
            mBundle.putString("action", action);

            mBundle.putString("label", label);

            mBundle.putLong(FirebaseAnalytics.Param.VALUE, value);
            firebaseAnalytics.logEvent(category, mBundle);
        }
    }

    public void trackScreen(String screenName) {
        if (tracker != null) {
            Logger.debug("ANALYTICSTRACKER", "screenName: " + screenName);
            // setScreenName persists on the tracker, so later hits from it also carry this screen
            // name until it is changed.
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // Firebase gets no screen-view call here. The screen is logged as a view_item event with
        // item category "screen" and the screen name as the item name.
        if (firebaseAnalytics != null) {
            Bundle mBundle = new Bundle();
            mBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
            mBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName);
            firebaseAnalytics.logEvent("view_item", mBundle);
        }
    }

    /**
     * A Firebase event only: the event name with the action as a parameter.
     */
    public void logEvent(String event, String action) {
        // A null token means the bundle holds only the action.
        logFirebaseEventWithToken(event, action, null);
    }

    /**
     * A Firebase event only, with the user's token (an advertising or Google id) when there is one.
     */
    public void logFirebaseEventWithToken(String event, String action, String token) {
        if (firebaseAnalytics != null) {
            Logger.debug("ANALYTICSTRACKER", "firebase event: " + event + ", action: " + action);
            Bundle mBundle = new Bundle();
            mBundle.putString("action", action);
            // The token key is added only when a token is given, so a call without one leaves no
            // empty entry.
            if (token != null) {
                mBundle.putString("token", token);
            }
            firebaseAnalytics.logEvent(event, mBundle);
        }
    }
}
