/*
 * Bridges a connection layer, reached through Connections.getInstance(), to Android networking.
 * Its IConnections* methods open, feed and close TCP, SSL and UDP sockets, run DNS lookups, web
 * requests and mail intents, and answer questions about the network, SIM and signal. The socket
 * managers, resolver and registry get this object as listener, and its on* callbacks mostly
 * forward results to Connections under the same system reference. m_SocketTypes, the map from
 * reference to SocketKind, is shared by the open, send, cancel, close and stop paths. start()
 * registers the broadcast receiver and phone listeners, stop() unregisters the receiver and closes
 * every tracked socket, and setListeners() supplies the toast notifier that MailSender needs.
 */
package app.common;

import GarleLin.CLock;
import GarleLin.Connections.Connections;
import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import GarleLin.Overview.StateRegister;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.calllog.ConnectionError;
import app.calllog.ConnectionType;
import app.core.CrashLogger;
import logging.DebugLog;
import logging.Logger;
import app.net.NetworkInfoProvider;
import app.sockets.DnsResolver;
import app.sockets.SslConnectionManager;
import app.sockets.TcpConnectionManager;
import app.sockets.UdpConnectionManager;
import app.web.AppUserControlListener;
import app.web.CallbackRegistry;

import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.BaseActivity;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import shared.MobileVoip.AppDiagnostics;
import shared.MobileVoip.MobileApplication;

public class AppConnectivityControl implements MediaSessionController {

	/**
	 * Kind of socket opened for a system reference; the send, cancel, stop and test-host paths
	 * switch on it to choose TcpConnectionManager, UdpConnectionManager or SslConnectionManager.
	 */
	enum SocketKind {
		eTcp,
		eUdp,
		eSsl
	}
	
	private CallEventListener mCallEventSink;
	/**
	 * Notifier MailSender uses for its no-mail-client toast; it stays null until setListeners()
	 * runs, so mail must not be started before that.
	 */
	private AppUserControl    mUiNotify;

	/**
	 * Receiver created and registered by start(); stop() unregisters it only when it is non-null,
	 * so calling stop() before start() skips the unregister.
	 */
	private ConnectionMonitor 					mConnectionMonitor = null; 
	private Context 							mContext = null;
	/**
	 * Read in start() from config key CallRescueEnabled, where 1 (also the default) means true; in
	 * this class it only appears in log lines.
	 */
	private boolean  							mCallRescueEnabled = false;
	/**
	 * When true, new TCP and SSL connections go to a fixed host on port 1 instead of the requested
	 * address and port.
	 */
	private boolean 							m_bTestHostMode;
	/**
	 * Reference of the most recent TCP or SSL connection start; setTestHostMode(true) closes only
	 * this one.
	 */
	private int 								m_iSystemReference;
	/**
	 * Per-transport flags. isConnectionAvailable() only sets them true,
	 * IConnectionsIsDataConnectionAvailable() and the receiver clear them, and manageConnection()
	 * uses each one to judge events on the other transport.
	 */
	private boolean 							mWifiConnected = false;
	private boolean 							mMobileConnected = false;
	/**
	 * While true, a fresh CONNECTED event in manageConnection() only records the flag instead of
	 * asking for a reconnect, so the network that already exists at start() does not set one off.
	 */
	private boolean 							mStartupPhase = false; 	// set by start(), cleared once a connectivity broadcast was handled
	private boolean 							m_bLogOnline = false;
	/**
	 * First-packet markers for UDP: the first packet received or sent during an active call sets
	 * the matching flag, so only that packet is reported by sendKvdmLogging(). Every UDP error,
	 * close or cancel callback resets both flags.
	 */
	private boolean 							mFirstAudioReceived = false;
	private boolean 							mFirstAudioSent = false;
	/**
	 * Last computed connection type; start() seeds it through setInternetConnectionType() and
	 * getConnectionType() overwrites it on every call.
	 */
	private ConnectionType m_eInternetConnectionType = ConnectionType.connectionTypeUnknown;
	
	private SignalStrengthListener 				m_phoneSignalStrengthListener = null;
	private DataNetworkTypeListener 			m_phoneDataStateListener = null;
	private int									m_iNativeSignalStrength;
	/**
	 * Cached cellular network type, stored as the decimal string of a TelephonyManager network
	 * type; getCurrentNativeCellularNetworkType() fills it lazily only while it is null.
	 */
	private String								m_sNativeCellularNetworkType;
	
	/**
	 * Type of the active network recorded by start(), or -1 when none is connected or connecting.
	 */
	private int networkType;
	
	/**
	 * Raw map from autoboxed Integer reference to SocketKind. Entries are added when a connection
	 * starts and removed on cancel, close, TCP/SSL error or stop(). An unknown reference looks up
	 * as null, which the callers treat as nothing to do.
	 */
	private HashMap m_SocketTypes = new HashMap();
	/**
	 * When true, onUdpData() drops incoming payloads instead of forwarding them; sending is
	 * unaffected.
	 */
	private boolean udpDataSuppressed=false;

	/**
	 * Lock taken by acquireWifiLock() while connected through Wi-Fi; releaseWifiLock() releases it
	 * and sets it back to null.
	 */
	private android.net.wifi.WifiManager.WifiLock wifiLock=null;
	/**
	 * Set when acquireWifiLock() switched Wi-Fi off, so releaseWifiLock() turns it back on once
	 * and then clears the flag.
	 */
	private boolean wifiDisabledByApp=false;
	/**
	 * Running MailSender tasks keyed by system reference; an entry leaves on cancel or when its
	 * task reports a result.
	 */
	Map mMailTasks = new HashMap();
	
	
	public AppConnectivityControl(Context context)
	{
		this.mContext = context;
	}
	
	
	/**
	 * Maps a ConnectivityManager network type onto ConnectionType. Wi-Fi and Ethernet get their
	 * own values, every mobile variant becomes cellular, and WiMAX, Bluetooth and dummy become
	 * no-internet. Any other type stays unknown; for example TYPE_MOBILE_HIPRI gives
	 * connectionTypeCellular.
	 */
	private ConnectionType connectionTypeFromNetwork(int type) {
		ConnectionType retval = ConnectionType.connectionTypeUnknown;
		
		CLock. getInstance().myLock();
		DebugLog.enter();

		try {
			
			switch (type) {
				case ConnectivityManager.TYPE_WIFI:
					retval = ConnectionType.connectionTypeWiFi;
					break;
				case ConnectivityManager.TYPE_ETHERNET:
					retval = ConnectionType.connectionTypeEthernet;
					break;
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_MOBILE_DUN:
				case ConnectivityManager.TYPE_MOBILE_HIPRI:
				case ConnectivityManager.TYPE_MOBILE_MMS:
				case ConnectivityManager.TYPE_MOBILE_SUPL:
					retval = ConnectionType.connectionTypeCellular;
					break;
				case ConnectivityManager.TYPE_WIMAX:
				case ConnectivityManager.TYPE_BLUETOOTH:
				case ConnectivityManager.TYPE_DUMMY:
					retval = ConnectionType.connectionTypeNoInternet;
					break;
			}
		}
		finally {
			DebugLog.exit();
			CLock. getInstance().myUnlock();
		}
		return(retval);
	}

	/**
	 * Returns the telephony network type as a decimal string. getNetworkType() is asked only when
	 * READ_PHONE_STATE is granted; otherwise the value stays NETWORK_TYPE_UNKNOWN.
	 */
	private String nativeNetworkType() {
		String retval;
		CLock. getInstance().myLock();
		DebugLog.enter();

		try {
			int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
			TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				networkType = telephonyManager.getNetworkType();
			}
			retval = Integer.toString(networkType);
			DebugLog.trace(this, "Native Network Type: %s", retval);
		}
		finally {
			DebugLog.exit();
			CLock. getInstance().myUnlock();
		}

