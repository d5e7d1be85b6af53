/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.Notibox.INotiboxMessage;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.Overview.StateRegister;
import GarleLin.P2P.IP2P;
import GarleLin.Payment.IPayment;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;
import GarleLin.Vtp.IVtpProxies;

import android.content.Context;
import android.content.SharedPreferences;
import android.icu.util.Region;
import android.os.Handler;
import android.os.Looper;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import logging.Logger;

/**
 * The stand-in's core: the listeners handed to CGarleLin.Init, the main-looper queue that carries
 * every answer, the session (who is logged on, in which state) and the "server" state (accounts,
 * balances, numbers, notices), which is kept in a private SharedPreferences file of its own.
 * The engine classes of the other packages work on it.
 */
public final class CEngine
{
	public static final String						TAG						= "GarleLin";

	/**
	 * Log-on errors, reported with LoggedOnFailed (or NoInternet).
	 */
	public static final int							ERROR_NO_INTERNET		= 20;
	public static final int							ERROR_EMPTY_FIELDS		= 110;
	public static final int							ERROR_UNKNOWN_USER		= 113;
	public static final int							ERROR_WRONG_PASSWORD	= 133;

	/**
	 * Account creation errors.
	 */
	public static final int							ERROR_USER_EXISTS		= 201;
	public static final int							ERROR_CREATE_FIELDS		= 202;
	public static final int							ERROR_PASSWORD_SHORT	= 203;

	/**
	 * Error returned at once by a request the engine cannot take in its state.
	 */
	public static final int							ERROR_NOT_STARTED		= 1;
	public static final int							ERROR_NOT_LOGGED_ON		= 2;
	public static final int							ERROR_BUSY				= 3;
	public static final int							ERROR_INVALID			= 4;

	/**
	 * Money is counted in millionths of a euro.
	 */
	public static final long						MICRO					= 1000000L;
	public static final long						WELCOME_CREDIT			= 1000000L;
	public static final long						SMS_PART_COST			= 50000L;
	public static final int							TARIFF_INTERVAL			= 60;

	private static final String						PREFERENCES				= "GarleLinStandInServer";
	private static final String						ACCOUNT_KEY				= "account:";

	private static final CEngine					instance				= new CEngine();

	public ICallControl								callControl;
	public IConnections								connections;
	public IUserAlert								userAlert;
	public IConfigurationStorage					configuration;
	public IMedia									media;
	public IUserAccount								userAccount;
	public IP2P										p2p;
	public IChat									chat;
	public IStorage									chatStorage;
	public ICharge									charge;
	public IPhone2PhoneControl						phone2Phone;
	public ISms										sms;
	public ILocalAccess								localAccess;
	public ITest									test;
	public INotiboxMessage							notibox;
	public IPayment									payment;
	public IVtpProxies								vtpProxies;

	private Context									context;
	private SharedPreferences						preferences;
	private Handler									handler;
	private boolean									running;
	private int										generation;
	private int										nextReference			= 1000;
	private final Set<Integer>						cancelled				= new HashSet<Integer>();

	private String									user;
	private IUserAccount.UserState					state					= IUserAccount.UserState.Unknown;
	private int										logonAttempt;

	private String									serverHeader;
	private String									serverText;

	private final PhoneNumberUtil					phoneUtil				= PhoneNumberUtil.getInstance();

	private CEngine()
	{
	}

	public static CEngine get()
	{
		return instance;
	}

	// ---------------------------------------------------------------- start and stop

