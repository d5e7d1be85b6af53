/*
 * Implements the media engine's IMedia callbacks and keeps the user's speaker and mute choices in
 * a MediaState. When the engine switches audio method, or starts audio input and output while
 * routing is active, the stored speaker and mute settings are applied again and a Bluetooth
 * routing request is broadcast. Playout quality numbers are mapped to localized network and call
 * quality strings and broadcast. The context and session controller come through setters and must
 * be set before the callbacks that use them run.
 */
package app.common;

import GarleLin.CLock;
import GarleLin.Media.IMedia;
import GarleLin.Media.Media;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import solredor.Frynga.R;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;
import logging.DebugLog;
import logging.Logger;
import audio.control.AudioIoManager;
import audio.control.AudioSettings;

public class MediaControl implements IMedia {

    // Keeps only the 10 most recent measurement results.
    private class MeasurementHistory extends ArrayList {

        public MeasurementHistory() {
            super();
            // The history is seeded with the last stored result, or the stored default when none
            // was saved.
            String last = MobileApplication.instance.configStorage.getGeneralString("LastMicrophoneMeasurementResult", "");
            addMeasurement(last);
        }

        public boolean addMeasurement(String iMeasurement) {
            // Below 10 entries it appends; otherwise it drops the oldest (index 0) first, so an
            // 11th add leaves entries 2 through 11.
            if (this.size() < 10)
                return super.add(iMeasurement);
            else {
                this.remove(0);
                return super.add(iMeasurement);
            }
        }

        @Override
        public boolean add(Object e) {
            // Plain add goes through addMeasurement so the cap still holds; a non-String argument
            // fails the cast with ClassCastException.
            return addMeasurement((String) e);
        }
    }

    /**
     * Set when the engine reports an audio method switch and cleared when audio stops; while it is
     * set, starting audio reapplies settings and requests Bluetooth routing.
     */
    private boolean routingActive = false;

    private Context context;
    private MediaState state;
    private MediaSessionController sessionController;

    MeasurementHistory measurementHistory = new MeasurementHistory();

    public MediaControl(Context context) {
        // The context the callbacks use is supplied by setContext.
        state = new MediaState();
    }

    public void reset() {
    }

    // Setters
    public void setNetworkState(MediaSessionController iSessionController) {
        sessionController = iSessionController;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    // ==================================================================================
    @Override
    public void IMediaAudioMethodSwitched(int iMethod) {
        DebugLog.enter();
        try {
            DebugLog.trace(this, "IMediaAudioMethodSwitched - iMethod=%d", iMethod);
            routingActive = true;

            // The stored speaker and mute choices are reapplied so they carry over to the new
            // audio method.
            setSpeakerOn(state.speakerOn);

            setMicrophoneMuted(state.microphoneMuted);

            // Echo canceller mode 1 is used for every method except 1, which gets mode 0.
            if (iMethod != 1) {
                AudioSettings.getInstance().setEchoCancellerMode(1);
            } else {
                AudioSettings.getInstance().setEchoCancellerMode(0);
            }

            Intent intent = new Intent(
                    "finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST");
            context.sendBroadcast(intent);
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public void IMediaStartMicrophoneAndSpeaker(int iChannelId, int iSessionId,
                                                boolean iUseUnreliableUdpBuffer) {

        int api = Build.VERSION.SDK_INT;
        // maxApi appears only in the trace message.
        int maxApi = 23;

        DebugLog.trace(this, "IMediaStartMicrophoneAndSpeaker api: " + api
                + ", max api: " + maxApi);
        // From Android 6.0 (M) on, audio does not start without the runtime RECORD_AUDIO
        // permission; the check is skipped when no context is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context != null) {
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                    // App misses permission.
                    Logger.error("PERMISSION", "[" + getClass().getName()
                            + "] IMediaStartMicrophoneAndSpeaker() -> "
                            + "We've not been granted the "

                            + "RECORD_AUDIO" + " permission");
                    return;
                }
            }
        }

        // Only when routing is already active does the start also broadcast the routing request
        // and reapply speaker and mute.
        AudioIoManager.getInstance().start(iChannelId, iSessionId, context);
        if (routingActive) {
            Intent intent = new Intent(
                    "finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST");
            context.sendBroadcast(intent);
            setSpeakerOn(state.speakerOn);
            setMicrophoneMuted(state.microphoneMuted);

        }

    }

