/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.UserAccount;

import GarleLin.CEngine;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Overview.StateRegister;
import GarleLin.VCCBException;

import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import logging.Logger;

public class UserAccount
{
	public enum PhoneNumberType
	{
		Unspecified( -1 ), Mobile( 0 ), Landline( 1 ), VOIPIn( 2 );

		private final int	id;

		PhoneNumberType( int iId )
		{
			id = iId;
		}

		public int getId()
		{
			return id;
		}

		public static PhoneNumberType parse( int iId )
		{
			for ( PhoneNumberType type : values() )
			{
				if ( type.id == iId )
				{
					return type;
				}
			}
			return Unspecified;
		}
	}

	public enum EIssueType
	{
		General, Call, Sms, Account, Payment
	}

	public static class PhoneInfo
	{
		public PhoneNumberType	phoneNrType;
		public String			phoneNr;

		public PhoneInfo( PhoneNumberType eType, String sNumber )
		{
			phoneNrType = eType;
			phoneNr = sNumber;
		}
	}

	public static class PhoneVerifyInfo
	{
		public PhoneInfo	phoneInfo;
		public boolean		verified;

		public PhoneVerifyInfo( PhoneInfo info, boolean bVerified )
		{
			phoneInfo = info;
			verified = bVerified;
		}
	}

	public static class PhoneNumberInfo
	{
		/**
		 * The account's incoming VoIP number; empty when it has none.
		 */
		public String					VoipInNr				= "";
		public List<PhoneVerifyInfo>	phoneVerifyInfoList		= new ArrayList<PhoneVerifyInfo>();
	}

	public static class Cli
	{
		public String	phoneNr;

		public Cli( String sNumber )
		{
			phoneNr = sNumber;
		}
	}

	private static UserAccount	instance		= new UserAccount();

	/**
	 * Numbers a verification code was sent for in this session (SMS or narrator).
	 */
	private final Set<String>	codesSent		= new HashSet<String>();
	private String				autoVerifyLine	= null;

	public static UserAccount getInstance()
	{
		return instance;
	}

	private static CEngine engine()
	{
		return CEngine.get();
	}

	/**
	 * The verification code of a number: its last four digits in reverse order.
	 */
	public static String verificationCodeOf( String sNumber )
	{
		String sDigits = sNumber == null ? "" : sNumber.replaceAll( "[^0-9]","" );
		while ( sDigits.length() < 4 )
		{
			sDigits = "0" + sDigits;
		}
		return new StringBuilder( sDigits.substring( sDigits.length() - 4 ) ).reverse().toString();
	}

	private static int[] reference( int[] aiSystemReference )
	{
		int iReference = engine().newReference();
		if ( aiSystemReference != null && aiSystemReference.length > 0 )
		{
			aiSystemReference[ 0 ] = iReference;
		}
		return new int[] { iReference };
	}

	// ---------------------------------------------------------------- account and log-on

	public Boolean GetWxxProductNr( IUserAccount.WxxProduct product )
	{
		JSONObject account = engine().currentAccount();
		if ( account == null )
		{
			return Boolean.FALSE;
		}
		product.wxxProductNr = account.optInt( "product" );
		return Boolean.TRUE;
	}

	public int GetWxxProductNumber()
	{
		JSONObject account = engine().currentAccount();
		return account != null ? account.optInt( "product" ) : 0;
	}

	public String GetCurrency()
	{
		return "EUR";
	}

	/**
	 * The logged-on user, else the user name the app stores, else "".
	 */
	public String GetCurrentUserName()
	{
		String sUser = engine().getUser();
		if ( sUser != null )
		{
			return sUser;
		}
		IConfigurationStorage.CAccount stored = engine().readStoredAccount();
		return stored != null && stored.sUserName != null ? stored.sUserName : "";
	}

	/**
	 * The brand name the app reports about itself.
	 */
	public String GetLabelName()
	{
		if ( engine().configuration == null )
		{
			return "";
		}
		IConfigurationStorage.CApplicationInfo info = new IConfigurationStorage.CApplicationInfo();
		engine().configuration.IConfigurationStorageGetApplicationInfo( info );
		return info.sApplicationName != null ? info.sApplicationName : "";
	}

