/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Socket;

public interface ISocket
{
	void ISocketConnected( int iSocketReference );

	void ISocketData( int iSocketReference, byte[] ayData, int iNumData );

	void ISocketDisconnected( int iSocketReference, int iCause );

	void ISocketError( int iSocketReference, int iErrorClass, int iErrorCode );
}