	public synchronized void start( Object[] listeners )
	{
		callControl = (ICallControl)listeners[ 0 ];
		connections = (IConnections)listeners[ 1 ];
		userAlert = (IUserAlert)listeners[ 2 ];
		configuration = (IConfigurationStorage)listeners[ 3 ];
		media = (IMedia)listeners[ 4 ];
		userAccount = (IUserAccount)listeners[ 5 ];
		p2p = (IP2P)listeners[ 6 ];
		chat = (IChat)listeners[ 7 ];
		chatStorage = (IStorage)listeners[ 8 ];
		charge = (ICharge)listeners[ 9 ];
		phone2Phone = (IPhone2PhoneControl)listeners[ 10 ];
		sms = (ISms)listeners[ 11 ];
		localAccess = (ILocalAccess)listeners[ 12 ];
		test = (ITest)listeners[ 13 ];
		notibox = (INotiboxMessage)listeners[ 14 ];
		payment = (IPayment)listeners[ 15 ];
		vtpProxies = null;
		context = null;
		for ( Object listener : listeners )
		{
			if ( vtpProxies == null && listener instanceof IVtpProxies )
			{
				vtpProxies = (IVtpProxies)listener;
			}
			if ( context == null && listener instanceof Context )
			{
				context = ( (Context)listener ).getApplicationContext();
				if ( context == null )
				{
					context = (Context)listener;
				}
			}
		}
		preferences = context != null ? context.getSharedPreferences( PREFERENCES,Context.MODE_PRIVATE ) : null;
		handler = new Handler( Looper.getMainLooper() );
		generation++;
		running = true;
		user = null;
		state = IUserAccount.UserState.Unknown;
		StateRegister.instance.Set( "Engine","State","Started" );
		Logger.info( TAG,"Engine stand-in started" );

		// Like the real engine, a stored account logs on by itself, unless the user logged off.
		IConfigurationStorage.CAccount account = readStoredAccount();
		if ( account != null && getDeviceBoolean( "autoLogon",true ) )
		{
			startLogon();
		}
		else
		{
			setState( IUserAccount.UserState.LoggedOff,0,"" );
		}
	}