	/**
	 * ISO 3166 numeric code of the logged-on account's country, or -1.
	 */
	public int GetCurrentCountryCode()
	{
		JSONObject account = engine().currentAccount();
		return account != null ? CEngine.isoOf( account.optString( "region" ) ) : -1;
	}

	/**
	 * Server features are open to a logged-on account (feature 6 is mobile top-up).
	 */
	public boolean IsFeatureEnabled( int iFeature )
	{
		return engine().isLoggedOn();
	}

	public int GetSIPUserAccount( IUserAccount.UserAccountInfo info )
	{
		IConfigurationStorage.CAccount stored = engine().readStoredAccount();
		if ( stored == null )
		{
			return CEngine.ERROR_INVALID;
		}
		info.sUserName = stored.sUserName;
		info.sPassword = stored.sPassword;
		info.SIPProviderName = engine().readSetting( "SipProviderName" );
		info.RegistrarHost = engine().readSetting( "SipRegistrarHost" );
		info.RegistrarPort = parseInt( engine().readSetting( "SipRegistrarPort" ) );
		info.ProxyHost = engine().readSetting( "SipProxyHost" );
		info.ProxyPort = parseInt( engine().readSetting( "SipProxyPort" ) );
		return 0;
	}

	private static int parseInt( String sValue )
	{
		try
		{
			return Integer.parseInt( sValue );
		}
		catch ( NumberFormatException e )
		{
			return 0;
		}
	}

	/**
	 * Stores the account in the app (IConfigurationStorageStoreUserAccount) for the next log-on.
	 */
	public int SetSIPUserAccount( String sUserName, String sPassword, String sSipProvider, String sRegistrarHost, int iRegistrarPort, String sProxyHost, int iProxyPort )
	{
		if ( !engine().isRunning() || !engine().storeAccount( sUserName,sPassword ) )
		{
			return CEngine.ERROR_NOT_STARTED;
		}
		engine().storeSetting( "SipProviderName",sSipProvider );
		engine().storeSetting( "SipRegistrarHost",sRegistrarHost );
		engine().storeSetting( "SipRegistrarPort",Integer.toString( iRegistrarPort ) );
		engine().storeSetting( "SipProxyHost",sProxyHost );
		engine().storeSetting( "SipProxyPort",Integer.toString( iProxyPort ) );
		return 0;
	}

	/**
	 * Logs on with the stored account; the user name given is only logged.
	 */
	public int StartLogin( String sUserName )
	{
		synchronized ( this )
		{
			codesSent.clear();
			autoVerifyLine = null;
		}
		return engine().startLogon();
	}

	public void LogOff()
	{
		engine().logOff();
	}

	/**
	 * Creates the account on the "server" (see CEngine.createAccount), stores it in the app and
	 * logs on with it.
	 */
	public void CreateMVUser( int iWxxProduct, int iProviderId, int iBrandId, final String sUserName, final String sPassword, int iCountryCode, String sEmail, String sPhoneNumber )
	{
		String sRegion = CEngine.regionOf( iCountryCode );
		if ( sRegion == null )
		{
			sRegion = engine().deviceRegion();
		}
		final int iError = engine().createAccount( sUserName,sPassword,sRegion,iWxxProduct,sEmail,sPhoneNumber );
		if ( iError != 0 )
		{
			String sText = iError == CEngine.ERROR_USER_EXISTS ? "The user name '" + sUserName + "' is taken."
					: iError == CEngine.ERROR_PASSWORD_SHORT ? "The password needs at least 6 characters." : "Enter a user name and a password.";
			engine().postError( "Registration failed (" + iError + ")",sText,new Runnable()
			{
				@Override
				public void run()
				{
					engine().userAccount.IUserAccountCreateAccountResult( IUserAccount.ConnectionType.TCP,false,iError,iError );
				}
			} );
			return;
		}
		engine().post( new Runnable()
		{
			@Override
			public void run()
			{
				engine().userAccount.IUserAccountCreateAccountResult( IUserAccount.ConnectionType.TCP,true,0,0 );
				engine().storeAccount( sUserName.trim(),sPassword );
				engine().startLogon();
			}
		} );
	}

