/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.ErrorServerInfo;

public class ErrorServerInfo
{
	private static ErrorServerInfo	instance	= new ErrorServerInfo();

	public static ErrorServerInfo getInstance()
	{
		return instance;
	}

	public String GetHeader( String sDefault )
	{
		return sDefault;
	}

	public String GetMediumText( String sDefault )
	{
		return sDefault;
	}
}
