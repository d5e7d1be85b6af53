package app.tasks;

import android.os.AsyncTask;

import logging.Logger;

import shared.MobileVoip.MobileApplication;

/**
 * Asks, off the main thread, for the notices pushed to the current user. They come back through
 * the notice storage of the application's payment module, which holds the NotiBox.
 */
public class PushMessagesTask extends AsyncTask<Void, Void, Void> {
    private final MobileApplication application;

    public PushMessagesTask(MobileApplication application) {
        this.application = application;
    }

    /**
     * The request is made on the task's worker thread. Any notices arrive later through the
     * payment module, never through this task.
     */
    @Override
    protected Void doInBackground(Void... params) {
        Logger.debug("PUSH", "[PushMessagesTask] request push messages");
        application.paymentModule.requestPushMessages();
        return null;
    }
}