	// ---------------------------------------------------------------- caller IDs

	private static JSONArray numbersOf( JSONObject account )
	{
		JSONArray numbers = account.optJSONArray( "numbers" );
		return numbers != null ? numbers : new JSONArray();
	}

	private static JSONObject findNumber( JSONObject account, String sE164 )
	{
		JSONArray numbers = numbersOf( account );
		for ( int i = 0; i < numbers.length(); i++ )
		{
			if ( numbers.optJSONObject( i ).optString( "nr" ).equals( sE164 ) )
			{
				return numbers.optJSONObject( i );
			}
		}
		return null;
	}

	/**
	 * Sets the caller ID: one of the account's verified numbers, or "" for none.
	 */
	public int SetCli( String sCli, boolean bVerify )
	{
		JSONObject account = engine().currentAccount();
		if ( account == null )
		{
			return CEngine.ERROR_NOT_LOGGED_ON;
		}
		String sNumber = "";
		if ( sCli != null && sCli.length() > 0 )
		{
			sNumber = engine().toE164( sCli,engine().homeRegion() );
			JSONObject entry = sNumber != null ? findNumber( account,sNumber ) : null;
			if ( entry == null || !entry.optBoolean( "verified" ) )
			{
				return CEngine.ERROR_INVALID;
			}
		}
		try
		{
			account.put( "cli",sNumber );
		}
		catch ( JSONException e )
		{
			return CEngine.ERROR_INVALID;
		}
		engine().saveAccount( account );
		StateRegister.instance.Set( "Account","CallerId",sNumber );
		return 0;
	}

	public Cli GetCallerId() throws VCCBException
	{
		JSONObject account = engine().currentAccount();
		if ( account == null )
		{
			throw new VCCBException( "Not logged on" );
		}
		String sCli = account.optString( "cli" );
		return sCli.length() > 0 ? new Cli( sCli ) : null;
	}

	public PhoneNumberInfo GetPhoneNumberInfo()
	{
		PhoneNumberInfo info = new PhoneNumberInfo();
		JSONObject account = engine().currentAccount();
		if ( account != null )
		{
			JSONArray numbers = numbersOf( account );
			for ( int i = 0; i < numbers.length(); i++ )
			{
				JSONObject entry = numbers.optJSONObject( i );
				info.phoneVerifyInfoList.add( new PhoneVerifyInfo( new PhoneInfo( PhoneNumberType.parse( entry.optInt( "type" ) ),entry.optString( "nr" ) ),
						entry.optBoolean( "verified" ) ) );
			}
		}
		return info;
	}

	/**
	 * Replaces the account's numbers. A number already verified stays verified; a new one is not.
	 */
	public int SetPhoneNrInfo( int iCount, int[] phoneNrTypes, String[] phoneNrs )
	{
		JSONObject account = engine().currentAccount();
		if ( account == null )
		{
			return CEngine.ERROR_NOT_LOGGED_ON;
		}
		try
		{
			JSONArray numbers = new JSONArray();
			Set<String> seen = new HashSet<String>();
			for ( int i = 0; i < iCount; i++ )
			{
				String sNumber = engine().toE164( phoneNrs[ i ],engine().homeRegion() );
				if ( sNumber == null || !seen.add( sNumber ) )
				{
					continue;
				}
				JSONObject old = findNumber( account,sNumber );
				numbers.put( new JSONObject().put( "nr",sNumber ).put( "type",phoneNrTypes[ i ] )
						.put( "verified",old != null && old.optBoolean( "verified" ) ) );
			}
			account.put( "numbers",numbers );
			JSONObject cli = findNumber( account,account.optString( "cli" ) );
			if ( cli == null || !cli.optBoolean( "verified" ) )
			{
				account.put( "cli","" );
			}
		}
		catch ( JSONException e )
		{
			return CEngine.ERROR_INVALID;
		}
		engine().saveAccount( account );
		reportNumbers();
		return 0;
	}

