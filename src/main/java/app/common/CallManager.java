/*
 * Coordinates the start and end of calls from the app's activities and keeps one process-wide
 * count of active calls. Calls start through the application's call listener, via startVoipCall,
 * startCallBack or launchCall (which picks an action from the tapped button id), and each of these
 * remembers the activity in currentActivity. onCallStarted raises the count and endCall lowers it,
 * and each then broadcasts the new count. stopCall tears down the given activity and, if it is a
 * different object, the remembered one through releaseActivity, which ends with endCall. The
 * proximity wake lock is created once and kept in static fields shared by every caller.
 */
package app.common;

import GarleLin.CLock;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.PhoneNumberUtils;

import androidx.core.content.ContextCompat;

import solredor.Frynga.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;

import java.lang.reflect.Field;

import audio.control.AudioSettings;
import shared.MobileVoip.MobileApplication;

import logging.DebugLog;
import logging.Logger;

//********************************************************************
// SINGLETON
//********************************************************************
public class CallManager {
    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static CallManager instance = null;

    /**
     * Static, so it outlives any one instance: endCall sends its broadcast through it, and
     * stopCall releases it as well as the activity it is given.
     */
    private static BaseActivity currentActivity;

    public static CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    //----------------------------------------------
    private static PowerManager powerManager;
    /**
     * Created once by setProximityWakeLock and afterwards only acquired or released, never
     * replaced.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Raised by onCallStarted and lowered by endCall, floored at zero. Example: two starts then
     * three ends give 1, 2, then 1, 0, 0.
     */
    private static int activeCallCount = 0;

    //--------------------------------------------------------------------------------------------------------
    private void releaseActivity(BaseActivity activity) {
        // The CLock lock is held for the whole teardown, and the finally block releases it even
        // when a step throws.
        CLock.getInstance().myLock();

        DebugLog.enter();
        try {
            // hide notification
            if (activity != null && activity.getVoipApplication().isServiceBound()) {
                // stopForeground(true) drops the service's foreground status and removes its
                // notification; this is only done while the service is bound.
                activity.getVoipApplication().getCallService().stopForeground(true);
                // The call is over: the call service is let go, so the next call binds it again.
                activity.getVoipApplication().unbindCallService();
            }

            if (activity != null) {
                // Notifications are cancelled whether or not the service was bound.
                activity.getVoipApplication().cancelNotifications();
            }

            if (activity != null && activity instanceof CallActivity) {
                ((CallActivity) activity).stopCallActivity();
            }

            // endCall runs even for a null activity, so the count is still lowered.
            endCall(activity);
        } finally {
            DebugLog.leave();
            CLock.getInstance().myUnlock();
        }

    }

    //----------------------------------------------------------------
    public void setProximityWakeLock(BaseActivity iActivity, final Boolean iTurnedOn) {
        try {
            // The constant is looked up by reflection; if the field is missing or unreadable, the
            // Throwable catch below only logs it and the wake lock is left as it was.
            Field field = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            final int proximityScreenOffWakeLock = field.getInt(null);

            // The power manager comes from the first activity passed in and is reused for all
            // later calls.
            if (powerManager == null) powerManager = (PowerManager) iActivity.getSystemService(Context.POWER_SERVICE);

            if (wakeLock == null && powerManager != null) {
                String tag = iActivity.getResources().getString(R.string.hello);
                // An empty tag string falls back to the class name.
                if (tag == null || tag.isEmpty())
                    tag = getClass().getName();
                wakeLock = powerManager.newWakeLock(proximityScreenOffWakeLock, tag);
            }

            if (wakeLock != null && powerManager != null) {
                // iTurnedOn is a Boolean; a null value throws on unboxing and ends up in the catch
                // below.
                if (iTurnedOn) {
                    // The isHeld checks keep acquire and release balanced: repeated "on" calls do
                    // not stack, and "off" while not held does nothing.
                    if (!wakeLock.isHeld()) wakeLock.acquire();
                } else {
                    if (wakeLock.isHeld()) wakeLock.release();
                }
            }
        } catch (Throwable t) {
            Logger.logException("MobileVoip", "", t);
        }
    }


    /****************************** CALLING ********************************/

    public boolean startCallBack(String destinationNumber, String destinationName, String team, BaseActivity iActivity)
    {
        // The activity's application must be a MobileVoipApplication, or this cast throws.
        MobileApplication application = ((MobileVoipApplication) iActivity.getApplication());
        // Remembered so that a later endCall or stopCall can reach this activity.
        currentActivity = iActivity;
        return application.callListener.startCallBack(iActivity, destinationNumber, destinationName, team);
    }

    public boolean startVoipCall(String uri, String displayName, BaseActivity iActivity)
    {
        MobileApplication application = ((MobileVoipApplication) iActivity.getApplication());
        currentActivity = iActivity;
        return application.callListener.startCall(uri, displayName, iActivity);
    }


    /**
     * Each release calls endCall, so when both the argument and currentActivity are released, the
     * count drops by two (still floored at zero).
     */
    public void stopCall(BaseActivity activity) {
        Logger.debug("CALLCONTROL", "@@@@@@@@@@@@@ StopCallActivity @@@@@@" + activity + "(" + currentActivity + ")");
        //---------------------------
        if (activity != null) {
            releaseActivity(activity);
        }

        // Reference comparison keeps the same activity from being released twice.
        if (currentActivity != null && currentActivity != activity) {
            releaseActivity(currentActivity);
        }
    }

