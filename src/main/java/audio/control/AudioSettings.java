package audio.control;

import GarleLin.CLock;

import android.content.Context;
import android.hardware.SensorEvent;
import android.media.AudioManager;

import app.common.FeatureFlags;
import solredor.Frynga.R;
import logging.DebugLog;
import logging.Logger;
import app.core.CrashLogger;
import shared.MobileVoip.AppDiagnostics;
import shared.MobileVoip.MobileApplication;

import java.util.Locale;

/**
 * Wraps the system AudioManager for calls: audio mode, speaker phone, microphone mute, the mode
 * while ringing, and the stream calls play on. The microphone gain, speaker volume and their boosts
 * chosen on the volume screen are kept as the user's overrides.
 *
 * Each getter takes the device default from AudioDeviceProfile, replaces it with a stored config
 * value when one exists, and for some settings applies an override on top. Most calls run under
 * CLock.
 */
public class AudioSettings {
    private static AudioSettings instance = null;

    /**
     * Null until init. Until then the mode, speaker, mute and Samsung fix calls do nothing.
     */
    private AudioManager audioManager = null;

    /**
     * The mode in use before startRingingMode, restored by stopRingingMode; only while ringing.
     */
    private int modeBeforeRinging = AudioManager.MODE_NORMAL;
    /**
     * Only the first start saves the mode, so a repeated start does not save the ringing mode as
     * the one to restore.
     */
    private boolean ringing = false;

    private AudioSettings() {
    }

    public static AudioSettings getInstance() {
        if (instance == null) {
            instance = new AudioSettings();
        }
        return instance;
    }

    /**
     * The AudioManager mode that startRingingMode sets.
     */
    public int getRingingModeSetting()
    {
        CLock lock = CLock.getInstance();
        lock.myLock();
        DebugLog.begin();
        try
        {
            int defaultValue = AudioDeviceProfile.getInstance().getDefaultMode();
            // A stored config value wins over the device default of 1.
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("AudioManagerForRinging", defaultValue);
            DebugLog.trace(this, "defaultValue: %d", defaultValue);

            return defaultValue;
        }
        finally
        {
            DebugLog.end();
            lock.myUnlock();
        }
    }

    public void applySpeakerPhoneMode(boolean bSpeakerPhoneOn)
    {
        CLock lock = CLock.getInstance();
        lock.myLock();
      
        DebugLog.begin();
        try
        {
            int defaultValue = AudioDeviceProfile.getInstance().getCallMode();
            // This uses a different key from applyCallMode's "AudioManagerForCall". Both fall back
            // to getCallMode.
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("AudioManagerForSpeakerPhone", defaultValue);
            DebugLog.trace(this, "defaultValue: %d", defaultValue);

            // The mode is applied before the speaker-phone and mute changes. The true flag is
            // passed to setAudioMode here, while applyCallMode passes false.
            AudioSettings.getInstance().setAudioMode(defaultValue, true);
            AudioSettings.getInstance().setSpeakerphoneOn(bSpeakerPhoneOn);
            // The microphone is unmuted whatever its state was before.
            AudioSettings.getInstance().setMicrophoneMute(false);
        }
        finally
        {
            DebugLog.end();
            lock.myUnlock();
        }
    }

    public void applyCallMode()
    {
        CLock lock = CLock.getInstance();
        lock.myLock();
        DebugLog.begin();
        try
        {
            int defaultValue = AudioDeviceProfile.getInstance().getCallMode();
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("AudioManagerForCall", defaultValue);

            // The Samsung fix must run before the mode is set. It defaults to on for models in the
            // blacklist.
            if (isSamsungAudioManagerFix())
            {
                AudioSettings.getInstance().applySamsungAudioFix();
            }
            AudioSettings.getInstance().setAudioMode(defaultValue, false);
            AudioSettings.getInstance().setSpeakerphoneOn(false);
            AudioSettings.getInstance().setMicrophoneMute(false);
        }
        finally
        {
            DebugLog.end();
            lock.myUnlock();
        }
    }

    /**
     * With useOverride false, the user's override is ignored and the device or config value is
     * returned.
     */
    public int getMicGainPercentage(boolean useOverride)
    {
        CLock lock = CLock.getInstance();
        lock.myLock();
        DebugLog.begin();
        try
        {
            int defaultValue = AudioDeviceProfile.getInstance().getMaxMicGain();
            // The config key differs from the override key "MicrophoneGainPercentage" that
            // setMicrophoneVolume writes.
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("DefaultMicrophoneGainPercentage", defaultValue);

            if (useOverride) {
                // The override is read with the configured value as its fallback, so the order is:
                // device default, then config, then override. For example, a default of 100 with a
                // stored 80 and no override returns 80.
                defaultValue = MobileApplication.instance.configStorage.getOverrideInt("MicrophoneGainPercentage", defaultValue);
            }
            DebugLog.trace(this, "defaultValue: %d", defaultValue);

            return defaultValue;
        }
        finally
        {
            DebugLog.end();
            lock.myUnlock();
        }
    }