	private static void reportNumbers()
	{
		reportNumbers( 0 );
	}

	private static void reportNumbers( long lDelayMs )
	{
		engine().post( new Runnable()
		{
			@Override
			public void run()
			{
				engine().userAccount.IUserAccountPhoneNumberListUpdated();
			}
		},lDelayMs );
	}

	/**
	 * Marks the number verified (adding it when missing) and makes it the caller ID when there is
	 * none yet.
	 */
	private static boolean markVerified( String sE164 )
	{
		JSONObject account = engine().currentAccount();
		if ( account == null )
		{
			return false;
		}
		try
		{
			JSONObject entry = findNumber( account,sE164 );
			if ( entry == null )
			{
				entry = new JSONObject().put( "nr",sE164 ).put( "type",PhoneNumberType.Mobile.getId() );
				numbersOf( account ).put( entry );
				account.put( "numbers",numbersOf( account ) );
			}
			entry.put( "verified",true );
			if ( account.optString( "cli" ).length() == 0 )
			{
				account.put( "cli",sE164 );
			}
		}
		catch ( JSONException e )
		{
			return false;
		}
		engine().saveAccount( account );
		// The list is refreshed from the server after the answer that verified the number.
		reportNumbers( 300 );
		return true;
	}

	/**
	 * Uploaded contacts: each number that is another account's verified number is answered as a
	 * VoIP contact.
	 */
	public void SetContactList( String[] names, String[] numbers, int iCount )
	{
		JSONObject account = engine().currentAccount();
		if ( account == null )
		{
			return;
		}
		JSONObject[] accounts = engine().allAccounts();
		for ( int i = 0; i < iCount && i < numbers.length; i++ )
		{
			final String sNumber = engine().toE164( numbers[ i ],engine().homeRegion() );
			if ( sNumber == null )
			{
				continue;
			}
			for ( final JSONObject other : accounts )
			{
				JSONObject entry = findNumber( other,sNumber );
				if ( entry != null && entry.optBoolean( "verified" ) && !other.optString( "name" ).equalsIgnoreCase( account.optString( "name" ) ) )
				{
					final String sName = names != null && i < names.length ? names[ i ] : sNumber;
					final String sLabel = GetLabelName();
					engine().post( new Runnable()
					{
						@Override
						public void run()
						{
							engine().userAccount.IUserAccountVoipClientContact( other.optString( "name" ),sName,other.optString( "name" ),sLabel,1,
									new String[] { sNumber },new int[] { PhoneNumberType.Mobile.getId() } );
						}
					} );
				}
			}
		}
	}

	// ---------------------------------------------------------------- URLs, providers, feedback

	/**
	 * The account page of the brand, with the user name; only for a logged-on account.
	 */
	public int GetAutoLoginUrl( int[] aiSystemReference )
	{
		final JSONObject account = engine().currentAccount();
		if ( account == null )
		{
			return CEngine.ERROR_NOT_LOGGED_ON;
		}
		final int iReference = reference( aiSystemReference )[ 0 ];
		final String sUrl = "https://" + GetLabelName().toLowerCase( Locale.US ).replaceAll( "[^a-z0-9]","" ) + ".example/myaccount?user="
				+ Uri.encode( account.optString( "name" ) );
		engine().post( iReference,new Runnable()
		{
			@Override
			public void run()
			{
				engine().userAccount.IUserAccountGetAutoLoginUrlResult( iReference,0,sUrl );
			}
		},0 );
		return 0;
	}

