/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.LocalAccess;

import GarleLin.CEngine;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Local access: the server hands out a local number of the caller's country that connects the
 * call to the number asked for. The local number is a fixed-line number of that country (its
 * libphonenumber example number). RequestLocalAccessNumber returns 9000 when the service cannot be
 * used now and 9001 when the number cannot be dialled.
 */
public class LocalAccess
{
	private static LocalAccess	instance			= new LocalAccess();

	private int					simOperatorCode		= -1;
	private int					callIsoCountryCode	= -1;

	public static LocalAccess getInstance()
	{
		return instance;
	}

	private static CEngine engine()
	{
		return CEngine.get();
	}

	public boolean IsLocalAccessAllowed()
	{
		return engine().isLoggedOn();
	}

	public void SetSIMImsiOperatorCode( int iOperatorCode )
	{
		simOperatorCode = iOperatorCode;
	}

	public boolean GetWizardCompleted()
	{
		return engine().getDeviceBoolean( "localAccessWizard",false );
	}

	public void SetWizardCompleted()
	{
		engine().setDeviceBoolean( "localAccessWizard",true );
	}

	public void SetOwnNumber( String sNumber )
	{
		engine().setDeviceString( "ownNumber",sNumber == null ? "" : sNumber );
	}

	public String GetOwnNumber()
	{
		return engine().getDeviceString( "ownNumber" );
	}

	/**
	 * ISO 3166 numeric code of the country of the last local access request, else the SIM's.
	 */
	public int GetCallIsoCountryCode()
	{
		return callIsoCountryCode != -1 ? callIsoCountryCode : GetSIMIsoCountryCode();
	}

	public int GetSIMIsoCountryCode()
	{
		return CEngine.isoOf( engine().deviceRegion() );
	}

	public void CancelRequest( int iSystemReference )
	{
		engine().cancel( iSystemReference );
	}

	/**
	 * iCountryCode is the SIM's mobile country code (MCC, with iOperatorCode its network code, as
	 * the app reads them from the SIM); the local number is one of the SIM's country.
	 */
	public int RequestLocalAccessNumber( int[] aiSystemReference, String sNumber, int iCountryCode, int iOperatorCode )
	{
		if ( !engine().isLoggedOn() )
		{
			return 9000;
		}
		final Phonenumber.PhoneNumber target = engine().parse( sNumber,engine().homeRegion() );
		if ( target == null )
		{
			return 9001;
		}
		String sRegion = engine().deviceRegion();
		callIsoCountryCode = CEngine.isoOf( sRegion );
		if ( iOperatorCode != -1 )
		{
			simOperatorCode = iOperatorCode;
		}
		final int iReference = engine().newReference();
		aiSystemReference[ 0 ] = iReference;
		final long lTariff = engine().tariffOf( target );
		final long lBalance = engine().getBalance();
		final Phonenumber.PhoneNumber access = engine().util().getExampleNumberForType( sRegion,PhoneNumberUtil.PhoneNumberType.FIXED_LINE );
		engine().post( iReference,new Runnable()
		{
			@Override
			public void run()
			{
				if ( lTariff < 0 )
				{
					engine().localAccess.ILocalAccessResultError( iReference,ILocalAccess.ELocalAccessResult.DestinationNotSupported,"Premium-rate numbers are not supported." );
				}
				else if ( lBalance < lTariff )
				{
					engine().localAccess.ILocalAccessResultError( iReference,ILocalAccess.ELocalAccessResult.LowBalance,"Your credit is too low." );
				}
				else if ( access == null )
				{
					engine().localAccess.ILocalAccessResultError( iReference,ILocalAccess.ELocalAccessResult.NoGeoNumberForThisArea,"There is no local access number in this country." );
				}
				else
				{
					engine().localAccess.ILocalAccessResultOk( iReference,engine().util().format( access,PhoneNumberUtil.PhoneNumberFormat.E164 ) );
				}
			}
		},600 );
		return 0;
	}
}
