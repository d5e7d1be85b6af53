/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Media;

public class Media
{
	private static Media	instance	= new Media();

	public static Media getInstance()
	{
		return instance;
	}

	public void MuteMicrophone( boolean bMute )
	{
	}

	public void JavaAudioStopped( boolean bError, String sError )
	{
	}
}