	public int GetMobileTopUpUrl( String sNumber, int[] aiSystemReference )
	{
		final JSONObject account = engine().currentAccount();
		if ( account == null )
		{
			return CEngine.ERROR_NOT_LOGGED_ON;
		}
		final int iReference = reference( aiSystemReference )[ 0 ];
		final String sE164 = engine().toE164( sNumber,engine().homeRegion() );
		engine().post( iReference,new Runnable()
		{
			@Override
			public void run()
			{
				if ( sE164 == null )
				{
					engine().userAccount.IUserAccountGetAutoLoginUrlResult( iReference,CEngine.ERROR_INVALID,"" );
				}
				else
				{
					engine().userAccount.IUserAccountGetAutoLoginUrlResult( iReference,0,"https://"
							+ GetLabelName().toLowerCase( Locale.US ).replaceAll( "[^a-z0-9]","" ) + ".example/topup?user="
							+ Uri.encode( account.optString( "name" ) ) + "&number=" + Uri.encode( sE164 ) );
				}
			}
		},0 );
		return 0;
	}

	public void CancelGetUrl( int iSystemReference )
	{
		engine().cancel( iSystemReference );
	}

	/**
	 * The brands a new account can be made for; the app's own brand first, with id 0.
	 */
	public int GetProviderList( int[] aiSystemReference )
	{
		if ( !engine().isRunning() )
		{
			return CEngine.ERROR_NOT_STARTED;
		}
		final int iReference = reference( aiSystemReference )[ 0 ];
		IConfigurationStorage.CApplicationInfo info = new IConfigurationStorage.CApplicationInfo();
		engine().configuration.IConfigurationStorageGetApplicationInfo( info );
		IConfigurationStorage.ApplicationType[] types = IConfigurationStorage.ApplicationType.values();
		final int[] ids = new int[ types.length ];
		final int[] codes = new int[ types.length ];
		final int[] flags = new int[ types.length ];
		final String[] names = new String[ types.length ];
		int iNext = 1;
		for ( int i = 0; i < types.length; i++ )
		{
			boolean bOwn = types[ i ] == info.eApplicationType;
			ids[ i ] = bOwn ? 0 : iNext++;
			codes[ i ] = types[ i ].ordinal();
			flags[ i ] = bOwn ? 1 : 0;
			names[ i ] = bOwn && info.sApplicationName != null ? info.sApplicationName : types[ i ].name();
		}
		engine().post( iReference,new Runnable()
		{
			@Override
			public void run()
			{
				engine().userAccount.IUserAccountProviderListResult( iReference,names.length,ids,codes,flags,names );
			}
		},0 );
		return 0;
	}

	public void CancelGetProviderList( int iSystemReference )
	{
		engine().cancel( iSystemReference );
	}

	/**
	 * The SIP providers the engine can register with: those the app has stored settings for.
	 */
	public int GetSIPProviderList( int[] aiSystemReference )
	{
		if ( !engine().isRunning() )
		{
			return CEngine.ERROR_NOT_STARTED;
		}
		final int iReference = reference( aiSystemReference )[ 0 ];
		String sProvider = engine().readSetting( "SipProviderName" );
		final String[] providers = sProvider.length() > 0 ? new String[] { sProvider } : new String[ 0 ];
		engine().post( iReference,new Runnable()
		{
			@Override
			public void run()
			{
				engine().userAccount.IUserAccountSIPProviderListResult( iReference,providers );
			}
		},0 );
		return 0;
	}

	/**
	 * The result of the registration web page the engine asked the app to load; a page that
	 * did not load is a failed registration.
	 */
	public void RegistrationResult( final int iResultCode, byte[] ayData, int iDataLength )
	{
		if ( iResultCode != 200 )
		{
			engine().post( new Runnable()
			{
				@Override
				public void run()
				{
					engine().userAccount.IUserAccountRegistrationFailed( CEngine.ERROR_INVALID,iResultCode );
				}
			} );
		}
	}

	/**
	 * The server takes feedback with a text from a logged-on account.
	 */
	public int SendFeedBack( int[] aiSystemReference, String sFromDescription, final String sFeedbackText, EIssueType eIssueType, String sEmailAddress )
	{
		final JSONObject account = engine().currentAccount();
		if ( account == null )
		{
			return CEngine.ERROR_NOT_LOGGED_ON;
		}
		final int iReference = reference( aiSystemReference )[ 0 ];
		engine().post( iReference,new Runnable()
		{
			@Override
			public void run()
			{
				if ( sFeedbackText == null || sFeedbackText.trim().length() == 0 )
				{
					engine().userAccount.IUserAccountSendFeedbackError( iReference,CEngine.ERROR_INVALID );
				}
				else
				{
					StateRegister.instance.Set( "Feedback",account.optString( "name" ),sFeedbackText );
					engine().userAccount.IUserAccountSendFeedbackOk( iReference );
				}
			}
		},300 );
		return 0;
	}

