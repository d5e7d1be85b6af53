package util;

import logging.Logger;

/**
 * The app's shared services. The application starts them once its controllers are wired, and
 * the engine's session controller starts them again after the engine init: only the first
 * start takes effect.
 */
public final class AppServices {

    private static final AppServices instance = new AppServices();

    private boolean started;

    private AppServices() {
    }

    public static AppServices getInstance() {
        return instance;
    }

    /**
     * Synchronized so two racing starts both see the flag, and the message is logged once. Later
     * starts change nothing.
     */
    public synchronized void start() {
        if (!started) {
            started = true;
            Logger.info("AppServices", "started");
        }
    }
}
