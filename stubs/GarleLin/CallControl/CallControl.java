/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.CallControl;

import GarleLin.CEngine;
import GarleLin.Overview.StateRegister;

import android.os.SystemClock;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import logging.Logger;

/**
 * VoIP calls out. One call at a time: it rings after 1 s, connects 3 s later, is charged by the
 * started minute and ends on EndCall or when the credit runs out. End causes: 2 Busy (one of the
 * account's own verified numbers), 4 SystemFailure (the app's audio failed), 7 BalanceTooLow, 8
 * InvalidNumber, 10 ServiceNotAllowdForThisLabel (premium rate).
 */
public class CallControl
{
	private static final int	END_BUSY			= 2;
	private static final int	END_SYSTEM_FAILURE	= 4;
	private static final int	END_BALANCE_TOO_LOW	= 7;
	private static final int	END_INVALID_NUMBER	= 8;
	private static final int	END_NOT_ALLOWED		= 10;
	/** The playout quality score of a connected call (0-10): no network is used, the line is excellent. */
	private static final int	PLAYOUT_QUALITY		= 10;

	private static CallControl	instance	= new CallControl();

	private class Call
	{
		int							reference;
		String						number;
		Phonenumber.PhoneNumber		parsed;
		long						connectedAt;
		boolean						connected;
		boolean						ended;
	}

	private Call				call		= null;

	public static CallControl getInstance()
	{
		return instance;
	}

	private static CEngine engine()
	{
		return CEngine.get();
	}

	public boolean IsVoipCallAllowed()
	{
		return engine().isLoggedOn();
	}

	public synchronized int StartCall( int[] aiSystemReference, String sNumber )
	{
		if ( !engine().isLoggedOn() )
		{
			return CEngine.ERROR_NOT_LOGGED_ON;
		}
		if ( call != null )
		{
			return CEngine.ERROR_BUSY;
		}
		final Call newCall = new Call();
		newCall.reference = engine().newReference();
		newCall.number = sNumber;
		newCall.parsed = engine().parse( sNumber,engine().homeRegion() );
		aiSystemReference[ 0 ] = newCall.reference;
		call = newCall;
		StateRegister.instance.Set( "Call","Number",sNumber );
		StateRegister.instance.Set( "Call","State","Dialing" );

		if ( newCall.parsed == null )
		{
			endLater( newCall,END_INVALID_NUMBER,"The number " + sNumber + " cannot be dialled.",500 );
			return 0;
		}
		final long lTariff = engine().tariffOf( newCall.parsed );
		if ( lTariff < 0 )
		{
			endLater( newCall,END_NOT_ALLOWED,"Premium-rate numbers cannot be called.",500 );
			return 0;
		}
		final long lSetup = engine().setupChargeOf( newCall.parsed );
		long lBalance = engine().getBalance();
		if ( lBalance < lSetup + lTariff )
		{
			endLater( newCall,END_BALANCE_TOO_LOW,"Your credit is too low for this call.",500 );
			return 0;
		}
		engine().post( new Runnable()
		{
			@Override
			public void run()
			{
				if ( isCurrent( newCall ) )
				{
					StateRegister.instance.Set( "Call","State","Ringing" );
					engine().callControl.Ringing( newCall.reference );
				}
			}
		},1000 );
		final boolean bBusy = engine().isOwnNumber( engine().util().format( newCall.parsed,PhoneNumberUtil.PhoneNumberFormat.E164 ) );
		if ( bBusy )
		{
			endLater( newCall,END_BUSY,"The number is busy.",4000 );
			return 0;
		}
		engine().post( new Runnable()
		{
			@Override
			public void run()
			{
				connect( newCall,lSetup,lTariff );
			}
		},4000 );
		return 0;
	}

	private synchronized boolean isCurrent( Call aCall )
	{
		return call == aCall && !aCall.ended;
	}

