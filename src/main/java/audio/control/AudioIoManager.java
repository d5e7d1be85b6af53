package audio.control;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.content.Context;

import audiothreads.MicStopListener;
import audiothreads.MicThread;
import audiothreads.SpeakerStopListener;
import audiothreads.SpeakerThread;
import app.common.AppCommunicationControl;
import logging.DebugLog;
import logging.Logger;
import app.core.CrashLogger;
import shared.MobileVoip.MobileApplication;

/**
 * Owns one microphone thread and one speaker thread, each driven by its own IoState. Both threads
 * report back through the stop listeners, and Media is told Java audio stopped only after both
 * directions are down. The states and flags are read and changed under the engine's CLock, so the
 * threads' stop reports and start/stop from other threads take turns, and a thread that fails at
 * once reports only after start() has marked its direction running.
 */
public class AudioIoManager
  implements SpeakerStopListener, MicStopListener
{
  /**
   * Lazily created, with no synchronization in getInstance, so the first call should happen from a
   * single thread.
   */
  private static AudioIoManager instance = null;

  MicThread micThread;
  SpeakerThread speakerThread;
  int micRate;
  int speakerRate;
  IoState micState = IoState.stateIdle;
  IoState speakerState = IoState.stateIdle;

  Context context = null;

  /**
   * Both flags start true so that a stop callback arriving before any start still counts that
   * direction as already stopped.
   */
  private boolean playerStopped = true;
  private boolean recorderStopped = true;

  private boolean errorOccurred = false;
  private String errorMessage = "";

  private AudioIoManager()
  {
  }

  public static AudioIoManager getInstance()
  {
    if (instance == null)
    {
      instance = new AudioIoManager();
    }
    return instance;
  }

  /**
   * Stops both directions and clears the current caller. It runs only when a thread that was still
   * marked running reports an error, not on a stop that was requested.
   */
  private void reportSpeakerMicError(String sError)
  {
    CrashLogger.log(getClass().getName() + ".speakerMicErrorOccuredWhileRunning() > Failed to initialize audiotrack. You can not hear the other party. (" + sError + ")");

    Logger.logError("MICSPEAKER", "[" + getClass().getName() + "] > speakerMicErrorOccuredWhileRunning()");

    stop();

    AppCommunicationControl phone = MobileApplication.instance.callListener;

    if (phone != null)
    {
      phone.setCurrentCall("", null);
    }
  }

  @Override
  public void ISpeakerThread_Stopped(boolean errorOccured, String error)
  {
    CLock.getInstance().myLock();
    try
    {
      Logger.log("MICSPEAKER", "[" + getClass().getName() + "] > ISpeakerThread_Stopped() -> m_bRecorderStopped: " + recorderStopped + ", errorOccured: " + errorOccured + ", error: " + error);

      if (errorOccured)
      {
        // The error flag is sticky until the next start(), so a failure in either direction reaches
        // the final JavaAudioStopped report.
        this.errorOccurred = errorOccured;
        // The first error's message is kept, so a later error in the other direction does not
        // overwrite it.
        if (errorMessage.isEmpty())
        {
          errorMessage = error;
        }
      }

      playerStopped = true;

      // Java audio is reported as stopped only once both directions have stopped
      if (recorderStopped)
      {
        // JavaAudioStopped is called under the shared CLock, the same lock the settings classes
        // take.
        CLock lock = CLock.getInstance();
        lock.myLock();
        DebugLog.begin();
        try
        {
          Logger.log("MICSPEAKER", "[" + getClass().getName() + "] > ISpeakerThread_Stopped() -> stop Java Audio!");
          Media.getInstance().JavaAudioStopped(this.errorOccurred, this.errorMessage);
        }
        finally
        {
          DebugLog.end();
          lock.myUnlock();
        }
      }

      // The state is checked after the stop report. A stoppingStarting restart counts its direction
      // as running again, so JavaAudioStopped waits for the new thread.
      switch (speakerState)
      {
      case stateIdle:
        break;
      case stateRunning:
        if (errorOccured)
        {
          reportSpeakerMicError(error);
        }
        speakerState = IoState.stateIdle;
        break;
      case stateStopping:
        speakerState = IoState.stateIdle;
        break;
      // A start() arrived while the old thread was stopping. The replacement thread is created here
      // with the rate stored by start(), because only now has the old one finished.
      case stateStoppingStarting:
        Logger.log("MICSPEAKER", "[" + getClass().getName() + "] > ISpeakerThread_Stopped() -> create CSpeakerThread (r248) m_eMySpkState: stateStoppingStarting");
        speakerThread = new SpeakerThread(speakerRate, context, this);
        Thread cThread = new Thread(speakerThread);

        Logger.log("MICSPEAKER", "[" + getClass().getName() + "] > ISpeakerThread_Stopped() -> start new Speaker thread!, m_cSpeakerThread: " + speakerThread + "(" + cThread + ")");

        // As in start(): the stop pairing waits for the restarted direction.
        playerStopped = false;
        cThread.start();
        speakerState = IoState.stateRunning;
      }
    }
    finally
    {
      CLock.getInstance().myUnlock();
    }
  }

  @Override
  public void IMicThread_Stopped(boolean errorOccured, String error)
  {
    CLock.getInstance().myLock();
    try
    {
      Logger.log("MICSPEAKER", "[" + getClass().getName() + "] > IMicThread_Stopped() -> m_bPlayerStopped: " + playerStopped + ", errorOccured: " + errorOccured + ", error: " + error);

      // Mirror of the speaker path: the error is sticky, and the first error's message is kept.
      if (errorOccured)
      {
        this.errorOccurred = errorOccured;
        if (errorMessage.isEmpty())
        {
          errorMessage = error;
        }
      }

      recorderStopped = true;

      // Java audio is reported as stopped only once both directions have stopped
      if (playerStopped)
      {
        CLock lock = CLock.getInstance();
        lock.myLock();
        DebugLog.begin();
        try
        {
          Logger.log("MICSPEAKER", "[" + getClass().getName() + "] > IMicThread_Stopped() -> stop Java Audio! (m_eMyMicState: " + micState + ")");
          Media.getInstance().JavaAudioStopped(this.errorOccurred, this.errorMessage);
        }
        finally
        {
          DebugLog.end();
          lock.myUnlock();
        }
      }

      // Same transitions as the speaker switch. A restart is deferred to this callback whenever
      // start() was seen during stateStopping.
      switch (micState)
      {
      case stateIdle:
        break;
      case stateRunning:
        if (errorOccured)
        {
          reportSpeakerMicError(error);
        }
        micState = IoState.stateIdle;
        break;
      case stateStopping:
        micState = IoState.stateIdle;
        break;
      // Uses micRate saved by start(). The micRate field is otherwise never set, so the restart
      // relies on start() having stored it.
      case stateStoppingStarting:
        Logger.log("MICSPEAKER", "[" + getClass().getName() + "] > Start() -> create CMicThread (m_eMyMicState: stateStoppingStarting");
        micThread = new MicThread(micRate, context, this);
        Thread cThread = new Thread(micThread);

        Logger.log("MICSPEAKER", "[" + getClass().getName() + "] > IMicThread_Stopped() -> start new Microphone thread!, m_cMicThread: " + micThread + "(" + cThread + ")");

        recorderStopped = false;
        cThread.start();
        micState = IoState.stateRunning;
      }
    }
    finally
    {
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Clears the error state for the new session. A direction that is still stopping is queued for
   * restart instead of starting a second thread alongside the first.
   */
  public void start(int micRate, int speakerRate, Context context)
  {
    CLock.getInstance().myLock();
    try
    {
      this.context = context;
      errorOccurred = false;
      errorMessage = "";

      switch (micState)
      {
      case stateIdle:
        Logger.log("MICSPEAKER", "[" + getClass().getName() + "] > Start() -> create CMicThread (state: stateIdle)");
        // The rate is passed straight through here and not stored in micRate. Only the stopping path
        // saves it for a deferred restart.
        micThread = new MicThread(micRate, context, this);
        Thread cThread = new Thread(micThread);

        Logger.log("MICSPEAKER", "[" + getClass().getName() + "] > Start() -> start Microphone thread, m_cMicThread: " + micThread + ", cThread: " + cThread);
        cThread.start();
        micState = IoState.stateRunning;
        // Cleared only on a fresh start, so the pairing in the stop callbacks waits for this
        // direction.
        recorderStopped = false;
        break;
      case stateRunning:
        break;
      // Starting now would run two recorders at once, so the new rate is stored and the restart
      // happens in IMicThread_Stopped.
      case stateStopping:
        // the thread is restarted once the running one reports it has stopped
        this.micRate = micRate;
        micState = IoState.stateStoppingStarting;
        break;
      case stateStoppingStarting:
      }

      switch (speakerState)
      {
      case stateIdle:
        Logger.log("MICSPEAKER", "[" + getClass().getName() + "] > Start() -> create CSpeakerThread (r92)");
        speakerThread = new SpeakerThread(speakerRate, this.context, this);
        Thread cThread = new Thread(speakerThread);

        Logger.log("MICSPEAKER", "[" + getClass().getName() + "] > Start() -> start Speaker thread - m_cSpeakerThread: " + speakerThread + "(" + cThread + ")");
        cThread.start();
        speakerState = IoState.stateRunning;
        playerStopped = false;
        break;
      case stateRunning:
        break;
      case stateStopping:
        this.speakerRate = speakerRate;
        speakerState = IoState.stateStoppingStarting;
        break;
      case stateStoppingStarting:
      }
    }
    finally
    {
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Asks running threads to stop. The states become idle only when the threads call back, so a
   * stop during stoppingStarting cancels the pending restart.
   */
  public void stop()
  {
    CLock.getInstance().myLock();
    try
    {
      switch (micState)
      {
      case stateIdle:
        break;
      case stateRunning:
        Logger.log("MICSPEAKER", "[" + getClass().getName() + "] > Stop() -> stop Microphone thread, m_cMicThread: " + micThread);
        micThread.requestStop();
        micState = IoState.stateStopping;
        break;
      case stateStopping:
        break;
      case stateStoppingStarting:
        // Cancels the queued restart. The old thread is already stopping, so no new requestStop is
        // sent.
        micState = IoState.stateStopping;
      }

      switch (speakerState)
      {
      case stateIdle:
        break;
      case stateRunning:
        Logger.log("MICSPEAKER", "[" + getClass().getName() + "] > Stop() -> stop Speaker thread, m_cSpeakerThread: " + speakerThread);
        speakerThread.requestStop();
        speakerState = IoState.stateStopping;
        break;
      case stateStopping:
      case stateStoppingStarting:
        speakerState = IoState.stateStopping;
      }
    }
    finally
    {
      CLock.getInstance().myUnlock();
    }
  }

  enum IoState
  {
    stateIdle, stateRunning, stateStopping, stateStoppingStarting;
  }
}
