/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.CallControl;

public class CallControl
{
	private static CallControl	instance	= new CallControl();

	public static CallControl getInstance()
	{
		return instance;
	}

	public boolean IsVoipCallAllowed()
	{
		return false;
	}

	public int StartCall( int[] aiSystemReference, String sNumber )
	{
		return 1;
	}

	public int EndCall( int iSystemReference )
	{
		return 1;
	}

	public void SendDtmf( int iSystemReference, String sDtmf )
	{
	}

	public void AudioDeviceStopped( int iSystemReference, String sError )
	{
	}
}
