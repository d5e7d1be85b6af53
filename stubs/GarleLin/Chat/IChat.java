/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Chat;

import GarleLin.UtcDate;

public interface IChat
{
	void IChatAllConversations( int iSystemReference, Conversation[] conversations );

	void IChatDeleteConverationResult( int iSystemReference, boolean bSuccess );

	void IChatDeleteMessageResult( int iSystemReference, boolean bSuccess );

	void IChatGetUnreadMessageCountResult( int iSystemReference, boolean bSuccess, int iCount );

	void IChatMessage( MessageInfo messageInfo, MessageData messageData, boolean bSending, boolean bSave );

	void IChatMessageDelivered( Long lMessageId, UtcDate date );

	void IChatMessageDelivering( Long lMessageId, UtcDate date );

	void IChatMessageDeliveryFailed( Long lMessageId, int iError, String sError );

	void IChatMessageRead( long[] messageIds, UtcDate date );

	void IChatMessagesResult( int iSystemReference, MessageInfo[] messageInfos, MessageData[] messageDatas );
}
