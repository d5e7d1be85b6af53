package audiothreads;

/**
 * Told once when a MicThread has stopped, with the error that stopped it, if any.
 */
public interface MicStopListener
{
  /**
   * Called on the recording thread after release; error is empty unless errorOccured.
   */
  void IMicThread_Stopped(boolean errorOccured, String error);
}
