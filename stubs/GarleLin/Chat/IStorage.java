/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Chat;

import GarleLin.UtcDate;

public interface IStorage
{
	void IStorageCancel( int iSystemReference );

	void IStorageDeleteConversation( int iSystemReference, String sUserName, String sConversationId );

	void IStorageDeleteMessage( int iSystemReference, String sUserName, long lMessageId );

	void IStorageGetAllConversations( int iSystemReference, String sUserName );

	void IStorageGetMessage( int iSystemReference, String sUserName, long lMessageId );

	void IStorageGetMessages( int iSystemReference, String sUserName, String sConversationId );

	void IStorageGetUnreadMessageCount( int iSystemReference, String sUserName );

	void IStorageInsertMessage( int iSystemReference, String sUserName, MessageInfo messageInfo, MessageData messageData );

	void IStorageUpdateMessageStatus( int iSystemReference, String sUserName, long[] messageIds, int iStatus, UtcDate date, int iError, String sError );
}