    /**
     * The broadcast goes through currentActivity, not through the argument; when currentActivity
     * is null, the count still drops but nothing is sent.
     */
    public void endCall(BaseActivity activity) {
        if (activeCallCount > 0) {
            --activeCallCount;
        }

        Intent intent = new Intent("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT");
        intent.putExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", activeCallCount);
        Logger.debug("APPCOMMUNICATIONCONTROL", "SENDING BROADCASTID_ACTIVE_CALL_COUNT {" + Integer.toString(activeCallCount) + "}");
        if (currentActivity != null) {
            currentActivity.sendBroadcast(intent);
        }
    }

    public int getActiveCallCount() {
        return activeCallCount;
    }

    //--------------------------------------------------------------------------------------------------------

    public void onCallStarted(BaseActivity iActivity) {
        // The broadcast goes through the passed activity, which must be non-null.
        ++activeCallCount;
        Intent intent = new Intent("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT");
        intent.putExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", activeCallCount);
        Logger.debug("APPCOMMUNICATIONCONTROL", "SENDING BROADCASTID_ACTIVE_CALL_COUNT {" + Integer.toString(activeCallCount) + "}");
        iActivity.sendBroadcast(intent);
    }

    protected CallManager() {

    }

    /**
     * Emergency numbers leave through the dialer. A missing READ_PHONE_STATE permission is only
     * logged and does not stop the call. An empty number does nothing further. Otherwise call
     * audio mode is applied and the button id picks the action, each branch also tracking one
     * analytics click.
     */
    public void launchCall(String phoneCodeId, int type, String phoneNumber, String contactName, BaseActivity activity) {
        MobileApplication application = ((MobileVoipApplication) activity.getApplication());

        currentActivity = activity;

        if (PhoneNumberUtils.isEmergencyNumber(phoneNumber)) {
            // Emergency numbers go to the phone's own dialer, which places them.
            final Intent aIntent = new Intent(Intent.ACTION_DIAL);
            // The number is wrapped in a tel: URI so ACTION_DIAL opens the dialer with it filled
            // in.
            aIntent.setData(Uri.parse("tel:" + phoneNumber));
            activity.startActivity(aIntent);
            return;
        }
        // Check the SDK version and whether the permission is already granted or not.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                && currentActivity != null && ContextCompat.checkSelfPermission(currentActivity,
                    Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_DENIED) {
            // App misses permission.
            Logger.error("PERMISSION", "[" + getClass().getName() + "] startCall() -> "
                    + "We've not been granted the "

                    + "READ_PHONE_STATE" + " permission");
        }
        //------------------------------------------------------------------------------------------
        if (phoneNumber.length() > 0) {
            // Call audio mode is applied before every branch, including the message and top-up
            // ones, and even for an id that matches no case.
            AudioSettings.getInstance().applyCallMode();
            switch (type) {
                case R.id.fab_call_back_type:
                    // Caller-id selection and the call-back request are left to the call listener.
                    application.callListener.selectCallerIdAndCallBack(activity, phoneNumber, contactName);
                    //Report Analytics Clicks
                    application.getAppHelper().trackEvent(phoneCodeId,
                            activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeCallBack),
                            activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    break;
                case R.id.fab_voip_type:
                    // The VoIP call starts directly only when showMissingCallerIdDialog returns
                    // false; the click is tracked in either case.
                    if (!application.callListener.showMissingCallerIdDialog(type,phoneNumber, contactName)){
                        activity.startCall(type, phoneNumber, contactName);
                    }
                    //Report Analytics Clicks
                    application.getAppHelper().trackEvent(phoneCodeId,
                            activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeVoip),
                            activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    break;
                case R.id.fab_local_access_type:
                    application.callListener.startLocalAccess(activity, phoneNumber, contactName);
                    //Report Analytics Clicks
                    application.getAppHelper().trackEvent(phoneCodeId,
                            activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeLocalAccess),
                            activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    break;
                case R.id.fab_sms_type:
                    Bundle args = new Bundle();
                    args.putBoolean("new", true);
                    args.putString("number", phoneNumber);
                    // A null name is stored as an empty string in the navigation arguments.
                    if (contactName == null) contactName = "";
                    args.putString("name", contactName);
                    activity.handleNavigationItem(R.id.nav_messages, args);
                    //Report Analytics Clicks
                    application.getAppHelper().trackEvent(phoneCodeId,
                            activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeMessage),
                            activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    break;
                // Last case, with no break needed; an id matching none of these cases does nothing
                // beyond applyCallMode.
                case R.id.fab_topup_type:
                    Bundle topupArgs = new Bundle();
                    topupArgs.putString("phonenumber", phoneNumber);
                    activity.handleNavigationItem(R.id.nav_topup,topupArgs);
                    //Report Analytics Clicks
                    application.getAppHelper().trackEvent(phoneCodeId,
                            activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeTopUp),
                            activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
            }
        }
    }
}
