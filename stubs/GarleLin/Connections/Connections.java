/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Connections;

public class Connections
{
	private static Connections	instance	= new Connections();

	public static Connections getInstance()
	{
		return instance;
	}

	public void ReconnectRequest()
	{
	}

	public void SetFastReconnect()
	{
	}

	public void ConnectionMailResultOk( int iSystemReference )
	{
	}

	public void ConnectionMailResultError( int iSystemReference, String sError )
	{
	}

	public void ConnectionResultWebResponseData( int iSystemReference, int iHttpResponseCode, byte[] ayData, int iDataLength, String sBaseUrl )
	{
	}

	public void ConnectionResultTcpSslConnectionConnected( int iSystemReference, String sLocalAddress, int iLocalPort )
	{
	}

	public void ConnectionResultTcpSslConnectionData( int iSystemReference, byte[] ayData, int iDataLength )
	{
	}

	public void ConnectionResultTcpSslConnectionClosed( int iSystemReference, int iError, String sError )
	{
	}

	public void ConnectionResultTcpSslConnectionError( int iSystemReference, int iErrorClass, int iErrorCode, String sError )
	{
	}

	public void ConnectionResultUdpConnectionData( int iSystemReference, byte[] ayData, int iDataLength )
	{
	}

	public void DnsQueryResultOk( int iSystemReference, String sHostName, String[] ipAddresses, int iCount )
	{
	}

	public void DnsQueryResultError( int iSystemReference, String sHostName, String sError )
	{
	}
}
