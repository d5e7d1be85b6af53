/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program.
 *
 * How the stand-in behaves (no network is used; every answer is computed from the request and the
 * stand-in's own state):
 * - Init keeps the 16 listeners and loads the native part (libGarleLin.so, stubs/native). Each
 *   request returns at once; its answers come later through the listeners, posted to the main
 *   Looper (so a Robolectric test runs them by idling the main looper).
 * - The "server" keeps its accounts in a private SharedPreferences file of its own
 *   ("GarleLinStandInServer"): password, country, balance, caller-ID numbers, notices.
 * - Log-on uses the account the app stores, which the engine reads through
 *   IConfigurationStorageGetUserAccount (SetSIPUserAccount stores it there first). Answers:
 *   Connecting, then LoggedOn, or LoggedOnFailed with error 110 (empty user name or password), 113
 *   (unknown user name) or 133 (wrong password); NoInternet (20) when the app reports no data
 *   connection. ErrorServerInfo gives the server's header and text while such an error is
 *   reported. A stored account logs on by itself when the engine starts, unless the user logged
 *   off. An account exists only after CreateMVUser made it.
 * - CreateMVUser makes an account (user name free, password of at least 6 characters) with a
 *   welcome credit of EUR 1.00 and a welcome notice, stores it in the app and logs on with it.
 * - Money is in millionths of a euro. Calls cost a setup charge (EUR 0.01 to mobiles) plus a
 *   tariff per started minute: fixed line EUR 0.01, mobile EUR 0.05, toll-free free, other numbers
 *   EUR 0.10; premium-rate numbers are refused. An SMS costs EUR 0.05 per part (160 GSM
 *   characters, 153 per part when longer; 70/67 for other characters).
 * - A VoIP call (CallControl.StartCall) rings after 1 s and connects 3 s later, charges by the
 *   minute and ends on EndCall, or when the credit runs out (end cause 7, BalanceTooLow). A number
 *   that cannot be dialled ends with cause 8 (InvalidNumber), a premium-rate number with 10, a
 *   call to one of the account's own verified numbers with 2 (Busy), and a call without credit
 *   for the first minute with 7. Numbers are read with libphonenumber in the account's country.
 * - A call-back call (Phone2PhoneControl, run by the native part) rings side A, connects it,
 *   rings side B and connects both; both legs are charged at the end.
 * - Caller-ID verification: the code for a number is its last four digits in reverse order
 *   (+31 6 12345678 gives 8765). An SMS or narrator request "sends" that code; the validate
 *   request accepts it. Auto-verify hands out a toll-free number of the account's country; after
 *   the call to it, the call-end request verifies the number that called.
 * - Local access numbers are a fixed-line number of the SIM's country (libphonenumber's
 *   example number of that country).
 * - Payment methods and costs are answered from the account's country; a payment itself is
 *   never made: it answers not paid.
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
import GarleLin.P2P.IP2P;
import GarleLin.Payment.IPayment;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import logging.Logger;

public class CGarleLin
{
	private static CGarleLin	instance		= null;
	private static boolean		libraryLoaded	= false;

	private CGarleLin()
	{
	}

	public static synchronized CGarleLin getInstance()
	{
		if ( instance == null )
		{
			instance = new CGarleLin();
		}
		return instance;
	}

	public void Init( ICallControl callControl, IConnections connections, IUserAlert userAlert, IConfigurationStorage configurationStorage,
			IMedia media, IUserAccount userAccount, IP2P p2p, IChat chat, IStorage chatStorage, ICharge charge,
			IPhone2PhoneControl phone2PhoneControl, ISms sms, ILocalAccess localAccess, ITest test, INotiboxMessage notibox,
			IPayment payment )
	{
		synchronized ( CGarleLin.class )
		{
			if ( !libraryLoaded )
			{
				loadLibrary();
				libraryLoaded = true;
			}
		}
		CEngine.get().start( new Object[] { callControl,connections,userAlert,configurationStorage,media,userAccount,p2p,chat,
				chatStorage,charge,phone2PhoneControl,sms,localAccess,test,notibox,payment } );
	}

