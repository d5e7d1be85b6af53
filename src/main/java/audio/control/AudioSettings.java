package audio.control;

import android.content.Context;
import android.media.AudioManager;

import logging.Logger;
import shared.MobileVoip.MobileApplication;

/**
 * Wraps the system AudioManager for calls: audio mode, speaker phone, microphone mute, the mode
 * while ringing, and the stream calls play on. The microphone gain, speaker volume and their boosts
 * chosen on the volume screen are kept as the user's overrides, which AudioSettings2 reads back.
 */
public class AudioSettings
{
  private static AudioSettings instance = null;

  private AudioManager audioManager = null;

  /**
   * The mode in use before startRingingMode, restored by stopRingingMode; only while ringing.
   */
  private int modeBeforeRinging = AudioManager.MODE_NORMAL;
  private boolean ringing = false;

  private AudioSettings()
  {
  }

  public static AudioSettings getInstance()
  {
    if (instance == null)
    {
      instance = new AudioSettings();
    }
    return instance;
  }

  public void init(Context context)
  {
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  }

  public void setAudioMode(int mode, boolean bSpeakerPhone)
  {
    Logger.debug("AUDIO", "[AudioSettings::setAudioMode()] mode: " + mode + ", speaker phone: " + bSpeakerPhone);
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
    return Math.min(100, AudioSettings2.getInstance().getSpeakerVolumePercentage(true));
  }

  public void setMicrophoneVolume(int gainPercentage)
  {
    MobileApplication.instance.configStorage.setOverrideInt("MicrophoneGainPercentage", gainPercentage);
  }

  public void setSpeakerVolume(int volumePercentage)
  {
    MobileApplication.instance.configStorage.setOverrideInt("SpeakerVolumePercentage", volumePercentage);
  }

  public void setMicBoost(boolean bBoost)
  {
    MobileApplication.instance.configStorage.setOverrideInt("BoostMicrophoneVolume", bBoost ? 1 : 0);
  }

  public void setSpeakerBoost(boolean bBoost)
  {
    MobileApplication.instance.configStorage.setOverrideInt("BoostSpeakerVolume", bBoost ? 1 : 0);
  }

  public void startRingingMode(Context context)
  {
    AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    if (!ringing)
    {
      modeBeforeRinging = manager.getMode();
      ringing = true;
    }
    manager.setMode(AudioSettings2.getInstance().getRingingModeSetting());
  }

  public void stopRingingMode(Context context)
  {
    if (ringing)
    {
      AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      manager.setMode(modeBeforeRinging);
      ringing = false;
    }
  }
}
