/*
 * Application root that builds the app's control modules in onCreate(), wires them to each other,
 * and then serves as the single callback target for the engine interfaces it implements. Each
 * group of callbacks goes to the module that owns it: call events to callListener, storage to
 * configStorage, networking to connections, account events to userAccountListener, and so on.
 * onCreate() must run before start(), because start() and every forwarding method dereference
 * module fields that stay null until onCreate() builds them. start() brings the modules up under
 * the global CLock and stop() tears them down, and after a stop start() refuses to run again. The
 * class also tracks process foreground state, starts push registration through Google Play
 * Services, logs install-referrer data, fetches the advertising id and keeps the NotiBox badge
 * count.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.Conversation;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.Notibox.INotiboxMessage;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.P2P.IP2P;
import GarleLin.Payment.IPayment;
import GarleLin.Payment.PaymentAllowedMethod;
import GarleLin.Payment.PaymentCurrency;
import GarleLin.Payment.PaymentRedirectParameter;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAccount.VerificationType;
import GarleLin.UserAlert.IUserAlert;
import GarleLin.UtcDate;
import GarleLin.Vtp.Destination;
import GarleLin.Vtp.IVtpProxies;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.RemoteException;
import android.util.Pair;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import solredor.Frynga.R;
import solredor.MobileVoip.NonWidgets.NotificationRegistration;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;

import app.callerid.NotiBoxFragment;
import calllog.AccountReadiness;
import app.calllog.CallLogManager;
import app.calllog.ContactEnrichment;
import app.calllog.ContactMatchService;
import common.AccountReadinessChecker;
import app.common.AppCommunicationControl;
import app.common.AppConfigStorage;
import app.common.AppConnectivityControl;
import app.common.AppUserControl;
import app.common.DiagnosticTest;
import app.common.FeatureFlags;
import app.common.MediaControl;
import app.common.PhoneDataController;
import app.common.ResourceFlagReader;
import app.common.SettingChangeRegistry;
import app.common.ToneController;
import app.common.VoipServiceController;
import app.core.AdvertisingIdFetcher;
import app.core.AnalyticsTracker;
import app.core.CrashLogger;
import audio.control.AudioDeviceProfile;
import audio.control.AudioSettings;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import util.AppServices;
import logging.DebugLog;
import logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * MobileVoip application main, root of everything.
 * 
 */
