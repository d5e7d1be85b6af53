/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Localization;

import GarleLin.CEngine;

import java.util.Locale;

/**
 * Converts between two-letter country codes ("NL") and ISO 3166 numeric codes (528).
 */
public class Localization
{
	private static Localization	instance	= new Localization();

	public static Localization getInstance()
	{
		return instance;
	}

	/**
	 * -1 for an unknown code.
	 */
	public int TwoCharCodeToIso( String sTwoCharCode )
	{
		return CEngine.isoOf( sTwoCharCode );
	}

	/**
	 * Lower case ("nl"), or "" for an unknown code.
	 */
	public String IsoToTwoCharCode( int iIsoCode )
	{
		String sRegion = CEngine.regionOf( iIsoCode );
		return sRegion != null ? sRegion.toLowerCase( Locale.US ) : "";
	}
}
