package audiothreads;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import audio.control.AudioSettings;
import logging.Logger;

/**
 * Records the microphone (16-bit mono PCM) for a call on its own thread until requestStop, then
 * releases it and tells the listener, with the error if it could not be opened or read. A rate
 * below 8000 Hz is no sample rate: the microphone then runs at 16 kHz or 8 kHz, as the audio
 * settings choose. The engine has no member that takes the samples, so they are not handed on.
 */
public class MicThread implements Runnable
{
  private final int sampleRate;
  private final MicStopListener listener;
  /**
   * Volatile, so a stop set on another thread is seen here; it is checked once per read.
   */
  private volatile boolean stopRequested = false;

  public MicThread(int rate, Context context, MicStopListener listener)
  {
    // A rate of 8000 Hz or more is kept as given. Anything lower, zero and negative included, lets
    // the settings pick 16 or 8 kHz.
    this.sampleRate = rate >= 8000 ? rate : (AudioSettings.getInstance().is16kHzMicrophone() ? 16000 : 8000);
    this.listener = listener;
  }

  public void requestStop()
  {
    stopRequested = true;
  }

  @Override
  public void run()
  {
    boolean errorOccured = false;
    String error = "";
    AudioRecord recorder = null;
    try
    {
      int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      // getMinBufferSize returns a negative error code for a rate or format the device does not
      // support.
      if (minBufferSize <= 0)
      {
        throw new IllegalStateException("Microphone does not record at " + sampleRate + " Hz");
      }
      recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
      if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
      {
        throw new IllegalStateException("Microphone could not be opened");
      }
      recorder.startRecording();
      Logger.log("MICSPEAKER", "[MicThread] recording at " + sampleRate + " Hz");

      // 20 ms per read
      short[] frame = new short[sampleRate / 50];
      // At 16000 Hz a frame is 320 samples, and at 8000 Hz it is 160. A stop is noticed within one
      // read.
      while (!stopRequested)
      {
        int read = recorder.read(frame, 0, frame.length);
        // Only a negative count is an error code. A read of zero is accepted and the loop goes on.
        if (read < 0)
        {
          throw new IllegalStateException("Microphone read failed (" + read + ")");
        }
      }
    }
    catch (RuntimeException e)
    {
      errorOccured = true;
      // Some exceptions carry no message; toString then gives at least the class name.
      error = e.getMessage() != null ? e.getMessage() : e.toString();
      Logger.logError("MICSPEAKER", "[MicThread] " + error);
    }
    finally
    {
      if (recorder != null)
      {
        // startRecording may have thrown or never run, so stop is only called while recording.
        if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
        {
          recorder.stop();
        }
        recorder.release();
      }
    }
    // Reached after release, whether the loop ended by a stop or a RuntimeException.
    listener.IMicThread_Stopped(errorOccured, error);
  }
}
