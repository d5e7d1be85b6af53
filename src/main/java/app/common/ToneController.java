/*
 * Plays call progress tones through a lazily created ToneGenerator on the system stream, and plays
 * the incoming-call ringtone with vibration. The error, end and busy tones go through playTone,
 * which stops any tone still running and schedules a stop after the duration; a shared lock and a
 * per-request active flag keep an older scheduled stop from cutting off a newer tone. Ringback
 * starts and stops directly, with no timer. The ringtone is restarted every 500 ms by ringRepeat
 * until stopRingtone removes it, and ringing mode is switched on and off through AudioSettings.
 */
package app.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;

import logging.Logger;
import audio.control.AudioSettings;
import app.core.CrashLogger;

public class ToneController implements CallToneController {

    private class ToneRequest {
        public int tone;
        public int duration;
        public boolean active;

        public ToneRequest(int iTone, int iDuration) {
            tone = iTone;
            duration = iDuration;
            active = true;
        }
    }

    private ToneGenerator toneGenerator = null;
    /**
     * The generator gets the volume only when it is created; later initToneGenerator calls update
     * this field but return before using it.
     */
    private int volume = 100;
    /**
     * Handler() binds to the looper of the constructing thread, so this object must be created on
     * a thread that has one.
     */
    private Handler handler = new Handler();
    private final Object lock = new Object();
    /**
     * The timed tone now playing; null when none is running or after its stop ran.
     */
    private ToneRequest currentRequest = null;
    private Context context;

    private Ringtone ringtone = null;
    private Vibrator vibrator = null;

    private Handler ringHandler = new Handler();
    /**
     * Restarts the ringtone every 500 ms if it has stopped, so a short ringtone loops until
     * stopRingtone removes this callback.
     */
    private final Runnable ringRepeat = new Runnable() {
        @Override
        public void run() {
            if (ringtone == null) {
                return;
            }
            if (!ringtone.isPlaying()) {
                ringtone.play();
            }

            ringHandler.postDelayed(ringRepeat, 500);
        }
    };

    public ToneController(Context context) {
        this.context = context;
        initToneGenerator();
    }

    private boolean initToneGenerator() {
        AudioSettings oAudioSettings = AudioSettings.getInstance();
        volume = (oAudioSettings.getVolume());
        // The volume is floored at 80. Example: a setting of 50 gives 80.
        if (volume < 80) volume = 80;

        // Once created, the generator is reused. On a failed creation this returns false, callers
        // skip the generator, and the next call tries again.
        if (toneGenerator != null)
            return true;
        else {
            Logger.debug("TONE", "InitToneGenerator() -> m_iVolume: " + volume + ", audioType: " + oAudioSettings.getStreamType());
            try {
                toneGenerator = new ToneGenerator(
                        AudioManager.STREAM_SYSTEM, volume);
            } catch (Exception e) {
                String msg = getClass().getName()
                        + ".InitToneGenerator() > Exception: "
                        + e.toString();
                CrashLogger.log(msg);
                Logger.error("ToneGenerator", msg);
                return false;
            }
            return true;
        }
    }

    private void playTone(int tone, int duration) {
        synchronized (lock) {
            try {
                // Any tone still playing is stopped before the new one starts.
                if (currentRequest != null) {
                    if (initToneGenerator())
                        toneGenerator.stopTone();
                    // Marking the old request inactive turns its pending stop into a no-op.
                    currentRequest.active = false;
                    currentRequest = null;
                }
                final ToneRequest request = new ToneRequest(tone, duration);
                if (initToneGenerator()) {
                    toneGenerator.startTone(tone);
                }

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            // The check runs under the same lock as playTone, so a stop cannot
                            // slip in between a newer tone starting and its request being
                            // recorded.
                            if (request.active) {
                                stopTimedTone();
                            }
                        }
                    }
                };
                // The duration is in milliseconds, so the tone stops after that delay unless a
                // newer request replaced it.
                handler.postDelayed(runnable, request.duration);
                currentRequest = request;
            } catch (Exception e) {
                Logger.error("ToneGenerator", "Error: " + e.getMessage());
            }
        }
    }

    private void stopTimedTone() {
        synchronized (lock) {
            if (initToneGenerator()) {
                toneGenerator.stopTone();
            }
            currentRequest = null;
        }
    }

    @Override
    public void playErrorTone() {
        // Error and end tones both last 2000 ms.
        this.playTone(ToneGenerator.TONE_SUP_ERROR, 2000);
    }

    @Override
    public void playEndTone() {
        playTone(ToneGenerator.TONE_SUP_CONFIRM, 2000);
    }

    @Override
    public void stopRingbackTone() {
        if (initToneGenerator()) {
            toneGenerator.stopTone();
        }
    }

    @Override
    public void startRingbackTone() {
        if (initToneGenerator()) {
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
        }
    }

    @Override
    public void playBusyTone() {
        // The busy tone lasts 3000 ms.
        this.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, 3000);
    }

    @Override
    public void startRingtone() {

        // Ringing mode is set before the ringer mode is read.
        AudioSettings.getInstance().startRingingMode(context);

        AudioManager audioManager =  (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();

        // Vibration runs in vibrate or normal mode but not in silent mode. The pattern waits 500
        // ms, vibrates 800 ms, pauses 400 ms, then repeats from index 1 (800 on, 400 off) until
        // cancel.
        if (ringerMode == AudioManager.RINGER_MODE_VIBRATE || ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(new long[]{500, 800, 400}, 1);
            }
        }

        // The default ringtone is loaded once and cached; if no default URI exists, it stays null
        // and only vibration happens.
        if (ringtone == null) {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (uri != null) {
                ringtone = RingtoneManager.getRingtone(context, uri);
            }
        }

        if (ringtone != null) {
            if (!ringtone.isPlaying()) {
                ringtone.play();
            }
            // Starts the 500 ms loop that restarts the ringtone whenever it stops.
            ringHandler.postDelayed(ringRepeat, 500);
        }
    }

    @Override
    public void stopRingtone() {
        if (ringtone != null) {
            // The callback is removed before stopping, so the loop cannot start the ringtone
            // again.
            ringHandler.removeCallbacks(ringRepeat);
            if (ringtone.isPlaying()) {
                ringtone.stop();
            }
        }

        if (vibrator != null) {
            vibrator.cancel();
        }

        AudioSettings.getInstance().stopRingingMode(context);
    }
}
