/*
 * Holds one message row as plain public fields that callers read and write directly. Both
 * constructors route through SetMessage, so every field is assigned in one place and an instance
 * can be refilled later.
 */
package GarleLin.Notibox;

public class NotiboxMessage
{
	public long		m_MessageStatusCreatedTimestamp;
	public int		m_MessageSatusID;
	public String	m_MessageContent;
	public long		m_OuboxModifiedTimeStamp;
	public int		m_OutboxStatus;
	public String	m_Username;
	public boolean	m_bSelected;
	
	public NotiboxMessage()
	{
		// The no-argument form leaves every number at zero, both strings empty rather than null,
		// and the selection flag false.
		SetMessage( 0,0,"",0,0,"",false );
	}
	
	public NotiboxMessage( long				aMessageStatusCreatedTimestamp,
						   int				aMessageSatusID,
						   String			aMessageContent,
						   long				aOuboxModifiedTimeStamp,
						   int				aOutboxStatus,
						   String			aUsername )
	{
		// This form has no selection argument, so m_bSelected always starts false and must be
		// changed afterwards, by the field or by SetMessage.
		SetMessage(aMessageStatusCreatedTimestamp,
				  aMessageSatusID,
				  aMessageContent,
				  aOuboxModifiedTimeStamp,
				  aOutboxStatus,
				  aUsername,
				  false);
	}
	
	public void SetMessage(long		aMessageStatusCreatedTimestamp,
			  int				aMessageSatusID,
			  String			aMessageContent,
			  long				aOuboxModifiedTimeStamp,
			  int				aOutboxStatus,
			  String			aUsername,
			  boolean			aSelected)
	{
		m_MessageStatusCreatedTimestamp = aMessageStatusCreatedTimestamp;
		m_MessageSatusID = aMessageSatusID;
		m_MessageContent = aMessageContent;
		m_OuboxModifiedTimeStamp = aOuboxModifiedTimeStamp;
		m_OutboxStatus = aOutboxStatus;
		m_Username = aUsername;
		m_bSelected = aSelected;
	}
}
