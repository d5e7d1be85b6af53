/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Connections;

import java.util.List;

/**
 * The app's network and device bridge, which the engine uses to reach its servers.
 */
public interface IConnections
{
	boolean IConnectionsCancelConnection( int iSystemReference, String sAddress );

	void IConnectionsCancelDnsQuery( int iSystemReference );

	void IConnectionsCancelMail( int iSystemReference );

	void IConnectionsCancelWebRequest( int iSystemReference );

	boolean IConnectionsDnsQuery( int iSystemReference, String sHostName );

	String IConnectionsDnsSystemGetDnsServerIpAddresses();

	int IConnectionsGetCurrentInternetConnectionType();

	String IConnectionsGetCurrentNativeCellularNetworkType();

	String IConnectionsGetCurrentNetworkCountryIso();

	String IConnectionsGetCurrentNetworkCountryOperator();

	String IConnectionsGetCurrentSimCountryIso();

	String IConnectionsGetCurrentSimCountryOperator();

	String IConnectionsGetCurrentWifiBssid();

	String IConnectionsGetCurrentWifiSsid();

	int IConnectionsGetSignalStrength();

	boolean IConnectionsIsAppInBackground();

	boolean IConnectionsIsDataConnectionAvailable();

	boolean IConnectionsIsRoaming();

	int IConnectionsSendData( int iSystemReference, byte[] ayData, int iLength );

	boolean IConnectionsStartMail( int iSystemReference, String sHost, String sFrom, String sTo );

	boolean IConnectionsStartSslConnection( int iSystemReference, String sHost, int iPort, String sServiceName );

	boolean IConnectionsStartTcpConnection( int iSystemReference, String sHost, int iPort );

	boolean IConnectionsStartUdpConnection( int iSystemReference, String sHost, int iPort, boolean bStrictMode );

	boolean IConnectionsStartWebRequest( int iSystemReference, String sUrl );

	boolean IConnectionsStartWebRequestDomainFrontPost( int iSystemReference, boolean bUseSsl, List hostArray, String sPostData, byte[] ayBinaryContent );

	boolean IConnectionsStartWebRequestPost( int iSystemReference, String sUrl, byte[] ayBinaryContent );
}
