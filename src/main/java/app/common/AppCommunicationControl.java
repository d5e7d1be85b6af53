/*
 * Coordinates the app's calls (outgoing VoIP through CallControl, P2P sessions through P2P,
 * two-leg callbacks through Phone2PhoneControl, local-access dialing through LocalAccess) and its
 * SMS through Sms, turning their results into broadcasts, notifications, dialogs, tones and
 * call-log entries. Start and stop methods call these engine singletons, mostly while holding
 * CLock. The CallEventListener callbacks update shared state such as m_CallState, m_p2pState,
 * m_callBackRef, the current number and the pending m_CallLog. The constructor registers receivers
 * and the phone-state listener, but setControls must run before events arrive. onP2PEvent and
 * UdpDisruptionTimer are the two state machines.
 */
package app.common;

import GarleLin.CLock;
import GarleLin.CallControl.CallControl;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.ErrorServerInfo.ErrorServerInfo;
import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.P2P.IP2P;
import GarleLin.P2P.P2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Sms.Sms;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.Vtp.Dns;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;
import GarleLin.Vtp.VtpProxies;

import android.content.pm.PackageManager;
import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import solredor.Frynga.R;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import app.core.CrashLogger;
import app.net.AppIdProvider;
import audio.control.AudioIoManager;
import app.net.PhoneCallStateCallback;
import app.history.ui.CallFragment;
import logging.DebugLog;
import logging.Logger;
import app.calllog.CallLogWriter;
import app.calllog.ContactEnrichment;
import app.calllog.PhoneNormalizer;
import app.calllog.ConnectionError;
import app.contactdetails.ActiveCallFragment;
import app.contactdetails.LoginFragment;
import app.callerid.CallerIdFragment;
import app.callerid.DiagnoseFragment;
import app.callerid.FeedbackActivity;
import app.callerid.LocalAccessFragment;
import app.callerid.NotiBoxFragment;
import app.callerid.RegistrationFragment;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import shared.MobileVoip.ActivityBroadcastSubscription;
import shared.MobileVoip.AppDiagnostics;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

public class AppCommunicationControl implements CallEventListener {
   /**
    * Static, so every instance shares it; startCall overwrites it with the activity that asked for
    * the most recent VoIP call.
    */
   static BaseActivity currentActivity;
   /**
    * Set through setCallBlocked. While it is true, startCall and startPhone2PhoneCall refuse to
    * start and show the blocked-state toast instead.
    */
   boolean callBlocked;
   /**
    * End cause passed to the last setCurrentCallState call; it is -1 whenever the state was set
    * through setCallState.
    */
   private int m_EndCause;
   /**
    * Number and name of the most recent incoming P2P session, recorded in IP2PIncommingSession
    * only when the phone was not busy.
    */
   private String m_IncomingNumber;
   private String m_IncomingName;
   /**
    * Exactly one of these two listeners is created, chosen by the same SDK test in
    * setupPhoneStateListener and setupCallStateListener. startPhoneListener applies that test
    * again, so the object it registers is the one that was created.
    */
   private PhoneStateListener phoneStateListener;
   private PhoneCallStateCallback telephonyCallback;
   private ContactEnrichment m_controlNewContactEnrichment;
   private AppSettingsStore m_controlStorage;
   private MediaSessionController m_mediaController;
   private CallToneController m_controlControlTones;
   private AppUserControl m_controlUser;
   private PhoneDataSource m_CallSession;
   private CallLogWriter m_CallLogWriter;
   /**
    * Set in Connected and cleared by processCallLog. While it is null, prepareCallLog dates the
    * entry at the moment the call ends instead of at connect time.
    */
   private Date m_CallStartTime;
   /**
    * m_callSystemRef is the engine reference of the VoIP call from startCall, used by stopCall,
    * sendDtmf and audioDeviceStopped. m_p2pSessionRef is overwritten by every P2P callback and
    * used by endSession.
    */
   private int m_callSystemRef;
   private int m_p2pSessionRef;
   private CallEventListener.CallDetails m_currentCallDetails = null;
   private CallEventListener.CallState m_CallState = CallEventListener.CallState.Idle;
   private CallEventListener.CallType m_CallType = CallEventListener.CallType.None;
   /**
    * Guards m_p2pState in getP2PState and onP2PEvent.
    */
   private final Object m_p2pStateLock = new Object();
   private CallEventListener.P2PState m_p2pState = CallEventListener.P2PState.idle;
   /**
    * Call-log entry waiting to be written. prepareCallLog creates it; processCallLog,
    * processPostponedCallLog or IPhone2PhoneControlCallEnd writes it and sets it back to null.
    */
   private CallLogEntry m_CallLog = null;
   Timer m_Timer = new Timer();
   /**
    * Maps the engine reference of each accepted SMS send to its stored message, so ISmsResult can
    * update that message's result; an entry is removed when its result arrives.
    */
   private Hashtable m_sms = new Hashtable<>();
   /**
    * Null unless setUdpDisruption was given a nonzero delay and a nonzero duration;
    * setCurrentCallState drives it when a call starts and ends.
    */
   UdpDisruptionTimer udpDisruptionTimer = null;
   /**
    * Engine reference of the running callback call, or null when there is none. A non-null value
    * blocks a second callback and makes isCallActive true.
    */
   Integer m_callBackRef = null;
   /**
    * Reference of the outstanding local-access number request. startLocalAccessCall cancels it
    * before asking again, and both local-access result callbacks clear it.
    */
   Integer pendingLocalAccessRecord = null;
   int pendingCallRef = 0;
   private String m_currentNumber = "";
   private String m_currentName = "";
   private int m_duration = 0;
   /**
    * Cached result of getCurrencySymbol; null or empty means the currency is looked up again on
    * the next call.
    */
   private String m_currencySymbol = null;
   private String m_chargeText = "";
   private String m_fallbackNumber = null;
   private String m_autoVerifyNumber = "";
   /**
    * Becomes true once the telephony listener is registered, so startPhoneListener registers it at
    * most once however often it is called.
    */
   private boolean m_phoneListening = false;
   /**
    * Mirror of the device telephony state: true while the phone rings or is in use. While it is
    * set, IP2PIncommingSession rejects new sessions as busy.
    */
   private boolean m_bPhoneBusy = false;
   /**
    * Both warning flags are persisted through m_controlStorage under smswarned and calleridwarned
    * and loaded again in setControls, so each one-time dialog stays suppressed across restarts.
    */
   private boolean m_smsWarned = false;
   private boolean m_callerIdWarned = false;
   /**
    * Flags for the next time the telephony state returns to 0. m_localAccessPending triggers
    * UpdateLocalAccessCall; m_autoVerifying triggers getVerification for m_autoVerifyNumber. Each
    * flag is cleared after it is handled.
    */
   private boolean m_localAccessPending = false;
   private boolean m_autoVerifying = false;
   /**
    * Re-entrancy flag shared by the two call-log writers. While it is set, processCallLog and
    * processPostponedCallLog return without writing anything.
    */
   private boolean m_insertingCallLog = false;
   String m_setupChargeText = "";
   private Context context;
   private String appIdentifier;
   private ActivityBroadcastSubscription mActivityBroadcastSubscription;
   /**
    * Private preferences named anonymous_callerid; showMissingCallerIdDialog reads their Allowed
    * flag to decide whether to warn about anonymous calls.
    */
   SharedPreferences mPreferences;

   /**
    * Receivers are registered before any controls are supplied, so they rely on setControls
    * running before a broadcast arrives. The listeners are created before startPhoneListener, so
    * it registers a non-null object. Without READ_PHONE_STATE nothing is registered here;
    * startCall, startLocalAccessCall and startAutoVerificationCall try again. mPreferences is
    * assigned last, so it is still null for anything that runs during construction.
    */
   public AppCommunicationControl(Context context, String appIdentifier) {
      this.context = context;
      this.appIdentifier = appIdentifier;
      this.mActivityBroadcastSubscription = new ActivityBroadcastSubscription(context);
      this.subscribeBroadcasts(this.mActivityBroadcastSubscription);
      this.mActivityBroadcastSubscription.register();
      Logger.info("CALLSTATE]", "[AppCommunicationControl] -> Setup CallState listeners");
      this.setupPhoneStateListener();
      this.setupCallStateListener();
      this.startPhoneListener();
      this.mPreferences = context.getSharedPreferences("anonymous_callerid", Context.MODE_PRIVATE);
   }

   /**
    * Sends one media-connection statistics message. Every key name comes from string resources,
    * the platform value is the constant 3, and the unique id is the UUID that generateCallId
    * stored for the latest startCall, or Missing Call Id if none was stored. Callers in this class
    * hold CLock around it. The builder is released right after Send, so a new one is made for each
    * message.
    */
   private void sendKvdmLogging(String ipAddress, int port, String sIpProtocol, String status, String sReason) {
      Logger.info("APPCOMM", "SendKvdmLogging > sReason: " + sReason);

      KeyValueDataMessageBuilder statisticsBuilder = KeyValueDataMessageBuilder.Create(this.context.getResources().getString(R.string.StatisticsBuilderCategorie_MediaConnection));
      String sUniqueId = this.m_controlStorage.getGeneralString("UNIQUECALLID", "Missing Call Id");
      statisticsBuilder.Add(this.context.getResources().getString(R.string.StatisticsBuilderKey_IpAddress), ipAddress);
      statisticsBuilder.Add(this.context.getResources().getString(R.string.StatisticsBuilderKey_Port), port);
      statisticsBuilder.Add(this.context.getResources().getString(R.string.StatisticsBuilderKey_Protocol), sIpProtocol);
      statisticsBuilder.Add(this.context.getResources().getString(R.string.StatisticsBuilderKey_Status), status);
      statisticsBuilder.Add(this.context.getResources().getString(R.string.StatisticsBuilderKey_Reason), sReason);
      statisticsBuilder.Add(this.context.getResources().getString(R.string.StatisticsBuilderKey_Platform), 3);
      statisticsBuilder.Add(this.context.getResources().getString(R.string.StatisticsBuilderKey_UniqueId), sUniqueId);
      statisticsBuilder.Send();
      statisticsBuilder.Release();
   }

   /**
    * Creates the pending call-log entry from the current number and name. It must run before
    * setCurrentCall clears them, which is why End, stopCall and IPhone2PhoneControlCallEnd call it
    * first. A connected call is dated from Connected; an unconnected one is dated now, and only if
    * the number is not null. An empty number still creates an entry, which the writers then skip.
    */
   private void prepareCallLog() {
      Logger.info("APPCOM", "[" + this.getClass().getName() + "] > prepareCallLog() -> mCallStartTime: " + this.m_CallStartTime);
      if (this.m_CallStartTime != null) {
         this.createCallLog(this.m_CallStartTime, this.getCurrentNumber(), this.getCurrentName());
      } else {
         String number = this.getCurrentNumber();
         if (number != null) {
            this.createCallLog(new Date(), number, this.getCurrentName());
         }
      }

   }

   /**
    * Writes the pending entry without charge or duration, then clears the entry and the start
    * time. It acts only when callLog is the current pending entry and no write is already in
    * progress. An entry with an empty number is dropped without being written.
    */
   private void processCallLog(CallLogEntry callLog) {
      Logger.info("APPCOM", "[" + this.getClass().getName() + "] processCallLog");
      if (this.m_CallLog != callLog || this.m_insertingCallLog) {
         DebugLog.log(this, "processCallLog - No Call log to insert");
         return;
      }

      this.m_insertingCallLog = true;
      if (this.m_CallLog != null && !this.m_CallLog.number.isEmpty()) {
         this.m_CallLogWriter.insertCallLog(this.m_CallLog.date, 2, this.appIdentifier, this.m_CallLog.number, this.m_CallLog.name, (Long)null, (Long)null);
      } else {
         Logger.info("APPCOM", "[" + this.getClass().getName() + "] mCallLog is not valid!");
      }

      // Clearing both means a later TotalCharge finds no entry to write, and the next call cannot
      // inherit a stale start time.
      this.m_CallLog = null;
      this.m_CallStartTime = null;
      this.m_insertingCallLog = false;
   }

   /**
    * Writes the pending entry together with the charge and duration that TotalCharge reports. If
    * waitForCharge has already written and cleared the entry, or a write is in progress, it only
    * logs. Unlike processCallLog, it writes without checking that the number is non-empty.
    */
   private void processPostponedCallLog(long charge, long duration) {
      Logger.info("APPCOM", "[" + this.getClass().getName() + "] processPostponedCallLog()");
      if (this.m_CallLog == null || this.m_insertingCallLog) {
         DebugLog.log(this, "processPostponedCallLog - No postponed call log for charge %d and duration %d, m_bInsertingCallLog: %d, mCallLog: %x", charge, duration, this.m_insertingCallLog, this.m_CallLog);
         return;
      }

      this.m_insertingCallLog = true;
      this.m_CallLogWriter.insertCallLog(this.m_CallLog.date, 2, this.appIdentifier, this.m_CallLog.number, this.m_CallLog.name, charge, duration);
      // m_CallStartTime is kept here, unlike in processCallLog. The next prepareCallLog may still
      // use it if Connected is not called again.
      this.m_CallLog = null;
      this.m_insertingCallLog = false;
   }

   /**
    * Copies the operator code from m_CallSession into LocalAccess. startLocalAccessCall calls this
    * when the code reads -1 and then reads the code again.
    */
   private void storeSimOperatorCode() {
      LocalAccess.getInstance().SetSIMImsiOperatorCode(this.m_CallSession.getMobileOperatorCode());
   }

