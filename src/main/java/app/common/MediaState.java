package app.common;

/**
 * The user's speaker and microphone choices for the current call, which MediaControl applies
 * again whenever the engine changes the audio routing.
 */
public class MediaState {
    /**
     * Both start as false: the speaker is off and the microphone is live.
     */
    public boolean speakerOn = false;
    public boolean microphoneMuted = false;
}
