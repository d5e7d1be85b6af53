/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.LocalAccess;

public class LocalAccess
{
	private static LocalAccess	instance	= new LocalAccess();

	public static LocalAccess getInstance()
	{
		return instance;
	}

	public boolean IsLocalAccessAllowed()
	{
		return false;
	}

	public void SetSIMImsiOperatorCode( int iOperatorCode )
	{
	}

	public boolean GetWizardCompleted()
	{
		return false;
	}

	public void SetWizardCompleted()
	{
	}

	public void SetOwnNumber( String sNumber )
	{
	}

	public String GetOwnNumber()
	{
		return "";
	}

	public int GetCallIsoCountryCode()
	{
		return -1;
	}

	public int GetSIMIsoCountryCode()
	{
		return -1;
	}

	public void CancelRequest( int iSystemReference )
	{
	}

	public int RequestLocalAccessNumber( int[] aiSystemReference, String sNumber, int iCountryCode, int iOperatorCode )
	{
		return 9000;
	}
}
