/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Media;

public interface IMedia
{
	void IMediaAudioMethodSwitched( int iMethod );

	void IMediaStartMicrophoneAndSpeaker( int iChannelId, int iSessionId, boolean bUseUnreliableUdpBuffer );

	void IMediaStopMicrophoneAndSpeaker();

	/**
	 * Playout quality score of the call, 0 (poor) to 10 (excellent); -1 or 255 when unknown.
	 */
	void IMediaStreamPlayoutQuality( int iQuality );
}