		return retval;
	}
	
	/**
	 * Hands a NetworkInfo update to manageConnection() for the matching transport and stores the
	 * returned flag. Type 0 is mobile, type 1 is Wi-Fi, and every other type is ignored.
	 */
	private void handleNetworkStateChange(android.net.NetworkInfo info)
	{
		
		NetworkInfo.State state = info.getState();
		NetworkInfo.DetailedState detailedState = info.getDetailedState();
		String type = info.getTypeName();
		String subtype = info.getSubtypeName();
		int iType = info.getType();
		String extraInfo = info.getExtraInfo();
		
		switch (iType) 
		{
			// MOBILE
			case 0:
			{
				// Goes to the crash log so transitions show up in crash reports; the flags printed
				// are the values from before this event is applied.
				CrashLogger.log("[" + getClass().getName()+ "::handleConnection()] -= STATUS CHANGED =- MOBILE -> type: " + type + "(" + subtype + "), Network state: " + state + "/" + detailedState + ", Extra info: " + info.getExtraInfo() + ", Wifi connected: " + mWifiConnected + ", Mobile connected: " + mMobileConnected);
				mMobileConnected = manageConnection(mMobileConnected, state, detailedState, iType);
				break;
			}

			// WIFI
			case 1:
			{
				CrashLogger.log("[" + getClass().getName()+ "::handleConnection()] -= STATUS CHANGED =- WIFI -> type: " + type + "(" + subtype + "), Network state: " + state + "/" + detailedState + ", Extra info: " + extraInfo + ", Wifi connected: " + mWifiConnected + ", Mobile connected: " + mMobileConnected);
				mWifiConnected = manageConnection(mWifiConnected, state, detailedState, iType);
				break;
			}
		}
	}

	/**
	 * Polls WifiManager and TelephonyManager directly. Wi-Fi counts as soon as its radio state is
	 * WIFI_STATE_ENABLED, and mobile counts when the data state is DATA_CONNECTED; either one
	 * makes the result true and sets its flag. Flags are only ever set true here, never cleared,
	 * so clearing is left to IConnectionsIsDataConnectionAvailable() and the receiver.
	 */
	private boolean isConnectionAvailable()
	{
		boolean bConnected = false;
		
		WifiManager wifiManager = (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		TelephonyManager mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		int iWifiState = WifiManager.WIFI_STATE_UNKNOWN;
		int iMobileState = TelephonyManager.DATA_UNKNOWN;
		
		if (wifiManager != null)
		{
			iWifiState = wifiManager.getWifiState();		
	
			if (iWifiState == WifiManager.WIFI_STATE_ENABLED)
			{
				bConnected = true;
				mWifiConnected = true;
			}
		}

		if (mTelephonyManager != null)
		{
			iMobileState = mTelephonyManager.getDataState();
			if (iMobileState == TelephonyManager.DATA_CONNECTED)
			{
				bConnected = true;
				mMobileConnected = true;
			}
		}
		
		Logger.debug("CONNECTION", "[isConnectionAvailable()] bConnected: " + bConnected + ", wifiState: " + wifiStateName(iWifiState) + ", mobileState: " + dataStateName(iMobileState));
		
		return(bConnected);
	}

	/**
	 * Detects edges in a transport's state. A CONNECTED/CONNECTED event while the flag is false
	 * returns true, a DISCONNECTED event while the flag is true returns false, and anything else
	 * returns the flag unchanged. Example: Wi-Fi flag false, CONNECTED after startup, no active
	 * call leads to ReconnectRequest() and a return of true.
	 */
	private boolean manageConnection(boolean bConnected, NetworkInfo.State state, NetworkInfo.DetailedState detailedState, int iType)
	{
		Logger.debug("CONNECTION", "[AppConnectivityControl::manageConnection()] bConnected: " + bConnected + ", state: " + state + ", iType: " + iType + ", m_bWifiConnected: " + mWifiConnected + ", m_bMobileConnected: " + mMobileConnected);
		
		if (bConnected == false && state == NetworkInfo.State.CONNECTED &&  detailedState == NetworkInfo.DetailedState.CONNECTED)
		{
			// No reconnect is requested while a call is active; the flag still becomes true below.
			if (BaseActivity.isActive() == false)
			{
				// Use m_bStartupPhase
				if (!mStartupPhase) {
					// The reconnect request goes to Connections only while the global CLock lock
					// is held, as every Connections call from the receiver path does here.
					CLock. getInstance().myLock();
					Logger.debug("CONNECTION", "[AppConnectivityControl::manageConnection()] Try to ReConnect");
					Connections.getInstance().ReconnectRequest();
					CLock. getInstance().myUnlock();
				} else {
					// Skip -> Just do a check
					switch (iType)
					{
						case ConnectivityManager.TYPE_MOBILE:
							mMobileConnected = true;
							break;
	
						case ConnectivityManager.TYPE_WIFI:
							mWifiConnected = true;
							break;
					}
					Logger.debug("CONNECTION", "[AppConnectivityControl::manageConnection()] Skip ReConnect -> Startup phase, m_bWifiConnected: " + mWifiConnected + ", m_bMobileConnected: " + mMobileConnected);
				}
			}
			bConnected = true;
		}
		else if (bConnected == true && state == NetworkInfo.State.DISCONNECTED)
		{
			bConnected = false;
			// When one transport drops while the other is still flagged connected, the event is
			// only logged. No DISCONNECTED case does more than return false.
			if (iType == ConnectivityManager.TYPE_MOBILE && mWifiConnected == true)
			{
				Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] - DISCONNECTED - [TYPE_MOBILE] IGNORE Close Connection");
			}
			else if (iType == ConnectivityManager.TYPE_WIFI && mMobileConnected == true)
			{
				Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] - DISCONNECTED - [TYPE_WIFI] IGNORE Close Connection");				
			}
		}
		
		return(bConnected);
	}
	
	/**
	 * Debug name for a TelephonyManager data state; unlisted values give an empty string.
	 */
	private String dataStateName(int iState)
	{
		String sType = "";
		
		switch (iState)
		{
			case TelephonyManager.DATA_UNKNOWN:
				sType = "DATA_UNKNOWN";
				break;

			case TelephonyManager.DATA_CONNECTED:
				sType = "DATA_CONNECTED";
				break;

			case TelephonyManager.DATA_CONNECTING:
				sType = "DATA_CONNECTING";
				break;

			case TelephonyManager.DATA_DISCONNECTED:
				sType = "DATA_DISCONNECTED";
				break;

			case TelephonyManager.DATA_SUSPENDED:
				sType = "DATA_SUSPENDED";
				break;
		}
		
		return(sType);
	}
	
	/**
	 * Stores the connection type under the global lock and also writes it to the diagnostics event
	 * log, so type changes seen by start() appear there.
	 */
	private void setInternetConnectionType(ConnectionType internetConnectionType)
	{
		CLock. getInstance().myLock();
		DebugLog.enter();
		
		try {
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.Connectivity, "conn type: " + internetConnectionType.toString());
			m_eInternetConnectionType = internetConnectionType;
			DebugLog.trace(this, "m_eInternetConnectionType: %d", m_eInternetConnectionType.getCode());
		}
		finally {
			DebugLog.exit();
			CLock. getInstance().myUnlock();
		}
	}
	
	/**
	 * Stores the cellular type string under the global lock and logs it; both start() and the
	 * data-state listener update the cache through this method.
	 */
	private void setCellularNetworkType(String cellularNetworkType)
	{
		CLock. getInstance().myLock();
		DebugLog.enter();
		
		try {
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.Connectivity, "cellular type: " + cellularNetworkType);
			m_sNativeCellularNetworkType = cellularNetworkType;
			DebugLog.trace(this, "m_sNativeCellularNetworkType: %s", m_sNativeCellularNetworkType);
		}
		finally {
			DebugLog.exit();
			CLock. getInstance().myUnlock();
		}
	}
	
	/**
	 * Stores the raw GSM value that SignalStrengthListener passes, not the dBm value it computes,
	 * and logs it.
	 */
	private void setSignalStrength(int iSignalStrength)
	{
		CLock. getInstance().myLock();
		DebugLog.enter();
		
		try {
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.Connectivity, String.format(Locale.US, "signal strength: %d", iSignalStrength));
			m_iNativeSignalStrength = iSignalStrength;
			DebugLog.trace(this, "m_iNativeSignalStrength: %d", m_iNativeSignalStrength);
		}
		finally {
			DebugLog.exit();
			CLock. getInstance().myUnlock();
		}
	}
	
	/**
	 * Debug name for a WifiManager state; unlisted values give WIFI_STATE_UNKNOWN.
	 */
	private String wifiStateName(int iWifiState)
	{
		String sType = "WIFI_STATE_UNKNOWN";
		
		switch (iWifiState)
		{
			case WifiManager.WIFI_STATE_UNKNOWN:
				sType = "WIFI_STATE_UNKNOWN";
				break;

			case WifiManager.WIFI_STATE_ENABLED:
				sType = "WIFI_STATE_ENABLED";
				break;

			case WifiManager.WIFI_STATE_ENABLING:
				sType = "WIFI_STATE_ENABLING";
				break;

			case WifiManager.WIFI_STATE_DISABLED:
				sType = "WIFI_STATE_DISABLED";
				break;

			case WifiManager.WIFI_STATE_DISABLING:
				sType = "WIFI_STATE_DISABLING";
				break;
		}
		
		return(sType);
	}
	
	
	/**
	 * Builds one key/value statistics message in the media-connection category, with address,
	 * port, protocol, status, reason, the fixed platform value 3 and the call id from config key
	 * UNIQUECALLID. A missing id is sent as the text "Missing Call Id". Every caller in this class
	 * holds the global lock around it.
	 */
	private void sendKvdmLogging(String sIpAddress, int iPort, String sProtocol, String sStatus, String sReason)
	{
		Logger.debug("CONNECTION", "SendKvdmLogging > sReason: " + sReason);
		
		KeyValueDataMessageBuilder kvdmBuilder = KeyValueDataMessageBuilder.Create(mContext.getResources().getString(R.string.StatisticsBuilderCategorie_MediaConnection));
		String sUniqueId = MobileApplication.instance.configStorage.getGeneralString("UNIQUECALLID", "Missing Call Id");
		kvdmBuilder.Add(mContext.getResources().getString(R.string.StatisticsBuilderKey_IpAddress), sIpAddress);
		kvdmBuilder.Add(mContext.getResources().getString(R.string.StatisticsBuilderKey_Port), iPort);
		kvdmBuilder.Add(mContext.getResources().getString(R.string.StatisticsBuilderKey_Protocol), sProtocol);
		kvdmBuilder.Add(mContext.getResources().getString(R.string.StatisticsBuilderKey_Status), sStatus);
		kvdmBuilder.Add(mContext.getResources().getString(R.string.StatisticsBuilderKey_Reason), sReason);
		kvdmBuilder.Add(mContext.getResources().getString(R.string.StatisticsBuilderKey_Platform), (int)3);
		kvdmBuilder.Add(mContext.getResources().getString(R.string.StatisticsBuilderKey_UniqueId), sUniqueId);
		// Release() comes after Send(), so the builder is freed only once the message has been
		// handed off.
		kvdmBuilder.Send();
		kvdmBuilder.Release();
	}

	/**
	 * Computes the cached string only once, while it is null. A missing TelephonyManager or a
	 * missing READ_PHONE_STATE permission gives "0"; otherwise the value comes from
	 * getNetworkType(). Later changes arrive through setCellularNetworkType(), not through this
	 * method.
	 */
	@Override
	public String getCurrentNativeCellularNetworkType() {
		if (m_sNativeCellularNetworkType == null) {
			TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			int networkType;
			if (telephonyManager == null){
				networkType = 0;
			}else if(!(ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)){
				networkType = 0;
			}else{
				networkType = telephonyManager.getNetworkType();
			}
			m_sNativeCellularNetworkType = Integer.toString(networkType);
		}
		
		return(m_sNativeCellularNetworkType);
	}
	
	/**
	 * Closes the socket registered for the reference through the manager that matches its
	 * SocketKind, then drops the map entry. An unknown reference is logged and returns at once;
	 * every path returns true.
	 */
	@Override
	public boolean IConnectionsCancelConnection(int iSystemReference, String sReason)
	{
		
		boolean bRet = true;
		DebugLog.enter();
		
		try {
			DebugLog.trace(this, "IConnectionsCancelConnection - iSystemReference=%d, sReason=%s", iSystemReference, sReason);
			
			// The int reference is autoboxed to Integer here, matching how the start methods put
			// their keys.
			SocketKind socketKind = (SocketKind)m_SocketTypes.get(iSystemReference);
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, "IConnectionsCancelConnection > " + socketKind + ", ref: " + iSystemReference + ", reason: " + sReason);

			// This early return still runs the finally block, so the trace exit is written.
			if (socketKind == null)
				return bRet;
			
			switch (socketKind)
			{
				case eTcp:
					TcpConnectionManager.getInstance().close(iSystemReference);
					m_SocketTypes.remove(iSystemReference);
					break;
				case eUdp:
					// Every UDP close request is logged at error level together with call-rescue
					// and call state; the reason text is then passed on to UdpConnectionManager.
					Logger.error("Connectivity", "[AppConnectivityControl::IConnectionsCancelConnection] > UDP SOCKET WILL BE CLOSED??? -> m_bCallRescueEnabled: " + mCallRescueEnabled + ", Call Active: " + BaseActivity.isActive() + ", iSystemReference: " + iSystemReference + ", sReason: " + sReason);
					UdpConnectionManager.getInstance().close(iSystemReference, sReason);
					m_SocketTypes.remove(iSystemReference);
					break;
				case eSsl:
					SslConnectionManager.getInstance().close(iSystemReference);
					m_SocketTypes.remove(iSystemReference);
					break;
				default:
					m_SocketTypes.remove(iSystemReference);	// Clear
			}
		}
		finally {
			DebugLog.exit();
		}
		return bRet;
	}

	//---------------------------------------------------------------------------
	@Override
	public void IConnectionsCancelDnsQuery(int iSystemReference)
	{
		DebugLog.enter();
		try {
			DebugLog.trace(this, "IConnectionsCancelDnsQuery - iSystemReference=%d", iSystemReference);
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, "IConnectionsCancelDnsQuery > ref: " + iSystemReference);

			// Cancellation is handed to DnsResolver; nothing is forwarded to Connections from
			// here.
			DnsResolver.getInstance().cancel(iSystemReference);
		} finally {
			DebugLog.exit();
		}
	}

	//---------------------------------------------------------------------------
	@Override
	public void IConnectionsCancelMail(int iSystemReference)
	{
		DebugLog.enter();
		try {
			// A missing task is tolerated: cancel() is skipped and remove() changes nothing.
			MailSender mailSender = (MailSender) mMailTasks.get(iSystemReference);
			if (mailSender != null)
				mailSender.cancel();
			mMailTasks.remove(iSystemReference);
		} finally {
			DebugLog.exit();
		}
	}

	//---------------------------------------------------------------------------
	class MailSender implements Runnable
	{
		/**
		 * Guards cancelled and worker so cancel() and notifyResult() never act on the same task
		 * together. cancelled is set first in cancel(), so any result reported afterwards is
		 * dropped.
		 */
		private final Object lock = new Object();
		private String subject;
		private int mailId;
		private String body;
		private String recipient;
		private boolean cancelled = false;
		private Thread worker;
		
		/**
		 * Only creates the worker thread. start() must follow, and IConnectionsStartMail()
		 * registers the task only if start() succeeds.
		 */
		public MailSender(int iSystemReference, String sTargetMailAddress, String sSubject, String sBody) {
			mailId = iSystemReference;
			recipient = sTargetMailAddress;
			subject = sSubject;
			body = sBody;
			worker = new Thread(this);
		}
		
		/**
		 * Reports the outcome to Connections only when the worker is still set and the task was
		 * not cancelled, then removes the task from mMailTasks. Any exception is logged and
		 * swallowed so it does not escape the worker thread.
		 */
		private void notifyResult(boolean error, String errorText) {
			CLock. getInstance().myLock();
			DebugLog.enter();
			try {
				synchronized(lock) {
					if ((worker != null) && !cancelled) {
						if (error)
							Connections. getInstance().ConnectionMailResultError(mailId, errorText);
						else
							Connections. getInstance().ConnectionMailResultOk(mailId);
						mMailTasks.remove(mailId);
					}
				}
			}
			catch (Throwable e) {
				Logger.exception("AsyncMail", e);
			}
			finally {
				DebugLog.exit();
				CLock. getInstance().myUnlock();
			}
		}
		
		/**
		 * cancelled is set before the thread is stopped, so even if stopping throws and worker
		 * stays set, notifyResult() reports nothing. A second cancel() finds worker null; the
		 * resulting exception is caught and logged.
		 */
		public void cancel() {
			try {
				synchronized(lock) {
					cancelled = true;
					worker.stop();
					worker = null;
				}
			}
			catch (Throwable e) {
				Logger.exception("AsyncMail", e);
			}
		}

		/**
		 * On failure the worker is cleared, so notifyResult() can never report for this task, and
		 * false tells IConnectionsStartMail() not to register it.
		 */
		public boolean start() {
			try {
				synchronized(lock) {
					worker.start();
					return true;
				}
			}
			catch (Throwable e) {
				Logger.exception("AsyncMail", e);
				synchronized(lock) {
					worker = null;
					return false;
				}
			}
		}
		
		@Override
		public void run() {
			// Builds an ACTION_SEND intent with recipient, subject and body and wraps it in a
			// chooser. The chooser is started with FLAG_ACTIVITY_NEW_TASK because mContext is not
			// required to be an activity. The sending of the mail itself is not followed after the
			// chooser opens.
			try {
				android.content.Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("plain/text");
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {recipient});
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
				try {
					intent = android.content.Intent.createChooser(intent, mContext.getResources().getString(R.string.FeedbackActivity_TextSendMail));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// When no app can take the intent, a toast is shown; in both branches the
					// result is then reported to Connections as OK.
					if(BaseActivity.canHandleIntent(mContext, intent))
					{
						mContext.startActivity(intent);
					}
					else
					{
						mUiNotify.showToast(mContext.getResources().getString(R.string.FeedbackActivity_NoMailClient), Toast.LENGTH_LONG, Gravity.CENTER);
					}
					notifyResult(false, "");
				} catch (android.content.ActivityNotFoundException e) {
					mUiNotify.showToast(mContext.getResources().getString(R.string.FeedbackActivity_NoMailClient), Toast.LENGTH_LONG, Gravity.CENTER);
					notifyResult(true, e.toString());
				}
			} catch (Throwable e) {
				Logger.exception("AsyncMail", e);
				notifyResult(true, e.toString());
			}
			
		}
	}
	
	/**
	 * Starts an asynchronous lookup with this object as listener; its onDnsSuccess() and
	 * onDnsError() forward the outcome under the same reference. The method always returns true.
	 */
	@Override
	public boolean IConnectionsDnsQuery(int iSystemReference, String sTargetName)
	{
		boolean bRet = true;

		DebugLog.enter();
		
		try {
			DebugLog.trace(this, "IConnectionsDnsQuery - iSystemReference=%d, sTargetName=%s", iSystemReference, sTargetName);
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, "IConnectionsDnsQuery > ref: " + iSystemReference);
			String message= "[AppConnectivityControl::IConnectionsDnsQuery] ref: " + iSystemReference + ", sTargetName: " + sTargetName;
			Logger.debug("AppConControl", message);
			DnsResolver.getInstance().resolve(iSystemReference, sTargetName, this);
		} finally {
			DebugLog.exit();
		}
		
		return(bRet);
	}

	@Override
	public void IConnectionsCancelWebRequest(int i) {
		DebugLog.enter();
		try {
			// Cancels the pending request that CallbackRegistry holds under this id.
			CallbackRegistry.getInstance().cancel(i);
		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public boolean IConnectionsStartMail(int iSystemReference, String sTargetMailAddress, String subject, String body) {
		DebugLog.enter();
		try {
			// The task is stored only after its thread started, so a failed start leaves no entry
			// for IConnectionsCancelMail() to find.
			MailSender mailSender = new MailSender(iSystemReference, sTargetMailAddress, subject, body);
			if (mailSender.start()) {
				mMailTasks.put(iSystemReference, mailSender);
				return true;
			} 
			else {
				return false;
			}
		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public String IConnectionsDnsSystemGetDnsServerIpAddresses()
	{
		String result;
		DebugLog.enter();
		try {
			result = DnsResolver.getInstance().getDnsServerIpAddresses();
		} finally {
			DebugLog.exit();
		}
		return result;
	}

	/**
	 * Registers the reference as UDP before asking UdpConnectionManager to open it, so sends and
	 * callbacks that come during the connect already find the kind. doConnect is passed through
	 * and comes back in each UDP callback, where it decides whether statistics are sent. Always
	 * returns true.
	 */
	@Override
	public boolean IConnectionsStartUdpConnection(int iSystemReference, String sTargetAddress, int iPortNr, boolean doConnect)
	{
		
		boolean bRet = true;
		Logger.debug("AppConControl", "IConnectionsStartUdpConnection, ref: " + iSystemReference);

		DebugLog.enter();
		
		try {
			DebugLog.trace(this, "IConnectionsStartUdpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetAddress, iPortNr);
			String message= "IConnectionsStartUdpConnection, ref: " + iSystemReference;
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, message);
			m_SocketTypes.put(iSystemReference, SocketKind.eUdp);
			UdpConnectionManager.getInstance().connect(iSystemReference, sTargetAddress, iPortNr, this ,doConnect);
		} finally {
			DebugLog.exit();
		}
		return(bRet);
	}

	/**
	 * Sends an error record to statistics only when doConnect is set and a call is active, then
	 * resets both first-packet flags so the next packets are reported again. Unlike
	 * onUdpConnectionClosed(), this callback keeps the map entry.
	 */
	@Override
	public void onUdpError(int iSystemReference, InetAddress address,  int port, String sError, boolean doConnect) {
		DebugLog.enter();
		try {
			DebugLog.trace(this, "IAsyncUdpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.Connectivity, "IAsyncUdpConnectionError ref: " + iSystemReference + "error: " + sError);

			if (doConnect && BaseActivity.isActive()) {
				CLock. getInstance().myLock();
				sendKvdmLogging(address.getHostAddress(), port,"UDP","Not Connected","Connection Error, "+sError);
				CLock. getInstance().myUnlock();
			}

			mFirstAudioReceived = false;
			mFirstAudioSent = false;
		} finally {
			DebugLog.exit();
		}
	}

	//---------------------------------------------------------------------------
	@Override
	public boolean IConnectionsStartWebRequest(final int connectionId, String url)
	{
		// Issues a GET through CallbackRegistry. The listener forwards status code, body and base
		// URL to Connections under the global lock. Returns false only when issuing the request
		// throws.
		DebugLog.enter();
		try {
			CallbackRegistry.getInstance().get(
					connectionId,
					url,
					new AppUserControlListener() {
						@Override
						public void onWebResult(int reference, int httpResponseCode,
								byte[] respData, int respDataLength, String baseUrl) {
							DebugLog.enter();
							try {
								byte[] resp = respData;
								// A null body is replaced by an empty array, while respDataLength
								// is passed on as received.
								if (resp == null) {
									resp = new byte[0];
								}
								CLock. getInstance().myLock();
								try {
									Connections.getInstance(). ConnectionResultWebResponseData(connectionId, httpResponseCode, resp, respDataLength, baseUrl);
								} finally {
									CLock. getInstance().myUnlock();
								}
							} catch (Throwable t) {
								// Delivery errors are printed and swallowed so they do not
								// propagate to whoever calls onWebResult().
								t.printStackTrace();
							} finally {
								DebugLog.exit();
							}
						}
					});
		} catch (Throwable t) {
			Logger.failure("MobileVoip", "", t);
			return false;
		} finally {
			DebugLog.exit();
		}
		return true;
	}

	@Override
	public boolean IConnectionsStartWebRequestPost(final int connectionId, String url, byte[] postData)
	{
		DebugLog.enter();
		try {
			Logger.debug("WebRequest", getClass().getName() + ".IConnectionsStartWebRequest() > call Get() -> sUrl: " + url + ", iSystemReference: " + connectionId);
			// Same flow as the GET variant, but postData is sent as the request body through
			// CallbackRegistry.post().
			CallbackRegistry.getInstance().post(
					connectionId,
					url,
					postData,
					new AppUserControlListener() {
						@Override
						public void onWebResult(int reference, int httpResponseCode,
								byte[] respData, int respDataLength,
								String baseUrl) {
							DebugLog.enter();
							try {
								byte[] resp = respData;
								if (resp == null) {
									resp = new byte[0];
								}
								Logger.debug("WebRequest", getClass().getName() + ".IWebRequestResult() > call ConnectionResultWebResponseData() -> baseUrl: " + baseUrl + ", iHttpErrorCode: " + httpResponseCode + ", iSystemReference: " + connectionId);
								CLock. getInstance().myLock();
								try {
									Connections.getInstance().ConnectionResultWebResponseData(connectionId, httpResponseCode, resp, respDataLength, baseUrl);
								} finally {
									CLock. getInstance().myUnlock();
								}
							} catch (Throwable t) {
								t.printStackTrace();
							} finally {
								DebugLog.exit();
							}
						}
					});
		} catch (Throwable t) {
			Logger.failure("MobileVoip", "", t);
			return false;
		} finally {
			DebugLog.exit();
		}
		return(true);
	}

	@Override
	public boolean IConnectionsStartWebRequestDomainFrontPost(int connectionId, boolean postOrGet, List targetUrls, String domainDfronting, byte[] postData) {
		DebugLog.enter();
		try{
			return false;
		}
		finally{
			DebugLog.exit();
		}
	}

	//---------------------------------------------------------------------------
	@Override
	public String IConnectionsGetCurrentWifiSsid() {
		String retval;
		DebugLog.enter();
		try {
		   // The SSID is read through NetworkInfoProvider on every call; nothing is cached here,
		   // and the same holds for the BSSID, SIM, operator and roaming queries below.
		   retval = NetworkInfoProvider.getWifiSsid(mContext);
		} finally {
			DebugLog.exit();
		}
		return retval;
	}

	//---------------------------------------------------------------------------
	@Override
	public String IConnectionsGetCurrentWifiBssid() {
		String retval;
		DebugLog.enter();
		try {
		   retval = NetworkInfoProvider.getWifiBssid(mContext);
		} finally {
			DebugLog.exit();
		}
		return retval;
	}

	//---------------------------------------------------------------------------
	@Override
	public boolean IConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr, String sSSlServiceName)
	{
		boolean bRet = true;

		DebugLog.enter();
		
		try {
			// Records this reference as the latest TCP/SSL one for setTestHostMode() and registers
			// it as SSL before connecting. In test host mode the address and port are replaced by
			// a fixed host and port 1, but the service name is kept. Always returns true.
			m_iSystemReference = iSystemReference;
			DebugLog.trace(this, "IConnectionsStartSslConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d, sSSlServiceName=%s", iSystemReference, sTargetAddress, iPortNr, sSSlServiceName);
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, String.format(Locale.US, "IConnectionsStartSslConnection ref: %d", iSystemReference));
			m_SocketTypes.put(iSystemReference, SocketKind.eSsl);
			
			if (m_bTestHostMode == true)
				SslConnectionManager.getInstance().connect(iSystemReference, "microsoft.com", 1, sSSlServiceName, this);
			else
				SslConnectionManager.getInstance().connect(iSystemReference, sTargetAddress, iPortNr, sSSlServiceName, this);
		} finally {
			DebugLog.exit();
		}
		return(bRet);
	}

	//---------------------------------------------------------------------------
	@Override
	public boolean IConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr)
	{
		boolean bRet = true;
		
		DebugLog.enter();
		try {
			DebugLog.trace(this, "IConnectionsStartTcpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetAddress, iPortNr);
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, String.format(Locale.US, "IConnectionsStartTcpConnection ref:%d", iSystemReference));

			// Same bookkeeping as the SSL start: latest reference recorded, kind registered as TCP
			// before connecting. Test host mode swaps in a fixed host and port 1, and results come
			// back through the onTcp* callbacks.
			m_iSystemReference = iSystemReference;
			m_SocketTypes.put(iSystemReference, SocketKind.eTcp);
			if (m_bTestHostMode == true)
				TcpConnectionManager.getInstance().connect(iSystemReference, "google.com", 1, this);
			else
				TcpConnectionManager.getInstance().connect(iSystemReference, sTargetAddress, iPortNr, this);
		} finally {
			DebugLog.exit();
		}
		return(bRet);
	}

	//---------------------------------------------------------------------------
	@Override
	public String IConnectionsGetCurrentSimCountryIso() {
		String retval;
		DebugLog.enter();
		try {
			retval = NetworkInfoProvider.getSimCountryIso(mContext);
		} finally {
			DebugLog.exit();
		}
		return retval;
	}
	
	//---------------------------------------------------------------------------
	@Override
	public String IConnectionsGetCurrentSimCountryOperator() {
		String retval;
		DebugLog.enter();
		try {
			retval = NetworkInfoProvider.getSimOperator(mContext);
		} finally {
			DebugLog.exit();
		}
		return retval;
	}
	
	//---------------------------------------------------------------------------
	@Override
	public String IConnectionsGetCurrentNetworkCountryIso() {
		String retval;
		DebugLog.enter();
		try {
			retval = NetworkInfoProvider.getNetworkCountryIso(mContext);
		} finally {
			DebugLog.exit();
		}
		return retval;
	} // IConnectionsGetCurrentNetworkCountryIso()
	
	
	//---------------------------------------------------------------------------
	@Override
	public String IConnectionsGetCurrentNetworkCountryOperator() {
		String retval;
		DebugLog.enter();
		try {
			retval = NetworkInfoProvider.getNetworkOperator(mContext);
		} finally {
			DebugLog.exit();
		}
		return retval;
	}
	
	//---------------------------------------------------------------------------
	@Override
	public boolean IConnectionsIsRoaming() {
		boolean retval;
		DebugLog.enter();
		try {
			retval = NetworkInfoProvider.isRoaming(mContext);
		} finally {
			DebugLog.exit();
		}
		return retval;
	}
	
	
	//---------------------------------------------------------------------------
	@Override
	public int IConnectionsGetCurrentInternetConnectionType() {
		DebugLog.enter();
		try {
			// Computed afresh from ConnectivityManager on each call; the connection layer gets the
			// numeric code of the type.
			return getConnectionType().getCode();
		} finally {
			DebugLog.exit();
		}

	}
	
	
	//---------------------------------------------------------------------------
	@Override
	public String IConnectionsGetCurrentNativeCellularNetworkType() {
		DebugLog.enter();
		try {
			// Returns the cached type string, which may be older than the network's current state
			// if no data-state update has arrived yet.
			return getCurrentNativeCellularNetworkType();
		} finally {
			DebugLog.exit();
		}

	}
	
	//---------------------------------------------------------------------------
	@Override
	public int IConnectionsGetSignalStrength() {
		DebugLog.enter();
		try {
			return getSignalStrength();
		}
		finally {
			DebugLog.exit();
		}
	}
	
	//---------------------------------------------------------------------------
	@Override
	public boolean IConnectionsIsAppInBackground() {
		DebugLog.enter();
		try {
			return MobileApplication.instance.isInBackground();
		} finally {
			DebugLog.exit();
		}


	}
	
	//---------------------------------------------------------------------------
	@Override
	public boolean IConnectionsIsDataConnectionAvailable() {
		// Reads online state from the active network. When no active network is reported, it falls
		// back to the Wi-Fi NetworkInfo and then the mobile one; only the first non-null one is
		// used. A DISCONNECTED result clears the flag matching the type name, or both flags when
		// the name is neither. Example: no ConnectivityManager leaves "-- NO INTERNET --" and
		// DISCONNECTED, which clears both flags and returns false.
		DebugLog.enter();
		boolean bOnline = false;
		try {
			// Called only for its side effect of setting the transport flags to true; its return
			// value is ignored.
			isConnectionAvailable();

			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			String sType = "-- NO INTERNET --";
			NetworkInfo.State state = NetworkInfo.State.DISCONNECTED;
			NetworkInfo.DetailedState detailedState =  NetworkInfo.DetailedState.DISCONNECTED;

			if (connectivityManager != null)
			{
				NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

				if (activeNetworkInfo != null)
				{
					state = activeNetworkInfo.getState();
					detailedState =  activeNetworkInfo.getDetailedState();
					sType = activeNetworkInfo.getTypeName();
					if (activeNetworkInfo.isConnected())
						bOnline = true;
				}
				else
				{	// Alternative
					Logger.debug("CONNECTION", "[IConnectionsIsDataConnectionAvailable()] ActiveNetworkInfo is NOT available, try alternative");
					NetworkInfo ani = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					NetworkInfo ani_mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

					// The Wi-Fi entry wins whenever it exists, even when it is disconnected; the
					// mobile entry is read only when the Wi-Fi entry is null.
					if (ani != null)
					{
						state = ani.getState();
						detailedState =  ani.getDetailedState();
						sType = ani.getTypeName();
						if (ani.isConnected())
							bOnline = true;
					}
					else if (ani_mobile != null)
					{
						state = ani_mobile.getState();
						detailedState =  ani_mobile.getDetailedState();
						sType = ani_mobile.getTypeName();
						if (ani_mobile.isConnected())
							bOnline = true;
					}
					else
					{
						bOnline = false;
					}
				}
			}
			else
			{
				Logger.debug("CONNECTION", "[IConnectionsIsDataConnectionAvailable()] ConnectivityManager is NOT available");
			}

			if (state == NetworkInfo.State.DISCONNECTED)
			{
				// Type names are matched by substring, so "WIFI" or "MOBILE" anywhere in the name
				// picks the flag.
				if (sType.contains("WIFI") == true)
				{
					mWifiConnected = false;
				}
				else if (sType.contains("MOBILE") == true)
				{
					mMobileConnected = false;
				}
				else {
					mWifiConnected = false;
					mMobileConnected = false;
				}
			}

			Logger.debug("CONNECTION", "[IConnectionsIsDataConnectionAvailable()] online: " + bOnline + "(" + m_bLogOnline + ") , connectionType: " + sType + ", state: " + state + ", detailed state: " + detailedState);
		} finally {
			DebugLog.exit();
		}

		return bOnline;
	}

	//---------------------------------------------------------------------------
	@Override
	public int IConnectionsSendData(int iSystemReference, byte[] Data, int DataLength)
	{
		// Hands the bytes to the manager of the registered kind. The whole Data array is passed
		// without DataLength. The return value is 0 in every case, whether the reference is known
		// or not.
		int iRet = 0;

		Enum eType = (Enum)m_SocketTypes.get(iSystemReference);

		if (eType == null)
			return(iRet);

		switch ((SocketKind)eType)
		{
			case eTcp:
				TcpConnectionManager.getInstance().send(iSystemReference, Data);
				break;
			case eUdp:
				UdpConnectionManager.getInstance().send(iSystemReference, Data);
				break;
			case eSsl:
				SslConnectionManager.getInstance().send(iSystemReference, Data);
				break;
		}
		return(iRet);
	}

	//---------------------------------------------------------------------------
	@Override
	public void setUdpDisrupted(boolean suppress)
	{
		// Only the receive path checks this flag, in onUdpData().
		udpDataSuppressed=suppress;
	}

	//---------------------------------------------------------------------------
	@Override
	public void onTcpConnectionError(int socketId, String errorDescription) {
		DebugLog.enter();
		try {
			DebugLog.trace(this, "IAsyncTcpConnectionError - iSystemReference=%d, sError=%s", socketId, errorDescription);
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.Connectivity, String.format(  Locale.US,"IAsyncTcpConnectionError ref:%d",socketId  ));

			// The entry is removed first, so later sends or cancels for this reference do nothing.
			// The description is then reported to Connections with connectionLostError.
			m_SocketTypes.remove(socketId);
			Connections. getInstance().ConnectionResultTcpSslConnectionError(socketId, 0,
					ConnectionError.connectionLostError.getCode(), errorDescription.toString());
		} finally {
			DebugLog.exit();
		}
	}

	//---------------------------------------------------------------------------
	@Override
	public void onTcpData(int socketId, byte[] data, int dataLength) {
		// Data is forwarded directly, without the global lock or diagnostics logging.
		Connections.getInstance().ConnectionResultTcpSslConnectionData(socketId, data, dataLength);
	}
	
	//---------------------------------------------------------------------------
	@Override
	public ConnectionType getConnectionType() {
	
		// Recomputes and stores the type. A connected mobile network (0) gives cellular and a
		// connected Wi-Fi network (1) gives Wi-Fi. Other connected types, Ethernet included, give
		// unknown. No manager, no active network, or a network that is not connected gives
		// no-internet. This differs from connectionTypeFromNetwork(), which maps Ethernet.
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (connectivityManager == null)
		{
			m_eInternetConnectionType = ConnectionType.connectionTypeNoInternet;
			return(m_eInternetConnectionType);
		}
		
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		
		if (activeNetworkInfo != null)
		{
			if (activeNetworkInfo.isConnected())
			{
				switch (activeNetworkInfo.getType())
				{
					case 0:		// CELLULAR
						m_eInternetConnectionType = ConnectionType.connectionTypeCellular;
						break;
					case 1:
						m_eInternetConnectionType = ConnectionType.connectionTypeWiFi;
						break;
					default:
						m_eInternetConnectionType = ConnectionType.connectionTypeUnknown;
						break;
				}
				
				Logger.debug("CONNECTION", "[AppConnectivityControl::GetInternetConnectionType()] ============== --> Type: " + activeNetworkInfo.getTypeName() + "(sub: " + activeNetworkInfo.getSubtypeName() + "), State: " + activeNetworkInfo.getState() + ", details: " + activeNetworkInfo.getDetailedState() + ", reason: " + activeNetworkInfo.getReason() + ", extra: " + activeNetworkInfo.getExtraInfo() + " =====================");
			}
			else
			{
				m_eInternetConnectionType = ConnectionType.connectionTypeNoInternet;
			}
		}
		else
		{
			m_eInternetConnectionType = ConnectionType.connectionTypeNoInternet;
		}
		
		Logger.debug("CONNECTION", "[AppConnectivityControl::GetInternetConnectionType()] m_eInternetConnectionType = " + m_eInternetConnectionType);
		return(m_eInternetConnectionType);
	}
	
	//---------------------------------------------------------------------------
	@Override
	public void onUdpConnectionClosed(int iSystemReference, InetAddress address, int port, String sCloseReason, boolean doConnect)  {
		DebugLog.enter();
		try {
			DebugLog.trace(this, "IAsyncUdpConnectionClosed - iSystemReference=%d", iSystemReference);
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.Connectivity, "IAsyncUdpConnectionClosed ref: " + iSystemReference);

			// Removes the entry and counts one UDP-close analytics event when the application
			// instance exists. A close record goes to statistics only with doConnect set during an
			// active call, and the first-packet flags are reset after it.
			m_SocketTypes.remove(iSystemReference);
			MobileApplication application = MobileApplication.instance;
			if (application != null) {
				application.getAppHelper().trackEvent(mContext.getResources().getString(R.string.AnalyticsCategories_ActiveCall), mContext.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedUDP), mContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
			}
			if (doConnect && BaseActivity.isActive()) {
				CLock. getInstance().myLock();
				sendKvdmLogging(address.getHostAddress(), port,"UDP","Not Connected","Connection Closed, "+sCloseReason);
				CLock. getInstance().myUnlock();
			}
			mFirstAudioReceived = false;
			mFirstAudioSent = false;
		} finally {
			DebugLog.exit();
		}
	}

	//---------------------------------------------------------------------------
	@Override
	public void onUdpConnectionCancelled(int iSystemReference, InetAddress address, int port,boolean doConnect, String sReason) {
		DebugLog.enter();
		try {
			DebugLog.trace(this, "IAsyncUdpConnectionCancelled - iSystemReference=%d, sReason: %s", iSystemReference, sReason);
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.Connectivity, "IAsyncUdpConnectionCancelled ref: " + iSystemReference+ ", reason: " + sReason);
			// Cancels to ports 123 and 80, and any cancel with doConnect false, are left out of
			// statistics; unlike close and error, no active call is required here.
			if (doConnect && port != 123 && port != 80) {
				CLock. getInstance().myLock();
				sendKvdmLogging(address.getHostAddress(), port,"UDP","Cancelled",sReason);
				CLock. getInstance().myUnlock();
			}
			mFirstAudioReceived = false;
			mFirstAudioSent = false;
		} finally {
			DebugLog.exit();
		}
	}

	//---------------------------------------------------------------------------

	@Override
	public void onSslData(int iSystemReference, byte[] byteData, int iDataLength) {
		Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, byteData, iDataLength);
	}

	@Override
	public void onSslConnectionClosed(int iSystemReference,
			boolean bExceptionOccured)  {
		DebugLog.enter();
		try {
			DebugLog.trace(this, "IAsyncSslConnectionClosed - iSystemReference=%d, bExceptionOccured=%d", iSystemReference, bExceptionOccured ? 1 : 0);
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.Connectivity, String.format(  Locale.US,"IAsyncSslConnectionClosed ref:%d",iSystemReference  ));

			// A close after an exception is reported as connectionLostError with "Connection
			// lost"; otherwise it is eNoError with an empty message. Both go through
			// ConnectionResultTcpSslConnectionClosed().
			int errorCode = ConnectionError.eNoError.getCode();
			String errorMessage = "";
			if(bExceptionOccured)
			{
				errorCode = ConnectionError.connectionLostError.getCode();
				errorMessage = "Connection lost";
			}
			m_SocketTypes.remove(iSystemReference);
			Connections. getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, errorCode, errorMessage);
			MobileApplication application = MobileApplication.instance;
			if (application!= null) {
				application.getAppHelper().trackEvent(mContext.getResources().getString(R.string.AnalyticsCategories_ActiveCall), mContext.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedSSL), mContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
			}
		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public void onSslConnectionError(int iSystemReference, String sError,
			boolean bExceptionOccured) {
		DebugLog.enter();
		try {
			DebugLog.trace(this, "IAsyncSslConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.Connectivity, String.format(  Locale.US,"IAsyncSslConnectionError ref:%d",iSystemReference  ));

			// SSL errors are reported as a close with connectionLostError, not through
			// ConnectionResultTcpSslConnectionError() as onTcpConnectionError() does.
			m_SocketTypes.remove(iSystemReference);
			Connections. getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, ConnectionError.connectionLostError.getCode(), sError.toString());
		} finally {
			DebugLog.exit();
		}
	}

	//---------------------------------------------------------------------------
	@Override
	public void onUdpDataSent(int iSystemReference, int iDataLength, InetAddress address, int port, boolean doConnect) {
		// Acts only during an active call. The first sent packet sets mFirstAudioSent and, with
		// doConnect set, sends one "Connected" record with the packet size; later packets are only
		// logged.
		if (BaseActivity.isActive()) {
			if (mFirstAudioSent == false) {
				mFirstAudioSent = true;
				Logger.debug("CONNECTION", "[IAsyncUdpConnectionSendData] First audio package send]");

				if (doConnect && BaseActivity.isActive()) {
					CLock. getInstance().myLock();
					sendKvdmLogging(address.getHostAddress(), port,"UDP","Connected","(Socket) First package send after audio setup, size: "+iDataLength);
					CLock. getInstance().myUnlock();
				}
			}
			Logger.debug("CONNECTION", "IAsyncUdpConnectionSendData - iSystemReference=" + iSystemReference + ", iDataLength=" + iDataLength);
		}
	}

	//---------------------------------------------------------------------------
	@Override
	public void onTcpConnectionClosed(int socketId) {
		DebugLog.enter();
		try {
			DebugLog.trace(this, "IAsyncTcpConnectionClosed - iSystemReference=%d", socketId);
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.Connectivity, String.format(  Locale.US,"IAsyncTcpConnectionClosed ref: %d",socketId  ));

			// On an orderly TCP close the entry is removed and eNoError is reported with an empty
			// message. One TCP-close analytics event is also tracked when the application exists.
			m_SocketTypes.remove(socketId);
			Connections. getInstance().ConnectionResultTcpSslConnectionClosed(socketId, ConnectionError.eNoError.getCode(), "");
			MobileApplication application = MobileApplication.instance;
			if ( application != null) {
				application.getAppHelper().trackEvent(mContext.getResources().getString(R.string.AnalyticsCategories_ActiveCall), mContext.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedTCP), mContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
			}
		} finally {
			DebugLog.exit();
		}
	}

	//---------------------------------------------------------------------------
	@Override
	public void onTcpConnected(int iSystemReference, String localAddress, int localPort) {
		DebugLog.enter();
		try {
			DebugLog.trace(this, "IAsyncTcpConnectionConnected - iSystemReference=%d", iSystemReference);
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.Connectivity, String.format(  Locale.US,"IAsyncTcpConnectionConnected ref: %d",iSystemReference  ));

			// TCP and SSL connects report the local address and port through the same Connections
			// method.
			Connections. getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference, localAddress, localPort);
		} finally {
			DebugLog.exit();
		}
	}


	//---------------------------------------------------------------------------
	@Override
	public void onSslConnected(int iSystemReference, String localAddress, int localPort) {
		DebugLog.enter();
		try {
			DebugLog.trace(this, "IAsyncSslConnectionConnected - iSystemReference=%d", iSystemReference);
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.Connectivity, String.format(  Locale.US,"IAsyncSslConnectionConnected ref:%d",iSystemReference  ));

			Connections. getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference, localAddress, localPort);
		} finally {
			DebugLog.exit();
		}
	}
	
	//---------------------------------------------------------------------------
	@Override
	public void onDnsError(int iSystemReference, String sHostName, String sError) {
		DebugLog.enter();
		try {
			DebugLog.trace(this, "IDnsError - iSystemReference=%d, sHostName=%s sError=%s", iSystemReference, sHostName, sError);
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.Connectivity, "IDnsError ->  ref: " + iSystemReference + ", sError: " + sError);

			// The host name and error text are forwarded to Connections unchanged, under the
			// original reference.
			Connections. getInstance().DnsQueryResultError(iSystemReference, sHostName, sError);
		} finally {
			DebugLog.exit();
		}
	}

	//---------------------------------------------------------------------------
	@Override
	public void onUdpData(int iSystemReference, byte[] bytData, int iLen, InetAddress address, int port, boolean doConnect) {
		// The first packet received during an active call is reported once. Apart from that, every
		// payload is forwarded unless setUdpDisrupted(true) is in effect.
		if (BaseActivity.isActive()) {
			if (mFirstAudioReceived == false) {
				mFirstAudioReceived = true;
				Logger.debug("CONNECTION", "[IAsyncUdpConnectionData] First audio package received]");

				if (doConnect && BaseActivity.isActive()) {
					CLock. getInstance().myLock();
					sendKvdmLogging(address.getHostAddress(), port,"UDP","Connected","(Socket) First package received after audio setup, size: "+iLen);
					CLock. getInstance().myUnlock();;
				}
			}
		}
		if(!udpDataSuppressed){
			Connections. getInstance().ConnectionResultUdpConnectionData(iSystemReference, bytData, iLen);
		}
	}
	
	@Override
	public void acquireWifiLock() {
		DebugLog.enter();
		try {
			// On a Wi-Fi connection, creates and acquires a Wi-Fi lock. On any other type with
			// Wi-Fi enabled, it switches Wi-Fi off and sets wifiDisabledByApp so releaseWifiLock()
			// can undo it.
			WifiManager manager = (WifiManager)
					mContext.getApplicationContext()
							.getSystemService(Context.WIFI_SERVICE);
			ConnectionType connType = getConnectionType();
			if (connType==ConnectionType.connectionTypeWiFi) {
				wifiLock = manager.createWifiLock("wifilock");
				wifiLock.acquire();
			}
			else {
				DebugLog.trace("Currently not connected through Wifi. Wifi is %s", manager.isWifiEnabled() ? "enabled" : "disabled");
				if (manager.isWifiEnabled()) {
					DebugLog.print("Disabling Wifi....");
					manager.setWifiEnabled(false);
					wifiDisabledByApp = true ;
				}
			}
		} finally {
			DebugLog.exit();
		}
	}

	@Override
	public void releaseWifiLock() {
		DebugLog.enter();
		try {
			// Either releases and clears the held lock or turns Wi-Fi back on, never both in one
			// call. The re-enable happens only while wifiDisabledByApp is set, and the flag is
			// then reset.
			if(wifiLock != null) {
				if(wifiLock.isHeld()) {
					wifiLock.release();
				}
				wifiLock = null;
			}
			else {
				if (wifiDisabledByApp) {
					DebugLog.print("Wifi was disabled by us. Enabling wifi...");
					WifiManager manager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					manager.setWifiEnabled(true);
					wifiDisabledByApp = false;
				}
			}
		} finally {
			DebugLog.exit();
		}
	}
	
	//---------------------------------------------------------------------------
	@Override
	public void onDnsSuccess(int iSystemReference, String sHostName, String[] psIpAddresses) {
		DebugLog.enter();
		try {
			// psIpAddresses[0] is read for the trace, so the array must hold at least one address.
			// The whole array and its length are forwarded.
			DebugLog.trace(this, "IDnsSucces - iSystemReference=%d, sHostName=%s, sIpAddress=%s", iSystemReference, sHostName, psIpAddresses[0]);
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.Connectivity, "IDnsSucces ( ref: " + iSystemReference + ")");

			Connections. getInstance().DnsQueryResultOk(iSystemReference, sHostName, psIpAddresses, psIpAddresses.length);
		} finally {
			DebugLog.exit();
		}

	}

	//---------------------------------------------------------------------------

	@Override
	public void onUdpConnected(int iSystemReference, InetAddress address, int port, boolean doConnect) {
		DebugLog.enter();
		try {
			DebugLog.trace(this, "IAsyncUdpConnectionConnected - iSystemReference=%d", iSystemReference);
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.Connectivity, "IAsyncUdpConnectionConnected ref: " + iSystemReference);
			if (doConnect && BaseActivity.isActive()) {
				CLock. getInstance().myLock();
				sendKvdmLogging(address.getHostAddress(), port,"UDP","Connected","UDP socket ready");
				CLock. getInstance().myUnlock();
			}
		} finally {
			DebugLog.exit();
		}
	}

	public int getSignalStrength()
	{
		// Last raw GSM value stored by setSignalStrength(); it is 0 until the first signal update.
		return(m_iNativeSignalStrength);
	}
	/**
	 * Sets the call event sink and the UI notifier.
	 */
	public void setListeners(CallEventListener callEventSink, AppUserControl appUserControl) {
		mCallEventSink = callEventSink;
		// Must be set before any mail task can reach its toast path.
		mUiNotify = appUserControl;
	}

	public void setTestHostMode(boolean bTestHostMode)
	{
		// Turning test mode on first closes the most recent TCP or SSL connection
		// (m_iSystemReference) and drops its entry; UDP entries stay open. The eSsl case falls
		// through into eUdp's empty break. Turning the mode off closes nothing.
		if (bTestHostMode == true)
		{
			Enum eType = (Enum)m_SocketTypes.get(m_iSystemReference);

			if (eType != null)
			{
				switch ((SocketKind)eType)
				{
					case eTcp:
						TcpConnectionManager.getInstance().disconnect(m_iSystemReference);
						m_SocketTypes.remove(m_iSystemReference);
						break;
					case eSsl:
						SslConnectionManager.getInstance().disconnect(m_iSystemReference);
						m_SocketTypes.remove(m_iSystemReference);
					case eUdp:
						break;
				}
			}
		}
		m_bTestHostMode = bTestHostMode;
	}

	/**
	 * Activate detection.
	 */
	public void start() {
		// Seeds connection type and cellular type from the current active network. It then enters
		// the startup phase and registers the receiver and both phone-state listeners. Any
		// exception is logged and swallowed, leaving the later steps undone; stop() copes because
		// it checks mConnectionMonitor for null.
		CLock. getInstance().myLock();;
		DebugLog.enter();
		try {

			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A null connectivityManager lands in the catch below before anything has been
			// registered.
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

			if (activeNetworkInfo != null) {
				if (activeNetworkInfo.isConnectedOrConnecting()) {
					// A network that is only connecting already counts here, so its type and the
					// cellular type are recorded.
					setInternetConnectionType(connectionTypeFromNetwork(activeNetworkInfo.getType()));
					setCellularNetworkType(nativeNetworkType());

					networkType = activeNetworkInfo.getType();
				} else {
					setInternetConnectionType(ConnectionType.connectionTypeNoInternet);
					setCellularNetworkType(Integer.toString(TelephonyManager.NETWORK_TYPE_UNKNOWN));
					networkType = -1;
				}
			} else {
				setInternetConnectionType(ConnectionType.connectionTypeNoInternet);
				setCellularNetworkType(Integer.toString(TelephonyManager.NETWORK_TYPE_UNKNOWN));
				networkType = -1;
			}

			// Set before the receiver is registered, so the first handled Wi-Fi or connectivity
			// broadcast sees the startup phase, skips the reconnect and then clears the flag.
			mStartupPhase = true;
			mConnectionMonitor = new ConnectionMonitor();

			IntentFilter intentFilterWifiStateChanged = new IntentFilter();

			intentFilterWifiStateChanged.addAction("android.net.wifi.STATE_CHANGE");
			intentFilterWifiStateChanged.addAction("android.net.wifi.WIFI_STATE_CHANGED");
			intentFilterWifiStateChanged.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			// On API 26 and later the overload with a flags argument is used with
			// RECEIVER_EXPORTED; older versions use the two-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				mContext.registerReceiver(mConnectionMonitor, intentFilterWifiStateChanged, Context.RECEIVER_EXPORTED);
			} else {
				mContext.registerReceiver(mConnectionMonitor, intentFilterWifiStateChanged);
			}

			m_phoneDataStateListener = new DataNetworkTypeListener();
			((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(m_phoneDataStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

			m_phoneSignalStrengthListener = new SignalStrengthListener();
			((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(m_phoneSignalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

			// Any stored value other than 1 turns call rescue off; a missing key counts as 1.
			mCallRescueEnabled = ((MobileApplication.instance.configStorage
					.getGeneralInt("CallRescueEnabled", 1) == 1) ? true : false);

			Logger.debug("Connectivity", "[AppConnectivityControl::Start] m_bCallRescueEnabled: " + mCallRescueEnabled);
		}
		catch (Exception e) {
			Logger.error("CONNECTION", "Exception occured: " + e.getMessage());
		}
		finally {
			DebugLog.exit();
			CLock. getInstance().myUnlock();
		}
	}

	@Override
	public void setFastReconnect() {
		DebugLog.enter();
		try {
			if (IConnectionsIsDataConnectionAvailable()) {
				AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.Connectivity, "FastReconnect issued, type:" + getConnectionType());
				CLock. getInstance().myLock();
				Connections. getInstance().SetFastReconnect();
				CLock. getInstance().myUnlock();
			}
		} finally {
			DebugLog.exit();
		}
	}


	public void stop() {
		// The receiver is unregistered before the lock is taken. Then each tracked socket is
		// closed through its manager, and the map is cleared once after the loop rather than entry
		// by entry.
		if (mConnectionMonitor != null) {
			mContext.unregisterReceiver(mConnectionMonitor);
		}
		CLock. getInstance().myLock();
		DebugLog.enter();
		try {
			Iterator it = m_SocketTypes.keySet().iterator();
			while (it.hasNext()) {
				// The Integer cast holds because every key was put as an autoboxed int reference.
				int ref = (Integer) it.next();

				SocketKind eType = (SocketKind)m_SocketTypes.get(ref);
				switch (eType)
				{
					case eTcp:
						TcpConnectionManager.getInstance().close(ref);
						break;
					case eUdp:
						UdpConnectionManager.getInstance().close(ref, "Connection stopped");
						break;
					case eSsl:
						SslConnectionManager.getInstance().close(ref);
				}
			}
			m_SocketTypes.clear();
		}
		finally {
			DebugLog.exit();
			CLock. getInstance().myUnlock();
		}
	}

	// ---------------------------------------------------------------------------------------
	//
	// internal helper classes
	//
	// ---------------------------------------------------------------------------------------

	/** Signal-Strength-changes listener  */
	private class SignalStrengthListener extends PhoneStateListener {
		//---------------------------------------------------------------------------
		@Override
		public void onSignalStrengthsChanged(android.telephony.SignalStrength signal) {
		// Converts the GSM value to dBm as -113 + 2 × value for 0 to 31; for example 15 gives -83
		// dBm, and anything outside the range gives 0. Once the application has started, it
		// publishes the raw value, dBm, bit error rate and the active network's type and subtype
		// names (empty when missing) to StateRegister. Finally the raw value is stored via
		// setSignalStrength().
		try {
			super.onSignalStrengthsChanged(signal);

			int dBm = 0;

			int iGsmStrength = signal.getGsmSignalStrength();

			if (iGsmStrength >= 0 && iGsmStrength <= 31)
			{
				dBm = -113 + (2 * iGsmStrength);
			}
			else
			{
				dBm = 0;
			}

			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			if (MobileApplication.instance.isStarted()) {
				StateRegister.instance.Set("GSM", "Strength", signal.getGsmSignalStrength());
				StateRegister.instance.Set("GSM", "dBm", dBm);
				StateRegister.instance.Set("GSM", "BitErrorRate", signal.getGsmBitErrorRate());
				StateRegister.instance.Set("GSM", "NetworkType", (activeNetworkInfo != null && activeNetworkInfo.getTypeName() != null) ? activeNetworkInfo.getTypeName() : "");
				StateRegister.instance.Set("GSM", "SubType", (activeNetworkInfo != null && activeNetworkInfo.getSubtypeName() != null) ? activeNetworkInfo.getSubtypeName() : "");
			}

			setSignalStrength(signal.getGsmSignalStrength());
		}
		catch(Exception e)
		{
			Logger.error("CONNECTION", "Exception occured, error: " + e.getMessage());
		}
		}
	}

	/** Network-type-changes listener  */
	private class DataNetworkTypeListener extends PhoneStateListener {

		//---------------------------------------------------------------------------
		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			// Logs the generation and state, then stores the new network type as a decimal string,
			// so getCurrentNativeCellularNetworkType() returns it from the cache.
			AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.Connectivity, "mob conn type: " + networkGeneration(networkType) + " (" + networkType + ") , state: " + dataStateName(state));
			CrashLogger.log("[MobileDataNetworkTypeListener::sNativeCellularNetworkType()] -= MOBILE STATUS CHANGED =- state: " + dataStateName(state));

			CLock. getInstance().myLock();
			DebugLog.enter();

			try {
				super.onDataConnectionStateChanged(state, networkType);


				String sNativeNetworkType = Integer.toString(networkType);

				DebugLog.trace(this, "Changed => Native Network Type: %s", sNativeNetworkType);

				setCellularNetworkType(sNativeNetworkType);
			}
			finally {
				DebugLog.exit();
				CLock. getInstance().myUnlock();
			}
		}

		//---------------------------------------------------------------------------
		private String dataStateName(int iState)
		{
			// Local copy of the outer dataStateName(), except that unlisted values give
			// DATA_UNKNOWN instead of an empty string.
			String sType = "DATA_UNKNOWN";

			switch (iState)
			{
				case TelephonyManager.DATA_UNKNOWN:
					sType = "DATA_UNKNOWN";
					break;

				case TelephonyManager.DATA_CONNECTED:
					sType = "DATA_CONNECTED";
					break;

				case TelephonyManager.DATA_CONNECTING:
					sType = "DATA_CONNECTING";
					break;

				case TelephonyManager.DATA_DISCONNECTED:
					sType = "DATA_DISCONNECTED";
					break;

				case TelephonyManager.DATA_SUSPENDED:
					sType = "DATA_SUSPENDED";
					break;
			}

			return(sType);
		}

		//---------------------------------------------------------------------------
		private String networkGeneration(int iNetworkType)
		{
			// Groups a network type into 2G, 3G or 4G for the log; types not listed,
			// NETWORK_TYPE_UNKNOWN included, give Unknown. For example, NETWORK_TYPE_HSPAP gives
			// 3G.
			String sType = "Unknown";

			switch (iNetworkType)
			{
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_IDEN:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				{
					sType = "2G";
					break;
				}
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				{
					sType = "3G";
					break;
				}
				case TelephonyManager.NETWORK_TYPE_LTE:
					sType="4G";
				break;
			}
			return(sType);
		}
	}
	
	//---------------------------------------------------------------------------
	private class ConnectionMonitor extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles Wi-Fi state and connectivity broadcasts, but returns at once while a call is
			// active. Flags and the startup phase therefore keep their values for the length of a
			// call.
			Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()]");
			
			try
			{
				Bundle extras = intent.getExtras();
				String action = intent.getAction();
				
				Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] => ACTION: " + action);
				
				if(BaseActivity.isActive())
				{
					return;
				}
					
				if (action != null && action.contains("android.net.wifi.WIFI_STATE_CHANGED") == true)
				{
					// Only a Wi-Fi state of ENABLED is acted on; other states leave the flags and
					// startup phase as they were. The state is then read from the active network,
					// which may be mobile, in which case the mobile flag is the one updated.
					if (extras.containsKey("wifi_state"))
					{
						int wifiState = extras.getInt("wifi_state");
						
						if (wifiState == WifiManager.WIFI_STATE_ENABLED)
						{
							ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
							
							if (activeNetworkInfo != null)
							{
								handleNetworkStateChange(activeNetworkInfo);
							}
							else
							{
								Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] -- NO NETWORK INFO AVAILABLE?? -- state: " + wifiState);
								mWifiConnected = false;
							}
							mStartupPhase = false;
						}
					}
					else
					{
						Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] -- NO NETWORK INFO AVAILABLE?? --");
					}
				}
				else if (action != null && action.contains("android.net.conn.CONNECTIVITY_CHANGE") == true)
				{
					// noConnectivity=true clears both flags and returns without ending the startup
					// phase.
					if (extras.containsKey("noConnectivity") == true && extras.getBoolean("noConnectivity") == true)
					{
						Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] (noConnectivity) => NETWORK IS DISCONNECTED!");
						mWifiConnected = false;
						mMobileConnected = false;
						return;
					}

					// Only Wi-Fi and mobile network types are handled. For either, a missing
					// networkInfo extra clears both flags, and the startup phase ends.
					if (extras.containsKey("networkType"))
					{
						if (extras.getInt("networkType") == ConnectivityManager.TYPE_WIFI)
						{
							Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] (Type_Wifi)");

							NetworkInfo info = (NetworkInfo)extras.get("networkInfo");

							if (info != null)
							{
								handleNetworkStateChange(info);
							}
							else
							{
								mWifiConnected = false;
								mMobileConnected = false;
							}
							
							mStartupPhase = false;
						}
						else if (extras.getInt("networkType") == ConnectivityManager.TYPE_MOBILE)
						{
							Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] (Type_Mobile)");
							
							NetworkInfo info = (NetworkInfo)extras.get("networkInfo");
							
							if (info != null)
							{
								handleNetworkStateChange(info);
							}
							else
							{
								mWifiConnected = false;
								mMobileConnected = false;
							}
							
							mStartupPhase = false;
						}
					}
				}
				else
				{
					// The registered android.net.wifi.STATE_CHANGE action matches neither test
					// above and ends here.
					Logger.debug("CONNECTION", "[AppConnectivityControl::onReceive()] DO NOTHING -> Socket will take care?");
				}
			}			
			catch (Exception e) 
			{
				// Any failure, such as a null extras bundle, is treated as offline by clearing
				// both flags.
				mWifiConnected = false;
				mMobileConnected = false;
				
				Logger.error("CONNECTION", "[AppConnectivityControl::ConnectionMonitor::onReceive] Exception: " + e.getMessage());
			}
		}
	}
}
