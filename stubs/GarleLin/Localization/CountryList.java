/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Localization;

import GarleLin.CEngine;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * The countries the engine can call: every country libphonenumber knows, with its ISO 3166
 * numeric code, its dialling prefix ("31", without the "+": the app adds it where it shows one) and its English name. The arrays are parallel.
 */
public class CountryList
{
	private static CountryList	instance	= new CountryList();

	private int[]				codes;
	private String[]			prefixes;
	private String[]			names;

	private CountryList()
	{
		List<Integer> codeList = new ArrayList<Integer>();
		List<String> prefixList = new ArrayList<String>();
		List<String> nameList = new ArrayList<String>();
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		for ( String sRegion : new TreeSet<String>( util.getSupportedRegions() ) )
		{
			int iCode = CEngine.isoOf( sRegion );
			if ( iCode > 0 )
			{
				codeList.add( iCode );
				prefixList.add( String.valueOf( util.getCountryCodeForRegion( sRegion ) ) );
				nameList.add( new Locale( "",sRegion ).getDisplayCountry( Locale.ENGLISH ) );
			}
		}
		codes = new int[ codeList.size() ];
		for ( int i = 0; i < codes.length; i++ )
		{
			codes[ i ] = codeList.get( i );
		}
		prefixes = prefixList.toArray( new String[ 0 ] );
		names = nameList.toArray( new String[ 0 ] );
	}

	public static CountryList getInstance()
	{
		return instance;
	}

	public int GetCountryCount()
	{
		return codes.length;
	}

	public int[] GetCountryCodes()
	{
		return codes.clone();
	}

	public String[] GetCountryPrefixes()
	{
		return prefixes.clone();
	}

	public String[] GetCountryNames()
	{
		return names.clone();
	}
}
