/*
 * Routes native socket events to the ISocket handler registered for each socket reference, through
 * one lazily created instance. Start asks the native layer to open a socket and, on success,
 * registers the handler under the id found in iSocketId[0]. The Socket callbacks look that handler
 * up, and disconnect, error and Cancel drop the entry, so later events for that reference are
 * ignored.
 */
package GarleLin.Socket;

import java.util.Hashtable;

import logging.DebugLog;

public class Socket
{
	public static final int									SOCKET_TYPE_VSNASYNC			= 0;
	public static final int									SOCKET_TYPE_TPKT				= 1;
	public static final int									SOCKET_TYPE_RAW					= 2;

	private static Socket									instance						= null;
	/**
	 * Maps an Integer socket reference (the int keys are autoboxed) to its ISocket handler.
	 */
	private Hashtable										sockets							= new Hashtable();
	
	private Socket()
	{
	}
	
	public static Socket getInstance()
	{
		if ( instance == null )
		{
			instance = new Socket();
		}
		
		return instance;
	}
	
	public void Cancel( int iSocketReference )
	{
		// The native cancel runs whether or not the reference is registered.
		NativeCancel( iSocketReference );

		if ( sockets.containsKey( iSocketReference ) )
		{
			sockets.remove( iSocketReference );
		}
	}
	
	public void SocketConnected( int iSocketReference )
	{
		if ( sockets.containsKey( iSocketReference ) )
		{
			( (ISocket)sockets.get( iSocketReference ) ).ISocketConnected( iSocketReference );
		}
	}
	
	public void SocketData( int iSocketReference, byte[] ayData, int iNumData )
	{
		if ( sockets.containsKey( iSocketReference ) )
		{
			( (ISocket)sockets.get( iSocketReference ) ).ISocketData( iSocketReference,ayData,iNumData );
		}
	}
	
	public void SocketDisconnected( int iSocketReference, int iCause )
	{
		if ( sockets.containsKey( iSocketReference ) )
		{
			( (ISocket)sockets.get( iSocketReference ) ).ISocketDisconnected( iSocketReference,iCause );
			
			// Removal comes after the handler call, so the handler is still registered while it
			// runs.
			sockets.remove( iSocketReference );
		}
	}
	
	public void SocketError( int iSocketReference, int iErrorClass, int iErrorCode )
	{
		if ( sockets.containsKey( iSocketReference ) )
		{
			( (ISocket)sockets.get( iSocketReference ) ).ISocketError( iSocketReference,iErrorClass,iErrorCode );
			
			sockets.remove( iSocketReference );
		}
	}

	public boolean	Start( ISocket iSocket, int[] iSocketId, int iSocketType, String sNumber, int iPort )
	{
		DebugLog.print( "NativeStart" );
		
		if ( NativeStart( iSocketId,iSocketType,sNumber,iPort ) )
		{
			sockets.put( iSocketId[ 0 ],iSocket );
			
			return true;
		}
		else
		{
			return false;
		}
	}

	public native void Write( int iSocketId, byte[] ayData, int iNumData );

	public native void NativeCancel( int iSocketId );

	public native boolean NativeStart( int[] ayiSocketId, int iType, String sNumber, int iPort );
}
