/*
 * Builds, for an activity, the call options to offer (VOIP call, call back, local access, message,
 * top up), in the order their names appear in a string array resource. Each name is matched
 * without regard to case; most options are added only when their feature flag is enabled and the
 * account listener grants the matching action, while VOIP is gated by the permission alone. Icons
 * are either left in plain white or tinted with a dark colour. One shared instance comes from
 * getInstance, and each list is built while the CLock lock is held.
 */
package app.net;

import GarleLin.CLock;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import solredor.Frynga.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;

import app.common.AccountView;
import app.common.FeatureFlags;

public class CallTypeList {

    /**
     * Returns a raw ArrayList of CallTypeItem. Names that match none of the five branches are
     * skipped, so an empty or unrelated array gives an empty list. For example, ["VOIP Call","Top
     * Up"] with the top-up flag off and VOIP granted yields one item.
     */
    public ArrayList getCallTypes(BaseActivity activity, boolean addWhiteIcons)
    {
        // The lock is taken before the try so that the finally always pairs it with one unlock,
        // even when a lookup or cast inside throws and the exception propagates.
        CLock.getInstance().myLock();
        ArrayList callTypeItems = new ArrayList();
        try {
            // Every permission check below receives this same freshly built, default
            // RegistrationInfo.
            AccountView.RegistrationInfo userUserInfo = new AccountView.RegistrationInfo();

            String[] callTypeNames = activity.getResources().getStringArray(R.array.possible_call_types);
            // The cast requires the activity's application to be a MobileVoipApplication;
            // otherwise a ClassCastException leaves the method after the finally has unlocked.
            MobileApplication currApp = (MobileVoipApplication)activity.getApplication();
            for(int i = 0 ;i< callTypeNames.length;i++) {
                // The names are compared with fixed English strings, so an array entry with other
                // wording matches no branch and is dropped.
                if (callTypeNames[i].compareToIgnoreCase("VOIP Call") == 0){
                    // VOIP is the only option with no feature-flag check; the account permission
                    // alone decides it.
                    if(currApp.userAccountListener.checkPermission(AccountView.AccountAction.CallVoip,userUserInfo)){
                        Drawable tmpIcon;
                        if (addWhiteIcons){
                            tmpIcon = activity.getDrawableById(R.drawable.ic_call_white_48dp);
                            tmpIcon.clearColorFilter();
                        }
                        else {
                            tmpIcon  = activity.getDrawableById(R.drawable.ic_call_white_48dp);
                            // SRC_ATOP recolours the opaque pixels of the white icon to
                            // CallTypeDark and keeps its transparency, so the shape stays the
                            // same.
                            tmpIcon.setColorFilter(ContextCompat.getColor(activity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }

                        // The label is the array entry itself, so the resource's own casing is
                        // what gets displayed; the feature id is null because no flag gates this
                        // option.
                        callTypeItems.add(new CallTypeItem(tmpIcon,R.id.fab_voip_type, callTypeNames[i],AccountView.AccountAction.CallVoip,null));
                    }
                }
                else if (callTypeNames[i].compareToIgnoreCase("Call Back") == 0){
                    // Both gates must pass, the feature flag first and then the account
                    // permission; failing either silently omits the option.
                    if(currApp.notificationSettings.isEnabled(FeatureFlags.FeatureId.call_back)){
                        if(currApp.userAccountListener.checkPermission(AccountView.AccountAction.CallBack,userUserInfo)){
                            Drawable tmpIcon;
                            if (addWhiteIcons){
                                tmpIcon = activity.getDrawableById(R.drawable.ic_callback_white_36dp);
                                tmpIcon.clearColorFilter();
                            }
                            else {
                                tmpIcon = activity.getDrawableById(R.drawable.ic_callback_white_36dp);
                                tmpIcon.setColorFilter(ContextCompat.getColor(activity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                            }
                            callTypeItems.add(new CallTypeItem(tmpIcon, R.id.fab_call_back_type, callTypeNames[i], AccountView.AccountAction.CallBack, FeatureFlags.FeatureId.call_back));
                        }
                    }
                }
                else if (callTypeNames[i].compareToIgnoreCase("Local Access") == 0){
                    if(currApp.notificationSettings.isEnabled(FeatureFlags.FeatureId.local_access)){
                        if(currApp.userAccountListener.checkPermission(AccountView.AccountAction.LocalAccess,userUserInfo)){
                            Drawable tmpIcon;
                            if (addWhiteIcons){
                                tmpIcon = activity.getDrawableById(R.drawable.ic_language_white_36dp);
                                tmpIcon.clearColorFilter();
                            }
                            else {
                                tmpIcon  = activity.getDrawableById(R.drawable.ic_language_white_36dp);
                                tmpIcon.setColorFilter(ContextCompat.getColor(activity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                            }
                            callTypeItems.add(new CallTypeItem(tmpIcon,R.id.fab_local_access_type, callTypeNames[i],AccountView.AccountAction.LocalAccess,FeatureFlags.FeatureId.local_access));
                        }
                    }
                }

                else if (callTypeNames[i].compareToIgnoreCase("Message") == 0){
                    if (currApp.notificationSettings.isEnabled(FeatureFlags.FeatureId.sms)) {
                        if(currApp.userAccountListener.checkPermission(AccountView.AccountAction.SendMessage,userUserInfo)) {
                            Drawable tmpIcon;
                            if (addWhiteIcons){
                                tmpIcon  = activity.getDrawableById(R.drawable.ic_textsms_white_36dp);
                                tmpIcon.clearColorFilter();
                            }
                            else {
                                tmpIcon  = activity.getDrawableById(R.drawable.ic_textsms_white_36dp);
                                tmpIcon.setColorFilter(ContextCompat.getColor(activity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                            }
                            callTypeItems.add(new CallTypeItem(tmpIcon, R.id.fab_sms_type, callTypeNames[i], AccountView.AccountAction.SendMessage,FeatureFlags.FeatureId.sms));
                        }
                    }
                }
                else if (callTypeNames[i].compareToIgnoreCase("Top Up") == 0){
                    if (currApp.notificationSettings.isEnabled(FeatureFlags.FeatureId.show_mobile_top_up)) {
                        if(currApp.userAccountListener.checkPermission(AccountView.AccountAction.MobileTopUp,userUserInfo)) {
                            Drawable tmpIcon;
                            if (addWhiteIcons){
                                tmpIcon  = activity.getDrawableById(R.drawable.ic_mobile_top_up_white_v2_36dp);
                                tmpIcon.clearColorFilter();
                            }
                            else {
                                tmpIcon  = activity.getDrawableById(R.drawable.ic_mobile_top_up_white_v2_36dp);
                                tmpIcon.setColorFilter(ContextCompat.getColor(activity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                            }
                            // The permission is checked with MobileTopUp, but the item stores a
                            // null account action and records only the feature flag.
                            callTypeItems.add(new CallTypeItem(tmpIcon, R.id.fab_topup_type, callTypeNames[i], null,FeatureFlags.FeatureId.show_mobile_top_up));
                        }
                    }

                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }

        return callTypeItems;
    }


    /**
     * Created on first call and reused afterwards; the null check takes no lock.
     */
    public static CallTypeList getInstance() {
        if(instance == null) {
            instance = new CallTypeList();
        }

        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the list builder.
     */
    private CallTypeList()
    {

    }

    private static CallTypeList instance;
}
