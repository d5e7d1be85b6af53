/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Connections;

import GarleLin.CEngine;
import GarleLin.Overview.StateRegister;

import logging.Logger;

/**
 * Where the app hands the engine the results of the connections the engine asked for. The
 * stand-in reaches no server, so it asks for none; results are only logged.
 */
public class Connections
{
	private static Connections	instance	= new Connections();

	public static Connections getInstance()
	{
		return instance;
	}

	/**
	 * The network is back: a session that is not logged on logs on again.
	 */
	public void ReconnectRequest()
	{
		CEngine.get().reconnect();
	}

	public void SetFastReconnect()
	{
		StateRegister.instance.Set( "Engine","FastReconnect","true" );
	}

	private static void result( String sWhat, int iSystemReference )
	{
		Logger.debug( CEngine.TAG,sWhat + " for connection " + iSystemReference + ", which the stand-in did not open" );
	}

	public void ConnectionMailResultOk( int iSystemReference )
	{
		result( "Mail sent",iSystemReference );
	}

	public void ConnectionMailResultError( int iSystemReference, String sError )
	{
		result( "Mail failed: " + sError,iSystemReference );
	}

	public void ConnectionResultWebResponseData( int iSystemReference, int iHttpResponseCode, byte[] ayData, int iDataLength, String sBaseUrl )
	{
		result( "Web response " + iHttpResponseCode,iSystemReference );
	}

	public void ConnectionResultTcpSslConnectionConnected( int iSystemReference, String sLocalAddress, int iLocalPort )
	{
		result( "Connected",iSystemReference );
	}

	public void ConnectionResultTcpSslConnectionData( int iSystemReference, byte[] ayData, int iDataLength )
	{
		result( "Data",iSystemReference );
	}

	public void ConnectionResultTcpSslConnectionClosed( int iSystemReference, int iError, String sError )
	{
		result( "Closed",iSystemReference );
	}

	public void ConnectionResultTcpSslConnectionError( int iSystemReference, int iErrorClass, int iErrorCode, String sError )
	{
		result( "Error " + sError,iSystemReference );
	}

	public void ConnectionResultUdpConnectionData( int iSystemReference, byte[] ayData, int iDataLength )
	{
		result( "UDP data",iSystemReference );
	}

	public void DnsQueryResultOk( int iSystemReference, String sHostName, String[] ipAddresses, int iCount )
	{
		result( "DNS answer for " + sHostName,iSystemReference );
	}

	public void DnsQueryResultError( int iSystemReference, String sHostName, String sError )
	{
		result( "DNS error for " + sHostName,iSystemReference );
	}
}
