/*
 * Answers audio questions for the running device: fixed AudioManager mode numbers, call and music
 * volumes read from the application config, and checks on model, manufacturer, CPU architecture
 * and proximity sensor name. One shared instance is made on the first getInstance call. init must
 * run with a Context before getCurrentMode, getCallVolume or getMusicVolume look past their
 * fallbacks of 0 and 100. Several getters hold the engine's CLock for their whole body and release
 * it in finally, so they wait while another thread holds that lock.
 */
package audio.control;

import GarleLin.CLock;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import logging.DebugLog;
import logging.Logger;
import shared.MobileVoip.MobileApplication;

public class AudioDeviceProfile
{
  private static AudioDeviceProfile instance = null;

  private Context context = null;
  private AudioManager audioManager = null;

  /**
   * Read once when the instance is built and kept in upper case, so later checks compare against
   * upper-case text.
   */
  private String deviceModel = Build.MODEL.toUpperCase();
  private String deviceManufacturer = Build.MANUFACTURER.toUpperCase();

  public static AudioDeviceProfile getInstance()
  {
    if (instance == null) {
      instance = new AudioDeviceProfile();
    }
    return instance;
  }

  public static boolean isBlacklistedModel()
  {
    DebugLog.begin();
    try
    {
      String model = Build.MODEL;

      // Each check is a substring test on the upper-cased model, so "GT-P75" matches both
      // "GT-P7500" and "GT-P7510", and a lower-case model string still matches.
      if ((model.toUpperCase().contains("GT-I9100")) || (model.toUpperCase().contains("SPH-D700")) || (model.toUpperCase().contains("SGH-I897")) || (model.toUpperCase().contains("SGH-T959")) || (model.toUpperCase().contains("SCH-I500")) || (model.toUpperCase().contains("SCH-I400")) || (model.toUpperCase().contains("NEXUS S")) || (model.toUpperCase().contains("GALAXY NEXUS")) || (model.toUpperCase().contains("GT-P1000")) || (model.toUpperCase().contains("GT-S5300")) || (model.toUpperCase().contains("GT-I5800")) || (model.toUpperCase().contains("GT-P75")))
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

  // Queries the SCO state but always reports false
  public boolean isBluetoothScoOn2()
  {
    AudioManager m = (AudioManager)MobileApplication.instance.getBaseContext().getSystemService(Context.AUDIO_SERVICE);

    m.isBluetoothScoOn();
    return false;
  }

  /**
   * Without this call audioManager stays null, and the mode and volume getters return their
   * fallbacks.
   */
  public void init(Context context)
  {
    this.context = context;
    this.audioManager = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE));
  }

  public boolean isModeSupported()
  {
    DebugLog.begin();
    DebugLog.end();

    return true;
  }

  public boolean isCommunicationModeSupported()
  {
    DebugLog.begin();
    DebugLog.end();

    return true;
  }

  public int getDefaultMode()
  {
    return 1;
  }

  public int getCurrentMode(boolean isStartCall)
  {
    CLock lock = CLock.getInstance();
    // The lock is taken before the try, so the finally only releases a lock this call actually
    // holds.
    lock.myLock();

    DebugLog.begin();
    try
    {
      if (this.audioManager == null) {
        return 0;
      }

      return this.audioManager.getMode();
    }
    finally
    {
      DebugLog.end();
      lock.myUnlock();
    }
  }

  public int getCallMode()
  {
    CLock lock = CLock.getInstance();
    lock.myLock();

    DebugLog.begin();
    try
    {
      DebugLog.trace(this.context, "getAudioManagerModeForCall() New AudioMode{AudioManager.MODE_IN_COMMUNICATION}");

      return 3;
    }
    finally
    {
      DebugLog.end();
      lock.myUnlock();
    }
  }

  public int getRingingMode()
  {
    return 1;
  }

  public int getCallVolume()
  {
    int defaultMaxVolume = 100;

    if (this.audioManager != null)
    {
      // The stored value is used only once init has set audioManager. Before that, a stored 80 is
      // ignored and 100 is returned.
      defaultMaxVolume = MobileApplication.instance.configStorage.getGeneralInt("AppStreamCallVolume", 100);
    }
    return defaultMaxVolume;
  }

  public int getMusicVolume()
  {
    int defaultMaxVolume = 100;

    if (this.audioManager != null)
    {
      defaultMaxVolume = MobileApplication.instance.configStorage.getGeneralInt("AppStreamMusicVolume", 100);
    }
    return defaultMaxVolume;
  }

  public int getMaxMicGain()
  {
    CLock lock = CLock.getInstance();
    lock.myLock();

    DebugLog.begin();
    try
    {
      return 100;
    }
    finally
    {
      DebugLog.end();
      lock.myUnlock();
    }
  }

  public int getMaxSpeakerVolume()
  {
    CLock lock = CLock.getInstance();
    lock.myLock();

    DebugLog.begin();
    try
    {
      return 100;
    }
    finally
    {
      DebugLog.end();
      lock.myUnlock();
    }
  }

  public int getMinVolume()
  {
    CLock lock = CLock.getInstance();
    lock.myLock();

    DebugLog.begin();
    try
    {
      return 0;
    }
    finally
    {
      DebugLog.end();
      lock.myUnlock();
    }
  }

  public boolean isSpeakerOn()
  {
    CLock lock = CLock.getInstance();
    lock.myLock();

    DebugLog.begin();
    try
    {
      return false;
    }
    finally
    {
      DebugLog.end();
      lock.myUnlock();
    }
  }

  public boolean isHtcDevice()
  {
    CLock lock = CLock.getInstance();
    lock.myLock();

    DebugLog.begin();
    try
    {
      // Both tests are substring checks on the manufacturer, so a manufacturer containing "SC6820"
      // also counts as true here.
      if (this.deviceManufacturer.toUpperCase().contains("HTC"))
      {
        return true;
      }

      if (this.deviceManufacturer.toUpperCase().contains("SC6820"))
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

  public int getSpeakerMode()
  {
    DebugLog.begin();
    DebugLog.end();

    return 2;
  }

  public int detectAudioMethod()
  {
    DebugLog.begin();
    int method = 0;
    try
    {
      // os.arch is upper-cased first. "i686" gives method 1, and any other value, such as
      // "aarch64", gives 0.
      String cpuInfo = System.getProperty("os.arch").toUpperCase();

      if (cpuInfo.contains("I686"))
      {
        method = 1;
      }
      Logger.log("DEVICE_DEF", "> getPreferredAudioMethod: " + method);

      return method;
    }
    finally
    {
      DebugLog.end();
    }
  }

  public int getProximitySensorType(String name)
  {
    DebugLog.begin();
    try
    {
      // String.matches needs the whole name to match the pattern, so "GP2AP" matches only that
      // exact name and not "GP2AP002". Only these two names give 1, and every other name gives 0.
      if (name.matches("GP2AP"))
      {
        return 1;
      }

      if (name.matches("APDS9900"))
      {
        return 1;
      }

      return 0;
    }
    finally
    {
      DebugLog.end();
    }
  }

  /**
   * No device is known to need the app to overrule the system volume control.
   */
  public boolean overruleVolumeControl()
  {
    return false;
  }
}