    public int getSpeakerVolumePercentage(boolean useOverride)
    {
        CLock lock = CLock.getInstance();
        lock.myLock();
        DebugLog.begin();
        try
        {
            int defaultValue = AudioDeviceProfile.getInstance().getMaxSpeakerVolume();
            // The config and the override both use "SpeakerVolumePercentage", but they are kept in
            // separate stores.
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("SpeakerVolumePercentage", defaultValue);

            if (useOverride)
            {
                // A stored 90 with an override of 120 returns 120. getVolume caps that at 100.
                defaultValue = MobileApplication.instance.configStorage.getOverrideInt("SpeakerVolumePercentage", defaultValue);
            }
            DebugLog.trace(this, "defaultValue: %d", defaultValue);

            return defaultValue;
        }
        finally
        {
            DebugLog.end();
            lock.myUnlock();
        }
    }

    public int getEchoCancellerMode()
    {
        CLock lock = CLock.getInstance();
        lock.myLock();
        DebugLog.begin();
        try
        {
            // The echo canceller mode defaults to the minimum volume value, 0, when nothing is
            // stored.
            int defaultValue = AudioDeviceProfile.getInstance().getMinVolume();
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("EchoCancellerMode", defaultValue);
            DebugLog.trace(this, "defaultValue: %d", defaultValue);

            return defaultValue;
        }
        finally
        {
            DebugLog.end();
            lock.myUnlock();
        }
    }

    public boolean is16kHzMicrophone()
    {
        CLock lock = CLock.getInstance();
        lock.myLock();
        DebugLog.begin();
        try
        {
            // Defaults to 1 when isModeSupported returns true, else 0.
            int defaultValue = AudioDeviceProfile.getInstance().isModeSupported()?1:0;
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("16kHzMicrophone", defaultValue);
            DebugLog.trace(this, "defaultValue: %d", defaultValue);

            // Only exactly 1 counts as enabled. Any other stored number reads as false.
            if (defaultValue == 1)
            {
                return true;
            }

            return false;
        }
        finally
        {
            DebugLog.end();
            lock.myUnlock();
        }
    }

    public boolean isBoostMicVolume(boolean useOverride)
    {
        CLock lock = CLock.getInstance();
        lock.myLock();
        DebugLog.begin();
        try
        {
            // The default is isSpeakerOn, which is always false here, so the boost is enabled only
            // by config or override.
            int defaultValue = AudioDeviceProfile.getInstance().isSpeakerOn() ? 1 : 0;
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("BoostMicrophoneVolume", defaultValue);

            if (useOverride)
            {
                defaultValue = MobileApplication.instance.configStorage.getOverrideInt("BoostMicrophoneVolume", defaultValue);
            }
            DebugLog.trace(this, "defaultValue: %d", defaultValue);

            if (defaultValue == 1)
            {
                return true;
            }

            return false;
        }
        finally
        {
            DebugLog.end();
            lock.myUnlock();
        }
    }

    public boolean isBoostSpeakerVolume(boolean useOverride)
    {
        CLock lock = CLock.getInstance();
        lock.myLock();
        DebugLog.begin();
        try
        {
            // Defaults to 1 when isHtcDevice returns true.
            int defaultValue = AudioDeviceProfile.getInstance().isHtcDevice() ? 1 : 0;
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("BoostSpeakerVolume", defaultValue);

            if (useOverride)
            {
                defaultValue = MobileApplication.instance.configStorage.getOverrideInt("BoostSpeakerVolume", defaultValue);
            }
            DebugLog.trace(this, "defaultValue: %d", defaultValue);

            if (defaultValue == 1)
            {
                return true;
            }

            return false;
        }
        finally
        {
            DebugLog.end();
            lock.myUnlock();
        }
    }

    public boolean isMicRecordingEnabled()
    {
        DebugLog.begin();
        try
        {
            int defaultValue = 0;
            // Read from the general settings, not the phone settings, and without the lock. The
            // default is 0, so recording is off unless stored as 1.
            defaultValue = MobileApplication.instance.configStorage.getGeneralInt("EnableMicRecording", defaultValue);
            DebugLog.trace(this, "defaultValue: %d", defaultValue);

            if (defaultValue == 1)
            {
                return true;
            }

            return false;
        }
        finally
        {
            DebugLog.end();
        }
    }

