package app.common;

import GarleLin.Connections.IConnections;

import app.sockets.DnsResolver;
import app.sockets.SslConnectionManager;
import app.sockets.TcpConnectionManager;
import app.sockets.UdpConnectionManager;

/**
 * The network bridge as the call and media controllers see it (AppConnectivityControl): the
 * engine's IConnections requests, the results of the sockets and DNS queries made for them, the
 * Wi-Fi lock held while a call session runs, and the UDP disruption switch.
 */
public interface MediaSessionController extends IConnections, ConnectionInfoProvider,
		TcpConnectionManager.Listener, SslConnectionManager.Listener,
		UdpConnectionManager.Listener, DnsResolver.Listener {

	/**
	 * A Wi-Fi lock keeps the Wi-Fi radio awake, so the call's media keeps flowing while the
	 * session runs. releaseWifiLock gives it up again.
	 */
	void acquireWifiLock();

	void releaseWifiLock();

	void setUdpDisrupted(boolean disrupted);
}
