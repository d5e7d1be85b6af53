/*
 * Bridges Java to native code for a call between two numbers, A and B, through one lazily created
 * instance. Calls are started and ended by native methods keyed by an integer system reference.
 * GetInformation calls the native GetCallInformation and, on a zero result, returns whatever
 * SetCallInformation last stored in the shared callInformation field.
 */
package GarleLin.Phone2PhoneControl;

import logging.DebugLog;

public class Phone2PhoneControl
{
	private static Phone2PhoneControl 						instance						= null;
	private IPhone2PhoneControl.CallInformation				callInformation					= null;

	private Phone2PhoneControl()
	{
	}
	
	public static Phone2PhoneControl getInstance()
	{
		if ( instance == null )
		{
			instance = new Phone2PhoneControl();
			
			// Init runs once, right after construction, before the instance is handed to any
			// caller.
			instance.Init();
		}
		
		return instance;
	}
	
	public IPhone2PhoneControl.CallInformation GetInformation( int iSystemReference )
	{
		int											iResult;
		IPhone2PhoneControl.CallInformation			result;

		result = null;
		iResult = GetCallInformation( iSystemReference );
		
		DebugLog.d( this,"GetCallInformation result=%d, iSystemReference=%d",iResult,iSystemReference );
		
		// A nonzero result gives null, even if an earlier call left data in callInformation.
		if ( iResult == 0 )
		{
			result = callInformation;
		}
		
		return result;
	}

	public void SetCallInformation( String	ANr,
									int		AState,
									int		AConnectedSecs,
									boolean	AMediaConnected,
									long	ALastRTPRxTime,
									long	ALastRTPCodedRecvTime,
									int		AStatusCode,
									String	BNr,
									int		BState,
									int		BConnectedSecs,
									boolean	BMediaConnected,
									long	BLastRTPRxTime,
									long	BLastRTPCodedRecvTime,
									int		BStatusCode )
	{
		DebugLog.d( this,"ANr=%s, AState=%d, AConnectedSecs=%d, BNr=%s, BState=%d, BConnectedSecs=%d",ANr,AState,AConnectedSecs,BNr,BState,BConnectedSecs );
		
		// Each call replaces the stored object wholesale, so a later read sees only the latest
		// update.
		callInformation = new IPhone2PhoneControl.CallInformation(	ANr,
																	AState,
																	AConnectedSecs,
																	AMediaConnected,
																	ALastRTPRxTime,
																	ALastRTPCodedRecvTime,
																	AStatusCode,
																	BNr,
																	BState,
																	BConnectedSecs,
																	BMediaConnected,
																	BLastRTPRxTime,
																	BLastRTPCodedRecvTime,
																	BStatusCode );
	}
	
	native public boolean IsPhone2PhoneAllowed();
	
	native public int StartCall( int[] aiSystemReference, String ANr, String BNr );
	
	native public int EndCall( int iSystemReference );
	
	native private int GetCallInformation( int iSystemReference );
	
	native public void Init();
}