    public boolean isSrtpEnabled()
    {
        CLock lock = CLock.getInstance();
        lock.myLock();
        DebugLog.begin();
        try
        {
            // Defaults to enabled because isCommunicationModeSupported always returns true.
            int defaultValue = (AudioDeviceProfile.getInstance().isCommunicationModeSupported() ? 1 : 0);
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("EnableSRTP", defaultValue);
            DebugLog.trace(this, "defaultValue: %d", defaultValue);

            if (defaultValue == 1)
            {
                return true;
            }

            return false;
        }
        finally
        {
            DebugLog.end();
            lock.myUnlock();
        }
    }

    /**
     * The stored number is returned as it is, with no range check.
     */
    public int getMaxAudioMethodSwitches()
    {
        CLock lock = CLock.getInstance();
        lock.myLock();
        DebugLog.begin();

        try
        {
            int defaultValue = AudioDeviceProfile.getInstance().getSpeakerMode();
            // The key spelling "MAxAudioMethodSwitches" must match the stored key exactly. The
            // default comes from getSpeakerMode, which is 2.
            return MobileApplication.instance.configStorage.getPhoneInt("MAxAudioMethodSwitches", defaultValue);
        }
        finally
        {
            DebugLog.end();
            lock.myUnlock();
        }
    }

    /**
     * The number that setPreferredAudioMethod stores. There, -1, 0 and 1 have labels.
     */
    public int getPreferredAudioMethod()
    {
        CLock lock = CLock.getInstance();
        lock.myLock();
        DebugLog.begin();
        try
        {
            int defaultValue = AudioDeviceProfile.getInstance().detectAudioMethod();
            return MobileApplication.instance.configStorage.getPhoneInt("PreferredAudioMethod", defaultValue);
        }
        finally
        {
            DebugLog.end();
            lock.myUnlock();
        }
    }

    /**
     * The caller gives the default; no device default is used here.
     */
    public int getAudioFocusRequest(int defaultValue)
    {
        CLock lock = CLock.getInstance();
        lock.myLock();
        DebugLog.begin();
        try
        {
            int nReturn = MobileApplication.instance.configStorage.getPhoneInt("RequestAudioFocus", defaultValue);
            DebugLog.trace(this, "defaultValue: %d", nReturn);

            return nReturn;
        }
        finally
        {
            DebugLog.end();
            lock.myUnlock();
        }
    }

    public boolean isProximityInverted(SensorEvent event)
    {
        CLock lock = CLock.getInstance();
        lock.myLock();
    
        DebugLog.begin();
        try
        {
            // The name comes from the event's sensor. A matching sensor type defaults inversion to
            // on, which a config value can override.
            int defaultValue = AudioDeviceProfile.getInstance().getProximitySensorType(event.sensor.getName());
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("InvertProximitySensorValues", defaultValue);
            DebugLog.trace(this, "defaultValue: %d", defaultValue);

            if (defaultValue == 1)
            {
                return true;
            }

            return false;
        }
        finally
        {
            DebugLog.end();
            lock.myUnlock();
        }
    }

    public boolean isProximitySensorEnabled()
    {
        CLock lock = CLock.getInstance();
        lock.myLock();
        DebugLog.begin();

        try
        {
            // The proximity sensor is enabled unless the config stores a value other than 1.
            int defaultValue = 1;
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("EnableProximitySensor", defaultValue);
            DebugLog.trace(this, "defaultValue: %d", defaultValue);

            // Any stored value other than 1 disables the sensor, including the 0 from
            // setProximitySensorEnabled(false).
            return defaultValue == 1;
        }
        finally
        {
            DebugLog.end();
            lock.myUnlock();
        }
    }

    public void setEchoCancellerMode(int value)
    {
        CLock lock = CLock.getInstance();
        lock.myLock();
        DebugLog.begin();
        try {
            // Stored without a range check. getEchoCancellerMode returns it as it is.
            MobileApplication.instance.configStorage.setPhoneInt("EchoCancellerMode", value);
        }
        finally
        {
            DebugLog.end();
            lock.myUnlock();
        }
    }

