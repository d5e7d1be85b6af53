package audiothreads;

/**
 * Told once when a SpeakerThread has stopped, with the error that stopped it, if any.
 */
public interface SpeakerStopListener
{
  /**
   * Called on the playback thread after release; error is empty unless errorOccured.
   */
  void ISpeakerThread_Stopped(boolean errorOccured, String error);
}
