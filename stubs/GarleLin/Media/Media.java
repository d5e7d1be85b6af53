/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Media;

import GarleLin.CallControl.CallControl;
import GarleLin.Overview.StateRegister;

/**
 * The engine's side of call audio.
 */
public class Media
{
	private static Media	instance	= new Media();

	public static Media getInstance()
	{
		return instance;
	}

	public void MuteMicrophone( boolean bMute )
	{
		StateRegister.instance.Set( "Call","MicrophoneMuted",Boolean.toString( bMute ) );
	}

	/**
	 * The app's audio stopped; with an error the running call ends (SystemFailure).
	 */
	public void JavaAudioStopped( boolean bError, String sError )
	{
		StateRegister.instance.Set( "Call","Audio",bError ? "Failed: " + sError : "Stopped" );
		if ( bError )
		{
			CallControl.getInstance().audioFailed( sError );
		}
	}
}
