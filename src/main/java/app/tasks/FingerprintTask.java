package app.tasks;

import android.os.AsyncTask;

import logging.Logger;

import shared.MobileVoip.MobileApplication;

/**
 * Started after every log-on. The engine takes no fingerprint data from the application, so the
 * task has nothing to hand on and only records that it ran.
 */
public class FingerprintTask extends AsyncTask<Void, Void, Void> {
    private final MobileApplication application;

    public FingerprintTask(MobileApplication application) {
        this.application = application;
    }

    /**
     * The application is used only for its package name in the log line. The task returns no
     * result.
     */
    @Override
    protected Void doInBackground(Void... params) {
        Logger.debug("FINGERPRINT", "[FingerprintTask] run for " + application.getPackageName());
        return null;
    }
}