	public void CancelSendFeedback( int iSystemReference )
	{
		engine().cancel( iSystemReference );
	}

	public void updateOutboxStatus( int iMessageId, long lCreatedTimestamp, IUserAccount.OutboxStatus eStatus )
	{
		engine().updateNotice( iMessageId,lCreatedTimestamp,eStatus );
	}

	// ---------------------------------------------------------------- verification

	private interface Check
	{
		/**
		 * 0 when the request can be answered with success, else the result code.
		 */
		int check( JSONObject account, String sE164 );
	}

	private static final int	RC_ALREADY_VERIFIED		= 3;
	private static final int	RC_INVALID_NUMBER		= 103;
	private static final int	RC_SMS_NOT_MOBILE		= 10000;
	private static final int	RC_NO_CALL_START		= 20004;
	private static final int	RC_INVALID_CODE			= 100000;
	private static final int	RC_CODE_NOT_FOUND		= 100001;

	private boolean isMobile( String sE164 )
	{
		PhoneNumberUtil.PhoneNumberType type = engine().util().getNumberType( engine().parse( sE164,null ) );
		return type == PhoneNumberUtil.PhoneNumberType.MOBILE || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE;
	}

	public int startValidateVerificationRequest( int[] aiSystemReference, final String sPhoneNumber, final String sCode )
	{
		final JSONObject account = engine().currentAccount();
		if ( account == null )
		{
			return CEngine.ERROR_NOT_LOGGED_ON;
		}
		final int iReference = reference( aiSystemReference )[ 0 ];
		final String sE164 = engine().toE164( sPhoneNumber,engine().homeRegion() );
		final int iResult;
		synchronized ( this )
		{
			if ( sE164 == null )
			{
				iResult = RC_INVALID_NUMBER;
			}
			else if ( !codesSent.contains( sE164 ) )
			{
				iResult = RC_CODE_NOT_FOUND;
			}
			else if ( sCode == null || !verificationCodeOf( sE164 ).equals( sCode.trim() ) )
			{
				iResult = RC_INVALID_CODE;
			}
			else
			{
				iResult = 0;
				codesSent.remove( sE164 );
			}
		}
		engine().post( iReference,new Runnable()
		{
			@Override
			public void run()
			{
				if ( iResult == 0 && markVerified( sE164 ) )
				{
					engine().userAccount.IUserAccountVerificationValidationRequestSuccess( iReference );
				}
				else
				{
					engine().userAccount.IUserAccountVerificationValidationRequestFailed( iReference,iResult );
				}
			}
		},300 );
		return 0;
	}

	public void cancelValidateVerificationRequest( int iSystemReference )
	{
		engine().cancel( iSystemReference );
	}

	/**
	 * The server "calls" the number and reads out its code.
	 */
	public int startNarratorVerificationRequest( int[] aiSystemReference, final String sPhoneNumber )
	{
		if ( engine().currentAccount() == null )
		{
			return CEngine.ERROR_NOT_LOGGED_ON;
		}
		final int iReference = reference( aiSystemReference )[ 0 ];
		final String sE164 = engine().toE164( sPhoneNumber,engine().homeRegion() );
		engine().post( iReference,new Runnable()
		{
			@Override
			public void run()
			{
				int iResult = sE164 == null ? RC_INVALID_NUMBER : engine().isOwnNumber( sE164 ) ? RC_ALREADY_VERIFIED : 0;
				if ( iResult == 0 )
				{
					synchronized ( UserAccount.this )
					{
						codesSent.add( sE164 );
					}
					engine().userAccount.IUserAccountNarratorVerificationRequestSuccess( iReference );
				}
				else
				{
					engine().userAccount.IUserAccountNarratorVerificationRequestFailed( iReference,sPhoneNumber,iResult );
				}
			}
		},500 );
		return 0;
	}