    public void setPreferredAudioMethod(int value)
    {
        CLock lock = CLock.getInstance();
        lock.myLock();
        DebugLog.begin();
        try
        {
            DebugLog.trace(this, "setPreferredAudioMethod: %d", value);

            String sAudioMethod = "";

            // Values other than -1, 0 and 1 leave the label empty, but the number is still stored.
            switch (value)
            {
            case -1:
                sAudioMethod = "UnKnown";
                break;
            case 0:
                sAudioMethod = "Java";
                break;
            case 1:
                // Last case, so no break is needed.
                sAudioMethod = "OpenSLES";
            }

            CrashLogger.log(getClass().getName() + ".setPreferredAudioMethod() > use AudioMethod: " + sAudioMethod);

            // Locale.US keeps the log text the same on every device locale.
            AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.Phone, String.format(Locale.US, "SetPreferredAudioMethod ref: %s", new Object[] { sAudioMethod }));

            MobileApplication.instance.configStorage.setPhoneInt("PreferredAudioMethod", value);
            FeatureFlags.FeatureId id = FeatureFlags.FeatureId.display_custom_testscreen;
            // The toast passes 0 and 17, the values of Toast.LENGTH_SHORT and Gravity.CENTER.
            if (MobileApplication.instance.notificationSettings.isEnabled(id))
            {
                // The toast is shown only when the custom test screen feature is enabled, and only
                // after the value has been stored.
                MobileApplication.instance.userAccountListener.showToast(MobileApplication.instance.getResources().getString(R.string.VolumeControlActivity_ToastAudioModeSwitched) + " to: " + sAudioMethod, 0, 17);
            }
        }
        finally
        {
            DebugLog.end();
            lock.myUnlock();
        }
    }

    public void setProximitySensorEnabled(boolean bEnabled)
    {
        CLock lock = CLock.getInstance();
        lock.myLock();
        DebugLog.begin();
        try
        {
            // Stored as 1 or 0, the values isProximitySensorEnabled reads.
            MobileApplication.instance.configStorage.setPhoneInt("EnableProximitySensor", bEnabled ? 1 : 0);
        }
        finally
        {
            DebugLog.end();
            lock.myUnlock();
        }
    }

    public boolean isSamsungAudioManagerFix()
    {
        CLock lock = CLock.getInstance();
        lock.myLock();
        DebugLog.begin();
        try
        {
            int defaultValue = ( AudioDeviceProfile.isBlacklistedModel() )?1:0;
            // The key spelling "UseSpecialSamsungAudioMangerFix" must match the stored key
            // exactly.
            defaultValue = MobileApplication.instance.configStorage.getPhoneInt("UseSpecialSamsungAudioMangerFix", defaultValue);
            DebugLog.trace(this, "defaultValue: %d", defaultValue);
            return defaultValue == 1;
        }
        finally
        {
            DebugLog.end();
            lock.myUnlock();
        }
    }

    /**
     * Must run before the mode, speaker and mute calls can have any effect.
     */
    public void init(Context context)
    {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setAudioMode(int mode, boolean bSpeakerPhone)
    {
        Logger.debug("AUDIO", "[AudioSettings::setAudioMode()] mode: " + mode + ", speaker phone: " + bSpeakerPhone);
        // Only logs before init.
        if (audioManager != null)
        {
            audioManager.setMode(mode);
        }
    }

    public void setSpeakerphoneOn(boolean bOn)
    {
        if (audioManager != null)
        {
            audioManager.setSpeakerphoneOn(bOn);
        }
    }

    public void setMicrophoneMute(boolean bMute)
    {
        if (audioManager != null)
        {
            audioManager.setMicrophoneMute(bMute);
        }
    }

    /**
      * Some Samsung models keep the old audio path unless the mode passes through in-call once before
      * the call mode is set.
      */
    public void applySamsungAudioFix()
    {
        if (audioManager != null)
        {
            // Passes through in-call and leaves the mode at normal. applyCallMode sets the real
            // mode right after.
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
      * Call audio and its volume use the voice-call stream.
      */
    public int getStreamType()
    {
        return AudioManager.STREAM_VOICE_CALL;
    }

    /**
      * The speaker volume in percent (at most 100), as tones are played at.
      */
    public int getVolume()
    {
        // An override of 150 gives 100. Values below 100 pass through unchanged.
        return Math.min(100, getSpeakerVolumePercentage(true));
    }

    public void setMicrophoneVolume(int gainPercentage)
    {
        // Stored without a range check. getMicGainPercentage(true) returns it in place of the
        // config value.
        MobileApplication.instance.configStorage.setOverrideInt("MicrophoneGainPercentage", gainPercentage);
    }

    public void setSpeakerVolume(int volumePercentage)
    {
        MobileApplication.instance.configStorage.setOverrideInt("SpeakerVolumePercentage", volumePercentage);
    }

    public void setMicBoost(boolean bBoost)
    {
        // Stored as 1 or 0. The getters count only 1 as on.
        MobileApplication.instance.configStorage.setOverrideInt("BoostMicrophoneVolume", bBoost ? 1 : 0);
    }

    public void setSpeakerBoost(boolean bBoost)
    {
        MobileApplication.instance.configStorage.setOverrideInt("BoostSpeakerVolume", bBoost ? 1 : 0);
    }

    public void startRingingMode(Context context)
    {
        // Takes its own AudioManager from the context, so this works before init, and it runs
        // without CLock.
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (!ringing)
        {
            modeBeforeRinging = manager.getMode();
            ringing = true;
        }
        // Applied on every call, even when ringing was already on.
        manager.setMode(getRingingModeSetting());
    }

    public void stopRingingMode(Context context)
    {
        // Without an earlier start this does nothing. The saved mode is restored once.
        if (ringing)
        {
            AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            manager.setMode(modeBeforeRinging);
            ringing = false;
        }
    }
}
