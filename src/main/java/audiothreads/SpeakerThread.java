package audiothreads;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;

import audio.control.AudioSettings;
import logging.Logger;

/**
 * Plays call audio (16-bit mono PCM) on the call stream on its own thread until requestStop, then
 * releases the track and tells the listener, with the error if it could not be opened or written.
 * A rate below 8000 Hz is no sample rate: the track then runs at 8 kHz. The engine has no member
 * that hands out received audio, so the track plays silence.
 */
public class SpeakerThread implements Runnable
{
  private final int sampleRate;
  private final SpeakerStopListener listener;
  /**
   * Volatile, so a stop set on another thread is seen here; it is checked once per write.
   */
  private volatile boolean stopRequested = false;

  public SpeakerThread(int rate, Context context, SpeakerStopListener listener)
  {
    // No setting is consulted here, unlike the microphone. Anything below 8000 Hz, zero and
    // negative included, becomes 8000 Hz.
    this.sampleRate = rate >= 8000 ? rate : 8000;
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
    AudioTrack track = null;
    try
    {
      int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
      if (minBufferSize <= 0)
      {
        throw new IllegalStateException("Speaker does not play at " + sampleRate + " Hz");
      }
      // The stream type comes from the audio settings, so the track plays on whichever stream they
      // name.
      track = new AudioTrack(AudioSettings.getInstance().getStreamType(), sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2, AudioTrack.MODE_STREAM);
      if (track.getState() != AudioTrack.STATE_INITIALIZED)
      {
        throw new IllegalStateException("Speaker could not be opened");
      }
      track.play();
      Logger.log("MICSPEAKER", "[SpeakerThread] playing at " + sampleRate + " Hz");

      // 20 ms per write
      short[] frame = new short[sampleRate / 50];
      // The frame is never filled, so each write queues 20 ms of silence: 160 zero samples at 8000
      // Hz. The blocking write paces the loop.
      while (!stopRequested)
      {
        int written = track.write(frame, 0, frame.length);
        // Only a negative count is an error code.
        if (written < 0)
        {
          throw new IllegalStateException("Speaker write failed (" + written + ")");
        }
      }
    }
    catch (RuntimeException e)
    {
      errorOccured = true;
      error = e.getMessage() != null ? e.getMessage() : e.toString();
      Logger.logError("MICSPEAKER", "[SpeakerThread] " + error);
    }
    finally
    {
      if (track != null)
      {
        // play may have thrown or never run, so stop is only called while playing.
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
        {
          track.stop();
        }
        track.release();
      }
    }
    // Reached after release, whether the loop ended by a stop or a RuntimeException.
    listener.ISpeakerThread_Stopped(errorOccured, error);
  }
}