   /**
    * Stores the busy flag and broadcasts it under PHONE_BUSY, both as the action and as a boolean
    * extra. Both telephony listeners call it after every state change, even when the value did not
    * change.
    */
   private void setPhoneBusy(boolean on) {
      DebugLog.log(this, "SetPhoneBusy - ******###### phoneBusy=%s ######******", Boolean.toString(on));
      if (on) {
         AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.Phone, "Phone is busy");
      } else {
         AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.Phone, "Phone is not busy");
      }

      this.m_bPhoneBusy = on;
      Intent phoneBusyIntent = new Intent("solredor.MobileVoip.Value.PHONE_BUSY");
      phoneBusyIntent.putExtra("solredor.MobileVoip.Value.PHONE_BUSY", on);
      this.context.sendBroadcast(phoneBusyIntent);
   }

   /**
    * Starts a callback only when both numbers are non-empty and differ; otherwise it returns
    * without any message. Example: remote 0201234567 and local 0201234567 start nothing, yet
    * startCallBack still returns true.
    */
   private void startCallBackIfDifferent(Context context, String remoteNumber, String localNumber) {
      if (localNumber != null && remoteNumber != null && localNumber.length() != 0 && remoteNumber.length() != 0 && !localNumber.equals(remoteNumber)) {
         this.startPhone2PhoneCall(localNumber, remoteNumber);
      }

   }

   /**
    * If the LocalAccess wizard was never completed, it shows LocalAccessFragment in main_pane with
    * the number and name as arguments and puts it on the back stack; no call starts yet. Otherwise
    * it saves the number as the active local access and requests a local-access number. The
    * context must be a FragmentActivity; any other context is logged and nothing happens.
    */
   private void startLocalAccessFlow(Context context, String phoneNumber, String name) {
      if (!LocalAccess.getInstance().GetWizardCompleted()) {
         try {
            FragmentActivity fragmentActivity = (FragmentActivity)context;
            Fragment fragment = new LocalAccessFragment();
            Bundle bundle = new Bundle();
            bundle.putString("phonenumber", phoneNumber);
            bundle.putString("name", name);
            fragment.setArguments(bundle);
            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.main_pane, fragment, LocalAccessFragment.class.getName());
            transaction.addToBackStack(LocalAccessFragment.class.getName());
            transaction.commit();
         } catch (ClassCastException e) {
            Logger.info("CONTROL", "Can't get the fragment manager with this");
         }
      } else {
         this.storeActiveLocalAccess(phoneNumber, name);
         this.startLocalAccessCall(phoneNumber);
      }

   }

   /**
    * Requests a review token from Play; onReviewRequested launches the flow once the request
    * completes. TotalCharge calls this after a rated call.
    */
   private void requestAppReview() {
      ReviewManager manager = ReviewManagerFactory.create(this.context);
      Task request = manager.requestReviewFlow();
      request.addOnCompleteListener(task -> this.onReviewRequested(manager, task));
   }

   /**
    * Saves the number and name under ActiveLocalAccessNumber and ActiveLocalAccessName, using the
    * current activity or else the last one. Activity.getPreferences keeps a separate file per
    * activity class, so readers must use the same activity class. commit writes synchronously.
    * With no activity, nothing is saved.
    */
   private void storeActiveLocalAccess(String number, String name) {
      BaseActivity activity = BaseActivity.current;
      if (activity == null) {
         activity = BaseActivity.lastActivity;
      }

      if (activity != null) {
         SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            Logger.info("LOCALACCESS", "storeRunningLocalAccessNumber() > number: " + number + ", name: " + name);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ActiveLocalAccessNumber", number);
            editor.putString("ActiveLocalAccessName", name);
            editor.commit();
         }
      }

   }

   /**
    * Sets and persists the SMS warning, so sendSms shows its missing-caller-ID dialog only once.
    */
   private void markSmsWarned() {
      this.m_smsWarned = true;
      this.m_controlStorage.setGeneralBool("smswarned", this.m_smsWarned);
   }

   /**
    * Updates the call screen after a call ends, on the UI thread of the current or last activity.
    * Nothing happens unless CallActivity.instance exists. Any error in this work, including a
    * missing activity, is caught and logged.
    */
   private void stopActiveCall(final String fragmentTag) {
      Logger.info("CONTROL", "StopActiveCall -> FragmentTag: " + fragmentTag);
      if (CallActivity.instance != null) {
         BaseActivity activity = BaseActivity.current;
         if (activity == null) {
            activity = BaseActivity.lastActivity;
         }

         try {
            Logger.info("CONTROL", "App is beeing shown");
            final BaseActivity finalActivity = activity;
            activity.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  // In the foreground, the call screen is opened unless it is already showing or
                  // suppressed, and the top back-stack fragment of CallActivity becomes the one to
                  // update.
                  boolean inForeground = AppCommunicationControl.this.isAppInForeground(finalActivity);
                  Class current = null;
                  BaseFragment fragment = null;
                  if (inForeground) {
                     Logger.info("CONTROL", "App is on foreground, show call activity");
                     if (!(finalActivity instanceof CallActivity) && !BaseActivity.isSuppressed()) {
                        finalActivity.openCallScreenDefault();
                     }

                     FragmentManager fm = CallActivity.instance.getSupportFragmentManager();
                     if (fm.getBackStackEntryCount() > 0) {
                        FragmentManager.BackStackEntry topEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
                        BaseFragment topFragment = (BaseFragment)fm.findFragmentByTag(topEntry.getName());
                        if (topFragment != null) {
                           current = topFragment.getClass();
                        }
                        fragment = topFragment;
                     }
                  } else {
                     Logger.info("CONTROL", "App is on background, show call activity");
                  }

                  // Falls back to CallActivity's current fragment when the back stack gave none;
                  // this is the only lookup done while the app is in the background.
                  if (fragment == null) {
                     BaseFragment callFragment = CallActivity.instance.currentFragment;
                     if (callFragment != null) {
                        current = callFragment.getClass();
                        fragment = callFragment;
                     }
                  }

                  // An active-call detail fragment is closed and an active-call fragment is
                  // refreshed; other fragment types are left alone. The call is stopped through
                  // CallManager only when no fragment was found and the app is in the background.
                  if (fragment != null) {
                     if (current == ActiveCallDetailFragment.class) {
                        ((ActiveCallDetailFragment)fragment).close();
                     } else if (current == ActiveCallFragment.class) {
                        ((ActiveCallFragment)fragment).updateView();
                     }
                  } else if (!inForeground) {
                     Logger.info("CONTROL", "App is not beeing shown, just stop the call");
                     CallManager.getInstance().stopCall(finalActivity);
                  }

               }
            });
         } catch (Throwable e) {
            Logger.exception("MobileVoip", "", e);
         }
      }

   }

   /**
    * Does not wait: it writes the pending call-log entry at once through processCallLog while
    * holding CLock. A charge reported by TotalCharge afterwards then finds no entry. With no
    * entry, it only logs.
    */
   private void waitForCharge() {
      if (this.m_CallLog != null) {
         Logger.info("APPCOM", "[" + this.getClass().getName() + "] waitForCharge -> mCallLog: nr: " + this.m_CallLog.number + ", date: " + this.m_CallLog.date.toString());
         CLock.getInstance().myLock();

         try {
            this.processCallLog(this.m_CallLog);
         } finally {
            CLock.getInstance().myUnlock();
         }

      } else {
         Logger.info("APPCOM", "[" + this.getClass().getName() + "] waitForCharge -> mCallLog is NULL!");
      }
   }

   /**
    * Stores a new random UUID as UNIQUECALLID for each startCall, so every statistics message sent
    * by sendKvdmLogging until the next call carries the same id.
    */
   private void generateCallId() {
      UUID uuid = UUID.randomUUID();
      String uniqueIdentifier = uuid.toString();
      this.m_controlStorage.setGeneralString("UNIQUECALLID", uniqueIdentifier);
   }

   private void createCallLog(Date start, String number, String name) {
      this.m_CallLog = new CallLogEntry(start, number, name);
   }

   /**
    * Stores the first identity from AppIdProvider as VerificationAppIdentity. getIdentities must
    * return at least one entry, or get(0) throws.
    */
   private void generateVerificationAppId() {
      AppIdProvider provider = new AppIdProvider(this.context);
      ArrayList identity = provider.getIdentities();
      Logger.info("APPCOMM", "[AppCommunicationControl::GenerateVerificationAppId] VerificationAppId: " + (String)identity.get(0));
      this.m_controlStorage.setGeneralString("VerificationAppIdentity", (String)identity.get(0));
   }

   /**
    * Takes the call service out of the foreground and removes its notification when the service is
    * bound. onP2PEvent calls it whenever a session drops back to idle.
    */
   private void stopForegroundNotification() {
      BaseActivity activity = BaseActivity.current;
      if (activity == null) {
         activity = BaseActivity.lastActivity;
      }

      if (activity != null && activity.getVoipApplication().isServiceBound()) {
         activity.getVoipApplication().getCallService().stopForeground(true);
      }
   }

   /**
    * Builds the ongoing notification for a callback call, showing from and to numbers. Its end
    * action broadcasts End_CallBack, which stopCallBack handles; tapping it reopens CallActivity
    * with activecall set. The service runs in the foreground with notification id 2, beside the
    * VoIP call notification that uses id 1. Nothing is posted without an activity or a bound
    * service.
    */
   private void createCallBackNotification(Context context, String fromNumber, String toNumber, Date startTime) {
      Intent endCallIntent = new Intent("MobibleVoipApplication_Broadcast_End_CallBack");
      Intent callIntent = new Intent(context, CallActivity.class);
      callIntent.putExtra("activecall", true);
      callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // The SDK level chooses the PendingIntent flags. From SDK 26 the channel from
      // createNotificationChannel is used; below that the channel id is empty.
      int sdkVersion = Build.VERSION.SDK_INT;
      PendingIntent contentIntent = sdkVersion >= 31 ? PendingIntent.getActivity(context, 0, callIntent, 201326592)
            : PendingIntent.getActivity(context, 0, callIntent, 134217728);
      String channelId = sdkVersion >= 26 ? this.createNotificationChannel() : "";
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
      builder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);
      builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
      builder.setContentTitle(context.getResources().getString(R.string.hello));
      builder.setContentText(fromNumber + " - " + toNumber);
      builder.setOngoing(true);
      builder.setAutoCancel(false);
      builder.setOnlyAlertOnce(true);
      if (sdkVersion >= 31) {
         builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp,
               context.getResources().getString(R.string.LayoutCall_BTN_endcall),
               PendingIntent.getBroadcast(context, 1, endCallIntent, 1140850688)));
      } else {
         builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp,
               context.getResources().getString(R.string.LayoutCall_BTN_endcall),
               PendingIntent.getBroadcast(context, 1, endCallIntent, 1140850688)));
      }
      builder.setContentIntent(contentIntent);
      builder.setPriority(2);
      builder.setWhen(0L);
      // With a start time the notification shows a running chronometer from that moment; with
      // null, when stays 0 and no chronometer is shown.
      if (startTime != null) {
         builder.setWhen(startTime.getTime());
         builder.setUsesChronometer(true);
      }
      Notification notification = builder.build();
      BaseActivity activity = BaseActivity.current;
      if (activity == null) {
         activity = BaseActivity.lastActivity;
      }
      if (activity != null && activity.getVoipApplication().isServiceBound()) {
         // From SDK 34 the three-argument startForeground is used, passing the service type 128.
         if (sdkVersion >= 34) {
            activity.getVoipApplication().getCallService().startForeground(2, notification, 128);
         } else {
            activity.getVoipApplication().getCallService().startForeground(2, notification);
         }
      }
   }

   /**
    * Same notification as the callback one, but for a VoIP call: the text is the number, the end
    * action broadcasts End_Call, which stopCall handles, and the service uses id 1. startCall
    * posts it with no start time while dialing; Connected posts it again with the connect time,
    * replacing it under the same id and starting the chronometer. Errors from building or posting
    * are caught and logged.
    */
   private void createActiveCallNotification(Context context, String number, Date startTime) {
      Logger.info("APPCOM", "[" + this.getClass().getName() + "] createActiveCallNotification -> BROADCAST_END_CALL ");
      Intent endCallIntent = new Intent("MobibleVoipApplication_Broadcast_End_Call");
      Intent callIntent = new Intent(context, CallActivity.class);
      callIntent.putExtra("activecall", true);
      callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // Same flag and channel choice as in createCallBackNotification.
      int sdkVersion = Build.VERSION.SDK_INT;
      PendingIntent contentIntent = sdkVersion >= 31 ? PendingIntent.getActivity(context, 0, callIntent, 201326592)
            : PendingIntent.getActivity(context, 0, callIntent, 134217728);
      String channelId = sdkVersion >= 26 ? this.createNotificationChannel() : "";
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
      builder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);
      builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
      builder.setContentTitle(context.getResources().getString(R.string.hello));
      builder.setContentText(number);
      builder.setOngoing(true);
      builder.setAutoCancel(false);
      builder.setOnlyAlertOnce(true);
      if (sdkVersion >= 31) {
         builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp,
               context.getResources().getString(R.string.LayoutCall_BTN_endcall),
               PendingIntent.getBroadcast(context, 1, endCallIntent, 1140850688)));
      } else {
         builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp,
               context.getResources().getString(R.string.LayoutCall_BTN_endcall),
               PendingIntent.getBroadcast(context, 1, endCallIntent, 1140850688)));
      }
      builder.setContentIntent(contentIntent);
      builder.setPriority(2);
      builder.setWhen(0L);
      if (startTime != null) {
         builder.setWhen(startTime.getTime());
         builder.setUsesChronometer(true);
      }
      try {
         Notification notification = builder.build();
         BaseActivity activity = BaseActivity.current;
         if (activity == null) {
            activity = BaseActivity.lastActivity;
         }
         if (activity != null && activity.getVoipApplication().isServiceBound()) {
            // Id 1 is shared by the dialing and connected posts of a VoIP call, so the second
            // replaces the first.
            if (sdkVersion >= 34) {
               activity.getVoipApplication().getCallService().startForeground(1, notification, 128);
            } else {
               activity.getVoipApplication().getCallService().startForeground(1, notification);
            }
         } else {
            Logger.warn("APPCOM", "[" + this.getClass().getName() + "] > createActiveCallNotification() ->  Activity: "
                  + (activity == null ? "NULL" : activity) + " or Service is not bound!");
         }
      } catch (Throwable e) {
         Logger.exception("MobileVoip", "", e);
      }
   }

   /**
    * Creates the low-importance call_service channel, with lockscreen visibility 0, on every
    * notification build and returns its fixed id. Android treats creating an existing channel id
    * as an update, so repeated calls do not add channels.
    */
   private String createNotificationChannel() {
      NotificationManager notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel channel = new NotificationChannel("call_service", "My Background Service", NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(0);
      notificationManager.createNotificationChannel(channel);
      return "call_service";
   }

   /**
    * Maps the account currency code, ignoring case, to €, £ or $ and caches the result. Any other
    * code caches an empty string, and because an empty cache counts as unset, such accounts query
    * UserAccount on every call. Example: gbp gives £; CHF gives an empty symbol each time.
    */
   private String getCurrencySymbol() {
      if (this.m_currencySymbol == null || this.m_currencySymbol.length() == 0) {
         String currency = UserAccount.getInstance().GetCurrency();
         DebugLog.log(this, "GetCurrency = %s", currency);
         if (currency.compareToIgnoreCase("EUR") == 0) {
            this.m_currencySymbol = "\u20ac";
         } else if (currency.compareToIgnoreCase("GBP") == 0) {
            this.m_currencySymbol = "\u00a3";
         } else if (currency.compareToIgnoreCase("USD") == 0) {
            this.m_currencySymbol = "$";
         } else {
            this.m_currencySymbol = "";
         }
      }
      return this.m_currencySymbol;
   }

   /**
    * Creates the callback-style listener used from SDK S; below that the field stays null. It
    * mirrors setupPhoneStateListener case by case, so a change to one belongs in both.
    */
   private void setupCallStateListener() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
         this.telephonyCallback = new PhoneCallStateCallback() {
            @Override
            public void onCallStateChanged(int state) {
               Logger.info("CALLSTATE", "[CallStateListener:onCallStateChanged] state: " + state);
               // State 0 marks the phone free, calls InitCallLogState(true) and finishes a pending
               // local-access or auto-verification call. State 1 only marks it busy. State 2 marks
               // it busy and stops any VoIP call or P2P session. Any other value leaves the flag
               // unchanged, but setPhoneBusy still broadcasts it.
               switch(state) {
               case 0:
                  AppCommunicationControl.this.m_bPhoneBusy = false;
                  AppCommunicationControl.this.m_CallSession.InitCallLogState(true);
                  // Local access is checked first: if both flags were set, only the local-access
                  // one is handled now and m_autoVerifying waits for the next state-0 event.
                  if (AppCommunicationControl.this.m_localAccessPending) {
                     AppCommunicationControl.this.m_CallSession.UpdateLocalAccessCall();
                     AppCommunicationControl.this.m_localAccessPending = false;
                  } else if (AppCommunicationControl.this.m_autoVerifying) {
                     Logger.info("CALLSTATE", ">>>>>>> Auto Verify Call ended <<<<<<");
                     // Verification is requested for the number dialed in
                     // startAutoVerificationCall, while holding CLock like the other engine calls
                     // here.
                     CLock.getInstance().myLock();

                     try {
                        AppCommunicationControl.this.m_controlUser.getVerification(AppCommunicationControl.this.m_autoVerifyNumber);
                     } finally {
                        CLock.getInstance().myUnlock();
                     }

                     AppCommunicationControl.this.m_autoVerifying = false;
                  }
                  break;
               case 1:
                  AppCommunicationControl.this.m_bPhoneBusy = true;
                  break;
               case 2:
                  AppCommunicationControl.this.m_bPhoneBusy = true;
                  AppCommunicationControl.this.stopAnyCalls();
               }

               AppCommunicationControl.this.setPhoneBusy(AppCommunicationControl.this.m_bPhoneBusy);
            }
         };
      }

   }

   /**
    * Pre-S counterpart of setupCallStateListener with the same state handling; the incoming number
    * is only written to the debug log.
    */
   private void setupPhoneStateListener() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
         this.phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
               Logger.info("APPCOMCTRL]", "[PhoneStateListener:onCallStateChanged] state: " + state);
               switch(state) {
               case 0:
                  AppCommunicationControl.this.m_bPhoneBusy = false;
                  AppCommunicationControl.this.m_CallSession.InitCallLogState(true);
                  if (AppCommunicationControl.this.m_localAccessPending) {
                     AppCommunicationControl.this.m_CallSession.UpdateLocalAccessCall();
                     AppCommunicationControl.this.m_localAccessPending = false;
                  } else if (AppCommunicationControl.this.m_autoVerifying) {
                     Logger.info("APPCOMCTRL", ">>>>>>> Auto Verify Call ended <<<<<<");
                     CLock.getInstance().myLock();

                     try {
                        AppCommunicationControl.this.m_controlUser.getVerification(AppCommunicationControl.this.m_autoVerifyNumber);
                     } finally {
                        CLock.getInstance().myUnlock();
                     }

                     AppCommunicationControl.this.m_autoVerifying = false;
                  }
                  break;
               case 1:
                  AppCommunicationControl.this.m_bPhoneBusy = true;
                  break;
               case 2:
                  AppCommunicationControl.this.m_bPhoneBusy = true;
                  AppCommunicationControl.this.stopAnyCalls();
               }

               AppCommunicationControl.this.setPhoneBusy(AppCommunicationControl.this.m_bPhoneBusy);
               DebugLog.log(this, "PhoneStateListener.onCallStateChanged - state=%d, incomingNumber=%s, mPhoneBusy=%s", state, incomingNumber, Boolean.toString(AppCommunicationControl.this.m_bPhoneBusy));
            }

         };
      }

   }

   /**
    * Records a finished P2P call in the device call log. Missing call-log permissions are
    * requested with code 9 from the current or last activity, but the write is still attempted
    * right away. Only sessionTypeCall is logged: Accepted and AcceptedOtherDevice write type 1,
    * Reject and Missed both write type 3, other results write nothing. Every entry uses the
    * current time and has no charge or duration.
    */
   private void insertCallLog(IP2P.SessionType sessionType, String remoteNumber, String name, IP2P.SessionResult reason) {
      Logger.info("APPCOM", "[" + this.getClass().getName() + "] insertCallLog()");
      BaseActivity activity = BaseActivity.current;
      if (activity == null) {
         activity = BaseActivity.lastActivity;
      }

      if (this.context != null) {
         if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED) {
            Logger.warn("PERMISSION", "[" + this.getClass().getName() + "] insertCallLog() -> We've not been granted the WRITE_CALL_LOG permission");
            if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}, 9);
            }
         }
      }

      if (sessionType == IP2P.SessionType.sessionTypeCall) {
         switch(reason) {
         case Accepted:
         case AcceptedOtherDevice:
            this.m_CallLogWriter.insertCallLog(new Date(), 1, this.appIdentifier, remoteNumber, name, (Long)null, (Long)null);
            break;
         case Reject:
            this.m_CallLogWriter.insertCallLog(new Date(), 3, this.appIdentifier, remoteNumber, name, (Long)null, (Long)null);
            break;
         case Missed:
            this.m_CallLogWriter.insertCallLog(new Date(), 3, this.appIdentifier, remoteNumber, name, (Long)null, (Long)null);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Returns true when a running process whose name equals the package name has importance 100.
    * The do-while walks the list until it finds that match or runs out. A null process list counts
    * as background.
    */
   private boolean isAppInForeground(Context context) {
      ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
      List<RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
      if(runningProcesses == null) {
         return false;
      } else {
         String packageName = context.getPackageName();
         Iterator<RunningAppProcessInfo> iterator = runningProcesses.iterator();

         RunningAppProcessInfo processInfo;
         do {
            if(!iterator.hasNext()) {
               return false;
            }

            processInfo = iterator.next();
         } while(processInfo.importance != 100 || !processInfo.processName.equals(packageName));

         return true;
      }
   }

   /**
    * Completion of the review flow needs no handling.
    */
   private void onReviewFlowComplete(Task task) {
   }

   /**
    * After a successful token request, launches the review flow on the current or last activity
    * and records that activity in the crash log. A failed request, or no activity, shows nothing.
    */
   private void onReviewRequested(ReviewManager manager, Task task) {
      if (task.isSuccessful()) {
         BaseActivity activity = BaseActivity.current;
         if (activity == null) {
            activity = BaseActivity.lastActivity;
         }

         if (activity != null) {
            ReviewInfo reviewInfo = (ReviewInfo)task.getResult();
            Task flow = manager.launchReviewFlow(activity, reviewInfo);
            CrashLogger.setTimestampedKey("RatingActivity", "Current Activity: " + activity);
            flow.addOnCompleteListener(completed -> this.onReviewFlowComplete(completed));
         }
      }
   }

   /**
    * Sends the text to each recipient while holding CLock and stores each message in
    * m_CallSession, marked with a request success or failure. The returned error is that of the
    * last recipient; an empty list, or an account without the SendMessage right, returns
    * eUnknownError. The first send without a caller ID shows a one-time dialog and sends nothing.
    */
   public ConnectionError sendSms(ArrayList recipients, String text, BaseActivity activity) {
      DebugLog.log(this, "SendSms - Number of recipients[%d] text[%s] ", recipients.size(), text);
      Logger.info("APPCOM", "[" + this.getClass().getName() + "] > SendSms() ->  - Number of recipients: " + recipients.size() + " text: " + text);
      if (!this.m_controlUser.canPerformAction(AccountView.AccountAction.SendMessage)) {
         AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, "Sms not permitted");
         return ConnectionError.eUnknownError;
      }
      ConnectionError result = ConnectionError.eUnknownError;
      CLock.getInstance().myLock();
      try {
         String callerId = this.m_controlUser.getCallerId();
         // markSmsWarned persists the flag before the dialog appears, and the early return below
         // means none of the recipients receive this message.
         if ((callerId == null || callerId.contentEquals("")) && !this.m_smsWarned) {
            this.markSmsWarned();
            // Select now broadcasts CALLERID_REQUESTED. Later opens a second dialog naming the
            // user, whose OK broadcasts SEND_SMS_NO_CALLERID.
            this.m_controlUser.showDialog(this.context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
                  this.context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForSMS),
                  new AppUserControl.TwoButtonDialog.DialogButton(this.context.getResources().getString(R.string.Global_ButtonTextSelectNow),
                        new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                        AppCommunicationControl.this.context.sendBroadcast(intent);
                     }
                  }), new AppUserControl.TwoButtonDialog.DialogButton(this.context.getResources().getString(R.string.Global_ButtonTextLater),
                        new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        CLock.getInstance().myLock();
                        try {
                           AppCommunicationControl.this.m_controlUser.showDialog(AppCommunicationControl.this.context.getResources()
                                 .getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogTitle),
                                 String.format(Locale.US,
                                       AppCommunicationControl.this.context.getResources()
                                       .getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogMessage),
                                       AppCommunicationControl.this.m_controlUser.getAccountInfo().sUserName),
                                 new AppUserControl.TwoButtonDialog.DialogButton(AppCommunicationControl.this.context.getResources()
                                       .getString(R.string.Global_ButtonTextOk),
                                       new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                       Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID");
                                       AppCommunicationControl.this.context.sendBroadcast(intent);
                                    }
                                 }), null);
                        } finally {
                           CLock.getInstance().myUnlock();
                        }
                     }
                  }));
            return result;
         }
         // Each recipient is sent separately and gets its own reference, which Sms.SendSms fills
         // through the one-element array.
         for (CallEventListener.SmsRecipient recipient : (ArrayList<CallEventListener.SmsRecipient>)recipients) {
            DebugLog.log(this, "SendSms - contact.PhoneNumber=%s, contact.Name=%s, text=%s", recipient.number, recipient.displayName, text);
            AppDiagnostics eventLog = AppDiagnostics.eventLog;
            AppDiagnostics.LogCategory category = AppDiagnostics.LogCategory.User;
            Locale locale = Locale.US;
            eventLog.log(category, String.format(locale, "SendSms to %s (%s): %s", recipient.number, recipient.displayName, text));
            int[] reference = {0};
            Logger.info("APPCOM", "[" + this.getClass().getName() + "] > SendSms() -> nummer: " + recipient.number + " text: " + text);
            result = ConnectionError.fromCode(Sms.getInstance().SendSms(reference, recipient.number, text));
            SmsStorage.SmsMessage message = new SmsStorage.SmsMessage(new PhoneNormalizer(recipient.number), new Date(), text,
                  result == ConnectionError.eNoError ? SmsStorage.SmsMessage.ResultType.sendRequestSuccess
                  : SmsStorage.SmsMessage.ResultType.sendRequestFailed, SmsStorage.SmsMessage.Direction.outgoing);
            this.m_CallSession.insertSms(message);
            // An accepted send is stored under its reference for the later result update; a
            // rejected one is logged under VCCB and stays recorded as sendRequestFailed.
            if (result == ConnectionError.eNoError) {
               this.m_sms.put(reference[0], message);
            } else {
               eventLog.log(AppDiagnostics.LogCategory.VCCB, String.format(locale, "Sms send error %s", result.toString()));
            }
         }
      } finally {
         CLock.getInstance().myUnlock();
      }
      return result;
   }

   /**
    * Stores the collaborators, loads the two persisted warning flags and saves the verification
    * app id. It must run before broadcasts, telephony events or engine callbacks reach this
    * object, since those paths use these fields without null checks.
    */
   public void setControls(CallToneController callToneController, AppUserControl userControl, MediaSessionController mediaController,
         CallLogWriter callLogWriter, AppSettingsStore storage, PhoneDataSource callLog, PhoneDataSource extraControl, PhoneDataSource additionalControl,
         ContactEnrichment contactEnrichment, FeatureFlags featureToggles) {
      this.m_controlControlTones = callToneController;
      this.m_mediaController = mediaController;
      this.m_CallLogWriter = callLogWriter;
      this.m_controlUser = userControl;
      this.m_controlStorage = storage;
      this.m_CallSession = callLog;
      this.m_controlNewContactEnrichment = contactEnrichment;
      this.m_smsWarned = storage.getGeneralBool("smswarned", false);
      this.m_callerIdWarned = this.m_controlStorage.getGeneralBool("calleridwarned", false);
      this.generateVerificationAppId();
   }

   /**
    * Formats the tariff and setup charge with the account currency, keeps both for getChargeText
    * and getSetupChargeText, and broadcasts them as extras. Example: for a euro account, setup
    * charge 0 gives € 0.000 and the tariff 25000 is formatted as 0.025.
    */
   @Override
   public void Charge(int systemReference, long setupCharge, long tariff, int tariffInterval) {
      DebugLog.log(this, "Charge - systemReference=%d lSetupCharge=%d lTariff=%d iTariffInterval=%d", systemReference, setupCharge, tariff, tariffInterval);
      AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VoipOut,
            String.format(Locale.US, "Charge - lSetupCharge=%d lTariff=%d iTariffInterval=%d", Long.valueOf(setupCharge),
                  Long.valueOf(tariff), Integer.valueOf(tariffInterval)));
      this.m_chargeText = this.formatCharge(tariff, tariffInterval);
      this.m_setupChargeText = this.formatSetupCharge(setupCharge);
      Intent intent = new Intent("finerae.MobileVoip.BroadcastId.CHARGE");
      intent.putExtra("solredor.MobileVoip.Value.CHARGE", this.m_chargeText);
      intent.putExtra("solredor.MobileVoip.Value.SETUP_CHARGE", this.m_setupChargeText);
      this.context.sendBroadcast(intent);
   }

   /**
    * Records the start time used by the call log and by the notification chronometer, moves to
    * Connected, which keeps the app marked active, and reposts the VoIP notification with that
    * time.
    */
   @Override
   public void Connected(int systemReference) {
      DebugLog.log(this, "Connected - iSystemReference=%d", systemReference);
      AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, "Call connected");
      this.m_CallStartTime = new Date();
      this.setCallState(CallEventListener.CallState.Connected);
      this.createActiveCallNotification(this.context, this.m_currentNumber, this.m_CallStartTime);
   }

   /**
    * LocalAccess is called between CLock's lock and unlock, as elsewhere in this class.
    */
   public void setWizardCompleted() {
      CLock.getInstance().myLock();
      LocalAccess.getInstance().SetWizardCompleted();
      CLock.getInstance().myUnlock();
   }

   /**
    * Registers receivers for the app's internal actions: placing a call after the caller-ID
    * warning, ending a VoIP or callback call from a notification, handling push messages (dialog,
    * silent proxy update, start test), switching to a pushed view, and writing the pending call
    * log. The receivers use m_controlUser, so they depend on setControls having run.
    */
   public void subscribeBroadcasts(BroadcastSubscription subscription) {
      subscription.subscribe("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID", new ActivityBroadcastSubscription.BroadcastListener() {
         @Override
         public void receive(Intent intent) {
            // Places the call that showMissingCallerIdDialog held back; the call type defaults to
            // the VoIP button id when the extra is missing.
            int callType = intent.getIntExtra("CallType", R.id.fab_voip_type);
            String phoneNumber = intent.getStringExtra("PhoneNumber");
            String contactName = intent.getStringExtra("ContactName");
            CallManager.getInstance().launchCall("Dialer", callType, phoneNumber, contactName, BaseActivity.current);
         }
      });
      // End_Call comes from the end button of the notification built in
      // createActiveCallNotification.
      subscription.subscribe("MobibleVoipApplication_Broadcast_End_Call", new ActivityBroadcastSubscription.BroadcastListener() {
         @Override
         public void receive(Intent intent) {
            Logger.info("APPCOM", "[" + getClass().getName() + "] BROADCAST_END_CALL -> StopCall ");
            AppCommunicationControl.this.stopCall();
         }
      });
      // End_CallBack comes from the end button of the notification built in
      // createCallBackNotification.
      subscription.subscribe("MobibleVoipApplication_Broadcast_End_CallBack", new ActivityBroadcastSubscription.BroadcastListener() {
         @Override
         public void receive(Intent intent) {
            AppCommunicationControl.this.stopCallBack();
         }
      });
      // A plain push is shown as a dialog through showPushNotificationAlertDialog.
      subscription.subscribe("MobibleVoipApplication_Broadcast_Push_Notification", new ActivityBroadcastSubscription.BroadcastListener() {
         @Override
         public void receive(Intent intent) {
            Logger.info("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION] -> SHOW DIALOG");
            AppCommunicationControl.this.showPushNotificationAlertDialog(intent);
         }
      });
      // Proxy pushes are tracked in analytics when the application exists, then applied without
      // any UI.
      subscription.subscribe("MobibleVoipApplication_Broadcast_Push_Notification_Proxies", new ActivityBroadcastSubscription.BroadcastListener() {
         @Override
         public void receive(Intent intent) {
            Logger.info("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_PROXIES] -> HANDLE SILENTLY");
            MobileApplication application = MobileApplication.instance;
            if (application != null) {
               application.getAppHelper()
                     .trackEvent(AppCommunicationControl.this.context.getResources().getString(R.string.AnalyticsCategories_PushRequest),
                           AppCommunicationControl.this.context.getResources().getString(R.string.AnalyticsEventAction_PushRequestUpdateProxies),
                           AppCommunicationControl.this.context.getResources().getString(R.string.AnalyticsEventLabel_Triggered),
                           1L);
            }
            AppCommunicationControl.this.handleSilentPushNotification(intent);
         }
      });
      // Start-test pushes are only logged.
      subscription.subscribe("MobibleVoipApplication_Broadcast_Push_Notification_StartTest", new ActivityBroadcastSubscription.BroadcastListener() {
         @Override
         public void receive(Intent intent) {
            Logger.info("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_STARTTEST] -> HANDLE SILENTLY");
         }
      });
      subscription.subscribe("MobibleVoipApplication_Broadcast_Switch_to_View", new ActivityBroadcastSubscription.BroadcastListener() {
         @Override
         public void receive(Intent intent) {
            // ViewType arrives as a decimal string. A non-numeric value makes parseInt throw; a
            // missing one leaves the type Unknown, which falls to the default branch and opens the
            // notification box.
            String url = intent.getStringExtra("Url");
            String viewType = intent.getStringExtra("ViewType");
            PushNotificationViewType type = PushNotificationViewType.Unknown;
            Logger.info("APPCOMM", "[BROADCAST_SWITCH_TO_VIEW] Switch to View: " + viewType);
            if (viewType != null) {
               type = PushNotificationViewType.fromInt(Integer.parseInt(viewType));
            }
            switch (type) {
               case Login:
                  BaseActivity.current.showFragment(LoginFragment.class, null, null, "Log In", null);
                  break;
               case Register:
                  BaseActivity.current.showFragment(RegistrationFragment.class, null, null, "Register", null);
                  break;
               // TopUp and BuyCredit need a logged-on user; otherwise the login screen is shown
               // instead.
               case TopUp:
                  if (AppCommunicationControl.this.m_controlUser.getUserState() != IUserAccount.UserState.LoggedOn) {
                     BaseActivity.current.showFragment(LoginFragment.class, null, null, "Log In", null);
                     return;
                  }
                  BaseActivity.current.handleNavigationItem(R.id.nav_topup, null);
                  break;
               case Feedback:
                  BaseActivity.current.showFragment(FeedbackActivity.class, null, null, "Feedback", null);
                  break;
               case Diagnose:
                  BaseActivity.current.showFragment(DiagnoseFragment.class, null, null, "Diagnose", null);
                  break;
               case CallerId:
                  BaseActivity.current.showFragment(CallerIdFragment.class, null, null, "CallerID", null);
                  break;
               case Notibox:
                  BaseActivity.current.showFragment(NotiBoxFragment.class, null, null, "Notifications", null);
                  break;
               case Contacts:
                  BaseActivity.current.handleNavigationItem(R.id.nav_contacts, null);
                  break;
               case Dialpad:
                  BaseActivity.current.showFragment(CallFragment.class, null, null, "Dialer", null);
                  break;
               case History:
                  BaseActivity.current.handleNavigationItem(R.id.nav_history, null);
                  break;
               case BuyCredit:
                  if (AppCommunicationControl.this.m_controlUser.getUserState() != IUserAccount.UserState.LoggedOn) {
                     BaseActivity.current.showFragment(LoginFragment.class, null, null, "Log In", null);
                     return;
                  }
                  // Buy credit starts only when the buy_credit feature is enabled; otherwise this
                  // push does nothing.
                  if (MobileApplication.instance.notificationSettings.isEnabled(FeatureFlags.FeatureId.buy_credit)) {
                     CLock.getInstance().myLock();
                     DebugLog.enter();
                     try {
                        AppCommunicationControl.this.m_controlUser.startBuyCredit();
                     } finally {
                        DebugLog.exit();
                        CLock.getInstance().myUnlock();
                     }
                  }
                  break;
               // Opens the URL in a browsable activity. The break inside the try skips the toast
               // after the if; that toast shows when no activity can handle the intent, while a
               // failed start shows the toast in the catch.
               case Url: {
                  Uri uri = Uri.parse(url);
                  if (uri == null) {
                     return;
                  }
                  Intent viewIntent = new Intent("android.intent.action.VIEW", uri);
                  if (BaseActivity.canHandleIntent(BaseActivity.current, viewIntent)) {
                     try {
                        viewIntent.addCategory("android.intent.category.BROWSABLE");
                        BaseActivity.current.startActivity(viewIntent);
                        break;
                     } catch (ActivityNotFoundException e) {
                        AppCommunicationControl.this.m_controlUser.showToast(AppCommunicationControl.this.context.getResources()
                              .getString(R.string.AppUserControl_OpenWebsiteFailed), 1, 0);
                        break;
                     }
                  }
                  AppCommunicationControl.this.m_controlUser.showToast(AppCommunicationControl.this.context.getResources()
                        .getString(R.string.AppUserControl_OpenWebsiteFailed), 1, 0);
                  break;
               }
               default:
                  Logger.info("PUSH", "NOT SUPPORTED PUSH NOTIFICATION RECEIVED!(eViewType: " + type + ")");
                  BaseActivity.current.showFragment(NotiBoxFragment.class, null, null, "Notifications", null);
                  break;
            }
         }
      });
      // Writes the pending call-log entry on request through waitForCharge.
      subscription.subscribe("MobibleVoipApplication_Broadcast_Wait_For_Charge", new ActivityBroadcastSubscription.BroadcastListener() {
         @Override
         public void receive(Intent intent) {
            Logger.info("APPCOMM", "[BROADCAST_WAIT_FOR_CHARGE] -> waitForCharge()");
            AppCommunicationControl.this.waitForCharge();
         }
      });
   }

   /**
    * Sets the state with end cause -1.
    */
   public void setCallState(CallEventListener.CallState state) {
      this.setCurrentCallState(state, -1);
   }

   /**
    * Handles the engine's end of a VoIP call. It creates the pending call-log entry before
    * clearing the current number, plays the busy tone for cause 2 and the end tone otherwise, and
    * shows a popup for causes that have a message. It then reports the cause to analytics and
    * statistics, moves to Ended and writes the call log. Cause 1 and unlisted causes, such as 6 or
    * 14, show no popup.
    */
   @Override
   public void End(int systemReference, int endCause, String info) {
      DebugLog.log(this, "End - iSystemReference=%d, iEndCause=%d, sInfo='%s'", systemReference, endCause, info);
      this.prepareCallLog();
      String message = null;
      this.setCurrentCall("", null);
      this.setDuration(0);
      AppDiagnostics eventLog = AppDiagnostics.eventLog;
      eventLog.log(AppDiagnostics.LogCategory.VCCB, "Call end, cause=" + endCause);
      this.m_chargeText = "";
      if (endCause == 2) {
         this.m_controlControlTones.playBusyTone();
      } else {
         this.m_controlControlTones.playEndTone();
      }
      String endCauseText;
      // Example: cause 3 gives endCauseText NoAnswer (3) with the no-answer message; causes 8 and
      // 9 both give InvalidNumber. Cause 7 shows a message only if handleLowBalance returns false.
      switch (endCause) {
         case 1:
            endCauseText = "Normal (" + endCause + ")";
            break;
         case 2:
            endCauseText = "Busy (" + endCause + ")";
            message = ErrorServerInfo.getInstance()
                  .GetMediumText(this.context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
            break;
         case 3:
            endCauseText = "NoAnswer (" + endCause + ")";
            message = ErrorServerInfo.getInstance()
                  .GetMediumText(this.context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
            break;
         case 4:
            endCauseText = "SystemFailure (" + endCause + ")";
            message = ErrorServerInfo.getInstance()
                  .GetMediumText(this.context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
            break;
         case 5:
            endCauseText = "ExternalProtocolCause (" + endCause + ")";
            message = ErrorServerInfo.getInstance()
                  .GetMediumText(this.context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
            break;
         case 7:
            endCauseText = "BalanceTooLow (" + endCause + ")";
            if (!this.m_controlUser.handleLowBalance()) {
               message = ErrorServerInfo.getInstance()
                     .GetMediumText(this.context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle));
            }
            break;
         case 8:
         case 9:
            endCauseText = "InvalidNumber (" + endCause + ")";
            message = ErrorServerInfo.getInstance()
                  .GetMediumText(this.context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
            break;
         case 10:
            endCauseText = "ServiceNotAllowdForThisLabel (" + endCause + ")";
            message = ErrorServerInfo.getInstance()
                  .GetMediumText(this.context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
            break;
         case 11:
            endCauseText = "SIP_Unauthorized (" + endCause + ")";
            message = ErrorServerInfo.getInstance()
                  .GetMediumText(this.context.getResources().getString(R.string.AppCommunicationControl_SIP_Unauthorized));
            break;
         case 12:
            endCauseText = "SIP_PaymentRequired (" + endCause + ")";
            message = ErrorServerInfo.getInstance()
                  .GetMediumText(this.context.getResources().getString(R.string.AppCommunicationControl_SIP_PaymentRequired));
            break;
         case 13:
            endCauseText = "SIP_Unspecified_Error (" + endCause + ")";
            message = ErrorServerInfo.getInstance()
                  .GetMediumText(this.context.getResources().getString(R.string.AppCommunicationControl_SIP_Unspecified_Error));
            break;
         case 16:
            endCauseText = "Timeout (" + endCause + ")";
            message = ErrorServerInfo.getInstance()
                  .GetMediumText(this.context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
            break;
         case 17:
            endCauseText = "NetworkFailure (" + endCause + ")";
            message = ErrorServerInfo.getInstance()
                  .GetMediumText(this.context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
            break;
         default:
            endCauseText = "Unknown (" + endCause + ")";
            break;
      }
      if (message != null) {
         this.m_controlUser.showPopupToast(ErrorServerInfo.getInstance()
               .GetHeader(this.context.getResources().getString(R.string.AppCommunicationControl_Call_Failed)),
               message, 1, 17);
      }
      // Analytics is skipped when MobileApplication.instance is null; the crash key and the
      // statistics message below are still sent.
      if (MobileApplication.instance != null) {
         String manufacturer = Build.MANUFACTURER;
         String model = Build.MODEL;
         String eventLabel;
         // For cause 4 the analytics label names the device maker and model; every other cause
         // uses the total-clicks label.
         if (endCause == 4) {
            eventLabel = "Device: " + manufacturer.toUpperCase() + " " + model;
         } else {
            eventLabel = this.context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks);
         }
         MobileApplication.instance.getAppHelper()
               .trackEvent(this.context.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                     this.context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + endCauseText, eventLabel, 1L);
         MobileApplication.instance.getAppHelper()
               .logEvent(this.context.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
                     this.context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + endCauseText);
         DebugLog.log(this, "End -> sEndCause = %s, sEventLabel = %s", endCauseText, eventLabel);
         eventLog.log(AppDiagnostics.LogCategory.Phone,
               String.format(Locale.US, "End -> sEndCause = %s, sEventLabel = %s", endCauseText.toString(), eventLabel.toString()));
      }
      CrashLogger.setTimestampedKey("CallEnded", "[End] Call ended -> sEndCause: " + endCauseText + ", Reason: " + message);
      // The statistics message is sent while holding CLock and carries the info text reported by
      // the engine.
      CLock.getInstance().myLock();
      this.sendKvdmLogging("", 0, "Call", "Call Ended", "Remote call ended -> sEndCause: " + endCauseText + ", Reason: " + info);
      CLock.getInstance().myUnlock();
      // Ended is set after the number was cleared, so this state broadcast carries an empty
      // number. The move from an active state also triggers stopActiveCall.
      this.setCurrentCallState(CallEventListener.CallState.Ended, endCause);
      this.m_mediaController.releaseWifiLock();
      Logger.info("APPCOM", "[" + this.getClass().getName() + "] End() > Remote Call is ended -> waitForCharge()");
      this.waitForCharge();
   }

   /**
    * Stored in LocalAccess under CLock; getOwnNumber reads it back the same way.
    */
   public void setOwnNumber(String number) {
      CLock.getInstance().myLock();
      LocalAccess.getInstance().SetOwnNumber(number);
      CLock.getInstance().myUnlock();
   }

   /**
    * Central state change for VoIP calls. It marks the app active only in Dialing, Ringing or
    * Connected, runs the call start and end work, stores the state and cause, and broadcasts
    * CURRENT_CALLSTATE with the state id, the current number and the call-type id. Every call is
    * broadcast, even one that repeats the same state.
    */
   public void setCurrentCallState(CallEventListener.CallState state, int endCause) {
      DebugLog.log(this,
            "setCurrentCallState - ********** m_eCurrentCallState=%s, eCurrentCallState=%s, endCause=%d *********",
            this.m_CallState, state, endCause);
      Logger.info("MobileVoip", String.format(Locale.US, "Call is %s (%d)", state, Integer.valueOf(endCause)));
      AppDiagnostics eventLog = AppDiagnostics.eventLog;
      eventLog.log(AppDiagnostics.LogCategory.VoipOut, "Call is " + state.toString());
      CallEventListener.CallState dialing = CallEventListener.CallState.Dialing;
      if (state != dialing && state != CallEventListener.CallState.Ringing && state != CallEventListener.CallState.Connected) {
         BaseActivity.setActive(false);
      } else {
         BaseActivity.setActive(true);
      }
      CallEventListener.CallState ended = CallEventListener.CallState.Ended;
      // End work runs only when the state moves from an active one to Ended or Idle, so stopCall's
      // Ended-then-Idle pair triggers it once. It pauses contact enrichment, ends the disruption
      // cycle and updates the call screen.
      if (state == ended || state == CallEventListener.CallState.Idle) {
         CallEventListener.CallState previousState = this.m_CallState;
         if (previousState != ended && previousState != CallEventListener.CallState.Idle) {
            eventLog.log(AppDiagnostics.LogCategory.Connectivity, "Unblock Contact Enrichment ");
            this.m_controlNewContactEnrichment.pause();
            UdpDisruptionTimer disruptionTimer = this.udpDisruptionTimer;
            if (disruptionTimer != null) {
               disruptionTimer.onCallEnded();
            }
            Logger.info("CONTROLER",
                  "[" + this.getClass().getName() + "] > setCurrentCallState() > state: " + state + " -> Stop active call");
            this.stopActiveCall(ActiveCallDetailFragment.class.getName());
         }
      }
      // Start work runs only when the state enters Dialing from a different state.
      if (this.m_CallState != dialing && state == dialing) {
         // Unblock on call end above undoes this block.
         eventLog.log(AppDiagnostics.LogCategory.Connectivity, "Block Contact Enrichment ");
         this.m_controlNewContactEnrichment.start();
         UdpDisruptionTimer disruptionTimer = this.udpDisruptionTimer;
         if (disruptionTimer != null) {
            disruptionTimer.onCallStarted();
         }
      }
      // The state is stored only after the checks above, which need the previous value.
      this.m_CallState = state;
      this.m_EndCause = endCause;
      Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE");
      intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", state.getId());
      intent.putExtra("solredor.MobileVoip.Value.CURRENT_PHONENUMBER", this.m_currentNumber);
      intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", this.getCallType().getId());
      DebugLog.log(this, "SENDING BROADCASTID_CURRENT_CALLSTATE{%s}", state.toString());
      this.context.sendBroadcast(intent);
   }

   public void setDuration(int duration) {
      this.m_duration = duration;
   }

   public void setCallType(CallEventListener.CallType callType) {
      this.m_CallType = callType;
   }

   /**
    * Replaces any existing disruption timer. Resetting it first stops an active disruption and
    * cancels its pending task. A zero delay or zero duration leaves no timer, which turns the
    * feature off. Example: (5000, 2000) disrupts UDP from 5 s to 7 s after the next call starts
    * dialing.
    */
   public void setUdpDisruption(int startDelay, int duration) {
      CLock.getInstance().myLock();
      try {
         UdpDisruptionTimer disruptionTimer = this.udpDisruptionTimer;
         if (disruptionTimer != null) {
            disruptionTimer.reset();
            this.udpDisruptionTimer = null;
         }
         if (startDelay != 0 && duration != 0) {
            this.udpDisruptionTimer = new UdpDisruptionTimer(startDelay, duration);
         }
      } finally {
         CLock.getInstance().myUnlock();
      }
   }

   /**
    * Copies the message count, character count, characters left and maximum from Sms.SmsInfo,
    * which returns each through a one-element array, into info.
    */
   public void getSmsInfo(String text, int type, CallEventListener.SmsInfo info) {
      int[] messageCount = new int[1];
      int[] characterCount = new int[1];
      int[] charactersLeft = new int[1];
      int[] maxCharacters = new int[1];
      Sms.getInstance().SmsInfo(text, messageCount, characterCount, charactersLeft, maxCharacters);
      info.messageCount = messageCount[0];
      info.characterCount = characterCount[0];
      info.charactersLeft = charactersLeft[0];
      info.maxCharacters = maxCharacters[0];
   }

   /**
    * Shows a push message as a two-button dialog. If the notification box is already open, the
    * push is instead forwarded as Push_Hide_Empty_List with Hide set. It first cancels
    * notification 112, falls back to Subject when Title is empty and to OK when Button is empty.
    * Login and Register pushes are dropped for a logged-on user, and TopUp pushes when
    * show_mobile_top_up is off.
    */
   public void showPushNotificationAlertDialog(Intent pushIntent) {
      String title = pushIntent.getStringExtra("Title");
      String content = pushIntent.getStringExtra("Content");
      String buttonText = pushIntent.getStringExtra("Button");
      String viewType = pushIntent.getStringExtra("ViewType");
      PushNotificationViewType type = PushNotificationViewType.Unknown;
      String statusIdText = pushIntent.getStringExtra("MessageStatusId");
      String statusCreatedText = pushIntent.getStringExtra("MessageStatusCreated");
      ((NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(112);
      if (title == null || title.isEmpty()) {
         title = pushIntent.getStringExtra("Subject");
      }
      if (buttonText == null || buttonText.isEmpty()) {
         buttonText = "OK";
      }
      if (viewType != null) {
         type = PushNotificationViewType.fromInt(Integer.parseInt(viewType));
      }
      // A bad MessageStatusId leaves the id and the created time at 0. A bad MessageStatusCreated
      // keeps the parsed id but sets the time to 0. Example: id 42 with no created value gives 42
      // and 0.
      int statusId = 0;
      long statusCreated;
      try {
         statusId = Integer.parseInt(statusIdText);
         statusCreated = Long.parseLong(statusCreatedText);
      } catch (Throwable e) {
         Logger.error("APPCOM", "Failed to convert message status info, error: ", e);
         statusCreated = 0L;
      }
      final int messageStatusId = statusId;
      final long messageStatusCreated = statusCreated;
      switch (type) {
         case Login:
         case Register:
            if (this.m_controlUser.getUserState() == IUserAccount.UserState.LoggedOn) {
               Logger.info("APPCOMM", ">>> SHOW DIALOG -> DENIED!!");
               return;
            }
            break;
         case TopUp: {
            boolean topUpAllowed = MobileApplication.instance.notificationSettings.isEnabled(FeatureFlags.FeatureId.show_mobile_top_up);
            if (!topUpAllowed) {
               Logger.info("APPCOMM", ">>> SHOW DIALOG -> DENIED!! -> isTopUpAllowed: " + topUpAllowed);
               return;
            }
            break;
         }
         default:
            break;
      }
      BaseActivity activity = BaseActivity.current;
      if (activity == null) {
         activity = BaseActivity.lastActivity;
      }
      Logger.info("APPCOMM",
            ">>> SHOW DIALOG -> sTitle: " + title.replace("%", "%%") + ", sButtonText: " + buttonText
            + ", sContent: " + content.replace("%", "%%") + ", eViewType: " + type + " <<<");
      // The notification-box check needs both an activity and the application; if reading the
      // fragment tag fails, the error is logged and the dialog is shown anyway.
      if (activity != null && MobileApplication.instance != null) {
         try {
            String currentFragment = activity.getCurrentFragmentTag();
            Logger.info("APPCOMM",
                  "[AppCommunicationControl::showPushNotificationAlertDialog] current fragment: " + currentFragment);
            if (currentFragment.contentEquals(NotiBoxFragment.class.getName())) {
               Intent hideIntent = new Intent("MobibleVoipApplication_Broadcast_Push_Hide_Empty_List");
               // Hide is put on the incoming intent itself, before its extras are copied into
               // hideIntent.
               pushIntent.putExtra("Hide", true);
               hideIntent.putExtras(pushIntent);
               this.context.sendBroadcast(hideIntent);
               return;
            }
         } catch (Exception e) {
            Logger.warn("APPCOMM",
                  "[AppCommunicationControl::showPushNotificationAlertDialog] PushMessages Task error: " + e.getMessage());
         }
      }
      // The confirm button marks a positive status id as opened, refreshes the unread count,
      // tracks the open and rebroadcasts the push as Switch_to_View, which the receiver in
      // subscribeBroadcasts turns into navigation. Cancel only tracks the dismissal.
      this.m_controlUser.showDialog(title, content, new AppUserControl.TwoButtonDialog.DialogButton(buttonText, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            if (MobileApplication.instance != null) {
               int id = messageStatusId;
               if (id > 0) {
                  NotiboxMessage message = new NotiboxMessage(messageStatusCreated, id, "", System.currentTimeMillis(),
                        IUserAccount.OutboxStatus.New.getId(), "");
                  MobileApplication.instance.paymentModule.updatePushMessage(message, IUserAccount.OutboxStatus.Opened);
                  MobileApplication.instance.paymentModule.getNrOfUnreadPushMessages(true);
               }
               MobileApplication.instance.getAppHelper()
                     .trackEvent(AppCommunicationControl.this.context.getResources().getString(R.string.AnalyticsCategories_Notifications),
                           AppCommunicationControl.this.context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyOpened),
                           AppCommunicationControl.this.context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                           1L);
               MobileApplication.instance.getAppHelper()
                     .logEvent(AppCommunicationControl.this.context.getResources().getString(R.string.FirebaseAnalyticsEvent_Notifications),
                           AppCommunicationControl.this.context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyOpened));
            }
            Intent intent = new Intent("MobibleVoipApplication_Broadcast_Switch_to_View");
            intent.putExtras(pushIntent);
            AppCommunicationControl.this.context.sendBroadcast(intent);
         }
      }), new AppUserControl.TwoButtonDialog.DialogButton(this.context.getResources().getString(R.string.Global_ButtonTextCancel),
            new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            MobileApplication application = MobileApplication.instance;
            if (application != null) {
               application.getAppHelper()
                     .trackEvent(AppCommunicationControl.this.context.getResources().getString(R.string.AnalyticsCategories_Notifications),
                           AppCommunicationControl.this.context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyIgnored),
                           AppCommunicationControl.this.context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                           1L);
               MobileApplication.instance.getAppHelper()
                     .logEvent(AppCommunicationControl.this.context.getResources().getString(R.string.FirebaseAnalyticsEvent_Notifications),
                           AppCommunicationControl.this.context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyIgnored));
            }
         }
      }));
   }

   /**
    * Charge-info results need no handling.
    */
   @Override
   public void IChargeInfoFailed(int systemReference) {
   }

   @Override
   public void IChargeInfoSuccess(int systemReference, long setupCharge, long tariff, int tariffInterval) {
   }

   /**
    * Clears the pending request and maps the result to a toast: one message for server or protocol
    * failures, one for blocked or limit cases, and specific ones for the label, geo-number,
    * destination and invalid-number cases. LowBalance calls handleLowBalance instead of showing a
    * toast; unlisted results show nothing.
    */
   @Override
   public void ILocalAccessResultError(int systemReference, ILocalAccess.ELocalAccessResult result, String description) {
      DebugLog.log(this,
            "ILocalAccessResultError - iSystemReference=%d, eLocalAccessResult=%s, sLocalAccessResultDescription=%s",
            systemReference, result.toString(), description);
      String message = null;
      this.pendingLocalAccessRecord = null;
      switch (result) {
         case ServiceNotAllowdForThisLabel:
            message = this.context.getResources().getString(R.string.AppCommunicationControl_ServiceNotAllowdForThisLabel);
            break;
         case AllGeoNumbersInUseForThisSource:
            message = this.context.getResources().getString(R.string.AppCommunicationControl_AllGeoNumbersInUseForThisSource);
            break;
         case GeoCallServerNotAvailable:
         case GeoCallServerRespTimeout:
         case LoginFailed:
         case QueryServerTimeout:
         case Unspecified:
         case DecodeError:
         case DecodeErrorFromQs:
         case EncodeErrorToQs:
         case MissingIE:
         case MissingMessageType:
         case NoQueryServerAvailable:
         case Unknown:
         case UnsupportedMessageType:
            message = this.context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
            break;
         case MaxFreeCallsReached:
         case MaxTariffReached:
         case NotFree:
         case Blocked:
         case ConditionRed:
            message = this.context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageBlocked);
            break;
         case DestinationNotSupported:
            message = this.context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageDestinationNotSupported);
            break;
         case GeoNumberNotRecognized:
         case InvalidNumber:
            message = this.context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageInvalidNumber);
            break;
         case NoGeoNumberForThisArea:
            message = this.context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageNoGeoNumber);
            break;
         case LowBalance:
            this.m_controlUser.handleLowBalance();
            break;
         default:
            break;
      }
      if (message != null) {
         this.m_controlUser.showToast(message, 1, 17);
      }
   }

   /**
    * Dials the local-access number returned by the engine through ACTION_CALL. Without CALL_PHONE
    * it requests the permission with code 7 on the current activity and returns, so the call is
    * not placed. It sets m_localAccessPending before dialing, so the next return to telephony
    * state 0 calls UpdateLocalAccessCall. Example: 0201234567 is dialed as tel:0201234567.
    */
   @Override
   public void ILocalAccessResultOk(int systemReference, String numberToUse) {
      DebugLog.log(this, "ILocalAccessResultOk - iSystemReference=%d, sLocalAccessNumberToUse=%s", systemReference, numberToUse);
      AppDiagnostics eventLog = AppDiagnostics.eventLog;
      AppDiagnostics.LogCategory category = AppDiagnostics.LogCategory.Phone;
      Locale locale = Locale.US;
      eventLog.log(category, String.format(locale, "Action call %s", numberToUse));
      this.pendingLocalAccessRecord = null;
      Intent intent = new Intent("android.intent.action.CALL");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setData(Uri.parse(String.format(locale, "tel:%s", numberToUse)));
      if (BaseActivity.canHandleIntent(this.context, intent)) {
         try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               if (this.context != null && ContextCompat.checkSelfPermission(this.context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                  Logger.warn("PERMISSION",
                        "[" + this.getClass().getName() + "] ILocalAccessResultOk() -> We've not been granted the CALL_PHONE permission");
                  ActivityCompat.requestPermissions(BaseActivity.current, new String[]{Manifest.permission.CALL_PHONE}, 7);
                  return;
               }
            }
            this.m_localAccessPending = true;
            this.context.startActivity(intent);
         } catch (ActivityNotFoundException e) {
            this.m_controlUser.showToast(this.context.getResources().getString(R.string.AppUserControl_StartCallFailed), 1, 0);
         }
      } else {
         this.m_controlUser.showToast(this.context.getResources().getString(R.string.AppUserControl_StartCallFailed), 0, 0);
      }
   }

   /**
    * Passes the P2P outcome to insertCallLog for the device call log.
    */
   @Override
   public void IP2PCallStatistics(IP2P.SessionType sessionType, String otherParty, String otherPartyName, IP2P.SessionResult result) {
      DebugLog.log(this, "IP2PCallStatistics - >>> sessionType=%s sOtherParty=%s, sOtherPartyName=%s eSessionResult=%s",
            sessionType.toString(), otherParty, otherPartyName, result.toString());
      AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, "IP2PCallStatistics");
      this.insertCallLog(sessionType, otherParty, otherPartyName, result);
   }

   /**
    * Shows any non-empty server information as a toast, plays the busy tone when it reads busy in
    * any case and the end tone otherwise, then feeds an ended event to the P2P state machine.
    * information must not be null, or compareTo throws.
    */
   @Override
   public void IP2PEndSession(int systemReference, IP2P.SessionType sessionType, String otherParty, IP2P.SessionResult result, String information) {
      DebugLog.log(this,
            "IP2PEnSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s eSessionResult=%s, sInformation=%s",
            systemReference, sessionType.toString(), otherParty, result.toString(), information);
      AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, "IP2PEndSession");
      if (information.compareTo("") != 0) {
         this.m_controlUser.showToast(information, 1, 17);
      }
      if (information.equalsIgnoreCase("busy")) {
         this.m_controlControlTones.playBusyTone();
      } else {
         this.m_controlControlTones.playEndTone();
      }
      this.m_p2pSessionRef = systemReference;
      this.onP2PEvent(new SessionEvent(sessionType, otherParty, information, P2PEventType.ended));
   }

   /**
    * A busy phone ends the new session at once with the busy result, and the state machine is not
    * touched. Otherwise the session is recorded as incoming and the machine starts ringing.
    */
   @Override
   public void IP2PIncommingSession(int systemReference, IP2P.SessionType sessionType, String otherParty, String otherPartyName, String information) {
      DebugLog.log(this,
            "IP2PIncommingSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sOtherPartyName=%s sInformation=%s",
            systemReference, sessionType.toString(), otherParty, otherPartyName, information);
      AppDiagnostics eventLog = AppDiagnostics.eventLog;
      AppDiagnostics.LogCategory category = AppDiagnostics.LogCategory.VCCB;
      eventLog.log(category, "IP2PIncommingSession");
      if (this.m_bPhoneBusy) {
         eventLog.log(category, "EndSession because Busy");
         DebugLog.log(this,
               "IP2PIncommingSession - ******###### Ending incoming session because phone is BUSY #####*****");
         CLock.getInstance().myLock();
         P2P.getInstance().EndSession(systemReference, IP2P.CallResult.callResultBusy, "Busy");
         CLock.getInstance().myUnlock();
      } else {
         this.setCallType(CallEventListener.CallType.P2PIncoming);
         this.m_p2pSessionRef = systemReference;
         this.m_IncomingNumber = otherParty;
         this.m_IncomingName = otherPartyName;
         this.onP2PEvent(new IncomingSessionEvent(sessionType, otherParty, otherPartyName, information, P2PEventType.incomming));
      }
   }

   /**
    * Moves a ringing session to connected and writes a call-log entry with type 2, as for VoIP
    * calls, with no name, charge or duration.
    */
   @Override
   public void IP2PSessionAccepted(int systemReference, IP2P.SessionType sessionType, String otherParty, String information) {
      DebugLog.log(this, "IP2PSessionAccepted - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s",
            systemReference, sessionType.toString(), otherParty, information);
      AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, "IP2PSessionAccepted");
      this.m_p2pSessionRef = systemReference;
      this.onP2PEvent(new SessionEvent(sessionType, otherParty, information, P2PEventType.accepted));
      this.m_CallLogWriter.insertCallLog(new Date(), 2, this.appIdentifier, otherParty, null, null, null);
   }

   /**
    * Alerting moves a dialing or waking session to ringing and starts the ringback tone; in other
    * states the event is broadcast but changes nothing.
    */
   @Override
   public void IP2PSessionAlerting(int systemReference, IP2P.SessionType sessionType, String otherParty, String information) {
      DebugLog.log(this, "IP2PSessionAlerting - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s",
            systemReference, sessionType.toString(), otherParty, information);
      AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, "IP2PSessionAlerting");
      this.m_p2pSessionRef = systemReference;
      this.onP2PEvent(new SessionEvent(sessionType, otherParty, information, P2PEventType.alterting));
   }

   /**
    * Plays the error tone, then sends an error event, which returns any active session to idle; in
    * idle it changes nothing.
    */
   @Override
   public void IP2PSessionError(int systemReference, IP2P.SessionType sessionType, String otherParty, int error, String errorString) {
      DebugLog.log(this,
            "IP2PSessionError - >>> iSystemReference=%d sessionType=%s sOtherParty=%s iError=%d, sErrorString=%s",
            systemReference, sessionType.toString(), otherParty, error, errorString);
      AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, "IP2PSessionError");
      this.m_controlControlTones.playErrorTone();
      this.m_p2pSessionRef = systemReference;
      this.onP2PEvent(new SessionEvent(sessionType, otherParty, errorString, P2PEventType.error));
   }

   /**
    * The information wakingupdevices, in any case, becomes a wake-up event. Anything else,
    * including null, becomes an info event, which the state machine ignores but still broadcasts.
    */
   @Override
   public void IP2PSessionServerInformation(int systemReference, IP2P.SessionType sessionType, String otherParty, String information) {
      DebugLog.log(this,
            "IP2PSessionServerInformation - >>> iSystemReference=%d, sessionType=%s, sOtherParty=%s, sInformation=%s",
            systemReference, sessionType.toString(), otherParty, information);
      AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, "IP2PSessionServerInformation");
      this.m_p2pSessionRef = systemReference;
      if (information != null && information.equalsIgnoreCase("wakingupdevices")) {
         this.onP2PEvent(new WakeupEvent(sessionType, otherParty));
      } else {
         this.onP2PEvent(new SessionEvent(sessionType, otherParty, information, P2PEventType.info));
      }
   }

   /**
    * Ends a callback call. It writes the call-log entry straight away, releases the Wi-Fi lock,
    * clears the callback reference and the current number, broadcasts the end cause and location,
    * and reports the cause to the user and analytics. BalanceTooLow calls handleLowBalance instead
    * of showing a popup; causes that reach the default branch get a header but no popup.
    */
   @Override
   public void IPhone2PhoneControlCallEnd(int systemReference, IPhone2PhoneControl.EndCause cause,
         IPhone2PhoneControl.EndLocation location) {
      DebugLog.log(this, "IPhone2PhoneControlCallEnd - iSystemReference=%d, endCause=%s, endLocation=%s", systemReference, cause,
            location);
      // If no number is current and the call never connected, no entry is made, and an entry
      // without a number is not written. The entry is cleared after use, as in processCallLog.
      this.prepareCallLog();
      CallLogWriter callLogWriter = this.m_CallLogWriter;
      CallLogEntry callLog = this.m_CallLog;
      if (callLog != null && !callLog.number.isEmpty()) {
         callLogWriter.insertCallLog(callLog.date, 2, this.appIdentifier, callLog.number, callLog.name, null, null);
      }
      this.m_CallLog = null;
      this.m_mediaController.releaseWifiLock();
      String message = null;
      // Clearing the reference lets a new callback start and lets isCallActive turn false once
      // nothing else is running.
      this.m_callBackRef = null;
      cause.getId();
      this.setCurrentCall("", null);
      this.setDuration(0);
      // Receivers get the end cause and location as ids.
      Intent intent = new Intent("solredor.MobileVoip.Phone2Phone.END");
      intent.putExtra("solredor.MobileVoip.Phone2Phone.ENDCAUSE", cause.getId());
      intent.putExtra("solredor.MobileVoip.Phone2Phone.ENDLOCATION", location.getId());
      this.context.sendBroadcast(intent);
      if (cause == IPhone2PhoneControl.EndCause.BalanceTooLow) {
         this.m_controlUser.handleLowBalance();
      } else {
         String header;
         switch (cause) {
            case Busy:
               header = ErrorServerInfo.getInstance()
                     .GetHeader(this.context.getResources().getString(R.string.CallActivity_CallEnded));
               message = ErrorServerInfo.getInstance()
                     .GetMediumText(this.context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
               break;
            case ExternalProtocolCause:
            case SystemFailure:
            case Unknown:
            case NotFound:
               header = ErrorServerInfo.getInstance()
                     .GetHeader(this.context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
               message = ErrorServerInfo.getInstance()
                     .GetMediumText(this.context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
               break;
            case NoAnswer:
               header = ErrorServerInfo.getInstance()
                     .GetHeader(this.context.getResources().getString(R.string.CallActivity_CallEnded));
               message = ErrorServerInfo.getInstance()
                     .GetMediumText(this.context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
               break;
            case Normal:
               header = ErrorServerInfo.getInstance()
                     .GetHeader(this.context.getResources().getString(R.string.CallActivity_CallEnded));
               message = ErrorServerInfo.getInstance()
                     .GetMediumText(this.context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal));
               break;
            case InvalidNumber:
               header = ErrorServerInfo.getInstance()
                     .GetHeader(this.context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
               message = ErrorServerInfo.getInstance()
                     .GetMediumText(this.context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
               break;
            case ServiceNotAllowdForThisLabel:
               header = ErrorServerInfo.getInstance()
                     .GetHeader(this.context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
               message = ErrorServerInfo.getInstance()
                     .GetMediumText(this.context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceNotAllowed));
               break;
            default:
               header = ErrorServerInfo.getInstance()
                     .GetHeader(this.context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
               break;
         }
         if (message != null) {
            this.m_controlUser.showPopupToast(header, message, 1, 17);
         }
      }
      // The analytics text is the enum name followed by its id in brackets.
      String endCauseText = cause.toString() + "(" + cause.getId() + ")";
      MobileApplication application = MobileApplication.instance;
      if (application != null) {
         application.getAppHelper()
               .trackEvent(this.context.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                     this.context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + endCauseText,
                     this.context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
         MobileApplication.instance.getAppHelper()
               .logEvent(this.context.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
                     this.context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + endCauseText);
      }
      this.stopActiveCall(ActiveCallFragment.class.getName());
   }

   /**
    * Rebroadcasts both legs of a callback call: number, state id and connected seconds for sides A
    * and B, plus setup charge, tariff and interval when that side has a charge. The CHARGEVALID
    * extras tell receivers whether the charge extras are present.
    */
   @Override
   public void IPhone2PhoneControlCallUpdate(int systemReference, IPhone2PhoneControl.CallInformation information) {
      Intent intent = new Intent("solredor.MobileVoip.Phone2Phone.UPDATE");
      intent.putExtra("solredor.MobileVoip.Phone2Phone.ANR", information.ASideInfo.Nr);
      intent.putExtra("solredor.MobileVoip.Phone2Phone.ASTATE", information.ASideInfo.State.getId());
      intent.putExtra("solredor.MobileVoip.Phone2Phone.ACONNECTEDSECS", information.ASideInfo.ConnectedSecs);
      if (information.ASideInfo.Charge != null) {
         intent.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", true);
         intent.putExtra("solredor.MobileVoip.Phone2Phone.ASETUP", information.ASideInfo.Charge.SetupCharge);
         intent.putExtra("solredor.MobileVoip.Phone2Phone.ATARIF", information.ASideInfo.Charge.Tariff);
         intent.putExtra("solredor.MobileVoip.Phone2Phone.AINTERVAL", information.ASideInfo.Charge.Interval);
      } else {
         intent.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", false);
      }
      intent.putExtra("solredor.MobileVoip.Phone2Phone.BNR", information.BSideInfo.Nr);
      intent.putExtra("solredor.MobileVoip.Phone2Phone.BSTATE", information.BSideInfo.State.getId());
      intent.putExtra("solredor.MobileVoip.Phone2Phone.BCONNECTEDSECS", information.BSideInfo.ConnectedSecs);
      if (information.BSideInfo.Charge != null) {
         intent.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", true);
         intent.putExtra("solredor.MobileVoip.Phone2Phone.BSETUP", information.BSideInfo.Charge.SetupCharge);
         intent.putExtra("solredor.MobileVoip.Phone2Phone.BTARIF", information.BSideInfo.Charge.Tariff);
         intent.putExtra("solredor.MobileVoip.Phone2Phone.BINTERVAL", information.BSideInfo.Charge.Interval);
      } else {
         intent.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", false);
      }
      this.context.sendBroadcast(intent);
   }

   /**
    * Marks the stored message as a response success or failure. A failed result also triggers the
    * low-balance handling for BalanceTooLow, or a generic error dialog for any other failure.
    */
   @Override
   public void ISmsResult(int systemReference, ISms.SmsResult result, String resultString) {
      DebugLog.log(this, "ISmsResult - iSystemReference=%d, smsResult=%s sOptionsResultString=%s", systemReference, result.toString(),
            resultString);
      AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB,
            String.format(Locale.US, "Sms result: %s", result.toString()));
      // Only sends that were accepted (eNoError) were stored, so a result for any other reference
      // finds no message and is dropped.
      SmsStorage.SmsMessage message = (SmsStorage.SmsMessage)this.m_sms.remove(Integer.valueOf(systemReference));
      if (message == null) {
         DebugLog.log(this, "ISmsResult - no sent message for iSystemReference=%d", systemReference);
         return;
      }
      if (result == ISms.SmsResult.Success) {
         message.resultType = SmsStorage.SmsMessage.ResultType.sendResponseSuccess;
         this.m_CallSession.updateSmsResult(message);
      } else {
         message.resultType = SmsStorage.SmsMessage.ResultType.sendResponseFailed;
         this.m_CallSession.updateSmsResult(message);
         if (result == ISms.SmsResult.BalanceTooLow) {
            this.m_controlUser.handleLowBalance();
         } else {
            this.m_controlUser.showDialog(ErrorServerInfo.getInstance()
                  .GetHeader(this.context.getResources().getString(R.string.VCCBError_title)),
                  ErrorServerInfo.getInstance()
                  .GetMediumText(this.context.getResources().getString(R.string.VCCBError_default)),
                  new AppUserControl.TwoButtonDialog.DialogButton(this.context.getResources().getString(R.string.close), null), null);
         }
      }
   }

   /**
    * Dials number as an ordinary phone call to verify the SIM number. Without CALL_PHONE it
    * requests the permission with code 7 and returns. It sets m_autoVerifying and the number
    * before dialing, so the telephony listener can request verification when the phone returns to
    * state 0.
    */
   public void startAutoVerificationCall(String number) {
      Intent intent = new Intent("android.intent.action.CALL");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setData(Uri.parse(String.format(Locale.US, "tel:%s", number)));
      if (BaseActivity.canHandleIntent(this.context, intent)) {
         try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
               if (this.context != null && ContextCompat.checkSelfPermission(this.context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                  Logger.warn("PERMISSION",
                        "[" + this.getClass().getName() + "] startAutoVerify() -> We've not been granted the CALL_PHONE permission");
                  ActivityCompat.requestPermissions(BaseActivity.current, new String[]{Manifest.permission.CALL_PHONE}, 7);
                  return;
               }
            }
            Logger.info("APPCOMCTRL", "[StartAutoVerificationCall] Start Call, using " + number + " to verify SIM number");
            // The end of this call is seen by the call-state listener, as for startCall.
            this.startPhoneListener();
            this.m_autoVerifying = true;
            this.m_autoVerifyNumber = number;
            this.context.startActivity(intent);
         } catch (ActivityNotFoundException e) {
            this.m_controlUser.showToast(this.context.getResources().getString(R.string.AppUserControl_StartCallFailed), 1, 0);
         }
      } else {
         this.m_controlUser.showToast(this.context.getResources().getString(R.string.AppUserControl_StartCallFailed), 0, 0);
      }
   }

   /**
    * Starts an outgoing VoIP call while holding CLock. It returns false when the account may not
    * call, calls are blocked or any call is active. On a zero result it stores the engine
    * reference, sets type VoIPOut and state Dialing and posts the notification; a failure shows
    * the blocked-state toast.
    */
   public boolean startCall(String number, String name, BaseActivity activity) {
      this.startPhoneListener();
      CLock.getInstance().myLock();
      currentActivity = activity;
      try {
         if (!this.m_controlUser.canPerformAction(AccountView.AccountAction.CallVoip)) {
            return false;
         }
         if (this.callBlocked) {
            this.m_controlUser.showToast(this.context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), 1, 17);
            return false;
         }
         // isCallActive also counts a P2P session or a callback call, so any active call blocks a
         // new VoIP call.
         if (this.isCallActive()) {
            this.m_controlUser.showToast(this.context.getResources().getString(R.string.AppCommunicationControl_StartCallInProgress), 1, 17);
            AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.P2P, "Call block - already calling");
            return false;
         }
         this.setCurrentCall(number, name);
         int[] reference = new int[1];
         // The call id is generated before the Call Requested statistics message, so that message
         // already carries the new id.
         this.generateCallId();
         CLock.getInstance().myLock();
         this.sendKvdmLogging("", 0, "Call", "Call Requested", "Start Call requested");
         CLock.getInstance().myUnlock();
         int result = CallControl.getInstance().StartCall(reference, number);
         if (result == 0) {
            this.m_callSystemRef = reference[0];
            this.setCallType(CallEventListener.CallType.VoIPOut);
            this.setCallState(CallEventListener.CallState.Dialing);
            this.createActiveCallNotification(this.context, this.m_currentNumber, null);
            Logger.info("MobileVOIP", "Notification sent!");
         } else {
            this.m_controlUser.showToast(this.context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), 1, 17);
            String error = String.format(Locale.US, "StartCall - FAILED with errorcode{%d}", Integer.valueOf(result));
            DebugLog.log(this, error);
            Logger.warn("VPO", error);
         }
      } finally {
         CLock.getInstance().myUnlock();
      }
      return true;
   }

   /**
    * Shows the caller-ID picker and, once an ID is chosen, starts a callback call with it through
    * the current or last activity.
    */
   public void selectCallerIdAndCallBack(Context context, String number, String name) {
      this.showCallerIdPicker(this.m_controlUser.getCallerIds(), new CallerIdSelectedListener() {
         @Override
         public void onSelected(String callerId, boolean unused) {
            BaseActivity activity = BaseActivity.current;
            if (activity == null) {
               activity = BaseActivity.lastActivity;
            }
            if (activity != null) {
               activity.startCallWithCallback(R.id.fab_call_back_type, number, name, callerId);
            }
         }
      }, context.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdMessage),
            context.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdAction), context,
            context.getResources().getString(R.string.AppCommunicationControl_ToNumberSameAsFromNumber));
   }

   /**
    * With at least one caller ID, lists them with an extra Not listed entry: picking a real ID
    * calls the listener, and picking Not listed shows the hint dialog with Add now and Later. A
    * null or empty list shows that hint directly. Add now always broadcasts CALLERID_REQUESTED.
    */
   void showCallerIdPicker(ArrayList callerIds, CallerIdSelectedListener listener, String noCallerIdMessage, String title,
         Context context, String sameNumberMessage) {
      if (callerIds != null && callerIds.size() > 0) {
         if (callerIds.size() == 0) {
            this.m_controlUser.showDialog(this.context.getResources().getString(R.string.AppCommunicationControl_hintToNumberSameAsFromNumber),
                  sameNumberMessage,
                  new AppUserControl.TwoButtonDialog.DialogButton(this.context.getResources().getString(R.string.Global_ButtonTextAddNow),
                        new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                        AppCommunicationControl.this.context.sendBroadcast(intent);
                     }
                  }), new AppUserControl.TwoButtonDialog.DialogButton(this.context.getResources().getString(R.string.Global_ButtonTextLater), null));
         } else {
            // Not listed is appended to the list that was passed in, so that list object grows by
            // one entry on each call.
            callerIds.add("Not listed");
            String[] items = new String[callerIds.size()];
            callerIds.toArray(items);
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
            builder.setTitle(title);
            builder.setItems(items, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  // The last entry is "Not listed"
                  if (which < items.length - 1) {
                     if (listener != null) {
                        listener.onSelected(items[which], false);
                     }
                  } else {
                     AppCommunicationControl.this.m_controlUser.showDialog(AppCommunicationControl.this.context.getResources()
                           .getString(R.string.Global_DialogTitleHint), noCallerIdMessage,
                           new AppUserControl.TwoButtonDialog.DialogButton(AppCommunicationControl.this.context.getResources()
                                 .getString(R.string.Global_ButtonTextAddNow),
                                 new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                 Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                 AppCommunicationControl.this.context.sendBroadcast(intent);
                              }
                           }), new AppUserControl.TwoButtonDialog.DialogButton(AppCommunicationControl.this.context.getResources()
                                 .getString(R.string.Global_ButtonTextLater), null));
                  }
               }
            });
            builder.create().show();
         }
      } else {
         this.m_controlUser.showDialog(this.context.getResources().getString(R.string.Global_DialogTitleHint), noCallerIdMessage,
               new AppUserControl.TwoButtonDialog.DialogButton(this.context.getResources().getString(R.string.Global_ButtonTextAddNow),
                     new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                     AppCommunicationControl.this.context.sendBroadcast(intent);
                  }
               }), new AppUserControl.TwoButtonDialog.DialogButton(this.context.getResources().getString(R.string.Global_ButtonTextLater), null));
      }
   }

   /**
    * Starts the local-access flow only when the account allows LocalAccess; otherwise nothing
    * happens.
    */
   public void startLocalAccess(Context context, String phoneNumber, String name) {
      if (this.m_controlUser.canPerformAction(AccountView.AccountAction.LocalAccess)) {
         this.startLocalAccessFlow(context, phoneNumber, name);
      }
   }

   /**
    * Requests a local-access number for number, passing the SIM country code and the operator
    * code. The outcome arrives later in ILocalAccessResultOk or ILocalAccessResultError; a zero
    * return only means the request was accepted, and its reference is kept so the next request
    * cancels it.
    */
   public void startLocalAccessCall(String number) {
      // The phone listener reports the end of the local access call; as in startCall, it is
      // started here in case READ_PHONE_STATE was granted after the constructor ran.
      this.startPhoneListener();
      CLock.getInstance().myLock();
      try {
         if (this.pendingLocalAccessRecord != null) {
            LocalAccess.getInstance().CancelRequest(this.pendingLocalAccessRecord);
            this.pendingLocalAccessRecord = null;
         }
         if (this.m_controlUser.canPerformAction(AccountView.AccountAction.LocalAccess)) {
            int operatorCode = this.m_CallSession.getMobileOperatorCode();
            // An operator code of -1 is refreshed from the SIM once and read again; if it is still
            // -1, it is sent as is.
            if (operatorCode == -1) {
               this.storeSimOperatorCode();
               operatorCode = this.m_CallSession.getMobileOperatorCode();
            }
            int countryCode = this.m_CallSession.getMobileCountryCodeSim();
            AppDiagnostics eventLog = AppDiagnostics.eventLog;
            AppDiagnostics.LogCategory category = AppDiagnostics.LogCategory.User;
            Locale locale = Locale.US;
            eventLog.log(category, String.format(locale, "LocalAccess to %s (%d)", number, Integer.valueOf(countryCode)));
            int[] reference = new int[1];
            int result = LocalAccess.getInstance().RequestLocalAccessNumber(reference, number, countryCode, operatorCode);
            // Nonzero results: 9001 shows a dialog naming the number, while 9000 and every other
            // code show the same failure toast.
            if (result != 0) {
               if (result != 9000) {
                  if (result != 9001) {
                     this.m_controlUser.showToast(this.context.getResources()
                           .getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed), 1, 17);
                  } else {
                     this.m_controlUser.showDialog(this.context.getResources()
                           .getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogTitle),
                           String.format(locale,
                                 this.context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogMessage),
                                 number),
                           new AppUserControl.TwoButtonDialog.DialogButton(this.context.getResources().getString(R.string.Global_ButtonTextOk), null), null);
                  }
               } else {
                  this.m_controlUser.showToast(this.context.getResources()
                        .getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed), 1, 17);
               }
            } else {
               this.pendingLocalAccessRecord = reference[0];
            }
         }
      } finally {
         CLock.getInstance().myUnlock();
      }
   }

   /**
    * Called by both telephony listeners when the state becomes 2. It stops the VoIP call when its
    * state is anything but Idle, Ended included, and ends a non-idle P2P session with Phone off
    * hook. A running callback call is left alone.
    */
   protected void stopAnyCalls() {
      Logger.info("APPCOM", "[" + this.getClass().getName() + "] stopAnyCalls() > state: " + this.getCurrentCallState());
      if (this.getCurrentCallState() != CallEventListener.CallState.Idle) {
         this.stopCall();
      }
      if (this.getP2PState() != CallEventListener.P2PState.idle) {
         this.endSession("Phone off hook");
      }
   }

   /**
    * Starts a callback call between the two numbers while holding CLock. It refuses without the
    * CallBack right, while calls are blocked or while another callback runs. On success the
    * reference is kept until endPhone2PhoneCall or the end report clears it, and the callback
    * notification is posted. A failure shows the support code; for example, result 17 is formatted
    * into the message.
    */
   public void startPhone2PhoneCall(String localNumber, String remoteNumber) {
      CLock.getInstance().myLock();
      try {
         if (!this.m_controlUser.canPerformAction(AccountView.AccountAction.CallBack)) {
            return;
         }
         if (this.callBlocked) {
            this.m_controlUser.showToast(this.context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), 1, 17);
            return;
         }
         if (this.m_callBackRef != null) {
            this.m_controlUser.showToast(this.context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), 1, 17);
            return;
         }
         int[] reference = new int[1];
         int result = Phone2PhoneControl.getInstance().StartCall(reference, localNumber, remoteNumber);
         if (result == 0) {
            this.m_callBackRef = reference[0];
            this.createCallBackNotification(this.context, localNumber, remoteNumber, null);
         } else {
            this.m_controlUser.showToast(String.format(Locale.US,
                  this.context.getResources().getString(R.string.AppCommunicationControl_StartCallFailedSupportCode),
                  Integer.valueOf(result)), 1, 17);
         }
      } finally {
         CLock.getInstance().myUnlock();
      }
   }

   /**
    * Returns true whenever the account has the CallBack right, even when startCallBackIfDifferent
    * starts nothing or the engine refuses. The current number and name are set in either case.
    */
   public boolean startCallBack(Context context, String number, String name, String ownNumber) {
      boolean started;
      if (this.m_controlUser.canPerformAction(AccountView.AccountAction.CallBack)) {
         this.setCurrentCall(number, name);
         this.startCallBackIfDifferent(context, number, ownNumber);
         started = true;
      } else {
         started = false;
      }
      return started;
   }

   /**
    * Also persisted, so setControls restores the flag on the next start.
    */
   public void setCallerIdWarned(boolean warned) {
      this.m_callerIdWarned = warned;
      this.m_controlStorage.setGeneralBool("calleridwarned", warned);
   }

   /**
    * Registers the telephony listener once: on the main executor from SDK S, or with listen mask
    * 32 below it. Without READ_PHONE_STATE nothing is registered and m_phoneListening stays false,
    * so a later call tries again. Exceptions are logged, not thrown.
    */
   public void startPhoneListener() {
      try {
         if (!this.m_phoneListening) {
            TelephonyManager telephonyManager = (TelephonyManager)this.context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                  Logger.info("CALLSTATE]", "[startPhoneListener] -> registerTelephonyCallback: " + this.telephonyCallback);
                  telephonyManager.registerTelephonyCallback(this.context.getMainExecutor(), this.telephonyCallback);
               } else {
                  telephonyManager.listen(this.phoneStateListener, 32);
               }
               this.m_phoneListening = true;
            }
         }
      } catch (Exception e) {
         Logger.exception("MobileVoip", "", e);
      }
   }

   /**
    * Returns true when a dialog was shown and the caller should not place the call yet. Callmi
    * apps are never warned and the warning is marked done. A caller ID that is set returns false.
    * Without the Allowed preference the anonymous-call dialog appears on every attempt. Otherwise,
    * when the caller_id feature is on and the warning was not yet given, it is given once; Later
    * broadcasts START_CALL_NO_CALLERID, which subscribeBroadcasts turns back into a call.
    */
   public boolean showMissingCallerIdDialog(int callType, String phoneNumber, String contactName) {
      CLock.getInstance().myLock();
      String callerId = this.m_controlUser.getCallerId();
      CLock.getInstance().myUnlock();
      if (this.m_controlUser.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi) {
         this.setCallerIdWarned(true);
         return false;
      }
      if (callerId != null && !callerId.equals("")) {
         return false;
      }
      SharedPreferences preferences = this.mPreferences;
      if (preferences != null && !preferences.getBoolean("Allowed", false)) {
         if (callerId != null && !callerId.isEmpty()) {
            return false;
         }
         this.m_controlUser.showDialog(this.context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
               this.context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCallAnonymous),
               new AppUserControl.TwoButtonDialog.DialogButton(this.context.getResources().getString(R.string.Global_ButtonTextSelectNow),
                     new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                     AppCommunicationControl.this.context.sendBroadcast(intent);
                  }
               }), new AppUserControl.TwoButtonDialog.DialogButton(this.context.getResources().getString(R.string.Global_ButtonTextCancel),
                     new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                  }
               }));
         return true;
      }
      if (MobileApplication.instance.notificationSettings.isEnabled(FeatureFlags.FeatureId.caller_id) && (callerId == null || callerId.contentEquals("")) && !this.m_callerIdWarned) {
         this.setCallerIdWarned(true);
         CLock.getInstance().myLock();
         try {
            this.m_controlUser.showDialog(this.context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
                  this.context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCall),
                  new AppUserControl.TwoButtonDialog.DialogButton(this.context.getResources().getString(R.string.Global_ButtonTextSelectNow),
                        new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                        AppCommunicationControl.this.context.sendBroadcast(intent);
                     }
                  }), new AppUserControl.TwoButtonDialog.DialogButton(this.context.getResources().getString(R.string.Global_ButtonTextLater),
                        new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID");
                        intent.putExtra("CallType", callType);
                        intent.putExtra("PhoneNumber", phoneNumber);
                        intent.putExtra("ContactName", contactName);
                        AppCommunicationControl.this.context.sendBroadcast(intent);
                     }
                  }));
         } finally {
            CLock.getInstance().myUnlock();
         }
         return true;
      }
      return false;
   }

   /**
    * Updates the state and broadcasts it; Ringing keeps the app marked active.
    */
   @Override
   public void Ringing(int systemReference) {
      DebugLog.log(this, "Ringing - iSystemReference=%d", systemReference);
      AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB, "Call ringing");
      this.setCallState(CallEventListener.CallState.Ringing);
   }

   /**
    * Ends the VoIP call at the user's request while holding CLock. Ended is set first, so the end
    * work in setCurrentCallState runs. The engine is then asked to end the call, and the pending
    * entry is created while the number is still set. Only a zero result clears the number, moves
    * to Idle, releases the Wi-Fi lock and plays the end tone; either way the call log is written
    * last.
    */
   public void stopCall() {
      Logger.info("APPCOM", "[" + this.getClass().getName() + "] > StopCall()");
      CLock.getInstance().myLock();
      try {
         AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VoipOut, "User ends call");
         this.setCallState(CallEventListener.CallState.Ended);
         int result = CallControl.getInstance().EndCall(this.m_callSystemRef);
         this.m_chargeText = "";
         this.prepareCallLog();
         if (result == 0) {
            this.setCurrentCall("", null);
            this.setDuration(0);
            this.setCallState(CallEventListener.CallState.Idle);
            this.m_mediaController.releaseWifiLock();
            this.m_controlControlTones.playEndTone();
            MobileApplication.instance.getAppHelper()
                  .logEvent(this.context.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
                        this.context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal));
         } else {
            Logger.warn("VPO", "StopCall failed, result=" + result);
         }
         Logger.info("APPCOM", "[" + this.getClass().getName() + "] > StopCall() -> waitForCharge()");
         this.waitForCharge();
      } finally {
         CLock.getInstance().myUnlock();
      }
   }

   /**
    * Ends the callback call, then refreshes the call screen for it.
    */
   public void stopCallBack() {
      this.endPhone2PhoneCall();
      this.stopActiveCall(ActiveCallFragment.class.getName());
   }

   /**
    * With a valid total, writes the pending entry with the charge and duration, then asks for an
    * app review when durationMs exceeds 30 and the rating settings hold a rating above zero. An
    * invalid total writes nothing and leaves any pending entry for waitForCharge.
    */
   @Override
   public void TotalCharge(int systemReference, boolean validTotalCharge, long chargeMicroCents, int durationMs) {
      DebugLog.log(this, "TotalCharge - iSystemReference=%d, bValidTotalCharge=%s, lChargeMicroCents=%d, iDurationMs=%d",
            systemReference, validTotalCharge ? "true" : "false", chargeMicroCents, durationMs);
      AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VCCB,
            String.format(Locale.US, "TotalCharge - %d mc %d ms", Long.valueOf(chargeMicroCents), Integer.valueOf(durationMs)));
      // Example: durationMs 65432 is written as 65 seconds, since integer division drops the
      // remainder.
      if (validTotalCharge) {
         // The call log stores the duration in seconds.
         this.processPostponedCallLog(chargeMicroCents, durationMs / 1000);
         AppUserControl.RatingSettings ratingSettings = this.m_controlUser.getRatingSettings();
         if (durationMs > 30 && ratingSettings != null) {
            Float rating = ratingSettings.rating;
            if (rating != null && rating.floatValue() > 0.0) {
               this.requestAppReview();
            }
         }
      }
   }

   /**
    * Tells the engine the audio device stopped and resets the call straight to Idle, skipping
    * Ended. From an active state this still triggers the end work in setCurrentCallState.
    */
   public void audioDeviceStopped(String error) {
      Logger.info("APPCOM", "[" + this.getClass().getName() + "] > AudioDeviceStopped() -> error: " + error);
      CLock.getInstance().myLock();
      try {
         AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.VoipOut, "Audio Device stoppped, error: " + error);
         CallControl.getInstance().AudioDeviceStopped(this.m_callSystemRef, error);
         this.m_chargeText = "";
         this.setCurrentCall("", null);
         this.setDuration(0);
         this.setCallState(CallEventListener.CallState.Idle);
         this.m_mediaController.releaseWifiLock();
         this.m_controlControlTones.playEndTone();
         Logger.info("APPCOM", "[" + this.getClass().getName() + "] AudioDeviceStopped() > waitForCharge()");
         // No prepareCallLog here, so only an entry made earlier is written.
         this.waitForCharge();
      } finally {
         CLock.getInstance().myUnlock();
      }
   }

   /**
    * Does nothing when no callback is running. Otherwise it ends the callback in the engine,
    * releases the Wi-Fi lock and clears the reference, so isCallActive and startPhone2PhoneCall no
    * longer see a callback.
    */
   public void endPhone2PhoneCall() {
      CLock.getInstance().myLock();
      try {
         if (this.m_callBackRef == null) {
            return;
         }
         // The number stays for the engine's end report, which writes the call log and clears it.
         this.setDuration(0);
         Phone2PhoneControl.getInstance().EndCall(this.m_callBackRef);
         this.m_mediaController.releaseWifiLock();
         this.m_callBackRef = null;
      } finally {
         CLock.getInstance().myUnlock();
      }
   }

   /**
    * Ends the current P2P session with the given information. Only a zero result plays the end
    * tone and sends an end event, which returns the state machine to idle; a failure is logged and
    * the state is kept. Returns the engine's result.
    */
   public int endSession(String information) {
      AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.P2P, "EndSession");
      CLock.getInstance().myLock();
      int result = P2P.getInstance().EndSession(this.m_p2pSessionRef, information);
      CLock.getInstance().myUnlock();
      DebugLog.log(this, "EndSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", this.m_p2pSessionRef, information, result);
      if (result == 0) {
         this.m_controlControlTones.playEndTone();
         this.onP2PEvent(new EndEvent(information));
      } else {
         Logger.warn("P2P", "EndSession failed, result=" + result);
      }
      return result;
   }

   /**
    * An empty number marks that no call is current. prepareCallLog reads these values, so they
    * must be cleared only after it has run.
    */
   @Override
   public void setCurrentCall(String number, String name) {
      this.m_currentNumber = number;
      this.m_currentName = name;
   }

   /**
    * Divides the tariff by one million, formats it with three to seven decimals and puts it, with
    * the currency symbol, into the FormatCharge resource. Example: 12345 gives 0.012345 and
    * 2000000 gives 2.000. DecimalFormat uses the default locale, so the separator may be a comma.
    */
   public String formatCharge(long tariff, int tariffInterval) {
      String currencySymbol = this.getCurrencySymbol();
      NumberFormat format = new DecimalFormat("0.000####");
      return String.format(Locale.US,
            this.context.getResources().getString(R.string.AppCommunicationControl_FormatCharge), currencySymbol,
            format.format(tariff / 1E06));
   }

   /**
    * Currency symbol, a space, then the setup charge divided by one million with at least three
    * decimals. Example: 250000 for a euro account gives € 0.250.
    */
   public String formatSetupCharge(long setupCharge) {
      return this.getCurrencySymbol() + " " + new DecimalFormat("0.000####").format(setupCharge / 1E06);
   }

   @Override
   public void setCallBlocked(boolean blocked) {
      this.callBlocked = blocked;
   }

   /**
    * Looks up the country for the call's ISO code in storage; returns Unknown when storage has no
    * match.
    */
   public String getCallCountry() {
      CLock.getInstance().myLock();
      int isoCode = LocalAccess.getInstance().GetCallIsoCountryCode();
      CLock.getInstance().myUnlock();
      AppSettingsStore.Country country = this.m_controlStorage.getCountryByIso(isoCode);
      if (country == null) {
         return "Unknown";
      }
      return country.name;
   }

   public Date getCallStartTime() {
      return this.m_CallStartTime;
   }

   public CallEventListener.CallState getCallState() {
      return this.getCurrentCallState();
   }

   public CallEventListener.CallType getCallType() {
      return this.m_CallType;
   }

   public CallEventListener.CallState getCurrentCallState() {
      return this.m_CallState;
   }

   /**
    * A user-state change while a P2P session is not idle sends a reset event, which returns
    * incoming, connected, dialing, waking and ringing sessions to idle.
    */
   @Override
   public void onUserStateChanged() {
      if (this.m_p2pState != CallEventListener.P2PState.idle) {
         this.onP2PEvent(new ResetEvent("CurrentUserState is changed. Resetting P2P statemachine"));
      }
   }

   public String getChargeText() {
      return this.m_chargeText;
   }

   /**
    * Read under CLock, like the setter.
    */
   public String getOwnNumber() {
      CLock.getInstance().myLock();
      String number = LocalAccess.getInstance().GetOwnNumber();
      CLock.getInstance().myUnlock();
      return number;
   }

   public String getSetupChargeText() {
      return this.m_setupChargeText;
   }

   /**
    * Returns null when no callback is running; otherwise returns the engine's current information
    * for it, read under CLock.
    */
   public IPhone2PhoneControl.CallInformation getPhone2PhoneInformation() {
      CLock.getInstance().myLock();
      try {
         if (this.m_callBackRef == null) {
            return null;
         }
         return Phone2PhoneControl.getInstance().GetInformation(this.m_callBackRef);
      } finally {
         CLock.getInstance().myUnlock();
      }
   }

   /**
    * Read under the same lock that onP2PEvent holds while it changes the state.
    */
   public CallEventListener.P2PState getP2PState() {
      synchronized (this.m_p2pStateLock) {
         return this.m_p2pState;
      }
   }

   public int getDuration() {
      return this.m_duration;
   }

   /**
    * Applies the proxy, DNS and client-setting lists from a silent push to VtpProxies; empty or
    * missing lists are skipped, and other view types are ignored. A missing or non-numeric
    * ViewType makes parseInt throw, and the catch path only logs.
    */
   public void handleSilentPushNotification(Intent intent) {
      String viewType = intent.getStringExtra("ViewType");
      try {
         // View type 50 carries proxy, DNS and client settings updates
         if (Integer.parseInt(viewType) == 50) {
            ArrayList proxies = intent.getParcelableArrayListExtra("proxies");
            ArrayList dnsEntries = intent.getParcelableArrayListExtra("dns");
            ArrayList settings = intent.getParcelableArrayListExtra("settings");
            if (proxies != null && proxies.size() > 0) {
               // The typed toArray needs every element to be a Proxy, or it throws
               // ArrayStoreException, which lands in the catch below.
               VtpProxies.getInstance().AddProxies((Proxy[])proxies.toArray(new Proxy[proxies.size()]));
            }
            if (dnsEntries != null && dnsEntries.size() > 0) {
               VtpProxies.getInstance().AddWellKnownHosts((Dns[])dnsEntries.toArray(new Dns[dnsEntries.size()]));
            }
            if (settings != null && settings.size() > 0) {
               VtpProxies.getInstance().SetClientSettings((Setting[])settings.toArray(new Setting[settings.size()]));
            }
         }
      } catch (Exception e) {
         Logger.info("SILENT_PUSH",
               "[AppCommunicationControl::handleSilentPushNotification] missing viewType: " + viewType);
         // The catch path logs each proxy's address, name and port without applying anything.
         ArrayList proxies = intent.getParcelableArrayListExtra("proxies");
         if (proxies != null) {
            for (Proxy proxy : (ArrayList<Proxy>)proxies) {
               Logger.info("SILENT_PUSH",
                     "[AppCommunicationControl::handleSilentPushNotification] proxy => address: "
                     + proxy.getIPAddress() + ", name: " + proxy.getServiceName() + ", port: " + proxy.getPort());
            }
         }
      }
   }

   /**
    * Looks up the country for the SIM's ISO code in storage; returns Unknown when storage has no
    * match.
    */
   public String getSimCountry() {
      CLock.getInstance().myLock();
      int isoCode = LocalAccess.getInstance().GetSIMIsoCountryCode();
      CLock.getInstance().myUnlock();
      AppSettingsStore.Country country = this.m_controlStorage.getCountryByIso(isoCode);
      if (country == null) {
         return "Unknown";
      }
      return country.name;
   }

   public String getCurrentName() {
      return this.m_currentName;
   }

   public String getCurrentNumber() {
      return this.m_currentNumber;
   }

   /**
    * Returns the disruption timer, or null when none is configured.
    */
   public CallEventListener.UdpDisruption getUdpDisruption() {
      CLock.getInstance().myLock();
      try {
         return this.udpDisruptionTimer;
      } finally {
         CLock.getInstance().myUnlock();
      }
   }

   /**
    * True when a P2P session is not idle, the VoIP call is in a state other than Idle or Ended, or
    * a callback reference is held. Example: P2P idle, call Ended and no callback gives false.
    */
   public boolean isCallActive() {
      if (this.m_p2pState == CallEventListener.P2PState.idle) {
         CallEventListener.CallState state = this.m_CallState;
         if ((state == CallEventListener.CallState.Idle || state == CallEventListener.CallState.Ended) && this.m_callBackRef == null) {
            return false;
         }
      }
      return true;
   }

   /**
    * DTMF goes to the VoIP call whose reference startCall stored.
    */
   public void sendDtmf(String dtmf) {
      DebugLog.log(this, "SendDTMF - sDtmf=%s", dtmf);
      CLock.getInstance().myLock();
      CallControl.getInstance().SendDtmf(this.m_callSystemRef, dtmf);
      CLock.getInstance().myUnlock();
   }

   /**
    * Ends everything while holding CLock: a non-idle P2P session with Exit, a VoIP call that is
    * neither Idle nor Ended, and a running callback call.
    */
   @Override
   public void abortAllCalls() {
      Logger.info("APPCOM", "[" + this.getClass().getName() + "] AbortAllCalls() > state: " + this.m_CallState);
      CLock.getInstance().myLock();
      try {
         if (this.m_p2pState != CallEventListener.P2PState.idle) {
            this.endSession("Exit");
         }
         CallEventListener.CallState state = this.m_CallState;
         if (state != CallEventListener.CallState.Idle && state != CallEventListener.CallState.Ended) {
            this.stopCall();
         }
         if (this.m_callBackRef != null) {
            this.endPhone2PhoneCall();
         }
      } finally {
         CLock.getInstance().myUnlock();
      }
   }

   /**
    * Advances the P2P state machine and broadcasts every event, even one ignored in the current
    * state, with the old and new state ids, the call type and the event's extras. Events not
    * listed for a state leave it unchanged. The method is synchronized and also holds
    * m_p2pStateLock.
    */
   public synchronized void onP2PEvent(P2PEvent event) {
      synchronized (this.m_p2pStateLock) {
         DebugLog.log(this, "onP2PEvent - p2pEvent=%s while mP2PState=%s", event, this.m_p2pState);
         CallEventListener.P2PState previousState = this.m_p2pState;
         switch (previousState) {
            // From idle, an incoming session takes the Wi-Fi lock and starts the ringtone; a start
            // event takes the lock and dials.
            case idle:
               switch (event.getType()) {
                  case incomming:
                     this.m_mediaController.acquireWifiLock();
                     this.m_controlControlTones.startRingtone();
                     this.m_p2pState = CallEventListener.P2PState.incomming;
                     break;
                  case start:
                     this.m_mediaController.acquireWifiLock();
                     this.m_p2pState = CallEventListener.P2PState.dialing;
                     break;
                  default:
                     break;
               }
               break;
            // While incoming, reject, error, ended or reset release the lock, the foreground
            // notification and the ringtone; accept silences the ringtone and connects.
            case incomming:
               switch (event.getType()) {
                  case reject:
                  case error:
                  case ended:
                  case reset:
                     this.m_mediaController.releaseWifiLock();
                     this.stopForegroundNotification();
                     this.m_controlControlTones.stopRingtone();
                     this.m_p2pState = CallEventListener.P2PState.idle;
                     break;
                  case accept:
                     this.m_controlControlTones.stopRingtone();
                     this.m_p2pState = CallEventListener.P2PState.connected;
                     break;
                  default:
                     break;
               }
               break;
            case connected:
               switch (event.getType()) {
                  case error:
                  case ended:
                  case reset:
                  case end:
                     this.m_mediaController.releaseWifiLock();
                     this.stopForegroundNotification();
                     this.m_p2pState = CallEventListener.P2PState.idle;
                     break;
                  default:
                     break;
               }
               break;
            // Dialing and waking share handling: alerting starts ringback and moves to ringing,
            // wakeup moves to waking, and ending events go to idle. Example: starting from
            // dialing, the events wakeup, alerting and accepted give wakingupdevice, ringing and
            // then connected.
            case dialing:
            case wakingupdevice:
               switch (event.getType()) {
                  case error:
                  case ended:
                  case reset:
                  case end:
                     this.m_mediaController.releaseWifiLock();
                     this.stopForegroundNotification();
                     this.m_p2pState = CallEventListener.P2PState.idle;
                     break;
                  case alterting:
                     this.m_controlControlTones.startRingbackTone();
                     this.m_p2pState = CallEventListener.P2PState.ringing;
                     break;
                  case wakeup:
                     this.m_p2pState = CallEventListener.P2PState.wakingupdevice;
                     break;
                  default:
                     break;
               }
               break;
            // Every way out of ringing also stops the ringback tone.
            case ringing:
               switch (event.getType()) {
                  case error:
                  case ended:
                  case reset:
                  case end:
                     this.m_mediaController.releaseWifiLock();
                     this.m_controlControlTones.stopRingbackTone();
                     this.stopForegroundNotification();
                     this.m_p2pState = CallEventListener.P2PState.idle;
                     break;
                  case accepted:
                     this.m_controlControlTones.stopRingbackTone();
                     this.m_p2pState = CallEventListener.P2PState.connected;
                     break;
                  default:
                     break;
               }
               break;
            default:
               break;
         }
         DebugLog.log(this, "onP2PEvent - transition from %s to %s", previousState, this.m_p2pState);
         AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.P2P, "P2P is " + this.m_p2pState.toString());
         Logger.info("MobileVoip", String.format(Locale.US, "P2P is %s", this.m_p2pState));
         Intent intent = new Intent("solredor.MobileVoip.BroadCastId.P2P");
         intent.putExtra("solredor.MobileVoip.Value.P2P_TO_STATE", this.m_p2pState.getId());
         intent.putExtra("solredor.MobileVoip.Value.P2P_FROM_STATE", previousState.getId());
         intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", this.getCallType().getId());
         // fillIntent adds the event type and the event's own extras last.
         event.fillIntent(intent);
         this.context.sendBroadcast(intent);
      }
   }

   /**
    * Date, number and name of a call waiting to be written to the call log; the writers read the
    * public fields directly.
    */
   private static class CallLogEntry {
      public Date date;
      public String number;
      public String name;

      public CallLogEntry(Date date, String number, String name) {
         this.date = date;
         this.number = number;
         this.name = name;
      }
   }

   /**
    * Simulates a UDP disruption: once a call starts it waits startDelay ms,
    * then keeps the disruption active for duration ms.
    */
   private class UdpDisruptionTimer implements CallEventListener.UdpDisruption {
      /**
       * Starts in IdleState; each transition replaces state with the object the current state
       * returns. Transitions run under the timer's monitor, both from the call hooks and from the
       * timer thread. callStarted is allowed only in IdleState and callEnded anywhere but
       * IdleState; other orders throw IllegalStateException, so call start and end must alternate.
       */
      DisruptionState state = new IdleState();
      /**
       * One Timer thread per disruption object; only the task held in pendingTask counts when it
       * expires.
       */
      private final Timer timer = new Timer();
      private TimerTask pendingTask = null;
      private int startDelay;
      private int duration;

      UdpDisruptionTimer(int startDelay, int duration) {
         this.startDelay = startDelay;
         this.duration = duration;
      }

      /**
       * Called only from the scheduled task, while the timer's monitor is held.
       */
      private void onTimerExpired() {
         this.state = this.state.timerExpired();
      }

      /**
       * The start and stop hooks switch the media controller's UDP-disrupted flag and log a marker
       * line.
       */
      private void onDisruptionStarted() {
         Logger.info("MV", "** UDP DISRUPTION STARTED **");
         AppCommunicationControl.this.m_mediaController.setUdpDisrupted(true);
      }

      /**
       * Schedules a one-shot task after delay milliseconds. The task acts only if it is still
       * pendingTask when it runs, so a task that was cancelled or replaced after it fired does
       * nothing.
       */
      private void scheduleTimer(int delay) {
         synchronized (this.timer) {
            this.pendingTask = new TimerTask() {
               @Override
               public void run() {
                  synchronized (UdpDisruptionTimer.this.timer) {
                     if (UdpDisruptionTimer.this.pendingTask == this) {
                        UdpDisruptionTimer.this.onTimerExpired();
                     }
                  }
               }
            };
            this.timer.schedule(this.pendingTask, delay);
         }
      }

      private void onDisruptionStopped() {
         Logger.info("MV", "## UDP DISRUPTION STOPPED ##");
         AppCommunicationControl.this.m_mediaController.setUdpDisrupted(false);
      }

      /**
       * Cancels only the pending task, so the timer can still schedule the next disruption cycle.
       */
      private void cancelTimer() {
         synchronized (this.timer) {
            if (this.pendingTask != null) {
               this.pendingTask.cancel();
            }
            // pendingTask is cleared even when it was already null, so a task that has already
            // started sees a mismatch and does nothing.
            this.pendingTask = null;
         }
      }

      @Override
      public int getStartDelay() {
         return this.startDelay;
      }

      @Override
      public int getDuration() {
         return this.duration;
      }

      /**
       * Used by setUdpDisruption before the timer is dropped. From Waiting or Disrupted it cancels
       * the pending task, and from Disrupted it also ends the disruption.
       */
      public void reset() {
         synchronized (this.timer) {
            this.state = this.state.reset();
         }
      }

      /**
       * Stops the shared AudioIoManager before the state change, on every call end.
       */
      public void onCallEnded() {
         AudioIoManager.getInstance().stop();
         synchronized (this.timer) {
            this.state = this.state.callEnded();
         }
      }

      /**
       * Called when a call enters Dialing.
       */
      public void onCallStarted() {
         synchronized (this.timer) {
            this.state = this.state.callStarted();
         }
      }

      /**
       * Waits for a call; a timer expiry or a call end in this state throws.
       */
      private class IdleState implements DisruptionState {
         @Override
         public DisruptionState reset() {
            return this;
         }

         @Override
         public DisruptionState callStarted() {
            UdpDisruptionTimer.this.scheduleTimer(UdpDisruptionTimer.this.startDelay);
            return new WaitingState();
         }

         @Override
         public DisruptionState callEnded() {
            throw new IllegalStateException();
         }

         @Override
         public DisruptionState timerExpired() {
            throw new IllegalStateException();
         }
      }

      /**
       * Reached after the disruption ran during a call. The next call end returns to idle so the
       * following call can be disrupted again; reset stays here.
       */
      private class FinishedState implements DisruptionState {
         @Override
         public DisruptionState reset() {
            return this;
         }

         @Override
         public DisruptionState callStarted() {
            throw new IllegalStateException();
         }

         @Override
         public DisruptionState callEnded() {
            return new IdleState();
         }

         @Override
         public DisruptionState timerExpired() {
            throw new IllegalStateException();
         }
      }

      /**
       * Disruption active: expiry stops it and moves to finished; a call end or reset stops it,
       * cancels the timer and returns to idle.
       */
      private class DisruptedState implements DisruptionState {
         @Override
         public DisruptionState reset() {
            UdpDisruptionTimer.this.onDisruptionStopped();
            UdpDisruptionTimer.this.cancelTimer();
            return new IdleState();
         }

         @Override
         public DisruptionState callStarted() {
            throw new IllegalStateException();
         }

         @Override
         public DisruptionState callEnded() {
            UdpDisruptionTimer.this.onDisruptionStopped();
            UdpDisruptionTimer.this.cancelTimer();
            return new IdleState();
         }

         @Override
         public DisruptionState timerExpired() {
            UdpDisruptionTimer.this.onDisruptionStopped();
            return new FinishedState();
         }
      }

      /**
       * Waiting for the start delay: expiry starts the disruption and schedules its end after
       * duration; a call end or reset cancels the start.
       */
      private class WaitingState implements DisruptionState {
         @Override
         public DisruptionState reset() {
            UdpDisruptionTimer.this.cancelTimer();
            return new IdleState();
         }

         @Override
         public DisruptionState callStarted() {
            throw new IllegalStateException();
         }

         @Override
         public DisruptionState callEnded() {
            UdpDisruptionTimer.this.cancelTimer();
            return new IdleState();
         }

         @Override
         public DisruptionState timerExpired() {
            UdpDisruptionTimer.this.onDisruptionStarted();
            UdpDisruptionTimer.this.scheduleTimer(UdpDisruptionTimer.this.duration);
            return new DisruptedState();
         }
      }
   }

   /**
    * Carries its reason as info and returns any non-idle session to idle.
    */
   private class ResetEvent extends InfoEvent {
      public ResetEvent(String info) {
         super(info, P2PEventType.reset);
      }
   }

   /**
    * Base of the events sent into onP2PEvent. fillIntent writes the type id and then calls
    * addExtras, which each subclass extends by calling super first, so every layer's extras are
    * added.
    */
   private abstract class P2PEvent {
      private P2PEventType type;

      public P2PEvent(P2PEventType type) {
         this.type = type;
      }

      public P2PEventType getType() {
         return this.type;
      }

      protected void addExtras(Intent intent) {
      }

      public void fillIntent(Intent intent) {
         intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_TYPE", this.type.getId());
         this.addExtras(intent);
      }
   }

   /**
    * Adds the caller's name to the session extras.
    */
   private class IncomingSessionEvent extends SessionEvent {
      public String otherPartyName;

      public IncomingSessionEvent(IP2P.SessionType sessionType, String otherPartyNumber, String otherPartyName, String info, P2PEventType type) {
         super(sessionType, otherPartyNumber, info, type);
         this.otherPartyName = otherPartyName;
      }

      @Override
      protected void addExtras(Intent intent) {
         super.addExtras(intent);
         intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NAME", this.otherPartyName);
      }
   }

   /**
    * The explicit id, not the ordinal, is what goes into the P2P_EVENT_TYPE extra.
    */
   enum P2PEventType {
      incomming(0),
      ended(1),
      alterting(2),
      accepted(3),
      error(4),
      info(5),
      stats(6),
      start(7),
      end(8),
      accept(9),
      reject(10),
      reset(11),
      wakeup(12);

      private final int id;

      P2PEventType(int id) {
         this.id = id;
      }

      public int getId() {
         return this.id;
      }
   }

   /**
    * Adds the other party's number and the session-type id on top of the info text.
    */
   private class SessionEvent extends InfoEvent {
      public String otherPartyNumber;
      public IP2P.SessionType sessionType;

      public SessionEvent(IP2P.SessionType sessionType, String otherPartyNumber, String info, P2PEventType type) {
         super(info, type);
         this.otherPartyNumber = otherPartyNumber;
         this.sessionType = sessionType;
      }

      @Override
      protected void addExtras(Intent intent) {
         super.addExtras(intent);
         intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", this.otherPartyNumber);
         intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", this.sessionType.getId());
      }
   }

   /**
    * Extends P2PEvent directly, so a wake-up broadcast carries the number and session type but no
    * P2P_EVENT_INFO.
    */
   private class WakeupEvent extends P2PEvent {
      public String otherPartyNumber;
      public IP2P.SessionType sessionType;

      public WakeupEvent(IP2P.SessionType sessionType, String otherPartyNumber) {
         super(P2PEventType.wakeup);
         this.otherPartyNumber = otherPartyNumber;
         this.sessionType = sessionType;
      }

      @Override
      protected void addExtras(Intent intent) {
         super.addExtras(intent);
         intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", this.otherPartyNumber);
         intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", this.sessionType.getId());
      }
   }

   /**
    * Sent by endSession only after the engine accepted the end.
    */
   private class EndEvent extends InfoEvent {
      public EndEvent(String info) {
         super(info, P2PEventType.end);
      }
   }

   /**
    * Receives the caller ID chosen in showCallerIdPicker.
    */
   private interface CallerIdSelectedListener {
      void onSelected(String callerId, boolean unused);
   }

   /**
    * Each method returns the next state; a state throws IllegalStateException for an event it does
    * not allow.
    */
   private interface DisruptionState {
      DisruptionState reset();

      DisruptionState callStarted();

      DisruptionState callEnded();

      DisruptionState timerExpired();
   }

   /**
    * Adds the info text under P2P_EVENT_INFO.
    */
   private abstract class InfoEvent extends P2PEvent {
      public String info;

      public InfoEvent(String info, P2PEventType type) {
         super(type);
         this.info = info;
      }

      @Override
      protected void addExtras(Intent intent) {
         super.addExtras(intent);
         intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_INFO", this.info);
      }
   }
}
