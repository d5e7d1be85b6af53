package app.common;

/**
 * The tones and ringing that AppCommunicationControl plays around a call. ToneController
 * implements it.
 */
public interface CallToneController {
    void playErrorTone();

    void playEndTone();

    void stopRingbackTone();

    /**
     * The start methods begin a sound that lasts until its matching stop method is called. The
     * play methods have no stop.
     */
    void startRingbackTone();

    void playBusyTone();

    void startRingtone();

    void stopRingtone();
}