	public synchronized void stop()
	{
		running = false;
		generation++;
		user = null;
		state = IUserAccount.UserState.Unknown;
		StateRegister.instance.Set( "Engine","State","Stopped" );
		Logger.info( TAG,"Engine stand-in stopped" );
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public Context getContext()
	{
		return context;
	}

	// ---------------------------------------------------------------- answers

	public synchronized int newReference()
	{
		return ++nextReference;
	}

	/**
	 * Runs the answer on the main looper after the request has returned. Answers of an earlier
	 * run of the engine are dropped.
	 */
	public void post( Runnable answer )
	{
		post( answer,0 );
	}

	public synchronized void post( final Runnable answer, long lDelayMs )
	{
		if ( !running )
		{
			return;
		}
		final int iGeneration = generation;
		handler.postDelayed( new Runnable()
		{
			@Override
			public void run()
			{
				synchronized ( CEngine.this )
				{
					if ( !running || iGeneration != generation )
					{
						return;
					}
				}
				answer.run();
			}
		},lDelayMs );
	}

	/**
	 * As post, but dropped when the request with this reference has been cancelled.
	 */
	public void post( final int iReference, final Runnable answer, long lDelayMs )
	{
		post( new Runnable()
		{
			@Override
			public void run()
			{
				synchronized ( CEngine.this )
				{
					if ( cancelled.remove( iReference ) )
					{
						return;
					}
				}
				answer.run();
			}
		},lDelayMs );
	}

	public synchronized void cancel( int iReference )
	{
		cancelled.add( iReference );
	}

	/**
	 * Runs an error answer while ErrorServerInfo offers the server's header and text for it.
	 */
	public void postError( final String sHeader, final String sText, final Runnable answer )
	{
		post( new Runnable()
		{
			@Override
			public void run()
			{
				serverHeader = sHeader;
				serverText = sText;
				try
				{
					answer.run();
				}
				finally
				{
					serverHeader = null;
					serverText = null;
				}
			}
		} );
	}

	public String getServerHeader()
	{
		return serverHeader;
	}

	public String getServerText()
	{
		return serverText;
	}

	// ---------------------------------------------------------------- session

	public synchronized String getUser()
	{
		return user;
	}

	public synchronized boolean isLoggedOn()
	{
		return running && user != null && state == IUserAccount.UserState.LoggedOn;
	}

	public synchronized IUserAccount.UserState getState()
	{
		return state;
	}

	private void setState( final IUserAccount.UserState eState, final int iError, final String sError )
	{
		synchronized ( this )
		{
			state = eState;
		}
		StateRegister.instance.Set( "Account","State",eState.toString() );
		Runnable answer = new Runnable()
		{
			@Override
			public void run()
			{
				userAccount.IUserAccountUserLogonResult( IUserAccount.ConnectionType.TCP,eState,iError,sError );
			}
		};
		if ( iError != 0 )
		{
			postError( "Log-on failed (" + iError + ")",sError,answer );
		}
		else
		{
			post( answer );
		}
	}

	/**
	 * Reads the account the app stores, through the configuration storage callbacks.
	 */
	public IConfigurationStorage.CAccount readStoredAccount()
	{
		if ( configuration == null )
		{
			return null;
		}
		IConfigurationStorage.CAccount account = new IConfigurationStorage.CAccount();
		if ( !configuration.IConfigurationStorageGetUserAccount( new byte[ 0 ],account ) )
		{
			return null;
		}
		return account;
	}

	public boolean storeAccount( String sUserName, String sPassword )
	{
		if ( configuration == null )
		{
			return false;
		}
		IConfigurationStorage.CAccount account = new IConfigurationStorage.CAccount();
		account.sUserName = sUserName;
		account.sPassword = sPassword;
		return configuration.IConfigurationStorageStoreUserAccount( new byte[ 0 ],account );
	}

	public String readSetting( String sKey )
	{
		if ( configuration == null )
		{
			return "";
		}
		IConfigurationStorage.CSetting setting = new IConfigurationStorage.CSetting();
		setting.sKey = sKey;
		setting.sValue = "";
		configuration.IConfigurationStorageSettingGet( new byte[ 0 ],setting );
		return setting.sValue == null ? "" : setting.sValue;
	}

	public void storeSetting( String sKey, String sValue )
	{
		if ( configuration != null )
		{
			IConfigurationStorage.CSetting setting = new IConfigurationStorage.CSetting();
			setting.sKey = sKey;
			setting.sValue = sValue;
			configuration.IConfigurationStorageSettingSet( new byte[ 0 ],setting );
		}
	}

	/**
	 * Connecting at once; a little later the stored account is checked against the server's
	 * account table: LoggedOn, or LoggedOnFailed with the reason.
	 */
	public synchronized int startLogon()
	{
		if ( !running )
		{
			return ERROR_NOT_STARTED;
		}
		final int iAttempt = ++logonAttempt;
		user = null;
		setState( IUserAccount.UserState.Connecting,0,"" );
		post( new Runnable()
		{
			@Override
			public void run()
			{
				synchronized ( CEngine.this )
				{
					if ( iAttempt != logonAttempt )
					{
						return;
					}
				}
				completeLogon();
			}
		},400 );
		return 0;
	}

	private void completeLogon()
	{
		boolean bOnline = true;
		try
		{
			bOnline = connections == null || connections.IConnectionsIsDataConnectionAvailable();
		}
		catch ( RuntimeException e )
		{
			Logger.warn( TAG,"IConnectionsIsDataConnectionAvailable failed: " + e );
		}
		if ( !bOnline )
		{
			setState( IUserAccount.UserState.NoInternet,ERROR_NO_INTERNET,"There is no internet connection." );
			return;
		}
		IConfigurationStorage.CAccount stored = readStoredAccount();
		String sUserName = stored != null && stored.sUserName != null ? stored.sUserName.trim() : "";
		String sPassword = stored != null && stored.sPassword != null ? stored.sPassword : "";
		if ( sUserName.length() == 0 || sPassword.length() == 0 )
		{
			setState( IUserAccount.UserState.LoggedOnFailed,ERROR_EMPTY_FIELDS,"Enter a user name and a password." );
			return;
		}
		JSONObject account = loadAccount( sUserName );
		if ( account == null )
		{
			setState( IUserAccount.UserState.LoggedOnFailed,ERROR_UNKNOWN_USER,"The user name '" + sUserName + "' is unknown." );
			return;
		}
		if ( !sPassword.equals( account.optString( "password" ) ) )
		{
			setState( IUserAccount.UserState.LoggedOnFailed,ERROR_WRONG_PASSWORD,"The password for '" + sUserName + "' is wrong." );
			return;
		}
		synchronized ( this )
		{
			user = account.optString( "name",sUserName );
		}
		setDeviceBoolean( "autoLogon",true );
		StateRegister.instance.Set( "Account","User",user );
		StateRegister.instance.Set( "Account","Country",account.optString( "region" ) );
		setState( IUserAccount.UserState.LoggedOn,0,"" );
		reportBalance();
		post( new Runnable()
		{
			@Override
			public void run()
			{
				userAccount.IUserAccountPhoneNumberListUpdated();
				userAccount.IUserAccountGetContactList();
			}
		} );
		reportNotices();
	}

	public synchronized void logOff()
	{
		logonAttempt++;
		if ( !running )
		{
			return;
		}
		user = null;
		setDeviceBoolean( "autoLogon",false );
		StateRegister.instance.Set( "Account","User","" );
		setState( IUserAccount.UserState.LoggedOff,0,"" );
	}

	/**
	 * Asked by the app when the network came back: a session that was not logged on is tried
	 * again with the stored account.
	 */
	public synchronized void reconnect()
	{
		if ( running && state != IUserAccount.UserState.LoggedOn && state != IUserAccount.UserState.LoggedOff
				&& state != IUserAccount.UserState.Connecting && readStoredAccount() != null )
		{
			startLogon();
		}
	}

	// ---------------------------------------------------------------- server: accounts

	private static String key( String sUserName )
	{
		return ACCOUNT_KEY + sUserName.trim().toLowerCase( Locale.US );
	}

	public synchronized JSONObject loadAccount( String sUserName )
	{
		if ( preferences == null || sUserName == null )
		{
			return null;
		}
		String sJson = preferences.getString( key( sUserName ),null );
		if ( sJson == null )
		{
			return null;
		}
		try
		{
			return new JSONObject( sJson );
		}
		catch ( JSONException e )
		{
			return null;
		}
	}

	public synchronized void saveAccount( JSONObject account )
	{
		if ( preferences != null )
		{
			preferences.edit().putString( key( account.optString( "name" ) ),account.toString() ).apply();
		}
	}

	/**
	 * The logged-on account, or null.
	 */
	public synchronized JSONObject currentAccount()
	{
		return isLoggedOn() ? loadAccount( user ) : null;
	}

	public synchronized JSONObject[] allAccounts()
	{
		if ( preferences == null )
		{
			return new JSONObject[ 0 ];
		}
		java.util.ArrayList<JSONObject> accounts = new java.util.ArrayList<JSONObject>();
		for ( String sKey : preferences.getAll().keySet() )
		{
			if ( sKey.startsWith( ACCOUNT_KEY ) )
			{
				try
				{
					accounts.add( new JSONObject( preferences.getString( sKey,"{}" ) ) );
				}
				catch ( JSONException e )
				{
					Logger.warn( TAG,"Bad account record " + sKey );
				}
			}
		}
		return accounts.toArray( new JSONObject[ 0 ] );
	}

	/**
	 * Creates an account with the welcome credit and a welcome notice. Returns 0 or an error.
	 */
	public synchronized int createAccount( String sUserName, String sPassword, String sRegion, int iProduct, String sEmail, String sPhoneNumber )
	{
		if ( preferences == null )
		{
			return ERROR_NOT_STARTED;
		}
		if ( sUserName == null || sUserName.trim().length() == 0 || sPassword == null || sPassword.length() == 0 )
		{
			return ERROR_CREATE_FIELDS;
		}
		if ( sPassword.length() < 6 )
		{
			return ERROR_PASSWORD_SHORT;
		}
		if ( loadAccount( sUserName ) != null )
		{
			return ERROR_USER_EXISTS;
		}
		try
		{
			JSONObject account = new JSONObject();
			account.put( "name",sUserName.trim() );
			account.put( "password",sPassword );
			account.put( "region",sRegion );
			account.put( "product",iProduct );
			account.put( "email",sEmail == null ? "" : sEmail );
			account.put( "balance",WELCOME_CREDIT );
			account.put( "cli","" );
			JSONArray numbers = new JSONArray();
			String sNumber = toE164( sPhoneNumber,sRegion );
			if ( sNumber != null )
			{
				numbers.put( new JSONObject().put( "nr",sNumber ).put( "type",0 ).put( "verified",false ) );
			}
			account.put( "numbers",numbers );
			account.put( "notices",new JSONArray() );
			addNotice( account,"Welcome, " + sUserName.trim() + ". Your new account has a welcome credit of " + formatMoney( WELCOME_CREDIT ) + "." );
			saveAccount( account );
			return 0;
		}
		catch ( JSONException e )
		{
			return ERROR_INVALID;
		}
	}

	// ---------------------------------------------------------------- server: balance

	public static String formatMoney( long lMicro )
	{
		return String.format( Locale.US,"\u20ac %.2f",lMicro / (double)MICRO );
	}

	public synchronized long getBalance()
	{
		JSONObject account = currentAccount();
		return account != null ? account.optLong( "balance" ) : 0;
	}

	/**
	 * Takes the amount from the logged-on account (never below zero), stores it and reports the
	 * new balance. Returns what was taken.
	 */
	public synchronized long debit( long lMicro, String sWhat )
	{
		JSONObject account = currentAccount();
		if ( account == null || lMicro <= 0 )
		{
			return 0;
		}
		long lBalance = account.optLong( "balance" );
		long lTaken = Math.min( lBalance,lMicro );
		try
		{
			account.put( "balance",lBalance - lTaken );
			if ( lBalance > SMS_PART_COST * 2 && lBalance - lTaken <= SMS_PART_COST * 2 )
			{
				addNotice( account,"Your credit is nearly used up (" + formatMoney( lBalance - lTaken ) + " left)." );
				reportNoticesLater();
			}
		}
		catch ( JSONException e )
		{
			return 0;
		}
		saveAccount( account );
		Logger.info( TAG,"Charged " + formatMoney( lTaken ) + " for " + sWhat );
		reportBalance();
		return lTaken;
	}

	public void reportBalance()
	{
		final long lBalance = getBalance();
		StateRegister.instance.Set( "Account","Balance",formatMoney( lBalance ) );
		post( new Runnable()
		{
			@Override
			public void run()
			{
				userAccount.IUserAccountUserBalanceInformationString( (float)( lBalance / (double)MICRO ),"Credit",formatMoney( lBalance ) );
			}
		} );
	}

	// ---------------------------------------------------------------- server: notices

	private void addNotice( JSONObject account, String sText ) throws JSONException
	{
		int iId = preferences.getInt( "nextNotice",1 );
		preferences.edit().putInt( "nextNotice",iId + 1 ).apply();
		long lNow = System.currentTimeMillis();
		account.getJSONArray( "notices" ).put( new JSONObject().put( "id",iId ).put( "created",lNow ).put( "text",sText )
				.put( "modified",lNow ).put( "status",IUserAccount.OutboxStatus.New.getId() ) );
	}

	private void reportNoticesLater()
	{
		post( new Runnable()
		{
			@Override
			public void run()
			{
				reportNotices();
			}
		} );
	}

	/**
	 * Sends the logged-on account's notices to the app.
	 */
	public void reportNotices()
	{
		JSONObject account = currentAccount();
		if ( account == null )
		{
			return;
		}
		JSONArray notices = account.optJSONArray( "notices" );
		final NotiboxMessage[] messages = new NotiboxMessage[ notices == null ? 0 : notices.length() ];
		for ( int i = 0; i < messages.length; i++ )
		{
			JSONObject notice = notices.optJSONObject( i );
			messages[ i ] = new NotiboxMessage( notice.optLong( "created" ),notice.optInt( "id" ),notice.optString( "text" ),
					notice.optLong( "modified" ),notice.optInt( "status" ),account.optString( "name" ) );
		}
		post( new Runnable()
		{
			@Override
			public void run()
			{
				notibox.INotiboxMessagesResult( 200,messages );
			}
		} );
	}

	public synchronized void updateNotice( int iId, long lCreated, IUserAccount.OutboxStatus eStatus )
	{
		JSONObject account = currentAccount();
		JSONArray notices = account != null ? account.optJSONArray( "notices" ) : null;
		if ( notices == null )
		{
			return;
		}
		for ( int i = 0; i < notices.length(); i++ )
		{
			JSONObject notice = notices.optJSONObject( i );
			if ( notice.optInt( "id" ) == iId && notice.optLong( "created" ) == lCreated )
			{
				try
				{
					notice.put( "status",eStatus.getId() ).put( "modified",System.currentTimeMillis() );
				}
				catch ( JSONException e )
				{
					return;
				}
				saveAccount( account );
			}
		}
	}

	// ---------------------------------------------------------------- numbers and tariffs

	/**
	 * Two-letter region of an ISO 3166 numeric country code, or null.
	 */
	public static String regionOf( int iIsoCode )
	{
		if ( iIsoCode <= 0 )
		{
			return null;
		}
		try
		{
			Region region = Region.getInstance( iIsoCode );
			return region.getType() == Region.RegionType.TERRITORY ? region.toString() : null;
		}
		catch ( IllegalArgumentException e )
		{
			return null;
		}
	}

	public static int isoOf( String sRegion )
	{
		if ( sRegion == null || sRegion.length() != 2 )
		{
			return -1;
		}
		try
		{
			return Region.getInstance( sRegion.toUpperCase( Locale.US ) ).getNumericCode();
		}
		catch ( IllegalArgumentException e )
		{
			return -1;
		}
	}

	/**
	 * The region numbers are read in: the account's, else the SIM's, else the device locale's.
	 */
	public String homeRegion()
	{
		JSONObject account = currentAccount();
		if ( account != null && account.optString( "region" ).length() == 2 )
		{
			return account.optString( "region" );
		}
		return deviceRegion();
	}

	public String deviceRegion()
	{
		String sRegion = null;
		try
		{
			sRegion = connections != null ? connections.IConnectionsGetCurrentSimCountryIso() : null;
		}
		catch ( RuntimeException e )
		{
			sRegion = null;
		}
		if ( sRegion == null || sRegion.length() != 2 )
		{
			sRegion = Locale.getDefault().getCountry();
		}
		return sRegion.toUpperCase( Locale.US );
	}

	public Phonenumber.PhoneNumber parse( String sNumber, String sRegion )
	{
		if ( sNumber == null || sNumber.trim().length() == 0 )
		{
			return null;
		}
		String sDial = sNumber.trim();
		if ( sDial.startsWith( "00" ) )
		{
			sDial = "+" + sDial.substring( 2 );
		}
		try
		{
			Phonenumber.PhoneNumber number = phoneUtil.parse( sDial,sRegion == null ? "ZZ" : sRegion );
			return phoneUtil.isValidNumber( number ) ? number : null;
		}
		catch ( NumberParseException e )
		{
			return null;
		}
	}

	public PhoneNumberUtil util()
	{
		return phoneUtil;
	}

	/**
	 * The number in E.164 (+31612345678), or null when it cannot be dialled.
	 */
	public String toE164( String sNumber, String sRegion )
	{
		Phonenumber.PhoneNumber number = parse( sNumber,sRegion );
		return number == null ? null : phoneUtil.format( number,PhoneNumberUtil.PhoneNumberFormat.E164 );
	}

	/**
	 * Tariff per minute by the kind of number: fixed line € 0.01, mobile € 0.05, toll-free free,
	 * other numbers € 0.10. Premium-rate numbers are refused (-1).
	 */
	public long tariffOf( Phonenumber.PhoneNumber number )
	{
		switch ( phoneUtil.getNumberType( number ) )
		{
			case FIXED_LINE:
				return 10000;
			case MOBILE:
			case FIXED_LINE_OR_MOBILE:
				return 50000;
			case TOLL_FREE:
				return 0;
			case PREMIUM_RATE:
				return -1;
			default:
				return 100000;
		}
	}

	/**
	 * Setup charge: € 0.01 for a mobile number, else none.
	 */
	public long setupChargeOf( Phonenumber.PhoneNumber number )
	{
		PhoneNumberUtil.PhoneNumberType type = phoneUtil.getNumberType( number );
		return type == PhoneNumberUtil.PhoneNumberType.MOBILE || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE ? 10000 : 0;
	}

	/**
	 * Cost of a connected call: the setup charge plus the tariff for each started minute.
	 */
	public long costOf( Phonenumber.PhoneNumber number, long lConnectedMs )
	{
		if ( lConnectedMs <= 0 )
		{
			return 0;
		}
		long lIntervals = ( lConnectedMs + TARIFF_INTERVAL * 1000L - 1 ) / ( TARIFF_INTERVAL * 1000L );
		return setupChargeOf( number ) + Math.max( 0,tariffOf( number ) ) * lIntervals;
	}

	/**
	 * Whether the number is one of the logged-on account's own verified numbers.
	 */
	public boolean isOwnNumber( String sE164 )
	{
		JSONObject account = currentAccount();
		JSONArray numbers = account != null ? account.optJSONArray( "numbers" ) : null;
		for ( int i = 0; numbers != null && i < numbers.length(); i++ )
		{
			JSONObject entry = numbers.optJSONObject( i );
			if ( entry.optBoolean( "verified" ) && entry.optString( "nr" ).equals( sE164 ) )
			{
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- device-level values

	public boolean getDeviceBoolean( String sKey, boolean bDefault )
	{
		return preferences != null ? preferences.getBoolean( "device:" + sKey,bDefault ) : bDefault;
	}

	public void setDeviceBoolean( String sKey, boolean bValue )
	{
		if ( preferences != null )
		{
			preferences.edit().putBoolean( "device:" + sKey,bValue ).apply();
		}
	}

	public String getDeviceString( String sKey )
	{
		return preferences != null ? preferences.getString( "device:" + sKey,"" ) : "";
	}

	public void setDeviceString( String sKey, String sValue )
	{
		if ( preferences != null )
		{
			preferences.edit().putString( "device:" + sKey,sValue ).apply();
		}
	}
}