	public void cancelNarratorVerificationRequest( int iSystemReference )
	{
		engine().cancel( iSystemReference );
	}

	/**
	 * The server "texts" the code to the number; only a mobile number can get it. The answer
	 * carries the pattern that finds the code in that text.
	 */
	public int startSmsVerificationRequest( int[] aiSystemReference, final String sPhoneNumber )
	{
		if ( engine().currentAccount() == null )
		{
			return CEngine.ERROR_NOT_LOGGED_ON;
		}
		final int iReference = reference( aiSystemReference )[ 0 ];
		final String sE164 = engine().toE164( sPhoneNumber,engine().homeRegion() );
		engine().post( iReference,new Runnable()
		{
			@Override
			public void run()
			{
				int iResult = sE164 == null ? RC_INVALID_NUMBER : engine().isOwnNumber( sE164 ) ? RC_ALREADY_VERIFIED
						: !isMobile( sE164 ) ? RC_SMS_NOT_MOBILE : 0;
				if ( iResult == 0 )
				{
					synchronized ( UserAccount.this )
					{
						codesSent.add( sE164 );
					}
					Logger.info( CEngine.TAG,"Verification code sent by SMS to " + sE164 );
					engine().userAccount.IUserAccountSmsVerificationRequestSuccess( iReference,"code ([0-9]{4})" );
				}
				else
				{
					engine().userAccount.IUserAccountSmsVerificationRequestFailed( iReference,sPhoneNumber,iResult );
				}
			}
		},500 );
		return 0;
	}

	public void cancelSmsVerificationRequest( int iSystemReference )
	{
		engine().cancel( iSystemReference );
	}

	/**
	 * Hands out the number to call: the toll-free example number of the account's country.
	 */
	public int startAutoVerificationRequest( int[] aiSystemReference )
	{
		if ( engine().currentAccount() == null )
		{
			return CEngine.ERROR_NOT_LOGGED_ON;
		}
		final int iReference = reference( aiSystemReference )[ 0 ];
		Phonenumber.PhoneNumber line = engine().util().getExampleNumberForType( engine().homeRegion(),PhoneNumberUtil.PhoneNumberType.TOLL_FREE );
		final String sLine = line != null ? engine().util().format( line,PhoneNumberUtil.PhoneNumberFormat.E164 ) : null;
		synchronized ( this )
		{
			autoVerifyLine = sLine;
		}
		engine().post( iReference,new Runnable()
		{
			@Override
			public void run()
			{
				if ( sLine != null )
				{
					engine().userAccount.IUserAccountAutoVerificationRequestSuccess( iReference,sLine );
				}
				else
				{
					engine().userAccount.IUserAccountAutoVerificationRequestFailed( iReference,20001 );
				}
			}
		},300 );
		return 0;
	}

	public void cancelAutoVerificationRequest( int iSystemReference )
	{
		engine().cancel( iSystemReference );
	}

	public int startCancelAutoVerificationRequest( int[] aiSystemReference, String sPhoneNumber )
	{
		if ( engine().currentAccount() == null )
		{
			return CEngine.ERROR_NOT_LOGGED_ON;
		}
		final int iReference = reference( aiSystemReference )[ 0 ];
		final boolean bPending;
		synchronized ( this )
		{
			bPending = autoVerifyLine != null;
			autoVerifyLine = null;
		}
		engine().post( iReference,new Runnable()
		{
			@Override
			public void run()
			{
				if ( bPending )
				{
					engine().userAccount.IUserAccountCancelAutoVerificationRequestSuccess( iReference );
				}
				else
				{
					engine().userAccount.IUserAccountCancelAutoVerificationRequestFailed( iReference,RC_NO_CALL_START );
				}
			}
		},0 );
		return 0;
	}

