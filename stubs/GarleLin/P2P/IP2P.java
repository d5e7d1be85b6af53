/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.P2P;

public interface IP2P
{
	enum SessionType
	{
		sessionTypeCall( 0 );

		private final int	id;

		SessionType( int iId )
		{
			id = iId;
		}

		public int getId()
		{
			return id;
		}
	}

	enum SessionResult
	{
		Accepted, AcceptedOtherDevice, Reject, Missed
	}

	enum CallResult
	{
		callResultNormal, callResultBusy, callResultReject
	}

	void IP2PCallStatistics( SessionType sessionType, String sOtherParty, String sOtherPartyName, SessionResult eResult );

	void IP2PEndSession( int iSystemReference, SessionType sessionType, String sOtherParty, SessionResult eResult, String sInformation );

	void IP2PIncommingSession( int iSystemReference, SessionType sessionType, String sOtherParty, String sOtherPartyName, String sInformation );

	void IP2PSessionAccepted( int iSystemReference, SessionType sessionType, String sOtherParty, String sInformation );

	void IP2PSessionAlerting( int iSystemReference, SessionType sessionType, String sOtherParty, String sInformation );

	void IP2PSessionError( int iSystemReference, SessionType sessionType, String sOtherParty, int iError, String sErrorString );

	void IP2PSessionServerInformation( int iSystemReference, SessionType sessionType, String sOtherParty, String sInformation );
}
