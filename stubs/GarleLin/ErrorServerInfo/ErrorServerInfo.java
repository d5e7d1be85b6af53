/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.ErrorServerInfo;

import GarleLin.CEngine;

/**
 * The server's own header and text for the error being reported. While an error answer is being
 * delivered the server's wording replaces the app's default; otherwise the default is returned.
 */
public class ErrorServerInfo
{
	private static ErrorServerInfo	instance	= new ErrorServerInfo();

	public static ErrorServerInfo getInstance()
	{
		return instance;
	}

	public String GetHeader( String sDefault )
	{
		String sHeader = CEngine.get().getServerHeader();
		return sHeader != null ? sHeader : sDefault;
	}

	public String GetMediumText( String sDefault )
	{
		String sText = CEngine.get().getServerText();
		return sText != null ? sText : sDefault;
	}
}
