package solredor.MobileVoip.NonWidgets;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import shared.MobileVoip.AppDiagnostics;
import shared.MobileVoip.MobileApplication;

import logging.Logger;

/**
 * Started with the app once Google Play services are available: registers the app for its
 * notices, which the app receives through its own notice inbox (NotiBox) from the engine. When
 * the engine runs and the account is ready, the notices are requested right away; otherwise the
 * main screen requests them when it resumes. The service then stops itself.
 */
public class NotificationRegistration extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("NOTIFICATION", "[" + getClass().getName() + "] onStartCommand()");
        AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.C2DM, "Notification registration");

        MobileApplication application = MobileApplication.instance;
        // The application instance may not be set yet, or the engine or account may not be ready;
        // in that case nothing is requested here.
        if (application != null && application.isStarted() && application.isAccountReady()) {
            application.paymentModule.requestPushMessages();
        }

        // stopSelf(startId) stops only if no later start has arrived; START_NOT_STICKY means the
        // service is not restarted after being killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound.
        return null;
    }
}
