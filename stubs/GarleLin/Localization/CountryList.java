/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Localization;

public class CountryList
{
	private static CountryList	instance	= new CountryList();

	public static CountryList getInstance()
	{
		return instance;
	}

	public int GetCountryCount()
	{
		return 0;
	}

	public int[] GetCountryCodes()
	{
		return new int[ 0 ];
	}

	public String[] GetCountryPrefixes()
	{
		return new String[ 0 ];
	}

	public String[] GetCountryNames()
	{
		return new String[ 0 ];
	}
}