	private void connect( final Call aCall, long lSetup, long lTariff )
	{
		synchronized ( this )
		{
			if ( !isCurrent( aCall ) )
			{
				return;
			}
			aCall.connectedAt = SystemClock.uptimeMillis();
			aCall.connected = true;
		}
		StateRegister.instance.Set( "Call","State","Connected" );
		engine().callControl.Connected( aCall.reference );
		engine().callControl.Charge( aCall.reference,lSetup,lTariff,CEngine.TARIFF_INTERVAL );
		engine().media.IMediaStartMicrophoneAndSpeaker( 0,aCall.reference,false );
		engine().media.IMediaStreamPlayoutQuality( PLAYOUT_QUALITY );
		if ( lTariff > 0 )
		{
			// The credit pays for this many started minutes; the call ends when they are used.
			long lMinutes = Math.max( 1,( engine().getBalance() - lSetup ) / lTariff );
			engine().post( new Runnable()
			{
				@Override
				public void run()
				{
					if ( isCurrent( aCall ) )
					{
						end( aCall,END_BALANCE_TOO_LOW,"Your credit is used up." );
					}
				}
			},lMinutes * CEngine.TARIFF_INTERVAL * 1000L );
		}
	}

	private void endLater( final Call aCall, final int iCause, final String sInfo, long lDelayMs )
	{
		engine().post( new Runnable()
		{
			@Override
			public void run()
			{
				if ( isCurrent( aCall ) )
				{
					end( aCall,iCause,sInfo );
				}
			}
		},lDelayMs );
	}

	/**
	 * The server ends the call: End, then the total charge.
	 */
	private void end( final Call aCall, int iCause, final String sInfo )
	{
		final long[] alResult = finish( aCall );
		Logger.info( CEngine.TAG,"Call " + aCall.reference + " ended by the server, cause " + iCause + ": " + sInfo );
		engine().callControl.End( aCall.reference,iCause,sInfo );
		engine().callControl.TotalCharge( aCall.reference,aCall.connected,alResult[ 0 ] * 100,(int)alResult[ 1 ] );
	}

	/**
	 * Frees the call and charges it. Returns the charge (millionths) and the connected time (ms).
	 */
	private long[] finish( Call aCall )
	{
		long lDurationMs;
		synchronized ( this )
		{
			aCall.ended = true;
			if ( call == aCall )
			{
				call = null;
			}
			lDurationMs = aCall.connected ? SystemClock.uptimeMillis() - aCall.connectedAt : 0;
		}
		StateRegister.instance.Set( "Call","State","Idle" );
		long lCharge = 0;
		if ( aCall.connected )
		{
			engine().media.IMediaStopMicrophoneAndSpeaker();
			lCharge = engine().debit( engine().costOf( aCall.parsed,lDurationMs ),"call to " + aCall.number );
		}
		return new long[] { lCharge,lDurationMs };
	}

	/**
	 * The user hangs up: the total charge follows.
	 */
	public int EndCall( int iSystemReference )
	{
		final Call aCall;
		synchronized ( this )
		{
			if ( call == null || call.reference != iSystemReference )
			{
				return CEngine.ERROR_INVALID;
			}
			aCall = call;
			aCall.ended = true;
			call = null;
		}
		engine().post( new Runnable()
		{
			@Override
			public void run()
			{
				long[] alResult = finish( aCall );
				engine().callControl.TotalCharge( aCall.reference,aCall.connected,alResult[ 0 ] * 100,(int)alResult[ 1 ] );
			}
		} );
		return 0;
	}

	public synchronized void SendDtmf( int iSystemReference, String sDtmf )
	{
		if ( call != null && call.reference == iSystemReference )
		{
			StateRegister.instance.Set( "Call","Dtmf",sDtmf );
		}
	}

	/**
	 * The app's audio stopped; the app has already closed the call on its side.
	 */
	public void AudioDeviceStopped( int iSystemReference, String sError )
	{
		Logger.info( CEngine.TAG,"Audio device stopped: " + sError );
		EndCall( iSystemReference );
	}

	/**
	 * The app's Java audio stopped with an error during a call: the call ends with
	 * SystemFailure.
	 */
	public void audioFailed( String sError )
	{
		final Call aCall;
		synchronized ( this )
		{
			aCall = call;
		}
		if ( aCall != null )
		{
			endLater( aCall,END_SYSTEM_FAILURE,sError,0 );
		}
	}
}