public abstract class MobileApplication
		extends
		MultiDexApplication
		implements
			ICallControl,
			IConfigurationStorage,
			IConnections,
			IMedia,
			IUserAlert,
			IUserAccount,
			IP2P, IChat, IStorage, ICharge, IPhone2PhoneControl, ISms, ILocalAccess, ITest,
			IVtpProxies, LifecycleObserver,
			INotiboxMessage, IPayment {
	/**
	 * Single {@link MobileApplication} instance used singleton style.
	 */
	public static MobileApplication instance				= null;

	/**
	 * Main class passed in configure().
	 */
	public static Class				mainClass				= null;

	/**
	 * Configuration values.
	 */
	public static int				configIntOne			= 0;
	/**
	 * These statics, like configIntOne, stay 0 until configure() overwrites them. Being static,
	 * they hold one value for the whole process and can be read without a reference to the
	 * application object.
	 */
	public static int				configIntTwo			= 0;
	public static int				configIntThree			= 0;
	public static int				configIntFour			= 0;
	public static int				configIntFive			= 0;
	public static int				configIntNine			= 0;
	public static int				configIntTen			= 0;

	/**
	 * Receiver class passed in configure().
	 */
	public Class					receiverClass;

	/**
	 * Product number copied in by configure(). onCreate() passes it to the AppUserControl
	 * constructor, so whatever it holds at that moment is what the module receives (0 if
	 * configure() has not run).
	 */
	private int						productId;
	/**
	 * Application type from configure(). It is passed to AppConfigStorage in onCreate() and
	 * returned by getApplicationType().
	 */
	private ApplicationType			applicationType;

	/**
	 * Build string from configure(). It is handed to AppConfigStorage in onCreate() and written by
	 * start() to the diagnostics log as "Started: <build>".
	 */
	private String					appVersion;
	/**
	 * Project id from configure(). It is passed to AppCommunicationControl in onCreate(), and
	 * getProjectId() returns this field directly rather than asking configStorage.
	 */
	private String					projectId;

	/**
	 * Created in onCreate() and passed to callListener.setControls(). Like every module field
	 * below, it is null until onCreate() has built it.
	 */
	public ToneController			pushHandler;

	/**
	 * start() calls init() on this module with the application for every callback parameter, and
	 * stop() stops it.
	 */
	public VoipServiceController	sessionManager;
	/**
	 * Target of the call, charge, local-access, P2P, phone-to-phone, SMS and ringing callbacks.
	 * Through setControls() in onCreate() it receives most of the other modules.
	 */
	public AppCommunicationControl	callListener;
	/**
	 * Backs every IConfigurationStorage method here and the proxy, setting and well-known-address
	 * conversions below. It also persists the advertising id once the fetch succeeds.
	 */
	public AppConfigStorage			configStorage;
	/**
	 * Receives the user-account and user-alert callbacks. configStorage reports to it through
	 * setObserver(), and the three PhoneDataController instances get it in setComponents().
	 */
	public AppUserControl			userAccountListener;
	/**
	 * Serves the IConnections calls. It is started in start(), stopped in stop(), and given
	 * callListener and userAccountListener as listeners in onCreate().
	 */
	public AppConnectivityControl	connections;
	public MediaControl				mediaController;
	/**
	 * Passed to userAccountListener.init() and to each PhoneDataController's setComponents(), so
	 * all of them share this one instance.
	 */
	public SettingChangeRegistry	contactManager;
	/**
	 * The three PhoneDataController fields are built and wired the same way and differ only in the
	 * Screen each registers in start(). This one registers Contacts and also receives the payment
	 * callbacks and stored NotiBox messages.
	 */
	public PhoneDataController		paymentModule;
	public PhoneDataController		dialerModule;
	public PhoneDataController		messagesModule;
	/**
	 * Receives the ITest result and per-step callbacks unchanged.
	 */
	public DiagnosticTest			testRunner;
	/**
	 * Checked first by updateBadgeCount(). While FeatureId.notifications is disabled, badge counts
	 * are neither computed nor shown.
	 */
	public ResourceFlagReader		notificationSettings;
	/**
	 * Platform from configure(), passed only to the AppConfigStorage constructor in onCreate().
	 */
	private Platform				platform;
	/**
	 * configure() resets this flag to false together with inBackground.
	 */
	private boolean					paused;
	/**
	 * Created through ContactEnrichment.create() in onCreate(). It is handed to callListener and
	 * the PhoneDataControllers, attached to the application in start(), and stopped in stop().
	 */
	public ContactEnrichment		vtpManager;

	/**
	 * The IChat and IStorage callbacks from here on have empty bodies, so events arriving through
	 * them change no state in this class and reach no module.
	 */
	@Override
	public void IChatAllConversations(int i, Conversation[] arr_Conversation) {

	}

	@Override
	public void IChatDeleteConverationResult(int i, boolean b) {

	}

	@Override
	public void IChatDeleteMessageResult(int i, boolean b) {

	}

	@Override
	public void IChatGetUnreadMessageCountResult(int i, boolean b, int i1) {

	}

	@Override
	public void IChatMessage(
			MessageInfo messageInfo,
			MessageData messageData,
			boolean isSending,
			boolean isSave
	) {
	}

	@Override
	public void IChatMessageDelivered(Long aLong, UtcDate utcDate) {
	}

	@Override
	public void IChatMessageDelivering(Long aLong, UtcDate utcDate) {
	}

	@Override
	public void IChatMessageDeliveryFailed(Long aLong, int i, String s) {
	}

	@Override
	public void IChatMessageRead(long[] longs, UtcDate utcDate) {
	}

	@Override
	public void IChatMessagesResult(int i, MessageInfo[] arr_MessageInfo, MessageData[] arr_MessageData) {
	}

	@Override
	public void IStorageCancel(int i) {
	}

	@Override
	public void IStorageDeleteConversation(int i, String s, String s1) {
	}

	@Override
	public void IStorageDeleteMessage(int i, String s, long l) {
	}

	@Override
	public void IStorageGetAllConversations(int i, String s) {
	}

	@Override
	public void IStorageGetMessage(int i, String s, long l) {
	}

	@Override
	public void IStorageGetMessages(int i, String s, String s1) {
	}

	@Override
	public void IStorageGetUnreadMessageCount(int i, String s) {
	}

	@Override
	public void IStorageInsertMessage(
			int i,
			String s,
			MessageInfo messageInfo,
			MessageData messageData
	) {
	}

	@Override
	public void IStorageUpdateMessageStatus(int i, String s, long[] longs, int i1, UtcDate utcDate, int i2, String s1) {
	}

	// Device is in background based on Lifecycle
	private boolean				inBackground;

	/**
	 * Stop has been requested; start() is refused afterwards.
	 */
	private boolean				stopRequested			= false;

	/**
	 * Application has been started and not yet stopped.
	 */
	private boolean				appStarted				= false;

	/**
	 * Reports whether the account is ready.
	 */
	public AccountReadiness		loginState;
	/**
	 * Null until the asynchronous fetch started in onCreate() reports back. It then holds the
	 * fetched id, or an empty string if the fetch failed.
	 */
	private String				advertisingId;
	/**
	 * Set only once the push-registration service has actually started. A failed or refused
	 * attempt leaves it false, so a later startGooglePlayServices() call tries again.
	 */
	private boolean				playServicesStarted		= false;
	/**
	 * Counts reconnects after the install-referrer service disconnects. It is capped at three and
	 * never reset, so the cap applies to the whole process, not to each connection.
	 */
	private int					referrerRetryCount		= 0;
	/**
	 * Guards the call to initialize() in onCreate() so the subclass hook runs only once per
	 * application object.
	 */
	private boolean				dependenciesReady		= false;

	/**
	 * Created lazily by getAppHelper(). onCreate() forces creation early so later callers find it
	 * ready.
	 */
	private AnalyticsTracker	cachedHelper;

	/**
	 * Instantiates a new mobile application and prints some debugging
	 * information.
	 */
	public MobileApplication() {
		// Runs before onCreate(), when no context-dependent work is possible and no module exists
		// yet. It only logs which concrete subclass is being built.
		Logger.log(
				"MOBILEAPPLICATION",
				"[" + getClass().getName() + "] Constructing MobileApplication"
		);
	}

	/**
	 * Connects to the install referrer service and logs the referrer details.
	 */
	private void registerInstallReferrer() {
		// One buffer collects the text from every callback on this client and is never cleared.
		// Each logged report therefore repeats what earlier callbacks already appended.
		final StringBuilder report = new StringBuilder();
		Logger.log("INSTALLREFERRER", "--== StartInstallReferrerClient ==--");
		// The client is bound to the application context and connects asynchronously. Its results
		// arrive in the listener below, not as a return value of this method.
		final InstallReferrerClient client = InstallReferrerClient.newBuilder(this).build();
		// startConnection can throw SecurityException. That is reported to the crash logger, and
		// the method returns having logged only the start marker under INSTALLREFERRER.
		try {
			client.startConnection(new InstallReferrerStateListener() {

				@Override
				public void onInstallReferrerSetupFinished(int responseCode) {
					report.append("\nonInstallReferrerSetupFinished");
					// The response codes are those of the Install Referrer library, and each case
					// appends the meaning given in its message plus the ready state. Only the
					// success case reads referrer details.
					switch(responseCode) {
					case 0:
						report.append("\nonInstallReferrerSetupFinished. InstallReferrer conneceted. Success");
								// Connection established.
						report.append("\nisReady == " + client.isReady());
						ReferrerDetails installReferrerDetails;
						try {
							// getInstallReferrer is a remote call. A RemoteException logs the
							// report right away, then breaks to the common tail below, which logs
							// the report again.
							installReferrerDetails = client.getInstallReferrer();
						if (installReferrerDetails == null) {
							report.append("\ninstallReferrerDetails == NULL");
						}
						if (installReferrerDetails != null) {
							// Appends the referrer string and both timestamps, which the library
							// reports in seconds since the epoch.
							report.append("\ngetInstallReferrer = " + installReferrerDetails.getInstallReferrer());
							report.append("\ngetInstallBeginTimestampSeconds = " + installReferrerDetails.getInstallBeginTimestampSeconds());
							report.append("\ngetReferrerClickTimestampSeconds = " + installReferrerDetails.getReferrerClickTimestampSeconds());
						}
						} catch (RemoteException re) {
							report.append("\nonInstallReferrerSetupFinished. exception: " + re.getMessage());
							Logger.log("INSTALLREFERRER", report.toString());
							re.printStackTrace();
						}
						break;
					case 2:
						report.append("\nonInstallReferrerSetupFinished. Install Referrer API not supported by the installed Play Store app.");
						// API not available on the current Play Store app.
						report.append("\nisReady == " + client.isReady());
						break;
					case 1:
						report.append("\nonInstallReferrerSetupFinished. Could not initiate connection to the Install Referrer service.");
						// Connection could not be established.
						report.append("\nisReady == " + client.isReady());
						break;
					case -1:
						report.append("\nonInstallReferrerSetupFinished. Play Store service is not connected now - potentially transient state");
						report.append("\nisReady == " + client.isReady());
						break;
					case 3:
						report.append("\nonInstallReferrerSetupFinished. General errors caused by incorrect usage.");
						report.append("\nisReady == " + client.isReady());
						break;
					default:
						report.append("\nonInstallReferrerSetupFinished. responseCode not found. code = " + responseCode);
						report.append("\nisReady == " + client.isReady());
					}
					// Whatever the response code, the connection is closed here, so one setup
					// result ends the session. isReady is logged before and after endConnection to
					// show the change.
					report.append("\nisReady == " + client.isReady());
					client.endConnection();
					report.append("\nendConnection");
					report.append("\nisReady == " + client.isReady());
					Logger.log("INSTALLREFERRER", report.toString());
				}

				@Override
				public void onInstallReferrerServiceDisconnected() {
					// Disconnects can repeat. With referrerRetryCount at 0, 1 and 2 the listener
					// reconnects and the count becomes 1, 2 and 3. On the fourth disconnect the
					// count is already 3, so the connection is ended instead.
					report.append("\nonInstallReferrerServiceDisconnected. attemptCount = " + referrerRetryCount);
					report.append("\nisReady == " + client.isReady());
					if (referrerRetryCount < 3) {
						// retry the connection a limited number of times
						referrerRetryCount++;
						report.append("\nonInstallReferrerServiceDisconnected. RE-startConnection");
						// Passing this reuses the same anonymous listener, so every reconnection
						// shares the report buffer and the same retry rule.
						client.startConnection(this);
					} else {
						report.append("\nonInstallReferrerServiceDisconnected. endConnection");
						report.append("\nisReady == " + client.isReady());
						client.endConnection();
						report.append("\nendConnection");
						report.append("\nisReady == " + client.isReady());
					}
					Logger.log("INSTALLREFERRER", report.toString());
				}
			});
		}
		catch(SecurityException e){
			CrashLogger.log("Unable to start Referrer connection, Exception: " + e.getMessage());
		}
	}

	/**
	 * Creates the default notification channel on Android O and newer.
	 */
	private void createNotificationChannel() {
		// Notification channels exist only from Android O (API 26). Older versions need no
		// channel, so the method returns at once.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		String name = "My Notifications";
		// The channel id comes from a string resource, so notifications built with that resource
		// id land on this channel. The name and description are fixed English strings.
		String CHANNEL_ID = this.getResources().getString(R.string.default_notification_channel_id);
		// High importance lets notifications on this channel sound and show as heads-up. Lights
		// are turned on in red and vibration is turned off.
		int importance = NotificationManager.IMPORTANCE_HIGH;
		NotificationChannel channel =
				new NotificationChannel(CHANNEL_ID, name, importance);
		channel.setDescription("Channel description");
		// register the channel with the system
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		channel.enableLights(true);
		channel.setLightColor(Color.RED);
		channel.enableVibration(false);
		// Creating a channel whose id already exists does not reset it, so running this on every
		// launch keeps any settings the user changed. A null manager simply skips creation.
		if (notificationManager != null) {
			notificationManager.createNotificationChannel(channel);
		}
		Logger.log("MOBILEAPPLICATION", "configureNotificationChannel READY");
	}

	/**
	 * Call, charge, local-access, P2P, phone-to-phone, SMS and ringing callbacks are forwarded to
	 * callListener with the same arguments and no processing here.
	 */
	@Override
	public void Charge(int aAccountId, long aCharge, long aChargeInCents, int aChargeStatus) {
		callListener.Charge(aAccountId, aCharge, aChargeInCents, aChargeStatus);
	}

	@Override
	public void Connected(int aValue) {
		callListener.Connected(aValue);
	}

	@Override
	public void End(int aCallId, int aCallEndingCause, String aCallInformation) {
		callListener.End(aCallId, aCallEndingCause, aCallInformation);
	}

	@Override
	public void IChargeInfoFailed(int aAccountId) {
		callListener.IChargeInfoFailed(aAccountId);
	}

	@Override
	public void IChargeInfoSuccess(
			int aAccountId,
			long aFreeMinutes,
			long aAmountInCents,
			int aCurrencyblaBlaBla
	) {
		callListener.IChargeInfoSuccess(aAccountId, aFreeMinutes, aAmountInCents, aCurrencyblaBlaBla);
	}

	/**
	 * Every IConfigurationStorage method that follows hands its arguments straight to
	 * configStorage and returns its result. Out-parameters such as CApplicationInfo, CAccount and
	 * CSetting are filled there.
	 */
	@Override
	public String IConfigurationStorageGetAppLanguage() {
		return configStorage.IConfigurationStorageGetAppLanguage();
	}

	@Override
	public void IConfigurationStorageGetApplicationInfo(CApplicationInfo aInfo) {
		configStorage.IConfigurationStorageGetApplicationInfo(aInfo);
	}

	@Override
	public String IConfigurationStorageGetDeviceInfoProximitySensorName() {
		return configStorage.IConfigurationStorageGetDeviceInfoProximitySensorName();
	}

	@Override
	public String IConfigurationStorageGetImeiNumber() {
		return configStorage.IConfigurationStorageGetImeiNumber();
	}

	@Override
	public int IConfigurationStorageGetMsTimestamp() {
		return configStorage.IConfigurationStorageGetMsTimestamp();
	}

	@Override
	public String IConfigurationStorageGetOsLanguage() {
		return configStorage.IConfigurationStorageGetOsLanguage();
	}

	@Override
	public String IConfigurationStorageGetProjectId() {
		return configStorage.IConfigurationStorageGetProjectId();
	}

	@Override
	public boolean IConfigurationStorageGetUniqueNr(CUniqueNr aUniqueNr) {
		return configStorage.IConfigurationStorageGetUniqueNr(aUniqueNr);
	}

	@Override
	public boolean IConfigurationStorageGetUserAccount(byte[] aData, CAccount aAccount) {
		return configStorage.IConfigurationStorageGetUserAccount(aData, aAccount);
	}

	@Override
	public boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] aData, List aAddressList) {
		return configStorage.IConfigurationStorageLoadProxyIpAddressArray(aData, aAddressList);
	}

	@Override
	public boolean IConfigurationStorageLoadWellKnownIpAddressArray(
			byte[] aData,
			String aIdString,
			List aAddressList
	) {
		return configStorage.IConfigurationStorageLoadWellKnownIpAddressArray(aData, aIdString, aAddressList);
	}

	@Override
	public boolean IConfigurationStorageSettingGet(byte[] aData, CSetting aSetting) {
		return configStorage.IConfigurationStorageSettingGet(aData, aSetting);
	}

	@Override
	public void IConfigurationStorageSettingSet(byte[] aData, CSetting aSetting) {
		configStorage.IConfigurationStorageSettingSet(aData, aSetting);
	}

	@Override
	public void IConfigurationStorageStoreClientSettings(
			String[] aSettingNames,
			int[] aServerSettings,
			String[] aSipSettings
	) {
		configStorage.IConfigurationStorageStoreClientSettings(aSettingNames, aServerSettings, aSipSettings);
	}

	@Override
	public void IConfigurationStorageStoreProxyIpAddressArray(byte[] aData, CProxyAddress[] aAddress) {
		configStorage.IConfigurationStorageStoreProxyIpAddressArray(aData, aAddress);
	}

	@Override
	public boolean IConfigurationStorageStoreUserAccount(byte[] aData, CAccount aPassword) {
		return configStorage.IConfigurationStorageStoreUserAccount(aData, aPassword);
	}

	@Override
	public void IConfigurationStorageStoreWellKnownIpAddressArray(
			byte[] aData,
			String aIdString,
			CWellKnownAddress[] aAddress
	) {
		configStorage.IConfigurationStorageStoreWellKnownIpAddressArray(aData, aIdString, aAddress);
	}

	/**
	 * The IConnections calls pass their handle unchanged to connections, which uses it to tie
	 * later results to the request. Cancel-connection and the web-request calls are wrapped in
	 * DebugLog.enter/leave, with leave in finally so it runs even if the call throws.
	 */
	@Override
	public boolean IConnectionsCancelConnection(int pHandle, String address) {
		DebugLog.enter();
		try {
			return connections.IConnectionsCancelConnection(pHandle, address);
		} finally {
			DebugLog.leave();
		}
	}

	@Override
	public void IConnectionsCancelDnsQuery(int pHandle) {
		connections.IConnectionsCancelDnsQuery(pHandle);
	}

	@Override
	public void IConnectionsCancelMail(int pHandle) {
		connections.IConnectionsCancelMail(pHandle);

	}

	@Override
	public void IConnectionsCancelWebRequest(int pHandle) {
		connections.IConnectionsCancelWebRequest(pHandle);

	}

	@Override
	public boolean IConnectionsDnsQuery(int pHandle, String address) {
		return connections.IConnectionsDnsQuery(pHandle, address);
	}

	@Override
	public String IConnectionsDnsSystemGetDnsServerIpAddresses() {
		return connections.IConnectionsDnsSystemGetDnsServerIpAddresses();
	}

	@Override
	public int IConnectionsGetCurrentInternetConnectionType() {
		return connections.IConnectionsGetCurrentInternetConnectionType();
	}

	@Override
	public String IConnectionsGetCurrentNativeCellularNetworkType() {
		return connections.IConnectionsGetCurrentNativeCellularNetworkType();
	}

	@Override
	public String IConnectionsGetCurrentNetworkCountryIso() {
		return connections.IConnectionsGetCurrentNetworkCountryIso();
	}

	@Override
	public String IConnectionsGetCurrentNetworkCountryOperator() {
		return connections.IConnectionsGetCurrentNetworkCountryOperator();
	}

	@Override
	public String IConnectionsGetCurrentSimCountryIso() {
		return connections.IConnectionsGetCurrentSimCountryIso();
	}

	@Override
	public String IConnectionsGetCurrentSimCountryOperator() {
		return connections.IConnectionsGetCurrentSimCountryOperator();
	}

	@Override
	public String IConnectionsGetCurrentWifiBssid() {
		return connections.IConnectionsGetCurrentWifiBssid();
	}

	@Override
	public String IConnectionsGetCurrentWifiSsid() {
		return connections.IConnectionsGetCurrentWifiSsid();
	}

	@Override
	public int IConnectionsGetSignalStrength() {
		return connections.IConnectionsGetSignalStrength();
	}

	/**
	 * Answered from the lifecycle-driven inBackground flag in this class rather than by
	 * connections.
	 */
	@Override
	public boolean IConnectionsIsAppInBackground() {
		return isInBackground();
	}

	@Override
	public boolean IConnectionsIsDataConnectionAvailable() {
		return connections.IConnectionsIsDataConnectionAvailable();
	}

	@Override
	public boolean IConnectionsIsRoaming() {
		return connections.IConnectionsIsRoaming();
	}

	@Override
	public int IConnectionsSendData(int pHandle, byte[] data, int length) {
		return connections.IConnectionsSendData(pHandle, data, length);
	}

	@Override
	public boolean IConnectionsStartMail(int pHandle, String host, String from, String to) {
		return connections.IConnectionsStartMail(pHandle, host, from, to);
	}

	@Override
	public boolean IConnectionsStartSslConnection(int pHandle, String host, int port, String serviceName) {
		return connections.IConnectionsStartSslConnection(pHandle, host, port, serviceName);
	}

	@Override
	public boolean IConnectionsStartTcpConnection(int pHandle, String host, int port) {
		return connections.IConnectionsStartTcpConnection(pHandle, host, port);
	}

	@Override
	public boolean IConnectionsStartUdpConnection(int pHandle, String host, int port, boolean isStrictMode) {
		return connections.IConnectionsStartUdpConnection(pHandle, host, port, isStrictMode);
	}

	@Override
	public boolean IConnectionsStartWebRequest(int pHandle, String url) {
		DebugLog.enter();
		try {
			return connections.IConnectionsStartWebRequest(pHandle, url);
		} finally {
			DebugLog.leave();
		}
	}

	@Override
	public boolean IConnectionsStartWebRequestDomainFrontPost(
		int pHandle, boolean useSsl, List hostArray, String postData, byte[] binaryContent)
	{
		DebugLog.enter();
		try {
			return connections.IConnectionsStartWebRequestDomainFrontPost(pHandle, useSsl, hostArray, postData, binaryContent);
		} finally {
			DebugLog.leave();
		}
	}

	@Override
	public boolean IConnectionsStartWebRequestPost(int pHandle, String url, byte[] binaryContent) {
		DebugLog.enter();
		try {
			return connections.IConnectionsStartWebRequestPost(pHandle, url, binaryContent);
		} finally {
			DebugLog.leave();
		}
	}

	@Override
	public void ILocalAccessResultError(int aAccountId, ELocalAccessResult aResult, String aMessage) {
		callListener.ILocalAccessResultError(aAccountId, aResult, aMessage);
	}

	@Override
	public void ILocalAccessResultOk(int aAccountId, String aNumber) {
		callListener.ILocalAccessResultOk(aAccountId, aNumber);
	}

	/**
	 * Media callbacks are forwarded to mediaController, which gets the application context from
	 * start() through setContext().
	 */
	@Override
	public void IMediaAudioMethodSwitched(int method) {
		mediaController.IMediaAudioMethodSwitched(method);

	}

	@Override
	public void IMediaStartMicrophoneAndSpeaker(int payloadForMicrophone, int cid, boolean isGsmInterruption) {
		mediaController.IMediaStartMicrophoneAndSpeaker(payloadForMicrophone, cid, isGsmInterruption);

	}

	@Override
	public void IMediaStopMicrophoneAndSpeaker() {
		mediaController.IMediaStopMicrophoneAndSpeaker();
	}

	@Override
	public void IMediaStreamPlayoutQuality(int packetLossPm) {
		mediaController.IMediaStreamPlayoutQuality(packetLossPm);
	}

	/**
	 * Stores the received NotiBox messages that are not removed and updates
	 * the badge count.
	 *
	 * @param arrNotiboxMessage NotiBox messages to handle.
	 */

	@Override
	public void INotiboxMessagesResult(int aHttpStatus, NotiboxMessage[] arrNotiboxMessage) {
		// arrNotiboxMessage must be non-null, because its length is read for the log line before
		// the loop starts.
		Activity activity = BaseActivity.current;

		Logger.log(
				"MOBILEAPPLICATION",
				"[INotiboxMessagesResult] " + arrNotiboxMessage.length + " messages found"
		);

		// Every message whose outbox status differs from OutboxStatus.Removed is stored through
		// paymentModule. Removed ones are skipped here but still reach updateBadgeCount below.
		for (NotiboxMessage message : arrNotiboxMessage) {

			if (message.m_OutboxStatus != OutboxStatus.Removed.getId()) {
				paymentModule.insertPushMessage(
						message
				);
			}
		}

		// The badge is counted over the full received array, including messages that were not
		// stored. See updateBadgeCount for which statuses raise the count.
		updateBadgeCount(arrNotiboxMessage);
	}

	/**
	 * P2P session callbacks go to callListener unchanged, including the unused-info string
	 * parameters.
	 */
	@Override
	public void IP2PCallStatistics(
			SessionType aSessionType,
			String aCallStatistics,
			String aInfo,
			SessionResult aResult
	) {
		callListener.IP2PCallStatistics(aSessionType, aCallStatistics, aInfo, aResult);

	}

	@Override
	public void IP2PEndSession(
			int aAccountId,
			SessionType aSessionType,
			String aUnused,
			SessionResult aReason,
			String aInfo
	) {
		callListener.IP2PEndSession(aAccountId, aSessionType, aUnused, aReason, aInfo);

	}

	@Override
	public void IP2PIncommingSession(
			int aAccountId,
			SessionType aSessionType,
			String aUnused,
			String aInfo,
			String aPhoneNumber
	) {
		callListener.IP2PIncommingSession(aAccountId, aSessionType, aUnused, aInfo, aPhoneNumber);
	}

	@Override
	public void IP2PSessionAccepted(int aAccountId, SessionType aSessionType, String aUnused, String aInfo) {
		callListener.IP2PSessionAccepted(aAccountId, aSessionType, aUnused, aInfo);
	}

	@Override
	public void IP2PSessionAlerting(
			int aAccountId,
			SessionType aSessionType,
			String aUusedInfo,
			String aInfo
	) {
		callListener.IP2PSessionAlerting(aAccountId, aSessionType, aUusedInfo, aInfo);

	}

	@Override
	public void IP2PSessionError(
			int aAccountId,
			SessionType aSessionType,
			String aUusedInfo,
			int aResult,
			String aInfo
	) {
		callListener.IP2PSessionError(aAccountId, aSessionType, aUusedInfo, aResult, aInfo);
	}

	@Override
	public void IP2PSessionServerInformation(
			int aAccountId,
			SessionType aSessionType,
			String aUnused,
			String aInfo
	) {
		callListener.IP2PSessionServerInformation(aAccountId, aSessionType, aUnused, aInfo);
	}

	/**
	 * Subclass hook that onCreate() calls once, before super.onCreate() and before any module
	 * exists, so it cannot use the module fields. Anything it stores through configure() is in
	 * place by the time the modules are constructed.
	 */
	protected abstract void initialize();

	/**
	 * Payment callbacks log the concrete class name and forward to paymentModule. The
	 * calculated-cost and start-payment results also log every value they receive.
	 */
	@Override
	public void IPaymentAllowedPaymentMethodsFailed(int aAccountId) {
		Logger.log("MOBILEAPPLICATION", "[" + this.getClass().getName() + "]");
		paymentModule.IPaymentAllowedPaymentMethodsFailed(aAccountId);

	}

	@Override
	public void IPaymentAllowedPaymentMethodsResult(PaymentCurrency mainCurrency, PaymentAllowedMethod[] arrPaymentMethods) {
		Logger.log("MOBILEAPPLICATION", "[" + this.getClass().getName() + "]");
		paymentModule.IPaymentAllowedPaymentMethodsResult(mainCurrency, arrPaymentMethods);
	}

	@Override
	public void IPaymentCalculatedCostsFailed(int aAccountId) {
		Logger.log("MOBILEAPPLICATION", "[" + this.getClass().getName() + "]");
		paymentModule.IPaymentCalculatedCostsFailed(aAccountId);
	}

	@Override
	public void IPaymentCalculatedCostsResult(
			long uiFreeDays,
			long uiCreditAmountCents,
			long ui64TransCostMilliCents,
			long uiExclusiveAmount,
			long ui64VatCostMilliCents,
			long ui64VatPercentage,
			long uiIncassoAmount
	) {
		Logger.log(
				"MOBILEAPPLICATION",
				"[" + this.getClass().getName() + "] " + "uiFreeDays: " + uiFreeDays +
						", uiCreditAmountCents: " + uiCreditAmountCents +
						", ui64TransCostMilliCents: " + ui64TransCostMilliCents +
						", uiExclusiveAmount: " + uiExclusiveAmount +
						", ui64VatCostMilliCents: " + ui64VatCostMilliCents +
						", ui64VatPercentage: " + ui64VatPercentage +
						", uiIncassoAmount: " + uiIncassoAmount
		);

		paymentModule.IPaymentCalculatedCostsResult(
				uiFreeDays,
				uiCreditAmountCents,
				ui64TransCostMilliCents,
				uiExclusiveAmount,
				ui64VatCostMilliCents,
				ui64VatPercentage,
				uiIncassoAmount
		);
	}

	@Override
	public void IPaymentStartPaymentFailed(int aAccountId) {
		Logger.log("MOBILEAPPLICATION", "[" + this.getClass().getName() + "]");
		paymentModule.IPaymentStartPaymentFailed(aAccountId);
	}

	@Override
	public void IPaymentStartPaymentRedirect(String sUrl, PaymentRedirectParameter[] arrParameter) {
		Logger.log("MOBILEAPPLICATION", "[" + this.getClass().getName() + "]");
		paymentModule.IPaymentStartPaymentRedirect(sUrl, arrParameter);
	}

	@Override
	public void IPaymentStartPaymentResult(int iStatus, long i64PaymentId, int eError) {
		Logger.log(
				"MOBILEAPPLICATION",
				"[" + this.getClass().getName() + "] " + "status: " + iStatus + ", i64PaymentId: " + i64PaymentId + ", eError: "
						+ eError
		);
		paymentModule.IPaymentStartPaymentResult(iStatus, i64PaymentId, eError);
	}

	/**
	 * Phone-to-phone call end and update events go to callListener with their enum and
	 * CallInformation arguments unchanged.
	 */
	@Override
	public void IPhone2PhoneControlCallEnd(
			int accountId,
			EndCause endCause,
			EndLocation endLocation
	) {
		callListener.IPhone2PhoneControlCallEnd(accountId, endCause, endLocation);
	}

	@Override
	public void IPhone2PhoneControlCallUpdate(int accountId, CallInformation callInformation) {
		callListener.IPhone2PhoneControlCallUpdate(accountId, callInformation);

	}

	@Override
	public void ISmsResult(int aAccountId, SmsResult aResult, String aMessage) {
		callListener.ISmsResult(aAccountId, aResult, aMessage);

	}

	/**
	 * Test results and per-step data go to testRunner unchanged.
	 */
	@Override
	public void ITestResultFailed(int aAccountId, boolean aInternValue, boolean aXiryInteger, String aofInformation, String blaBlaBlaValue, String aInformation) {
		testRunner.ITestResultFailed(aAccountId, aInternValue, aXiryInteger, aofInformation, blaBlaBlaValue, aInformation);
	}

	@Override
	public void ITestResultOk(int aAccountId) {
		testRunner.ITestResultOk(aAccountId);
	}

	@Override
	public void ITestTestDataEachStep(int testId, String testInfo, String stepResult) {
		testRunner.ITestTestDataEachStep(testId, testInfo, stepResult);
	}

	/**
	 * From here through IValidateVerificationCode, each user-account and user-alert callback is
	 * forwarded unchanged to userAccountListener. For the getters, its return value is passed back
	 * as is.
	 */
	@Override
	public void IUserAccountAutoVerificationRequestFailed(int aAccountId, int aInteger) {
		userAccountListener.IUserAccountAutoVerificationRequestFailed(aAccountId, aInteger);
	}

	@Override
	public void IUserAccountAutoVerificationRequestSuccess(int aAccountId, String aNumber) {
		userAccountListener.IUserAccountAutoVerificationRequestSuccess(aAccountId, aNumber);
	}

	@Override
	public void IUserAccountBannerHide() {
		userAccountListener.IUserAccountBannerHide();
	}

	@Override
	public void IUserAccountBannerShowContent(String aUrl, String aPassword) {
		userAccountListener.IUserAccountBannerShowContent(aUrl, aPassword);
	}

	@Override
	public void IUserAccountBannerThirdParty(String[] arrBannerIds, String[] arrBannerServerUrls) {
		userAccountListener.IUserAccountBannerThirdParty(arrBannerIds, arrBannerServerUrls);
	}

	@Override
	public void IUserAccountCallEndAutoVerificationRequestFailed(int aAccountId, String aNumber, int aInteger) {
		userAccountListener.IUserAccountCallEndAutoVerificationRequestFailed(aAccountId, aNumber, aInteger);
	}

	@Override
	public void IUserAccountCallEndAutoVerificationRequestSuccess(int aAccountId, String aNumber) {
		userAccountListener.IUserAccountCallEndAutoVerificationRequestSuccess(aAccountId, aNumber);
	}

	@Override
	public void IUserAccountCallRegistrationUrl(String aUrl) {
		userAccountListener.IUserAccountCallRegistrationUrl(aUrl);
	}


	@Override
	public void IUserAccountCancelAutoVerificationRequestFailed(int aAccountId, int aInteger) {
		userAccountListener.IUserAccountCancelAutoVerificationRequestFailed(aAccountId, aInteger);
	}

	@Override
	public void IUserAccountCancelAutoVerificationRequestSuccess(int aAccountId) {
		userAccountListener.IUserAccountCancelAutoVerificationRequestSuccess(aAccountId);
	}

	@Override
	public void IUserAccountCancelGetLocation(int aAccountId) {
		userAccountListener.IUserAccountCancelGetLocation(aAccountId);
	}

	@Override
	public void IUserAccountCreateAccountResult(ConnectionType aType, boolean aBooleanValue, int aAccountId, int aInteger) {
		userAccountListener.IUserAccountCreateAccountResult(aType, aBooleanValue, aAccountId, aInteger);
	}

	@Override
	public void IUserAccountGetAllowedAnonymousCallerIdRequestFailed(int aAccountId, int aInteger) {
		userAccountListener.IUserAccountGetAllowedAnonymousCallerIdRequestFailed(aAccountId, aInteger);
	}

	@Override
	public void IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(int aAccountId, boolean aBooleanValue) {
		userAccountListener.IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(aAccountId, aBooleanValue);
	}

	@Override
	public void IUserAccountGetAllowedVerificationTypesRequestFailed(int aAccountId, int aInteger) {
		userAccountListener.IUserAccountGetAllowedVerificationTypesRequestFailed(aAccountId, aInteger);
	}

	@Override
	public void IUserAccountGetAllowedVerificationTypesRequestSuccess(int aAccountId, int aInteger, VerificationType[] arrTypes) {
		userAccountListener.IUserAccountGetAllowedVerificationTypesRequestSuccess(aAccountId, aInteger, arrTypes);
	}

	@Override
	public void IUserAccountGetAutoLoginUrlResult(int aAccountId, int aErrorText, String aText) {
		userAccountListener.IUserAccountGetAutoLoginUrlResult(aAccountId, aErrorText, aText);
	}

	@Override
	public int IUserAccountGetConnectionType() {
		return userAccountListener.IUserAccountGetConnectionType();
	}

	@Override
	public void IUserAccountGetContactList() {
		userAccountListener.IUserAccountGetContactList();
	}

	@Override
	public String IUserAccountGetDeviceIdentifier() {
		return userAccountListener.IUserAccountGetDeviceIdentifier();
	}

	@Override
	public boolean IUserAccountGetLocation(int aAccountId, LocationResult AWrapper) {
		return userAccountListener.IUserAccountGetLocation(aAccountId, AWrapper);
	}

	@Override
	public String IUserAccountGetNativeCellularNetworkType() {
		return userAccountListener.IUserAccountGetNativeCellularNetworkType();
	}

	@Override
	public void IUserAccountGetPushToken() {
		userAccountListener.IUserAccountGetPushToken();
	}

	@Override
	public int IUserAccountGetWxxProductNumber() {
		return userAccountListener.IUserAccountGetWxxProductNumber();
	}

	@Override
	public void IUserAccountNarratorVerificationRequestFailed(int aAccountId, String aNumber, int aInteger) {
		userAccountListener.IUserAccountNarratorVerificationRequestFailed(aAccountId, aNumber, aInteger);
	}

	@Override
	public void IUserAccountNarratorVerificationRequestSuccess(int aAccountId) {
		userAccountListener.IUserAccountNarratorVerificationRequestSuccess(aAccountId);
	}

	@Override
	public void IUserAccountNewVerificationCodeResult(int aAccountId, int aInteger, int aRequestStatus) {
		userAccountListener.IUserAccountNewVerificationCodeResult(aAccountId, aInteger, aRequestStatus);
	}

	@Override
	public void IUserAccountNotificationConfirmation(String[] arrConfirmationUids) {
		userAccountListener.IUserAccountNotificationConfirmation(arrConfirmationUids);
	}

	@Override
	public void IUserAccountPhoneNumberListUpdated() {
		userAccountListener.IUserAccountPhoneNumberListUpdated();
	}

	@Override
	public void IUserAccountProviderListResult(int reference, int providerCount, int[] ids, int[] codes, int[] flags, String[] names) {
		userAccountListener.IUserAccountProviderListResult(reference, providerCount, ids, codes, flags, names);
	}

	@Override
	public void IUserAccountRegistrationFailed(int aAccountId, int aInteger) {
		userAccountListener.IUserAccountRegistrationFailed(aAccountId, aInteger);
	}

	@Override
	public void IUserAccountSIPProviderListResult(int aAccountId, String[] arrSipProviderList) {
		userAccountListener.IUserAccountSIPProviderListResult(aAccountId, arrSipProviderList);
	}

	@Override
	public void IUserAccountSendFeedbackError(int aAccountId, int aInteger) {
		userAccountListener.IUserAccountSendFeedbackError(aAccountId, aInteger);
	}

	@Override
	public void IUserAccountSendFeedbackOk(int aAccountId) {
		userAccountListener.IUserAccountSendFeedbackOk(aAccountId);
	}

	@Override
	public void IUserAccountSmsVerificationRequestFailed(int aAccountId, String aNumber, int aInteger) {
		userAccountListener.IUserAccountSmsVerificationRequestFailed(aAccountId, aNumber, aInteger);
	}

	@Override
	public void IUserAccountSmsVerificationRequestSuccess(int aAccountId, String aNumber) {
		userAccountListener.IUserAccountSmsVerificationRequestSuccess(aAccountId, aNumber);
	}

	@Override
	public void IUserAccountUserBalanceInformationString(float aFloatValue, String aInformation, String aInformation2) {
		userAccountListener.IUserAccountUserBalanceInformationString(aFloatValue, aInformation, aInformation2);
	}

	@Override
	public void IUserAccountUserLogonResult(ConnectionType aType, UserState aBooleanValue, int aAccountId, String aNumber) {
		userAccountListener.IUserAccountUserLogonResult(aType, aBooleanValue, aAccountId, aNumber);
	}

	@Override
	public void IUserAccountValidatePhoneNrVerificationCode(int aAccountId, int aInteger, String aCode) {
		userAccountListener.IUserAccountValidatePhoneNrVerificationCode(aAccountId, aInteger, aCode);
	}

	@Override
	public void IUserAccountValidatePhoneNrVerificationCodeResult(int aAccountId, String aNumber, boolean aBooleanValue, int aInteger, String aCode) {
		userAccountListener.IUserAccountValidatePhoneNrVerificationCodeResult(aAccountId, aNumber, aBooleanValue, aInteger, aCode);
	}

	@Override
	public void IUserAccountValidatePhoneNrVerificationError(int aAccountId, String aNumber, int aInteger, String aCode) {
		userAccountListener.IUserAccountValidatePhoneNrVerificationError(aAccountId, aNumber, aInteger, aCode);

	}

	@Override
	public void IUserAccountValidateVerificationCodeResult(ConnectionType aType, boolean aBooleanValue, int aAccountId, int aInteger) {
		userAccountListener.IUserAccountValidateVerificationCodeResult(aType, aBooleanValue, aAccountId, aInteger);
	}

	@Override
	public void IUserAccountVerificationValidationRequestFailed(int aAccountId, int aInteger) {
		userAccountListener.IUserAccountVerificationValidationRequestFailed(aAccountId, aInteger);

	}

	@Override
	public void IUserAccountVerificationValidationRequestSuccess(int aAccountId) {
		userAccountListener.IUserAccountVerificationValidationRequestSuccess(aAccountId);
	}

	@Override
	public void IUserAccountVoipClientContact(String contactId, String displayName, String userName, String provider, int numberCount, String[] numbers, int[] numberTypes) {
		userAccountListener.IUserAccountVoipClientContact(contactId, displayName, userName, provider, numberCount, numbers, numberTypes);
	}

	@Override
	public void IUserAlertAlert(String aInformation) {
		userAccountListener.IUserAlertAlert(aInformation);
	}

	@Override
	public void IUserAlertStatus(String aInformation) {
		userAccountListener.IUserAlertStatus(aInformation);
	}

	@Override
	public void IValidateVerificationCode(int intValue) {
		userAccountListener.IValidateVerificationCode(intValue);
	}

	/**
	 * Loads the stored CProxyAddress records from configStorage using an empty data array, then
	 * appends one Proxy per record, in stored order, built from its address, SSL service name and
	 * port. The return value is the storage call's result.
	 */
	@Override
	public boolean LoadProxies(List proxyArray) {
		List<CProxyAddress> configArray = new ArrayList<>();

		boolean success = configStorage.IConfigurationStorageLoadProxyIpAddressArray(new byte[] {}, configArray);
		if (proxyArray == null) proxyArray = new ArrayList<>();
		for (CProxyAddress record : configArray) {
			proxyArray.add(new Proxy(record.sIpAddress, record.sSslServiceName, record.iPortNr));
		}

		return success;
	}


	/**
	 * Removes every notification this app has posted. start() calls it before setup and stop()
	 * calls it at the end of teardown.
	 */
	public void cancelNotifications() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	/**
	 * Override this function to configure your application.
	 *
	 * @param aProductNumber
	 *            The product number.
	 * @param aApplicationType
	 * @param aPlatform
	 * @param aBuild
	 * @param aProjectId
	 * @param aMainClass
	 * @param aConfigIntOne
	 * @param aConfigIntTwo
	 * @param aConfigIntThree
	 * @param aConfigIntFour
	 * @param aConfigIntFive
	 * @param aConfigIntSix
	 * @param aConfigIntSeven
	 * @param aConfigIntEight
	 * @param aConfigIntNine
	 * @param aConfigIntTen
	 * @param aReceiverClass
	 */
	protected void configure(
			int aProductNumber,
			ApplicationType aApplicationType,
			Platform aPlatform,
			String aBuild,
			String aProjectId,
			Class aMainClass,
			int aConfigIntOne,
			int aConfigIntTwo,
			int aConfigIntThree,
			int aConfigIntFour,
			int aConfigIntFive,
			int aConfigIntSix,
			int aConfigIntSeven,
			int aConfigIntEight,
			int aConfigIntNine,
			int aConfigIntTen,
			Class aReceiverClass
	) {
		// Copies values into static and instance fields and builds nothing. onCreate() reads these
		// fields when it constructs the modules, so they reach the modules only if configure()
		// runs before that point, for example from initialize().
		mainClass = aMainClass;

		productId = aProductNumber;
		platform = aPlatform;
		applicationType = aApplicationType;
		appVersion = aBuild;
		projectId = aProjectId;
		configIntOne = aConfigIntOne;
		configIntTwo = aConfigIntTwo;
		configIntThree = aConfigIntThree;
		configIntFour = aConfigIntFour;
		configIntFive = aConfigIntFive;
		configIntNine = aConfigIntNine;
		configIntTen = aConfigIntTen;
		receiverClass = aReceiverClass;

		// Resets both state flags. From then on, the lifecycle callbacks move inBackground to
		// match the process state.
		paused = false;
		inBackground = false;
	}

	/**
	 * @return true if is currently inBackground due App-Lifecycle
	 */
	public boolean isInBackground() {
		// Kept current by started() and stopped(), which ProcessLifecycleOwner invokes.
		return inBackground;
	}

	/**
	 * Returns true if started and not yet stopped.
	 */
	public boolean isStarted() {
		// True from the end of a successful start() until stop() runs.
		return appStarted;
	}

	public boolean isAccountReady() {
		// loginState is created in onCreate(), so this must not be called earlier.
		return loginState.isReady();
	}

	/**
	 * Starts the application modules.<br>
	 * Returns false when already started or when a stop was requested.
	 */
	public boolean start() {
		// The global CLock is taken before the state check and released in finally. Concurrent
		// start() calls therefore see appStarted consistently, and the lock is freed even if a
		// module throws.
		CLock.getInstance().myLock();
		DebugLog.enter();
		try {
			// There are two refusals: a start while already running, and any start after stop().
			// stop() sets stopRequested and nothing shown clears it once set, so one instance
			// completes start() at most once.
			if (appStarted || stopRequested)
				return false;
			stopRequested = false;
			BaseActivity.setSuppressed(false);
			DebugLog.log(this, "Start - ************** APPLICATION IS STARTING **************");

			//
			// Initialization.
			//
			cancelNotifications();
			// The diagnostics event log is initialised with the application context here. At the
			// end of start() it receives the "Started" entry with the build string.
			AppDiagnostics diagnostics = AppDiagnostics.eventLog;
			diagnostics.init(getApplicationContext());
			CallLogManager.INSTANCE.init(getApplicationContext());
			connections.start();
			// Each PhoneDataController registers for its own Screen, and stop() unregisters all
			// three.
			paymentModule.register(PhoneDataController.Screen.Contacts);
			dialerModule.register(PhoneDataController.Screen.Dialer);
			messagesModule.register(PhoneDataController.Screen.Messages);
			AudioSettings.getInstance().init(getApplicationContext());
			AudioDeviceProfile.getInstance().init(this.getApplicationContext());

			// The application passes itself for all sixteen callback parameters. It implements
			// each of those interfaces and forwards their calls to the modules.
			sessionManager.init(
					this,
					this,
					this,
					this,
					this,
					this,
					this,
					this,
					this,
					this,
					this,
					this,
					this,
					this,
					this,
					this
			);

			this.mediaController.setContext(this.getApplicationContext());
			vtpManager.attach(this);

			diagnostics.log(AppDiagnostics.LogCategory.Application, String.format(Locale.US, "Started: %s", appVersion));

			// appStarted is set only after every step has completed. If a step throws, finally
			// still releases the lock and DebugLog, but the flag stays false, so start() may be
			// called again.
			appStarted = true;
			DebugLog.log(this, "Start - ************** APPLICATION WAS STARTED **************");
		} finally {
			DebugLog.leave();
			CLock.getInstance().myUnlock();
		}
		return true;

	}

	@Override
	public void Ringing(int aAccountId) {
		callListener.Ringing(aAccountId);

	}

	public void startGooglePlayServices() {
		// Returns at once once push registration has started, so repeated calls from onCreate() or
		// elsewhere do not start the service twice.
		if(playServicesStarted){
			return;
		}

		DebugLog.log(this, "StartGooglePlayServices");
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		// A result of 0 equals ConnectionResult.SUCCESS, which is what the logged true or false
		// reflects.
		int resultCode = googleAPI.isGooglePlayServicesAvailable(getApplicationContext());

		Logger.log(
				"MOBILEAPPLICATION",
				"--> GOOGLE PLAY SERVICE AVAILABLE ? -> Result: " +
						(resultCode == 0 ? true : false) + ", (Code: " + resultCode + ")"
		);

		// Check if Google Play Services is available
		if (resultCode != ConnectionResult.SUCCESS) {
			// Only these four failure codes are reported, split by whether the user can resolve
			// them, for example by updating. Any other failure code passes silently. Nothing is
			// shown to the user, only logged.
			if (resultCode == ConnectionResult.SERVICE_MISSING || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
					|| resultCode == ConnectionResult.SERVICE_DISABLED || resultCode == ConnectionResult.SERVICE_INVALID) {
				if (googleAPI.isUserResolvableError(resultCode)) {
					Logger.log("MOBILEAPPLICATION", "User should update Google Play Services.");
				} else {
					Logger.log("MOBILEAPPLICATION", "This device is not supported.");
				}
			}
		} else {
			try {
				// Only when Play Services is available is the channel created and
				// NotificationRegistration started. startService returns null when no matching
				// service is found, which leaves playServicesStarted false.
				createNotificationChannel();
				Context context = getApplicationContext();
				Intent intent = new Intent(context, NotificationRegistration.class);
				ComponentName componentName = getApplicationContext().startService(intent);
				if (componentName != null) {
					Logger.log(
							"MOBILEAPPLICATION",
							"--> START GOOGLE PLAY SERVICE <--"
					);
					playServicesStarted = true;
				} else {
					Logger.warn(
							"MOBILEAPPLICATION",
							"--> GOOGLE PLAY SERVICE NOT STARTED <--"
					);
				}
			} catch (Exception ex) {
				// Any exception, including a refusal to start a service while the app is in the
				// background on newer Android versions, is logged as a warning. The flag stays
				// false so a later call retries.
				Logger.warn(
						"MOBILEAPPLICATION",
						"Exception occured: " + ex.getMessage()
				);
			}
		}
	}

	@Override
	public void SaveProxies(Proxy[] xyrlProxies) {
		// Converts each Proxy to a CProxyAddress carrying address, service name and port, keeps
		// the input order, and stores the array with an empty data array. The input array must be
		// non-null for the loop.
		List<CProxyAddress> configArray = new ArrayList<>();

		for (Proxy vtpRecord : xyrlProxies) {
			CProxyAddress configRecord = new CProxyAddress();
			configRecord.sIpAddress = vtpRecord.getIPAddress();
			configRecord.sSslServiceName = vtpRecord.getServiceName();
			configRecord.iPortNr = vtpRecord.getPort();
			configArray.add(configRecord);
		}

		configStorage.IConfigurationStorageStoreProxyIpAddressArray(new byte[] {}, configArray.toArray(new CProxyAddress[configArray.size()]));
	}

	@Override
	public void SetClientSetting(Setting entry) {
		// Copies only the key and value of the Setting into a CSetting and stores it with an empty
		// data array.
		CSetting configEntry = new CSetting();

		configEntry.sKey = entry.getKey();
		configEntry.sValue = entry.getValue();

		configStorage.IConfigurationStorageSettingSet(new byte[]{}, configEntry);
	}

	@Override
	public void SetWellKnownServerAddressList(String sSsl, Destination[] ipAddressesPorts) {
		// The output array has the input's length and is filled by position. For two destinations,
		// i runs 0 then 1 and both slots are set, so no null entries remain.
		CWellKnownAddress[] destinationArray = new CWellKnownAddress[ipAddressesPorts.length];
		int i = 0;

		for (Destination VtpRecord : ipAddressesPorts) {
			CWellKnownAddress configRecord = new CWellKnownAddress();

			configRecord.sIpAddress = VtpRecord.getIpAddress();
			configRecord.iPortNr = VtpRecord.getPort();

			destinationArray[i] = configRecord;
			i++;
		}

		// The addresses are stored under sSsl as their id string, matching the id parameter of the
		// load call.
		configStorage.IConfigurationStorageStoreWellKnownIpAddressArray(new byte[] {}, sSsl, destinationArray);
	}

	@Override
	public void TotalCharge(int aAccountId, boolean aBooleanValue, long aCharge, int aChargeStatus) {
		callListener.TotalCharge(aAccountId, aBooleanValue, aCharge, aChargeStatus);

	}

	public void stop() {
		// Does nothing unless the application is started, so a second call returns without effect.
		if (appStarted) {
			appStarted = false;
			// Setting stopRequested here is what makes every later start() call return false.
			stopRequested = true;

			DebugLog.log(this, "Stop - ************** APPLICATION IS STOPPING **************");

			// Teardown runs roughly in reverse of start(). Parts attached last are released first,
			// connections stop before the screens unregister, and notifications are cleared at the
			// end.
			vtpManager.stop();
			mediaController.reset();

			ContactMatchService.INSTANCE.cancelAll();
			CallLogManager.INSTANCE.release();
			sessionManager.stop();
			AppDiagnostics.eventLog.stop();
			connections.stop();
			paymentModule.unregister();
			dialerModule.unregister();
			messagesModule.unregister();
			cancelNotifications();

			DebugLog.log(this, "Stop - ************** APPLICATION WAS STOPPED **************");
			// Flushes the debug log so the stop messages are written out before the method
			// returns.
			DebugLog.flush();
		}
	}

	/**
	 * Counts the messages of the current user and updates the badge
	 */
	public void updateBadgeCount(NotiboxMessage[] arrNotiboxMessages) {
		Activity activity = BaseActivity.current;

		// With the notifications feature disabled, the method returns before reading the account
		// or counting anything.
		if (!notificationSettings.isEnabled(FeatureFlags.FeatureId.notifications)) return;

		CAccount xyrlAccount = new CAccount();
		// Fills xyrlAccount with the stored account. Only messages whose m_Username equals its
		// sUserName are counted, and if no user name is stored, none are.
		this.configStorage.IConfigurationStorageGetUserAccount(null, xyrlAccount);

		int inboxCount = 0;
		int draftCount = 0;
		int sentCount = 0;
		int failedCount = 0;
		int removedCount = 0;
		int totalCount = 0;

		for (NotiboxMessage arrNotiboxMessage : arrNotiboxMessages) {
			if (xyrlAccount.sUserName != null && xyrlAccount.sUserName.contentEquals(arrNotiboxMessage.m_Username)) {
				// Statuses 0 to 4 feed five separate counters. Any other value skips the switch
				// but still adds to totalCount.
				switch (arrNotiboxMessage.m_OutboxStatus) {
					case 0:
						inboxCount++;
						break;
					case 1:
						draftCount++;
						break;
					case 2:
						sentCount++;
						break;
					case 3:
						failedCount++;
						break;
					case 4:
						removedCount++;
						break;
				}

				totalCount++;
			}
		}

		// The badge is updated only when the current activity is MainActivity. Because
		// updateBadgeCount touches the UI, it is posted to the UI thread.
		if (activity != null && activity instanceof MainActivity) {

			// The badge shows inbox plus draft only. For statuses 0, 0, 1, 2 and 4 belonging to
			// the user, inbox is 2 and draft is 1, so count is 3; sent, failed and removed do not
			// add.
			final int count = inboxCount + draftCount;

			// Effectively final copies are needed so the anonymous Runnable can capture the
			// counter values.
			final int finalInboxCount = inboxCount;
			final int finalDraftCount = draftCount;
			final int finalSentCount = sentCount;
			final int finalFailedCount = failedCount;
			final int finalRemovedCount = removedCount;
			final int finalTotalCount = totalCount;

			// The counting runs on the calling thread and only the badge update is posted. The
			// update may therefore run after this method has returned, using the values captured
			// above.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Logger.log(
							"MOBILEAPPLICATION",
							"[MobileApplication::UpdateBadgeCount] " +
									"Update the Badge -> count: " + count
					);

					((MainActivity) activity).updateBadgeCount(count);

					String curFragment = ((BaseActivity) activity).getCurrentFragmentTag();
					if (curFragment != null) {
						curFragment.contentEquals(NotiBoxFragment.class.getName());
					}
				}
			});
		}

	}

	/**
	 * Null before the asynchronous fetch completes, and an empty string if the fetch failed.
	 */
	public String getAdvertisingId() {
		return advertisingId;
	}

	public ApplicationType getApplicationType() {
		return applicationType;
	}

	public String getProjectId() {
		return projectId;
	}

	public boolean hasContactPermission() {
		boolean grantContact = true;
		// Before Android M, permissions are granted at install, so the method returns true without
		// checking. From M on, only an explicit PERMISSION_DENIED makes the result false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS)
					== PackageManager.PERMISSION_DENIED) {
				grantContact = false;
				Logger.warn(
						"PERMISSION",
						"[" + this.getClass().getName() + "] getContactPermission() -> We've not been granted the READ_CONTACTS permission"
				);
			}
		}
		return grantContact;
	}

	/**
	 * synchronized ensures that two threads calling at once create only one AnalyticsTracker.
	 */
	public synchronized AnalyticsTracker getAppHelper() {
		// Use cached instance of AppHelper for Application scoped access.
		if (cachedHelper == null) {
			cachedHelper = new AnalyticsTracker(this);
		}

		return cachedHelper;
	}

	/**
	 * @return list of all accounts (name, type), the first Google account as first entry
	 */


	public ArrayList<Pair<String, String>> getGoogleAccounts() {
		// Two passes build the list. The first puts the first account of type "com.google" at
		// index 0, and the second adds every other account in system order. For [A (other), B
		// (google), C (google)] the result is [B, A, C]. With no Google account,
		// primaryGoogleAccount stays null, equals(null) is false, and all accounts keep their
		// original order.
		String targetAccountDomain = "com.google";
		ArrayList<Pair<String, String>> results = new ArrayList<>();

		AccountManager accountManager = (AccountManager) getApplicationContext().getSystemService(Context.ACCOUNT_SERVICE);
		Account[] availableAccounts = accountManager.getAccounts();
		if (availableAccounts != null) {
			Account primaryGoogleAccount = null;
			/**
			 * Find the first Google account
			 */
			for (Account ac: availableAccounts){
	        	Logger.log("GOOGLE", ">>> found first Google account-> name: " + ac.name + ", type: " + ac.type);
				if(ac.type.contentEquals(targetAccountDomain)){
					primaryGoogleAccount = ac;
					results.add(Pair.create(ac.name, ac.type));
					break;
				}
			}
			/**
			 * Add the rest of all accounts
			 */
			for (Account ac: availableAccounts){
				if(!ac.equals(primaryGoogleAccount)){
					Logger.log("GOOGLE", ">>> found account-> name: " + ac.name + ", type: " + ac.type);
					results.add(Pair.create(ac.name, ac.type));
				}
			}
		}
		return results;
	}

	public int getWxxProductNumber() {
		// The UserAccount singleton fills the holder, and its wxxProductNr field is returned.
		WxxProduct xyrlWxxProduct = new WxxProduct();
		UserAccount.getInstance().GetWxxProductNr(xyrlWxxProduct);
		return xyrlWxxProduct.wxxProductNr;
	}

	/**
	 * @return the stopRequested
	 */
	public boolean isStopRequested() {
		return stopRequested;
	}

	/**
	 * Android Start-hook
	 */
	@Override
	public void onCreate() {
		// instance is set first so code run from the steps below can already reach the application
		// through it.
		MobileApplication.instance = this;
		// The cache directory is kept writable for the owner on every launch, before any module is created.
		new File(getApplicationContext().getCacheDir()
				.getAbsolutePath()).setWritable(true, true);

		// Crash collection is enabled before Play Services, lifecycle and module setup begin.
		CrashLogger.enableCollection(this);

		// Runs before any module exists. It relies only on the application context and
		// createNotificationChannel().
		startGooglePlayServices();

		/**
		 *  Use Lifecycle observer to see if app is in background
		 */
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

		// Initialize the appHelper early on.
		if (cachedHelper == null) {
			cachedHelper = getAppHelper();
		}

		// Starts the asynchronous referrer query. Its outcome is only logged and does not affect
		// the rest of onCreate().
		registerInstallReferrer();

		// Subclass initialization, run once
		if(!dependenciesReady) {
			// initialize() runs before super.onCreate() and the module construction below, so
			// values it stores through configure() are already set when the modules read them.
			initialize();
			dependenciesReady = true;
		}


		DebugLog.log(this, "onCreate - ************** MobileApplication **************");

		super.onCreate();

		/**
		 * Initialize modules
		 */
		paymentModule = new PhoneDataController(this, this);
		dialerModule = new PhoneDataController(this, this);
		messagesModule = new PhoneDataController(this, this);
		contactManager = new SettingChangeRegistry(this, this);
		sessionManager = new VoipServiceController(this);
		// The constructors here read projectId, productId, applicationType, platform and
		// appVersion. These hold whatever configure() stored, or null or 0 if it never ran.
		callListener = new AppCommunicationControl(this, projectId);
		userAccountListener = new AppUserControl(this, productId);
		connections = new AppConnectivityControl(this);
		configStorage = new AppConfigStorage(this, applicationType, platform, appVersion);
		mediaController = new MediaControl(this);
		pushHandler = new ToneController(this);
		testRunner = new DiagnosticTest(this);
		notificationSettings = new ResourceFlagReader(this);
		loginState = new AccountReadinessChecker(this);
		vtpManager = ContactEnrichment.create(this);

		/**
		 * Wire the modules together
		 */
		callListener.setControls(pushHandler, userAccountListener, connections, CallLogManager.INSTANCE, configStorage, paymentModule, dialerModule, messagesModule, vtpManager, notificationSettings);
		// Wiring follows construction because every call passes modules that must already exist.
		// callListener received userAccountListener just above and userAccountListener receives
		// callListener here, so the two refer to each other.
		userAccountListener.init(callListener, configStorage, connections, null, contactManager, paymentModule);
		paymentModule.setComponents(userAccountListener, configStorage, contactManager, vtpManager);
		dialerModule.setComponents(userAccountListener, configStorage, contactManager, vtpManager);
		messagesModule.setComponents(userAccountListener, configStorage, contactManager, vtpManager);

		// connections reports to both callListener and userAccountListener, and mediaController
		// reads network state from it.
		connections.setListeners(callListener, userAccountListener);
		mediaController.setNetworkState(connections);
		configStorage.setObserver(userAccountListener);
		// File traces are switched off on every launch, whatever value was stored before.
		configStorage.setGeneralBool("FileTraces_enabled", false);

		// The shared service registry is started only after all modules are wired.
		AppServices.getInstance().start();

		// The advertising id arrives asynchronously. On success it is kept in advertisingId and
		// persisted as "AdvId" in configStorage; on failure advertisingId becomes an empty string
		// and nothing is stored.
		AdvertisingIdFetcher.fetchAdInfo(this, new AdvertisingIdFetcher.AdInfoListener() {

			@Override
			public void onAdInfo(AdvertisingIdFetcher.AdInfo adInfo) {
				advertisingId = adInfo.getId();
				configStorage.setGeneralString("AdvId", advertisingId);
				Logger.log(
						"MOBILEAPPLICATION",
						"AdvertisingId retreived: " + advertisingId
				);
			}

			@Override
			public void onError(Exception error) {
				advertisingId = "";
				Logger.log(
						"MOBILEAPPLICATION",
						"Error getting AID: " + error.getMessage()
				);
			}
		});
	}

	/**
	 * ProcessLifecycleOwner sends ON_START when the first activity of the process starts, so the
	 * flag describes the whole app, not a single screen.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void started() {
		Logger.log("LifecycleObserver", "########## On Foreground ######### Event.ON_START");
		inBackground = false;
	}

	/**
	 * ON_STOP is dispatched a short delay after the last activity stops, so a quick configuration
	 * change does not mark the app as background.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	public void stopped() {
		Logger.log("LifecycleObserver", "########## On Background ######### Event.ON_STOP");
		inBackground = true;
	}

}