    @Override
    public void IMediaStopMicrophoneAndSpeaker() {
        DebugLog.trace(this, "IMediaStopMicrophoneAndSpeaker");
        AudioIoManager.getInstance().stop();
        routingActive = false;
    }

    @Override
    public void IMediaStreamPlayoutQuality(int iQuality) {
        DebugLog.trace(this, "IMediaStreamPlayoutQuality - iQuality=%d", iQuality);
        String networkQuality = "";
        String callQuality = "";
        // 0–4 map to poor, 5–6 to fair, 7–9 to good, 10 to excellent, and anything else (including
        // -1 and 255) to unknown with an empty call quality. Example: 3 on a cellular connection
        // gives the poor network string and the switch-to-Wi-Fi prompt.
        switch (iQuality) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                networkQuality = context.getResources().getString(
                        R.string.AppMediaControl_NetworkQualityPoor);
                // sessionController must already be set through setNetworkState.
                switch (sessionController.getConnectionType()) {
                    case connectionTypeCellular:
                        callQuality = context.getResources().getString(
                                R.string.AppMediaControl_AskToSwitchToWifi);
                        break;
                    default:
                        callQuality = context.getResources().getString(
                                R.string.AppMediaControl_CallQualityPoor);
                        break;
                }
                break;
            case 5:
            case 6:
                networkQuality = context.getResources().getString(
                        R.string.AppMediaControl_NetworkQualityFair);
                callQuality = context.getResources().getString(
                        R.string.AppMediaControl_CallQualityFair);
                break;
            case 7:
            case 8:
            case 9:
                networkQuality = context.getResources().getString(
                        R.string.AppMediaControl_NetworkQualityGood);
                callQuality = context.getResources().getString(
                        R.string.AppMediaControl_CallQualityGood);
                break;
            case 10:
                networkQuality = context.getResources().getString(
                        R.string.AppMediaControl_NetworkQualityExcellent);
                callQuality = context.getResources().getString(
                        R.string.AppMediaControl_CallQualityExcellent);
                break;
            case -1:
            case 255:
            default:
                networkQuality = context.getResources().getString(
                        R.string.AppMediaControl_NetworkQualityUnknown);
                callQuality = "";
                break;
        }

        Intent intent = new Intent("finerae.MobileVoip.BroadcastId.QUALITY");
        intent.putExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING", networkQuality);
        intent.putExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING", callQuality);
        // The raw number is sent along with the two strings.
        intent.putExtra("solredor.MobileVoip.Value.QUALITY_INT", iQuality);
        context.sendBroadcast(intent);
    }

    //-------------------------------- GETTER -------------------------//

    public MediaState getMediaState()
    {
        return state;
    }
    //-----------------------------------------------------------------//

    public void toggleMicrophoneMute() {
        // The read and flip of the mute state happen while the CLock lock is held.
        CLock.getInstance().myLock();

        setMicrophoneMuted(!state.microphoneMuted);

        CLock.getInstance().myUnlock();
    }

    public void toggleSpeaker(){
        setSpeakerOn(!state.speakerOn);
    }

    public void setMicrophoneMuted(boolean enable)
    {
        // The state is updated before the engine is told, and this stored value is what gets
        // reapplied on route changes.
        state.microphoneMuted = enable;

        Media.getInstance().MuteMicrophone(enable);
    }

    public void setSpeakerOn(boolean enable)
    {
        state.speakerOn = enable;

        // The speaker choice goes to AudioSettings, while mute goes to the Media engine.
        AudioSettings.getInstance().applySpeakerPhoneMode(state.speakerOn);
    }
}
