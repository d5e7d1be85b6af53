package app.common;

import app.calllog.ConnectionType;

/**
 * What AppUserControl asks of the network bridge (AppConnectivityControl): the current internet
 * connection type and cellular network type for the engine, and a reconnect when the account
 * reports no internet.
 */
public interface ConnectionInfoProvider {

	ConnectionType getConnectionType();

	/**
	 * The cellular network type is given as a string for passing on to the engine.
	 */
	String getCurrentNativeCellularNetworkType();

	void setFastReconnect();
}
