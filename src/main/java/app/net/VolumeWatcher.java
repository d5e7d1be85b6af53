/*
 * Reports volume changes of one audio stream to a listener. It watches the system settings for any
 * change and compares the stream's volume with the last value seen. Only one stream is watched at
 * a time, because startObserving first removes any earlier observer, and stopObserving does
 * nothing when none is registered.
 */
package app.net;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

public class VolumeWatcher {
    public interface VolumeListener {
        void onVolumeChanged(int streamType, int volume);
    }

    private final Context context;
    private StreamVolumeObserver observer;

    public VolumeWatcher(Context context) {
        this.context = context;
    }

    public void startObserving(int streamType, VolumeListener listener) {
        stopObserving();

        // A Handler built with no arguments binds to the calling thread's Looper, so
        // startObserving must run on a Looper thread, and onChange and the listener then run on
        // that thread.
        Handler handler = new Handler();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        observer = new StreamVolumeObserver(handler, audioManager, streamType, listener);
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
    }

    public void stopObserving() {
        if (null == observer) {
            return;
        }

        context.getContentResolver().unregisterContentObserver(observer);
        observer = null;
    }

    private static class StreamVolumeObserver extends ContentObserver {
        private final AudioManager audioManager;
        private final int streamType;
        private final VolumeListener listener;
        private int lastVolume;

        public StreamVolumeObserver(Handler handler, AudioManager audioManager, int streamType, VolumeListener listener) {
            super(handler);
            this.audioManager = audioManager;
            this.streamType = streamType;
            this.listener = listener;
            // The baseline is read here, so the first callback fires only once the volume differs
            // from its value when observing started.
            lastVolume = audioManager.getStreamVolume(streamType);
        }

        @Override
        public void onChange(boolean selfChange) {
            int currentVolume = audioManager.getStreamVolume(streamType);
            // Any settings change triggers onChange, so unchanged volumes are filtered out: at
            // volume 5 an unrelated setting change does nothing, while a rise to 6 calls the
            // listener with 6.
            if (currentVolume == lastVolume) {
                return;
            }
            lastVolume = currentVolume;
            listener.onVolumeChanged(streamType, currentVolume);
        }
    }
}
