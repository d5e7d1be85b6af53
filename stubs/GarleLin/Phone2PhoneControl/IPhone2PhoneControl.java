/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Phone2PhoneControl;

/**
 * Events of a call-back (phone-to-phone) call: the server rings side A (the user's own phone),
 * then side B (the number called), and connects them.
 */
public interface IPhone2PhoneControl
{
	enum EndCause
	{
		Unknown( 0 ), Normal( 1 ), Busy( 2 ), NoAnswer( 3 ), SystemFailure( 4 ),
		ExternalProtocolCause( 5 ), NotFound( 6 ), BalanceTooLow( 7 ), InvalidNumber( 8 ),
		ServiceNotAllowdForThisLabel( 10 );

		private final int	id;

		EndCause( int iId )
		{
			id = iId;
		}

		public int getId()
		{
			return id;
		}

		public static EndCause parse( int iId )
		{
			for ( EndCause cause : values() )
			{
				if ( cause.id == iId )
				{
					return cause;
				}
			}
			return Unknown;
		}
	}

	enum EndLocation
	{
		Unknown( 0 ), ASide( 1 ), BSide( 2 ), Server( 3 );

		private final int	id;

		EndLocation( int iId )
		{
			id = iId;
		}

		public int getId()
		{
			return id;
		}

		public static EndLocation parse( int iId )
		{
			for ( EndLocation location : values() )
			{
				if ( location.id == iId )
				{
					return location;
				}
			}
			return Unknown;
		}
	}

	/**
	 * State of one side of a call-back call.
	 */
	enum State
	{
		Idle( 0 ), Calling( 1 ), Ringing( 2 ), Connected( 3 ), Disconnected( 4 );

		private final int	id;

		State( int iId )
		{
			id = iId;
		}

		public int getId()
		{
			return id;
		}

		public static State parse( int iId )
		{
			for ( State state : values() )
			{
				if ( state.id == iId )
				{
					return state;
				}
			}
			return Idle;
		}
	}

	class ChargeInfo
	{
		public long	SetupCharge;
		public long	Tariff;
		public int	Interval;
	}

	class SideInfo
	{
		public String		Nr;
		public State		State;
		public int			ConnectedSecs;
		public boolean		MediaConnected;
		public long			LastRTPRxTime;
		public long			LastRTPCodedRecvTime;
		public int			StatusCode;
		/**
		 * Null when the server gave no charge for this side.
		 */
		public ChargeInfo	Charge;

		public SideInfo( String sNr, int iState, int iConnectedSecs, boolean bMediaConnected, long lLastRTPRxTime, long lLastRTPCodedRecvTime, int iStatusCode )
		{
			Nr = sNr;
			State = IPhone2PhoneControl.State.parse( iState );
			ConnectedSecs = iConnectedSecs;
			MediaConnected = bMediaConnected;
			LastRTPRxTime = lLastRTPRxTime;
			LastRTPCodedRecvTime = lLastRTPCodedRecvTime;
			StatusCode = iStatusCode;
		}
	}

	class CallInformation
	{
		public SideInfo	ASideInfo;
		public SideInfo	BSideInfo;

		public CallInformation( String		ANr,
								int			AState,
								int			AConnectedSecs,
								boolean		AMediaConnected,
								long		ALastRTPRxTime,
								long		ALastRTPCodedRecvTime,
								int			AStatusCode,
								String		BNr,
								int			BState,
								int			BConnectedSecs,
								boolean		BMediaConnected,
								long		BLastRTPRxTime,
								long		BLastRTPCodedRecvTime,
								int			BStatusCode )
		{
			ASideInfo = new SideInfo( ANr,AState,AConnectedSecs,AMediaConnected,ALastRTPRxTime,ALastRTPCodedRecvTime,AStatusCode );
			BSideInfo = new SideInfo( BNr,BState,BConnectedSecs,BMediaConnected,BLastRTPRxTime,BLastRTPCodedRecvTime,BStatusCode );
		}
	}

	void IPhone2PhoneControlCallEnd( int iSystemReference, EndCause eEndCause, EndLocation eEndLocation );

	void IPhone2PhoneControlCallUpdate( int iSystemReference, CallInformation information );
}
