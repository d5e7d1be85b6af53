/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Localization;

public class Localization
{
	private static Localization	instance	= new Localization();

	public static Localization getInstance()
	{
		return instance;
	}

	public int TwoCharCodeToIso( String sTwoCharCode )
	{
		return -1;
	}

	public String IsoToTwoCharCode( int iIsoCode )
	{
		return "";
	}
}