	/**
	 * Loads the native part. A JVM lets only one class loader hold a library file, and Robolectric
	 * runs the tests of another graphics mode in a class loader of their own: that one loads a copy.
	 */
	private static void loadLibrary()
	{
		try
		{
			System.loadLibrary( "GarleLin" );
		}
		catch ( UnsatisfiedLinkError e )
		{
			for ( String sDir : System.getProperty( "java.library.path" ).split( File.pathSeparator ) )
			{
				File library = new File( sDir,System.mapLibraryName( "GarleLin" ) );
				if ( library.isFile() )
				{
					try
					{
						File copy = File.createTempFile( "GarleLin",".so" );
						copy.deleteOnExit();
						Files.copy( library.toPath(),copy.toPath(),StandardCopyOption.REPLACE_EXISTING );
						System.load( copy.getPath() );
						return;
					}
					catch ( IOException eCopy )
					{
						throw e;
					}
				}
			}
			throw e;
		}
	}

	public void Exit()
	{
		CEngine.get().stop();
	}

	// ---------------------------------------------------------------- called by the native part

	/**
	 * Checks a call-back call for the native part: -1 when no account is logged on, -2 when a
	 * number cannot be dialled, else how many seconds the credit pays for both legs.
	 */
	static int NativeCallBackCheck( String sANr, String sBNr )
	{
		CEngine engine = CEngine.get();
		if ( !engine.isLoggedOn() )
		{
			return -1;
		}
		if ( sANr == null && sBNr == null )
		{
			return Integer.MAX_VALUE;
		}
		Phonenumber.PhoneNumber aNumber = engine.parse( sANr,engine.homeRegion() );
		Phonenumber.PhoneNumber bNumber = engine.parse( sBNr,engine.homeRegion() );
		if ( aNumber == null || bNumber == null || engine.tariffOf( aNumber ) < 0 || engine.tariffOf( bNumber ) < 0 )
		{
			return -2;
		}
		long lBalance = engine.getBalance() - engine.setupChargeOf( aNumber ) - engine.setupChargeOf( bNumber );
		long lPerMinute = engine.tariffOf( aNumber ) + engine.tariffOf( bNumber );
		if ( lBalance < lPerMinute )
		{
			return 0;
		}
		if ( lPerMinute == 0 )
		{
			return Integer.MAX_VALUE;
		}
		return (int)Math.min( Integer.MAX_VALUE,( lBalance / lPerMinute ) * CEngine.TARIFF_INTERVAL );
	}

	/**
	 * Runs NativeTick for the call after the delay, on the main looper.
	 */
	static void NativeSchedule( final int iSystemReference, int iDelayMs )
	{
		final CEngine engine = CEngine.get();
		engine.post( new Runnable()
		{
			@Override
			public void run()
			{
				int iNext = NativeTick( engine.phone2Phone,iSystemReference );
				if ( iNext >= 0 )
				{
					NativeSchedule( iSystemReference,iNext );
				}
			}
		},Math.max( 0,iDelayMs ) );
	}

	/**
	 * Charges both legs of an ended call-back call.
	 */
	static void NativeCallBackCharge( String sANr, String sBNr, int iASecs, int iBSecs )
	{
		CEngine engine = CEngine.get();
		Phonenumber.PhoneNumber aNumber = engine.parse( sANr,engine.homeRegion() );
		Phonenumber.PhoneNumber bNumber = engine.parse( sBNr,engine.homeRegion() );
		long lCost = 0;
		if ( aNumber != null )
		{
			lCost += engine.costOf( aNumber,iASecs * 1000L );
		}
		if ( bNumber != null )
		{
			lCost += engine.costOf( bNumber,iBSecs * 1000L );
		}
		Logger.info( CEngine.TAG,"Call-back " + sANr + " -> " + sBNr + " ended after " + iASecs + "/" + iBSecs + " s" );
		engine.debit( lCost,"call-back to " + sBNr );
	}

	/**
	 * Moves the call-back call on to its state at this moment and reports a change to the
	 * listener. Returns the milliseconds until the next change, or -1 once the call has ended.
	 */
	private static native int NativeTick( IPhone2PhoneControl listener, int iSystemReference );
}
