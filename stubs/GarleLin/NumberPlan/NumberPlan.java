/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.NumberPlan;

import GarleLin.CEngine;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Writes numbers out by a country's number plan (libphonenumber).
 */
public class NumberPlan
{
	/**
	 * Reads the number in the country iCountryCode (ISO 3166 numeric) and writes it in that
	 * country's national form when it belongs there (with its trunk prefix, such as 0, only when
	 * bKeepLocalPrefix), else in international form; bInternational always gives the
	 * international form. Returns null when the number cannot be read. iOperatorCode and sOwnNumber
	 * are not needed by this number plan.
	 */
	public static ApplyNumberPlan ApplyNumberPlan( String sPhoneNumber, int iCountryCode, boolean bInternational, int iOperatorCode, String sOwnNumber, boolean bKeepLocalPrefix )
	{
		String sRegion = CEngine.regionOf( iCountryCode );
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber number = CEngine.get().parse( sPhoneNumber,sRegion );
		if ( number == null )
		{
			return null;
		}
		if ( bInternational || sRegion == null || !sRegion.equals( util.getRegionCodeForNumber( number ) ) )
		{
			return new ApplyNumberPlan( util.format( number,PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL ) );
		}
		String sNational = util.format( number,PhoneNumberUtil.PhoneNumberFormat.NATIONAL );
		if ( !bKeepLocalPrefix )
		{
			String sPrefix = util.getNddPrefixForRegion( sRegion,true );
			String sDigitsOnly = sNational.replaceAll( "[^0-9]","" );
			if ( sPrefix != null && sPrefix.length() > 0 && sDigitsOnly.startsWith( sPrefix ) )
			{
				sNational = util.getNationalSignificantNumber( number );
			}
		}
		return new ApplyNumberPlan( sNational );
	}
}