	public void cancelCancelAutoVerificationRequest( int iSystemReference )
	{
		engine().cancel( iSystemReference );
	}

	/**
	 * After the call to the auto-verify line (sPhoneNumber): the number that called is verified.
	 * The phone called through its own dialer, so that is the phone's line number.
	 */
	public int startCallEndAutoVerificationRequest( int[] aiSystemReference, final String sPhoneNumber )
	{
		if ( engine().currentAccount() == null )
		{
			return CEngine.ERROR_NOT_LOGGED_ON;
		}
		final int iReference = reference( aiSystemReference )[ 0 ];
		final String sE164 = engine().toE164( callingNumber(),engine().homeRegion() );
		final int iResult;
		synchronized ( this )
		{
			iResult = autoVerifyLine == null ? RC_NO_CALL_START : sE164 == null ? RC_INVALID_NUMBER
					: engine().isOwnNumber( sE164 ) ? RC_ALREADY_VERIFIED : 0;
			autoVerifyLine = null;
		}
		engine().post( iReference,new Runnable()
		{
			@Override
			public void run()
			{
				if ( iResult == 0 && markVerified( sE164 ) )
				{
					engine().userAccount.IUserAccountCallEndAutoVerificationRequestSuccess( iReference,sE164 );
				}
				else
				{
					engine().userAccount.IUserAccountCallEndAutoVerificationRequestFailed( iReference,sE164 != null ? sE164 : "",iResult );
				}
			}
		},500 );
		return 0;
	}

	private static String callingNumber()
	{
		try
		{
			TelephonyManager telephony = (TelephonyManager)engine().getContext().getSystemService( Context.TELEPHONY_SERVICE );
			return telephony != null ? telephony.getLine1Number() : null;
		}
		catch ( SecurityException e )
		{
			return null;
		}
	}

	public void cancelCallEndAutoVerificationRequest( int iSystemReference )
	{
		engine().cancel( iSystemReference );
	}

	/**
	 * SMS only for a mobile number; narrator and auto-verify for any number that can be dialled.
	 */
	public int startGetAllowedVerificationTypesRequest( int[] aiSystemReference, String sPhoneNumber )
	{
		if ( engine().currentAccount() == null )
		{
			return CEngine.ERROR_NOT_LOGGED_ON;
		}
		final int iReference = reference( aiSystemReference )[ 0 ];
		final String sE164 = engine().toE164( sPhoneNumber,engine().homeRegion() );
		final boolean bValid = sE164 != null;
		final boolean bMobile = bValid && isMobile( sE164 );
		engine().post( iReference,new Runnable()
		{
			@Override
			public void run()
			{
				VerificationType[] types = new VerificationType[] {
						new VerificationType( VerificationType.VerifyType.tpSms.getId(),bMobile ),
						new VerificationType( VerificationType.VerifyType.tpNarrator.getId(),bValid ),
						new VerificationType( VerificationType.VerifyType.tpAutoVerify.getId(),bValid ) };
				engine().userAccount.IUserAccountGetAllowedVerificationTypesRequestSuccess( iReference,types.length,types );
			}
		},0 );
		return 0;
	}

	public void cancelGetAllowedVerificationTypesRequest( int iSystemReference )
	{
		engine().cancel( iSystemReference );
	}

	/**
	 * Calling without a caller ID is allowed for an account that has credit.
	 */
	public int startGetAllowedAnonymousCallerIdRequest( int[] aiSystemReference )
	{
		if ( engine().currentAccount() == null )
		{
			return CEngine.ERROR_NOT_LOGGED_ON;
		}
		final int iReference = reference( aiSystemReference )[ 0 ];
		final boolean bAllowed = engine().getBalance() > 0;
		engine().post( iReference,new Runnable()
		{
			@Override
			public void run()
			{
				engine().userAccount.IUserAccountGetAllowedAnonymousCallerIdRequestSuccess( iReference,bAllowed );
			}
		},0 );
		return 0;
	}

	public void cancelGetAllowedAnonymousCallerIdRequest( int iSystemReference )
	{
		engine().cancel( iSystemReference );
	}
}
