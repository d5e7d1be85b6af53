/*
 * Hosts the app's main screen: a navigation drawer, an action bar with active-call and balance
 * items, and fragment panes. It also turns incoming dial, view and send-to intents into calls or a
 * message compose screen. A call requested while the user is not logged on is postponed behind a
 * progress dialog and resumed when a user-state broadcast reports LoggedOn. Listeners added in
 * registerBroadcastReceivers drive most updates: they rebuild the options menu, apply user state
 * to the drawer through handleUserState, refresh the drawer balance and open the buy-credit popup.
 * Many of these updates run while holding the shared CLock, and onCreate queues the launch intent
 * in pendingIntent until onResume handles it.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage.ApplicationType;
import GarleLin.Payment.Payment;
import GarleLin.Payment.PaymentAllowedMethod;
import GarleLin.Payment.PaymentMethod;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.contactdetails.ComposeMessageFragment;
import app.contactdetails.LoginFragment;
import app.contactdetails.VerificationWizardFragment;
import app.history.ui.ContainerFragment;
import app.callerid.CallerIdFragment;
import app.callerid.NotiBoxFragment;
import screens.PaymentFragment;
import app.common.AccountView;
import app.common.AccountView.AccountAction;
import app.common.AccountView.PurchaseFlow;
import app.common.AppUserControl;
import app.common.CallManager;
import app.common.FeatureFlags.FeatureId;
import common.Messaging;
import app.core.CrashLogger;
import drawer.BadgeDrawerToggle;
import app.tasks.PushMessagesTask;
import logging.DebugLog;
import logging.Logger;

import com.google.android.material.navigation.NavigationView;

import solredor.Frynga.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.ui.fragments.details.ActiveCallDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.KeyboardDrawerLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.ActivityBroadcastSubscription.BroadcastListener;
import shared.MobileVoip.MobileApplication;

/**
 * The main frontend activity of the application
 */
public class MainActivity extends BaseActivity implements BaseFragment.OnDisplayDetailFragmentListener,
        BaseFragment.OnDetailChangeListener, BaseFragment.OnContainerItemChangedListener,
        BaseFragment.OnFooterVisibilityListener, BaseFragment.OnUpdateVerifiedNumberListener,
        NavigationView.OnNavigationItemSelectedListener {
    /**
     * Static handle to the most recently created instance, assigned at the top of onCreate before
     * anything else runs.
     */
    public static MainActivity instance;
    private static final HashMap cache = new HashMap();
    /**
     * Static flags written only by broadcast listeners: userLoggedOn by CURRENT_USER_STATE_CHANGED
     * and hasActiveCalls by ACTIVE_CALL_COUNT. Because they are static, a recreated activity sees
     * the values left by the previous instance.
     */
    private static boolean userLoggedOn = false;
    private static boolean hasActiveCalls = false;
    /**
     * Read from the R.string.hello resource in onCreate. It picks the forgot-password and
     * forgot-username pages and is formatted into the postponed-call message.
     */
    protected String brand;
    /**
     * Last unread count passed to updateBadgeCount. handleUserState re-applies it each time the
     * drawer is rebuilt, so the badge survives state changes even when it could not be drawn
     * earlier.
     */
    private int badgeCount;
    private KeyboardDrawerLayout drawerLayout;
    private NavigationView navigationView;
    private BadgeDrawerToggle drawerToggle;
    private ProgressDialog progressDialog;
    /**
     * Number of a call waiting for login. A non-null value is what hasPostponedCall tests.
     * startPostponedCall sets it, and both resumePostponedCall and cancelling the progress dialog
     * clear it.
     */
    private String postponedNumber = null;
    /**
     * Checked together with postponedNumber to choose which toast the progress dialog shows when
     * cancelled, and cleared on that cancel.
     */
    private Messaging.SmsInfo pendingSms = null;
    /**
     * An intent handed over while this activity is not resumed (onCreate, onNewIntent). onResume
     * handles it once the broadcast receivers are attached, so that the dialogs it asks for (the
     * call confirmation) are shown.
     */
    private Intent pendingIntent = null;

    private View headerView;
    /**
     * Saved under "PermissionsChecked" in onSaveInstanceState and read back in
     * onRestoreInstanceState. It defaults to false when the bundle is absent.
     */
    private boolean permissionsChecked = false;
    /**
     * The last state applied by handleUserState. onResume compares against it to skip redundant
     * drawer updates. It starts as Unknown in every new instance, so a recreated drawer is updated.
     */
    private IUserAccount.UserState userState = IUserAccount.UserState.Unknown;

    public MainActivity() {
        Logger.debug("ACTIVITY", "Constructing MainActivity");
    }

    /**
     * Retrieve old Push messages
     */
    private void openNotiboxAction() {
        Logger.debug("MAINACTIVITY", "[openNotiboxAction] ");

        try {
            if (!BaseActivity.isActive()) {
                new PushMessagesTask((MobileVoipApplication) getApplication()).execute();
            } else {
                Logger.debug("MAINACTIVITY", "[openNotiboxAction] CONNECTED: isCallActive -> YES, Skip getting pushnotifications");
            }
        } catch (Exception e) {
            Logger.debug("MAINACTIVITY", "[openNotiboxAction] PushMessages Task error: " + e.getMessage());
        }
    }

    /**
     * Compares brandname case-insensitively against four fixed names to choose one of two
     * privacy-policy string resources, then opens the link with a browsable VIEW intent. Three
     * cases show the same warning dialog: a null brand, no activity able to handle the intent, and
     * an ActivityNotFoundException thrown by startActivity.
     */
    private void openPrivacyPolicy(String brandname) {
        if (brandname != null) {
            Uri url;
            if (brandname.compareToIgnoreCase("sipgo") == 0 || brandname.compareToIgnoreCase("softdialer") == 0 || brandname.compareToIgnoreCase("yourdialer") == 0 || brandname.compareToIgnoreCase("mobicalls") == 0) {
                url = Uri.parse(getResources().getString(R.string.PolicyLink_Dellmont));
            } else {
                url = Uri.parse(getResources().getString(R.string.PolicyLink_Solaris));
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, url);

            if (canHandleIntent(this, intent)) {
                try {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    getVoipApplication().userAccountListener.showDialog(getString(R.string.Global_DialogTitleWarning), getString(R.string.AppUserControl_OpenWebsiteFailed),
                            new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
                }
            } else {
                getVoipApplication().userAccountListener.showDialog(getString(R.string.Global_DialogTitleWarning), getString(R.string.AppUserControl_OpenWebsiteFailed),
                        new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            }
        } else {
            getVoipApplication().userAccountListener.showDialog(getString(R.string.Global_DialogTitleWarning), getString(R.string.AppUserControl_OpenWebsiteFailed),
                    new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
        }
    }

    /**
     * Basic functionality to pop the current fragment from the fragment manager
     * and displaying the previous one.
     */
    private void showPreviousFragment() {
        // super.onBackPressed pops the top entry first, so the fragment list read afterwards
        // already reflects the pop. The fragment that is now on top gets its title restored and
        // its page refreshed.
        FragmentManager fm = getSupportFragmentManager();
        Logger.debug("MAINACTIVITY", "showPreviousFragment, total active fragments: " + fm.getFragments().size());
        super.onBackPressed();
        // With more than one fragment, the one just below the last entry is used. If that fragment
        // carries the "SupportLifecycleFragmentImpl" tag, it is not a BaseFragment, so the
        // fragment one further down is used instead. For example, with three fragments
        // last_fragment_index is 2 and prev is index 1; if index 1 is the lifecycle fragment,
        // index 0 supplies the title.
        if (fm.getFragments().size() > 1) {
            int last_fragment_index = (fm.getFragments().size() - 1);
            Fragment prev = fm.getFragments().get(last_fragment_index - 1);
            String name = prev.getTag();
            if (name.equalsIgnoreCase("SupportLifecycleFragmentImpl")) {
                BaseFragment baseFrag = (BaseFragment) fm.getFragments().get(last_fragment_index - 2);
                getSupportActionBar().setTitle(baseFrag.mTitle);
                baseFrag.refreshPage(true);
                Logger.debug("MAINACTIVITY", "[onBackPressed] updateActionBarTitle : " + baseFrag.mTitle);
            } else {
                BaseFragment currFrag = (BaseFragment) prev;
                getSupportActionBar().setTitle(currFrag.mTitle);
                currFrag.refreshPage(true);
                Logger.debug("MAINACTIVITY", "[onBackPressed] updateActionBarTitle : " + currFrag.mTitle);
            }
        } else if (fm.getFragments().size() == 1) {
            BaseFragment baseFrag = (BaseFragment) fm.getFragments().get(0);
            getSupportActionBar().setTitle(baseFrag.mTitle);
            baseFrag.refreshPage(true);
            Logger.debug("MAINACTIVITY", "[onBackPressed] updateActionBarTitle : " + baseFrag.mTitle);
        }
    }

    /**
     * Builds the dialog only once and keeps it in progressDialog, so the title given on later
     * calls is ignored. Later calls re-show the existing dialog if it was hidden and replace its
     * message. The dialog can be cancelled with back but not by touching outside it.
     */
    private void showProgressDialog(String title, String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.AlertDialogCustom);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The cancel path abandons everything pending. It picks a toast from the two
                    // pending fields: both set, only an SMS pending, or otherwise the call-only
                    // text. It then clears both fields and drops the dialog so the next
                    // showProgressDialog builds a fresh one.
                    if (pendingSms != null && postponedNumber != null) {
                        ((MobileVoipApplication) getApplication()).userAccountListener.showToast(getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageSMSAndCall), Toast.LENGTH_LONG, Gravity.CENTER);
                    } else if (pendingSms != null && postponedNumber == null) {
                        ((MobileVoipApplication) getApplication()).userAccountListener.showToast(getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageSMS), Toast.LENGTH_LONG, Gravity.CENTER);
                    } else {
                        ((MobileVoipApplication) getApplication()).userAccountListener.showToast(getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageCall), Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                    pendingSms = null;
                    postponedNumber = null;
                    progressDialog = null;
                }
            });
            progressDialog.show();
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        progressDialog.setMessage(message);
    }

    /**
     * The call type is the id of a floating-action-button choice stored under "iCalltype", with
     * the VoIP button id as the default. The destination is committed synchronously under "nr"
     * before dialling, so it is saved even for a type that matches no case below.
     */
    private void callWithPreferredType(String destination) {
        SharedPreferences mPrefs = getPreferences(Context.MODE_PRIVATE);
        int calltype = mPrefs.getInt(
                "iCalltype",
                R.id.fab_voip_type);

        // store call request
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("nr", destination);
        editor.commit();

        switch (calltype) {
            // Callback and VoIP types go through startCall. The local-access type is launched by
            // CallManager with the fixed label "Posponed". Any other stored id places no call.
            case R.id.fab_call_back_type:
            case R.id.fab_voip_type:
                startCall(calltype, destination, null);
                break;
            case R.id.fab_local_access_type: {
                CallManager.getInstance().launchCall("Posponed", calltype, destination, "", this);
            }
        }
    }

    /**
     * Dispatches on the account state. LoggedOn dials immediately through callWithPreferredType.
     * Every other state, and a missing application or account listener, postpones the call until a
     * LoggedOn broadcast arrives. The only exception is LoggedOff or LoggedOnFailed when
     * canPerformAction refuses CallVoip, which shows a short toast and drops the number.
     */
    private void startCallByUserState(String phoneNumber) {
        if (getApplication() != null && ((MobileVoipApplication) getApplication()).userAccountListener != null) {
            switch (((MobileVoipApplication) getApplication()).userAccountListener.getUserState()) {
                case LoggedOnFailed:
                case LoggedOff: {
                    if (((MobileVoipApplication) getApplication()).userAccountListener.canPerformAction(AccountAction.CallVoip)) {
                        startPostponedCall(phoneNumber);
                    } else {
                        ((MobileVoipApplication) getApplication()).userAccountListener.showToast(getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageCall), Toast.LENGTH_SHORT, Gravity.CENTER);
                    }
                    break;
                }
                case LoggedOn: {
                    callWithPreferredType(phoneNumber);
                    break;
                }
                case NoInternet: {
                    ((MobileVoipApplication) getApplication()).userAccountListener.canPerformAction(AccountAction.CallVoip);
                    startPostponedCall(phoneNumber);
                    break;
                }
                default: {
                    startPostponedCall(phoneNumber);
                }
            }
        } else {
            Logger.error("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  Could not retreive user status <<<<<<<<<<");
            startPostponedCall(phoneNumber);
        }
    }

    /**
     * Shows the waiting dialog with the brand and number formatted into the message, then records
     * the number, all while holding CLock. The CURRENT_USER_STATE_CHANGED listener reads
     * postponedNumber under the same lock to resume the call after login.
     */
    private void startPostponedCall(String phoneNumber) {
        CLock.getInstance().myLock();
        try {
            DebugLog.trace(this, "startPostponedAnyTypeCall - phoneNumber='%s'", phoneNumber);
            this.showProgressDialog(getResources().getString(R.string.MobileApplicationTabActivity_PostPoneCallTitle)
                    , String.format(Locale.US, getResources().getString(R.string.MobileApplicationTabActivity_PostPoneCallMessage), this.brand, phoneNumber));

            this.postponedNumber = phoneNumber;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    private void updateActiveCallsMenu(Menu menu) {
        Logger.debug("ACTIVITY", "Setting menu active calls");

        // The count is re-read from CallManager rather than taken from the broadcast that
        // triggered the menu rebuild. For example, a count of 2 becomes the text "2" and shows the
        // item, while 0 becomes "0" and hides it.
        String activeCallCount = Integer.toString(CallManager.getInstance().getActiveCallCount());
        Logger.debug("ACTIVITY", " - Value: " + activeCallCount);

        final boolean isVisible = (activeCallCount != null &&
                !activeCallCount.isEmpty() &&
                !activeCallCount.equalsIgnoreCase("0"));

        if (menu != null) {

            MenuItem itemActiveCall = menu.findItem(R.id.item_active_call);
            RelativeLayout itemActiveCallView = (RelativeLayout) itemActiveCall.getActionView();

            // The action view, its icon and its counter are toggled together with the menu item
            // itself, so a hidden item leaves no empty space in the bar. The click listener is
            // attached only when the item is visible.
            if (itemActiveCallView != null) {
                ImageView activeCallIconImageView = (ImageView) itemActiveCallView.findViewById(R.id.actionbar_notifcation_imageview);
                TextView activeCallNumberTextView = (TextView) itemActiveCallView.findViewById(R.id.actionbar_notifcation_textview);
                activeCallNumberTextView.setText(activeCallCount);

                if (isVisible) {
                    itemActiveCallView.setVisibility(View.VISIBLE);
                    itemActiveCallView.setOnClickListener(activeCallClickListener);
                    activeCallNumberTextView.setVisibility(View.VISIBLE);
                    activeCallIconImageView.setVisibility(View.VISIBLE);
                } else {
                    itemActiveCallView.setVisibility(View.GONE);
                    activeCallNumberTextView.setVisibility(View.GONE);
                    activeCallIconImageView.setVisibility(View.GONE);
                }

                itemActiveCall.setVisible(isVisible);
                itemActiveCall.setEnabled(isVisible);
            }
        } else {
            DebugLog.warn("updateActiveCalls skipped, MENU is not yet created?");
        }
    }

    /**
     * Always makes the balance item visible first. When logged on, it shows the balance text,
     * coloured by its low flag, and hides the login icon. When not logged on, it clears the text
     * and shows the login icon instead, unless a LoginFragment is already present, in which case
     * the whole item is hidden again.
     */
    private void updateBalanceMenu(Menu menu) {
        Logger.debug("ACTIVITY", "Setting menu balance");
        if (menu != null) {
            MenuItem menuitem = menu.findItem(R.id.item_action_balance);
            menuitem.setVisible(true);
            menuitem.setEnabled(true);

            RelativeLayout linearLayout = (RelativeLayout) menuitem.getActionView();

            if (linearLayout != null) {
                TextView userBalanceText = (TextView) linearLayout.findViewById(R.id.actionbar_balance);
                ImageView userLogin = (ImageView) linearLayout.findViewById(R.id.actionbar_login);

                linearLayout.setOnClickListener(balanceClickListener);
                if (((MobileVoipApplication) getApplication()).userAccountListener.getUserState() == IUserAccount.UserState.LoggedOn) {
                    AppUserControl mUserControl = ((MobileVoipApplication) getApplication()).userAccountListener;

                    if (mUserControl.getBalance().text != null) {
                        userBalanceText.setText(mUserControl.getBalance().text);
                    } else {
                        userBalanceText.setText("");
                    }

                    if (mUserControl.getBalance().isLow) {
                        userBalanceText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
                    } else {
                        userBalanceText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
                    }

                    // no login icon
                    userLogin.setVisibility(View.GONE);

                    // The balance text is shown only when the show_balance feature is enabled;
                    // otherwise the item keeps its click area without any text.
                    if (this.getVoipApplication().notificationSettings.isEnabled(FeatureId.show_balance)) {
                        userBalanceText.setVisibility(View.VISIBLE);
                    } else {
                        userBalanceText.setVisibility(View.GONE);
                    }
                } else {
                    Fragment loginFragment = getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());

                    userBalanceText.setText("");
                    userBalanceText.setVisibility(View.GONE);

                    if (loginFragment != null) {
                        userLogin.setVisibility(View.GONE);
                        menuitem.setVisible(false);
                    } else {
                        userLogin.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            DebugLog.warn("updateBalanceInfo skipped, MENU is not yet created?");
        }
    }

    /**
     * Fills the drawer header under CLock. The four text views are looked up on the headerView
     * field; navigationheader only gates whether anything runs, and every caller passes
     * headerView. A NameNotFoundException for the own package is printed and leaves the version
     * label as it was.
     */
    private void updateHeaderView(View navigationheader, boolean removeInfo) {
        Logger.debug("MAINACTIVITY", "[updateHeaderView] clear: " + removeInfo);
        CLock.getInstance().myLock();
        try {
            if (navigationheader != null) {
                TextView username = (TextView) headerView.findViewById(R.id.name);
                TextView balance = (TextView) headerView.findViewById(R.id.label);
                TextView udata = (TextView) headerView.findViewById(R.id.balance);
                TextView version = (TextView) headerView.findViewById(R.id.version);

                AppUserControl userControl = ((MobileVoipApplication) getApplication()).userAccountListener;

                try {
                    String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                    if (!versionName.isEmpty()) {
                        version.setText("v" + versionName);
                    }
                } catch (final PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // For two application types the account label is made INVISIBLE rather than GONE,
                // so it keeps its space in the header layout.
                if (getVoipApplication().userAccountListener.getApplicationType() == ApplicationType.YourDialer
                        || getVoipApplication().userAccountListener.getApplicationType() == ApplicationType.Callmi) {
                    balance.setVisibility(View.INVISIBLE);
                }

                // removeInfo is true for every state except LoggedOn, see handleUserState. A null
                // user name or account label leaves the previous text in place, while a null
                // balance text clears the field.
                if (removeInfo) {
                    username.setText(getResources().getString(R.string.AppUserControl_Credit_NotLoggedOn));
                    balance.setText("");
                    udata.setText("");
                } else {
                    String name = userControl.getUserName();
                    if (name != null) {
                        username.setText(name);
                    }

                    if (userControl.getAccountLabel() != null)
                        balance.setText(userControl.getAccountLabel());

                    if (userControl.getBalance().text != null) {
                        udata.setText(userControl.getBalance().text);
                    } else {
                        udata.setText("");
                    }

                    if (userControl.getBalance().isLow) {
                        udata.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
                    } else {
                        udata.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
                    }
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Handles only intents with both a non-empty action and a non-empty scheme. Because an
     * intent's scheme comes from its data URI, data is non-null whenever that check passes. The
     * URI is decoded first, so an encoded plus sign survives the "tel:" prefix check.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            Uri data = intent.getData();

            String action = intent.getAction();
            String scheme = intent.getScheme();

            if (action != null && !action.isEmpty() && scheme != null && !scheme.isEmpty()) {
                String number = decodeUrl(data.toString());

                // CALL_PRIVILEGED starts the call at once through startCallByUserState, while DIAL
                // and VIEW first ask for confirmation. The four-character "tel:" prefix is
                // removed, so "tel:+31..." becomes "+31..."; an empty remainder is ignored.
                if (action.contentEquals("android.intent.action.CALL_PRIVILEGED")
                        || action.contentEquals(Intent.ACTION_DIAL)
                        || action.contentEquals(Intent.ACTION_VIEW)) {
                    if (scheme.contentEquals("tel")) {
                        if (number != null && number.startsWith("tel:")) {
                            number = number.substring(4);

                            if (!number.isEmpty()) {
                                if (action.contentEquals("android.intent.action.CALL_PRIVILEGED")) {
                                    Logger.info("ACTIVITY", "Start background call to " + number);
                                    this.startCallByUserState(number);
                                } else {
                                    Logger.info("ACTIVITY", "Confirm call to " + number);
                                    this.confirmStartCall(number);
                                }
                            }
                        }
                    }
                }

                // For SENDTO, the prefix "sms:" (4 characters) or "smsto:" (6 characters) is
                // removed, so "smsto:123" becomes "123". The same string serves as both the
                // receiver name and the receiver number, and the body comes from the "sms_body"
                // extra, which may be null.
                if (action.contentEquals(Intent.ACTION_SENDTO)) {
                    if (number != null && number.startsWith("sms")) {
                        if (number.startsWith("sms:")) {
                            number = number.substring(4);
                        } else if (number.startsWith("smsto:")) {
                            number = number.substring(6);
                        }

                        String receiver_name = number;
                        String receiver_number = number;
                        String body = intent.getStringExtra("sms_body");

                        Messaging.SmsInfo smsInfo = new Messaging.SmsInfo();
                        smsInfo.name = receiver_name;
                        smsInfo.number = receiver_number;
                        smsInfo.body = body;

                        // The compose screen opens with the receiver and the text filled in.
                        Bundle args = new Bundle();
                        args.putBoolean("new", true);
                        args.putString("number", smsInfo.number);
                        args.putString("name", smsInfo.name);
                        args.putString("msg", smsInfo.body);
                        showDetails(ComposeMessageFragment.class, args, null, true);
                    }
                }
            }
        }
    }

    /**
     * Asks with a dialog titled by the app name and showing the number. Only the OK button places
     * the call, through the same state-dependent path used for background calls; cancel does
     * nothing.
     */
    private void confirmStartCall(final String phoneNumber) {
        getVoipApplication().userAccountListener.showDialog(getString(R.string.app_name), phoneNumber,
                new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startCallByUserState(phoneNumber);
                    }
                }),
                new AccountView.TwoButtonDialog.DialogButton(getString(android.R.string.cancel), null));
    }

    /**
     * Decides using the userState field, which holds the last state applied by handleUserState,
     * not a fresh query. When logged on it asks Payment for the available methods; the popup
     * itself is opened later by the PAYMENT_METHODS_ALLOWED listener. Otherwise a dialog offers
     * the login screen.
     */
    private void showBuyCredit() {
        if (this.userState == IUserAccount.UserState.LoggedOn) {
            Payment.getInstance().GetAvailablePaymentMethods();
        }
        else
        {
            String title = getResources().getString(R.string.google_pay_alert_title);
            String mesage = getResources().getString(R.string.google_pay_alert_text);

            getVoipApplication().userAccountListener.showDialog(title, mesage,
                    new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showFragment(LoginFragment.class, null, null, "Log In", null);
                    }
            }), null);
        }
    }

    /**
     * Clearing the field, not just dismissing the dialog, makes the next showProgressDialog build
     * a new dialog with a new title. A plain dismiss does not fire the cancel listener, so no
     * cancel toast appears.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * The dialog is closed before dialling, and the number is cleared only after
     * callWithPreferredType has read it.
     */
    private void resumePostponedCall() {
        dismissProgressDialog();

        callWithPreferredType(postponedNumber);

        postponedNumber = null;
    }

    /**
     * Runs once per onCreate, after initSlideMenu. On the first run it executes a logcat command
     * and waits for it to finish; a failure is logged and does not stop startup. The FirstTimeRun
     * flag is then stored as false with apply.
     */
    private void runStartupChecks() {
        if (this.isFirstTimeRun()) {
            try {
                android.os.Process.myPid();
                Runtime.getRuntime().exec("logcat -P \"\"").waitFor();
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.error("MOBILEAPPLICATION", "[" + getClass().getName() + "] Exception: " + ex.getMessage());
            }
            getPreferences(MODE_PRIVATE).edit().putBoolean("FirstTimeRun", false).apply();
        }

        initBottomNavigationView();

        IUserAccount.UserState userState = IUserAccount.UserState.Unknown;
        userState = getVoipApplication().userAccountListener.getUserState();

        // States are compared by id. Only Connecting opens the login screen here; other states are
        // handled later through handleUserState.
        if (userState.getId() == IUserAccount.UserState.Connecting.getId()) {
            showFragment(LoginFragment.class, null, null, "Log In", null);
        }
    }

    /**
     * Runs on the PAYMENT_METHODS_ALLOWED broadcast. It first closes an open payment screen,
     * whether it is on top or just beneath a lifecycle helper fragment, so the popup never stacks
     * over a payment fragment. It then requires LoggedOn, returns silently for the two product
     * numbers checked, and shows the method popup only for one application type; every other type
     * goes straight to the website.
     */
    private void showBuyCreditPopup(View view) {
        //If the payment fragment lies below a lifecycle fragment, close it
        if (getCurrentFragmentTag().equalsIgnoreCase("SupportLifecycleFragmentImpl")) {

            FragmentManager fm = getSupportFragmentManager();

            if (fm.getFragments().size() > 1) {
                int last_fragment_index = (fm.getFragments().size() - 1);
                Fragment prev = fm.getFragments().get(last_fragment_index - 1);

                if (prev.getTag().equalsIgnoreCase(PaymentFragment.class.getName())) {
                    showPreviousFragment();
                }
            }
        }

        //If PMs fragment is open. Close it
        if (getCurrentFragmentTag().equalsIgnoreCase(PaymentFragment.class.getName()))
        {
            showPreviousFragment();
        }

        if (MobileApplication.instance.userAccountListener.getUserState() != IUserAccount.UserState.LoggedOn)
        {
            String title = getResources().getString(R.string.google_pay_alert_title);
            String mesage = getResources().getString(R.string.google_pay_alert_text);

            getVoipApplication().userAccountListener.showDialog(title, mesage,
                    new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showFragment(LoginFragment.class, null, null, "Log In", null);
                        }
                    }), null);

            return;
        }

        IUserAccount.WxxProduct product = new IUserAccount.WxxProduct();

        if (UserAccount.getInstance().GetWxxProductNr(product)) {
            if (product.wxxProductNr == 193 || product.wxxProductNr == 207) {

                Logger.debug("MainActivity", "Buy credit is not supported for wxxProductNr: " + product.wxxProductNr);
                return;
            }
        }

        if (MobileApplication.instance.getApplicationType() == ApplicationType.MobiCalls) {
            ArrayList<PaymentAllowedMethod> lstPaymentMethods = getVoipApplication().paymentModule.getAllowedPaymentsMethods();

            // An empty allowed-methods list skips the popup and opens the website instead.
            if (lstPaymentMethods.size() == 0) {
                MobileApplication.instance.userAccountListener.openWebsite();
                return;
            }

            LayoutInflater layoutInflater
                    = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View buyCreditPopup = layoutInflater.inflate(R.layout.buy_credit_popup_menu, null);

            Button btnOnlinePaymentDialer = (Button) buyCreditPopup.findViewById(R.id.popup_buy_credit_online);
            Button btnGPay = (Button) buyCreditPopup.findViewById(R.id.popup_buy_credit_gpay);
            Button btnIDeal = (Button) buyCreditPopup.findViewById(R.id.popup_buy_credit_ideal);
            Button btnMasterCard = (Button) buyCreditPopup.findViewById(R.id.popup_buy_credit_mastercard);
            Button btnVisa = (Button) buyCreditPopup.findViewById(R.id.popup_buy_credit_visa);
            Button btnPaypal = (Button) buyCreditPopup.findViewById(R.id.popup_buy_credit_paypal);
            Button btnBanContact = (Button) buyCreditPopup.findViewById(R.id.popup_buy_credit_bancontact);

            // The last argument makes the popup focusable, so it takes input while open. Touching
            // the popup's own content view dismisses it.
            PopupWindow popup = new PopupWindow(
                    buyCreditPopup,
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    true);

            popup.showAtLocation(view, Gravity.CENTER, 0, 0);

            buyCreditPopup.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    popup.dismiss();
                    return true;
                }
            });

            // Every button starts hidden. The loop then reveals one button per allowed method in
            // list order, stacking each BELOW the previous one, starting under the payment-method
            // label. For example, [PayPal, iDEAL] places PayPal under the label, iDEAL under
            // PayPal, and the online button under iDEAL. Methods without a case, such as Visa and
            // Mastercard, stay hidden even though click listeners are attached to them below.
            btnGPay.setVisibility(View.GONE);
            btnPaypal.setVisibility(View.GONE);
            btnIDeal.setVisibility(View.GONE);
            btnMasterCard.setVisibility(View.GONE);
            btnBanContact.setVisibility(View.GONE);
            btnVisa.setVisibility(View.GONE);
            btnOnlinePaymentDialer.setVisibility(View.GONE);

            int previousButton = R.id.label_payment_method;
            for (PaymentAllowedMethod paymentNethod : lstPaymentMethods) {

                PaymentMethod method = PaymentMethod.parse(paymentNethod.m_ePaymentMethod);

                RelativeLayout.LayoutParams params;
                switch (method) {
                    case eGooglePay: {
                        params = (RelativeLayout.LayoutParams) btnGPay.getLayoutParams();
                        params.addRule(RelativeLayout.BELOW, previousButton);
                        btnGPay.setLayoutParams(params);
                        btnGPay.setVisibility(View.VISIBLE);
                        previousButton = R.id.popup_buy_credit_gpay;
                        break;
                    }
                    case ePayPal: {
                        params = (RelativeLayout.LayoutParams) btnPaypal.getLayoutParams();
                        params.addRule(RelativeLayout.BELOW, previousButton);
                        btnPaypal.setLayoutParams(params);
                        btnPaypal.setVisibility(View.VISIBLE);
                        previousButton = R.id.popup_buy_credit_paypal;
                        break;
                    }
                    case eiDEAL: {
                        params = (RelativeLayout.LayoutParams) btnIDeal.getLayoutParams();
                        params.addRule(RelativeLayout.BELOW, previousButton);
                        btnIDeal.setLayoutParams(params);
                        btnIDeal.setVisibility(View.VISIBLE);
                        previousButton = R.id.popup_buy_credit_ideal;
                        break;
                    }
                    case eMisterCash: {
                        params = (RelativeLayout.LayoutParams) btnBanContact.getLayoutParams();
                        params.addRule(RelativeLayout.BELOW, previousButton);
                        btnBanContact.setLayoutParams(params);
                        btnBanContact.setVisibility(View.VISIBLE);
                        previousButton = R.id.popup_buy_credit_bancontact;
                        break;
                    }
                }
            }

            // The online-payment button is always shown, placed beneath whichever button was
            // revealed last, or beneath the label when no listed method matched.
            RelativeLayout.LayoutParams params;
            params = (RelativeLayout.LayoutParams) btnOnlinePaymentDialer.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, previousButton);
            btnOnlinePaymentDialer.setLayoutParams(params);
            btnOnlinePaymentDialer.setVisibility(View.VISIBLE);

            View.OnClickListener openNeworkPayment = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MobileApplication.instance.userAccountListener.openWebsite();
                    popup.dismiss();
                }
            };

            // Every in-app method button passes its PaymentMethod id under the "PaymentMethod" key
            // to gotoPaymentFragment, which opens the payment screen and dismisses the popup.
            View.OnClickListener openGoogleApplePayment = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("PaymentMethod", PaymentMethod.eGooglePay.getId());
                    gotoPaymentFragment(popup, bundle);
                }
            };

            View.OnClickListener openiDeal = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("PaymentMethod", PaymentMethod.eiDEAL.getId());
                    gotoPaymentFragment(popup, bundle);
                }
            };

            View.OnClickListener openVisa = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("PaymentMethod", PaymentMethod.eVisa.getId());
                    gotoPaymentFragment(popup, bundle);
                }
            };

            View.OnClickListener openMastercard = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("PaymentMethod", PaymentMethod.eMastercard.getId());
                    gotoPaymentFragment(popup, bundle);
                }
            };

            View.OnClickListener openPaypal = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("PaymentMethod", PaymentMethod.ePayPal.getId());
                    gotoPaymentFragment(popup, bundle);
                }
            };

            View.OnClickListener openBanContact = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("PaymentMethod", PaymentMethod.eMisterCash.getId());
                    gotoPaymentFragment(popup, bundle);
                }
            };

            btnOnlinePaymentDialer.setOnClickListener(openNeworkPayment);

            btnGPay.setOnClickListener(openGoogleApplePayment);
            btnPaypal.setOnClickListener(openPaypal);
            btnIDeal.setOnClickListener(openiDeal);
            btnVisa.setOnClickListener(openVisa);
            btnMasterCard.setOnClickListener(openMastercard);
            btnBanContact.setOnClickListener(openBanContact);
        }
        else
        {
            MobileApplication.instance.userAccountListener.openWebsite();
        }
    }

    /**
     * Walks up the getParentFragment chain from frag and returns the first ancestor whose class
     * equals type exactly; a subclass does not match. It returns null when no such ancestor
     * exists, including when frag has no parent at all.
     */
    private BaseFragment findParentOfType(BaseFragment frag, Class type) {
        Fragment baseFrag = null;
        Fragment parent = frag.getParentFragment();
        if (parent != null) {
            while (parent.getClass() != type) {
                parent = parent.getParentFragment();

                if (parent == null)
                    break;
            }
        }

        baseFrag = parent;

        if (parent != null && parent.getClass() != type) {
            baseFrag = null;
        }

        return (BaseFragment) baseFrag;
    }

    /**
     * Checks LoggedOn again, because the popup may outlive a logout. The PAYMENT_METHODS_LOADED
     * broadcast is sent whether or not showFragment succeeds, but the popup is dismissed only on
     * success. When not logged on, the OK button of the dialog opens login and dismisses the
     * popup.
     */
    private void gotoPaymentFragment(PopupWindow popup, Bundle bundle) {
        Logger.debug("MAINACTIVITY", "[" + getClass().getName() + ".gotoPaymentFragment]");
        if (MobileApplication.instance.userAccountListener.getUserState() == IUserAccount.UserState.LoggedOn) {
            boolean successFragment = showFragment(PaymentFragment.class, null, null, "Credit", bundle);

            Intent fragmentLoadedIntent = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_LOADED");
            getBaseContext().sendBroadcast(fragmentLoadedIntent);

            if (successFragment) {
                popup.dismiss();
            }
        }
        else
        {
            getVoipApplication().userAccountListener.showDialog(getResources().getString(R.string.google_pay_alert_title), getResources().getString(R.string.google_pay_alert_text),
                    new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showFragment(LoginFragment.class, null, null, "Log In", null);
                            popup.dismiss();
                        }
                    }), null);
        }
    }

    /**
     * Applies an account state to the drawer header, badge and login, logout and credit items,
     * then refreshes the tabs. The state is recorded before the switch, so onResume treats it as
     * applied even if a later step throws. Exceptions are only logged.
     */
    private void handleUserState(IUserAccount.UserState currentState) {
        DebugLog.enter();
        try {
            Logger.debug("MAINACTIVITY", String.format(Locale.US, "[handleUserState] state (%s)", currentState.toString()));
            MenuItem logout_menu_item = (MenuItem) navigationView.getMenu().findItem(R.id.nav_logout);
            MenuItem login_menu_item = (MenuItem) navigationView.getMenu().findItem(R.id.nav_login);
            MenuItem credit_menu_item = (MenuItem) navigationView.getMenu().findItem(R.id.nav_credit);

            // save the current state of the user to be used in onResume()'s check
            userState = currentState;

            switch (currentState) {
                case LoggedOn:
                    Logger.debug("MAINACTIVITY", String.format(Locale.US, "[handleUserState] Setting drawer for logged on state (%s)", currentState.toString()));

                    updateHeaderView(headerView, false);
                    updateBadgeCount(badgeCount);

                    if (logout_menu_item != null) {
                        logout_menu_item.setVisible(true);
                    }
                    if (login_menu_item != null) {
                        login_menu_item.setVisible(false);
                    }

                    // The credit item's visibility is changed only when GetWxxProductNr returns
                    // true: it is hidden for the two product numbers checked and shown otherwise.
                    IUserAccount.WxxProduct product = new IUserAccount.WxxProduct();
                    if (UserAccount.getInstance().GetWxxProductNr(product)) {
                        if (product.wxxProductNr == 193 || product.wxxProductNr == 207) {
                            credit_menu_item.setVisible(false);
                            Logger.debug("MainActivity", "Buy credit is not supported for wxxProductNr: " + product.wxxProductNr);
                        } else {
                            credit_menu_item.setVisible(true);
                        }
                    }
                    break;

                // These four states open the login screen through BaseActivity.current and then
                // fall through into the default branch, which clears the header. current is set in
                // onResume and cleared in onPause.
                case NoInternet:
                case LoggedOffByUser:
                case LoggedOff:
                case Disconnected: {
                    BaseActivity.current.showFragment(LoginFragment.class, null, null, "Log In", null);
                }

                default: {
                    updateHeaderView(headerView, true);
                    updateBadgeCount(badgeCount);

                    // When both items exist, the credit item ends up visible, because the login
                    // branch runs second and overrides the hide. The feature check below can still
                    // hide it.
                    if (logout_menu_item != null) {
                        logout_menu_item.setVisible(false);
                        credit_menu_item.setVisible(false);
                    }
                    if (login_menu_item != null) {
                        login_menu_item.setVisible(true);
                        credit_menu_item.setVisible(true);
                    }
                    break;
                }
            }

            // The buy_credit feature flag is checked after every branch, so a disabled feature
            // hides the credit item in every state.
            if (!this.getVoipApplication().notificationSettings.isEnabled(FeatureId.buy_credit)) {
                credit_menu_item.setVisible(false);
            }

            updateTabs();
        } catch (Exception e) {
            Logger.error("MAINACTIVITY", "Error: " + e.getMessage());
        } finally {
            DebugLog.leave();
        }
    }

    /**
     * Used in onCreate: a recreated activity whose fragments were restored into main_pane does not
     * re-handle its launch intent.
     */
    private boolean isMainPaneEmpty() {
        return getSupportFragmentManager().findFragmentById(R.id.main_pane) == null;
    }

    private boolean hasPostponedCall() {
        return this.postponedNumber != null;
    }

    /**
     * Delivers a result to every top-level fragment whose simple class name matches requesterTag,
     * ignoring case. Child fragments are not searched, and any exception is printed and swallowed.
     */
    private void forwardActivityResult(int requestCode, int resultCode, Intent resultIntent,
                                       String requesterTag) {
        try {
            FragmentManager fm = getSupportFragmentManager();

            if (fm.getFragments().size() > 0) {
                for (int index = 0; index < fm.getFragments().size(); index++) {
                    Fragment fragment = fm.getFragments().get(index);
                    if (fragment != null) {
                        if (fragment.getClass().getSimpleName().equalsIgnoreCase(requesterTag)) {
                            fragment.onActivityResult(requestCode, resultCode, resultIntent);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when the account allows ForgotPassword. The brand chooses between two pages. A
     * missing browser handler, or an ActivityNotFoundException, produces a toast instead of a
     * dialog.
     */
    public void openForgotPassword() {
        if (getVoipApplication().userAccountListener.canPerformAction(AccountAction.ForgotPassword)) {

            Intent intent;

            if (brand != null && brand.equalsIgnoreCase("mobicalls")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dialer-one.example/mobile/retrieve_password"));
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dialer-two.example/mobile/forgotpassword/index.php"));
            }

            if (canHandleIntent(this, intent)) {
                try {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    getVoipApplication().userAccountListener.showToast(getResources().getString(R.string.
                            AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                }
            } else {
                getVoipApplication().userAccountListener.showToast(getResources().getString(R.string.
                        AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
            }
        }
    }

    /**
     * Follows the same flow as openForgotPassword, gated on ForgotUsername; the non-matching brand
     * opens the same page as the password flow.
     */
    public void openForgotUsername() {
        if (getVoipApplication().userAccountListener.canPerformAction(AccountAction.ForgotUsername)) {

            Intent intent;

            if (brand != null && brand.equalsIgnoreCase("mobicalls")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dialer-one.example/mobile/retrieve_username"));
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dialer-two.example/mobile/forgotpassword/index.php"));
            }

            if (canHandleIntent(this, intent)) {
                try {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    getVoipApplication().userAccountListener.showToast(getResources().getString(R.string.
                            AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                }
            } else {
                getVoipApplication().userAccountListener.showToast(getResources().getString(R.string.
                        AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
            }
        }
    }

    /**
     * The count is stored before any check, so handleUserState can re-apply it later. Nothing is
     * drawn while the notifications feature is off or before initSlideMenu has created the toggle.
     */
    public void updateBadgeCount(int counter) {
        this.badgeCount = counter;
        Logger.debug("MAINACTIVITY", "[updateBadgeCount] counter: " + counter);

        if(!getVoipApplication().notificationSettings.isEnabled(FeatureId.notifications)) {
            return;
        }

        if (drawerToggle != null) {

            // A count above zero shows the number on both the drawer toggle and the drawer's
            // notifications item. Zero or a negative count disables the toggle badge and makes the
            // item text INVISIBLE, which keeps its space in the row.
            if (counter > 0) {
                drawerToggle.setBadgeEnabled(true);
                drawerToggle.setBadgeText(Integer.toString(counter));
            } else {
                drawerToggle.setBadgeEnabled(false);
            }

            TextView tvBadge = (TextView) navigationView.getMenu().findItem(R.id.nav_notifications).getActionView();

            if (counter > 0) {
                tvBadge.setGravity(Gravity.CENTER_VERTICAL);
                tvBadge.setTypeface(null, Typeface.BOLD);
                tvBadge.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.PushInboxBadgeColor));
                tvBadge.setText(Integer.toString(counter));
                tvBadge.setVisibility(View.VISIBLE);
            } else {
                tvBadge.setVisibility(View.INVISIBLE);
            }
        } else {
            Logger.debug("MAINACTIVITY", "mDrawerToggle not created yet -> Skip update, count: " + counter);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Logger.debug("MAINACTIVITY", "[onNavigationItemSelected]");
        switch (item.getItemId()) {
            case R.id.nav_home:
                // Home unwinds the activity back stack, then each top-level fragment's child
                // stack. A BaseFragment with no child entries has its title restored.
                FragmentManager fm = getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                for (Fragment f : fm.getFragments()) {
                    FragmentManager childFm = f.getChildFragmentManager();
                    if (childFm.getBackStackEntryCount() > 0) {
                        childFm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else if (f instanceof BaseFragment) {
                        BaseFragment fragment = (BaseFragment) f;
                        getSupportActionBar().setTitle(fragment.mTitle);
                    }
                }
                break;

            // Push messages are fetched before the inbox opens, but only when
            // BaseActivity.isActive() is false; any exception from starting the task is logged.
            case R.id.nav_notifications:

                this.openNotiboxAction();

                showFragment(NotiBoxFragment.class, drawerLayout, null, NotiBoxFragment.class.getName(), null);
                break;
            case R.id.nav_credit:
                showBuyCredit();
                break;
            case R.id.nav_login:
                showFragment(LoginFragment.class, drawerLayout, null, LoginFragment.class.getName(), null);
                break;
            // Signing out and refreshing settings here does not change the drawer directly; the
            // drawer changes when a user-state broadcast reaches handleUserState.
            case R.id.nav_logout:
                this.getVoipApplication().userAccountListener.signOut();

                refreshSettingsPage();
                break;
            case R.id.nav_privacy_policy:
                this.openPrivacyPolicy(getString(R.string.app_name));
                break;
        }

        // The drawer closes after any item, and returning true lets NavigationView mark the item
        // as selected.
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    public void onReady() {
        // Shows the push-notification dialog at most once per intent: the extra is reset to false,
        // so the onReady that each onResume schedules does not show it again. onNewIntent installs
        // a new intent, which can set the extra again.
        if (getIntent().getBooleanExtra("PushNotification", false)) {
            Logger.debug("PUSH", "[" + getClass().getName() + "] > checkForDelayedNotifications: " + "Show Push Notification Dialog");
            getVoipApplication().callListener.showPushNotificationAlertDialog(getIntent());
            getIntent().putExtra("PushNotification", false);
        } else {
            Logger.debug("PUSH", "[" + getClass().getName() + "] > checkForDelayedNotifications: " + "No postponed Notifications found");
        }
    }

    /**
     * Reports the outcome of the purchase flow once, under CLock. It acts only when the flow is
     * idle, not cancelled and not yet reported, and setUserNotified is called even for states that
     * show nothing.
     */
    public void buyCreditRequest() {
        CLock.getInstance().myLock();
        try {
            MobileApplication app = (MobileVoipApplication) getApplication();
            PurchaseFlow purchaseFlow = app.userAccountListener.getPurchaseFlow();
            if (purchaseFlow != null) {
                DebugLog.trace(this, "[MainActivity] buyCreditRequest state = %s", purchaseFlow.getState().name());

                if (!purchaseFlow.isBusy() && !purchaseFlow.isCancelled() && !purchaseFlow.wasUserNotified()) {
                    // When in-app billing is impossible, the website opens directly if the account
                    // label is null or empty; otherwise the label is formatted into a message
                    // shown with the website.
                    if (purchaseFlow.isInAppBillingNotPossible()) {

                        AppUserControl mUserControl = ((MobileVoipApplication) getApplication()).userAccountListener;

                        if (mUserControl.getAccountLabel() == null || mUserControl.getAccountLabel().isEmpty())
                            app.userAccountListener.openWebsite();
                        else {
                            String format = String.format(Locale.US,
                                    getBaseContext().getResources().getString(R.string.
                                            AppUserControl_OpenWebsiteMessage_buycredit),
                                    mUserControl.getAccountLabel());
                            app.userAccountListener.openWebsiteWithMessage(format);
                        }
                    } else {
                        String sOut = null;
                        String sTitle = null;
                        String okText = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Ok);
                        String cancelText = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Cancel);

                        switch (purchaseFlow.getState()) {
                            case PurchaseOk:
                                app.userAccountListener.showDialog(getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Notification),
                                        getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Message_Notification),
                                        new AccountView.TwoButtonDialog.DialogButton(okText, null), null);
                                break;
                            case PurchaseFailed:
                                sTitle = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Failure);
                                sOut = purchaseFlow.getErrorMessage();
                                break;
                            case Error:
                                sTitle = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Error);
                                sOut = purchaseFlow.getErrorMessage();
                                break;
                        }

                        // Only PurchaseFailed and Error set sTitle. Their dialog joins the flow's
                        // error message with a buy-credit hint, and OK opens the website.
                        // PurchaseOk has already shown its own dialog above.
                        if (sTitle != null) {
                            String msg = sOut + " " + getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Buy_Credit);
                            app.userAccountListener.showDialog(sTitle, msg,
                                    new AccountView.TwoButtonDialog.DialogButton(okText, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            MobileVoipApplication app = (MobileVoipApplication) getApplication();
                                            app.userAccountListener.openWebsite();
                                        }
                                    })
                                    , new AccountView.TwoButtonDialog.DialogButton(cancelText, null));
                        }
                    }

                    purchaseFlow.setUserNotified();
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void dismissDialog() {
        // ViewType is a numeric string extra. When it is missing the type stays Unknown, and only
        // Login and Register types dismiss the dialog; every other type keeps it open.
        String viewType = getIntent().getStringExtra("ViewType");
        PushNotificationViewType convertedInt = PushNotificationViewType.Unknown;

        Logger.debug("PUSH", "[" + getClass().getName() + "] > hideLastAlertDialog: " + "Hide Push Notification Dialog" + " -> viewType: " + viewType);

        if (viewType != null) {
            convertedInt = PushNotificationViewType.fromInt(Integer.parseInt(viewType));
        }

        switch (convertedInt) {
            case Login:
            case Register:
                super.dismissDialog();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Only request code 991 is forwarded, and only to PaymentFragment instances; other codes
        // stop at the superclass.
        switch (requestCode) {
            case 991:
                forwardActivityResult(requestCode, resultCode, result, PaymentFragment.class.getSimpleName());
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Logger.debug("MAINACTIVITY", "[onBackPressed]");
        // Back first closes an open drawer. Only when the drawer is closed does it pop a fragment.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            showPreviousFragment();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // instance and brand are set before super.onCreate. The application is started before
        // setContentView, and the drawer is built before runStartupChecks, whose handlers may show
        // fragments.
        instance = this;
        badgeCount = 0;
        brand = getResources().getString(R.string.hello);

        Logger.debug("MAINACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onCreate() " + " <<<<<<<<<<");

        super.onCreate(savedInstanceState);
        MobileApplication app = (MobileApplication) getApplication();
        app.start();

        setContentView(R.layout.activity_main);

        // Only a fresh main pane queues the launch intent; onResume handles it once the activity
        // is resumed.
        if (isMainPaneEmpty()) {
            pendingIntent = getIntent();
        }

        initSlideMenu();
        runStartupChecks();

        // The "activecall" extra reopens the active-call detail screen straight away.
        if (getIntent().getBooleanExtra("activecall", false)) {
            Logger.debug("CALL", "Restoring active call");
            showDetails(ActiveCallDetailFragment.class, null, null, true);
        }

        Logger.debug("ACTIVITY", "[" + getClass().getName() + "] > onCreate: used heap memory: " + getMemoryUsage());
    }

    /**
     * Rebuilt each time a broadcast listener calls invalidateOptionsMenu. Both menus are inflated
     * before the updates, because the updates look up their items by id. The updates run under
     * CLock.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.debug("ACTIVITY", "Setting menu");
        getMenuInflater().inflate(R.menu.active_calls, menu);
        getMenuInflater().inflate(R.menu.balance, menu);

        CLock.getInstance().myLock();
        try {
            updateActiveCallsMenu(menu);

            updateBalanceMenu(menu);
        } finally {
            CLock.getInstance().myUnlock();
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        Logger.debug("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onDestroy() <<<<<<<<<<");
        super.onDestroy();
    }

    /**
     * Finds the pane owner to hide or show. Normally this is the detail fragment's parent. A
     * top-level fragment uses the fragment below it in the activity's list, but only when the back
     * stack is non-empty and more than one fragment exists; for example, [A, B] gives A. Otherwise
     * nothing changes.
     */
    @Override
    public void onDetailChanged(Boolean isVisible, BaseFragment fragment) {

        if (fragment != null) {
            Fragment parentFragment = fragment.getParentFragment();
            if (parentFragment == null) {
                FragmentManager fm = getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    if (fm.getFragments().size() > 1) {
                        List<Fragment> fragmentList = fm.getFragments();
                        parentFragment = fragmentList.get(fragmentList.size() - 2);
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }

            // A visible detail hides the parent's main pane, and a hidden detail shows it again.
            if (isVisible == true) {
                ((BaseFragment) parentFragment).hideMainPane();
            } else {
                ((BaseFragment) parentFragment).showMainPane();
            }
        }
    }

    /**
     * Puts detailFragment into detail_pane, either in fragment's child manager or, when parentType
     * is given, in the child manager of the nearest ancestor of that exact class. Nothing happens
     * if no such ancestor exists or the activity is finishing. Every commit adds a back-stack
     * entry.
     */
    @Override
    public void onDisplayDetailFragment(Bundle arguments, BaseFragment fragment, BaseFragment detailFragment, Class parentType, Boolean replaceExisting) {

        if (!isFinishing()) {

            FragmentManager fm = null;
            if (parentType == null) {
                fm = fragment.getChildFragmentManager();
            } else {
                Fragment parentFragment = null;
                parentFragment = findParentOfType(fragment, parentType);
                if (parentFragment != null) {
                    fm = parentFragment.getChildFragmentManager();
                }
            }

            if (fm != null) {
                FragmentTransaction ft = fm.beginTransaction();

                if (arguments != null) {
                    detailFragment.setArguments(arguments);
                }

                // With replaceExisting, an existing fragment with the same tag is handled first by
                // fm.popBackStack().
                if (replaceExisting == false || fm.findFragmentByTag(detailFragment.getClass().getName()) == null) {
                    //do nothing
                } else {
                    // popBackStack is asynchronous, so the pop is queued and runs before or
                    // together with the transaction committed below. Errors are logged and the
                    // replace still proceeds.
                    try {
                        fm.popBackStack();
                    } catch (Exception ex) {
                        Logger.error("MAIN", "Error: " + ex.getMessage());
                    }
                }

                try {
                    ft.replace(R.id.detail_pane, detailFragment, detailFragment.getClass().getName());
                    ft.addToBackStack(detailFragment.getTag());
                    ft.commit();
                } catch (Exception ex) {
                    Logger.error("MAIN", "Error: " + ex.getMessage());
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.info("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onNewIntent()" + " - Returning from background" + " <<<<<<<<<<");
        super.onNewIntent(intent);
        // setIntent runs first so that later reads of getIntent(), such as onReady and
        // dismissDialog, see the new extras; onResume, which follows, handles the intent.
        setIntent(intent);
        // Queuing the intent instead of handling it here defers any call confirmation until
        // onResume.
        pendingIntent = intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.debug("MAINACTIVITY", "[onOptionsItemSelected]");

        // The drawer toggle consumes the home button first, opening or closing the drawer; other
        // items fall back to the superclass.
        if (drawerToggle != null) {
            if (drawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        Logger.debug("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");
        // Clearing current marks this activity as not in the foreground; lastActivity keeps a
        // reference for code that runs while it is paused.
        current = null;
        lastActivity = this;
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Logger.debug("DRAWERACTIVITY", "[onPostCreate]");
        super.onPostCreate(savedInstanceState);
        // Syncing after state restoration makes the toggle icon match whether the drawer was
        // restored open or closed.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    protected void onRestart()
    {
        Logger.debug("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onRestart() <<<<<<<<<<");
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        CrashLogger.log("[" + getClass().getName() + "::onRestoreInstanceState()]");
        if (savedInstanceState != null) {
            // The saved user state defaults to -1 when absent, and that value is passed to
            // UserState.parse unchanged.
            this.permissionsChecked = savedInstanceState.getBoolean("PermissionsChecked", false);
            int userStateOrdinal = savedInstanceState.getInt("CurrentUserState", -1);
            // The saved state is only logged. This instance's drawer has not had it applied yet,
            // so userState stays Unknown and onResume applies the current state.
            IUserAccount.UserState savedUserState = IUserAccount.UserState.parse(userStateOrdinal);
            Logger.debug("MAINACTIVITY", "[onRestoreInstanceState] saved user state: " + savedUserState);
        } else {
            this.permissionsChecked = false;
            this.userState = IUserAccount.UserState.Unknown;
        }

        Logger.debug("MAINACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onRestoreInstanceState() <<<<<<<<<<" + " mPermissionsChecked: " + this.permissionsChecked + ", mUserState: " + this.userState);

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        Logger.debug("MAINACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");

        // Marks this activity as current before anything else, so handleUserState's call through
        // BaseActivity.current can reach it. The splash and permissions activities, if alive, are
        // finished.
        current = this;

        if (SplashScreenActivity.instance != null) {
            SplashScreenActivity.instance.finish();
        }

        if (PermissionsActivity.instance != null) {
            PermissionsActivity.instance.finish();
        }

        // headerView exists only when initSlideMenu found both an action bar and a drawer. Without
        // it, this whole refresh is skipped, including the user-state check and the scheduled
        // onReady.
        if (headerView != null) {

            Logger.debug("MAINACTIVITY", "[onResume] Setup balance");

            TextView udata = (TextView) headerView.findViewById(R.id.balance);

            AppUserControl mUserControl = ((MobileVoipApplication) getApplication()).userAccountListener;

            if (mUserControl.getBalance().text != null) {
                udata.setText(mUserControl.getBalance().text);
            } else {
                udata.setText("");
            }

            if (mUserControl.getBalance().isLow) {
                udata.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
            } else {
                udata.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
            }

            if (this.getVoipApplication().notificationSettings.isEnabled(FeatureId.show_balance)) {
                udata.setVisibility(View.VISIBLE);
            } else {
                udata.setVisibility(View.GONE);
            }

            Logger.debug("MAINACTIVITY", "[onResume] Get push messages");
            // Each resume requests the push messages and the unread count again.
            getVoipApplication().paymentModule.requestPushMessages();
            getVoipApplication().paymentModule.getNrOfUnreadPushMessages(true);

            Logger.debug("MAINACTIVITY", "[onResume] Get user state: previous state: " + this.userState);
            CLock.getInstance().myLock();
            // Since userState is Unknown in every new instance, the first resume always applies
            // the current state; later resumes skip identical states.
            IUserAccount.UserState newUserState = getVoipApplication().userAccountListener.getUserState();
            if (newUserState != this.userState) {
                handleUserState(newUserState);
            } else {
                Logger.debug("MAINACTIVITY", "[onResume] No need to update state: " + newUserState);
            }
            CLock.getInstance().myUnlock();

            // Outside NoInternet, onReady runs one second later on the main looper, which checks
            // the intent for a push notification. With NoInternet a fixed English toast appears
            // and a fast reconnect is requested.
            if (newUserState != IUserAccount.UserState.NoInternet) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.onReady();
                    }
                }, 1000);
            } else {
                getVoipApplication().userAccountListener.showToast("Connection is lost, trying to reconnect ...", Toast.LENGTH_LONG, 0);
                getVoipApplication().connections.setFastReconnect();
            }
        }

        super.onResume();

        // The field is cleared before the intent is handled, so an intent handed over during
        // handling is not lost and this one is not handled twice.
        if (pendingIntent != null) {
            Intent intent = pendingIntent;
            pendingIntent = null;
            handleIntent(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        MobileApplication app = (MobileVoipApplication) this.getApplication();
        IUserAccount.UserState currentState = app.userAccountListener.getUserState();
        // The current state is stored by its id; onRestoreInstanceState reads it back with parse
        // and only logs it.
        outState.putInt("CurrentUserState", currentState.getId());
        outState.putBoolean("PermissionsChecked", this.permissionsChecked);

        super.onSaveInstanceState(outState);
        Logger.debug("MAINACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onSaveInstanceState() <<<<<<<<<<" + " currentUserState: " + currentState);
    }

    @Override
    protected void onStart() {
        Logger.debug("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onStart() " + "<<<<<<<<<<" + " ( Title: " + getIntent().getStringExtra("Title") + " )");
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        Logger.debug("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onStop() <<<<<<<<<<");
        super.onStop();
    }

    @Override
    public void onUpdateVerifiedNumber(BaseFragment fragment, UserAccount.PhoneNumberInfo phoneNumber) {
        // Passes the number to the first VerificationWizardFragment among fragment's direct
        // children, and only to that one.
        List<Fragment> childFragments = fragment.getChildFragmentManager().getFragments();
        if (childFragments != null) {
            for (Fragment child : childFragments) {
                if (child instanceof VerificationWizardFragment) {
                    VerificationWizardFragment wizardFragment = (VerificationWizardFragment) child;
                    wizardFragment.updateVerifiedNumber(phoneNumber);
                    break;
                }
            }
        }
    }

    @Override
    public void onViewFooterVisibilityListener(BaseFragment fragment, int visible) {
        // Only a ContainerFragment can change the footer; any other fragment type is logged as an
        // error and ignored.
        if (fragment != null) {
            if (fragment instanceof ContainerFragment) {
                ContainerFragment _host = (ContainerFragment) fragment;
                _host.setFooterVisibility(visible);
            } else {
                Logger.error("ACTIVITY", "onViewFooterVisibilityListener received '" + fragment.getClass().getName() + "' instead of '" + ContainerFragment.class.getName() + "'");
            }
        }
    }

    /**
     * Decodes the URI's escapes: an encoded "%2B" becomes "+", and a raw "tel:+31" keeps its plus.
     */
    protected String decodeUrl(String sData) {
        return Uri.decode(sData);
    }

    public void displaySlideItem(Class clazz) {
        Logger.debug("MAINACTIVITY", "[displaySlideView] item: " + clazz.getName());
        // showFragment returns false when the fragment is not shown; that is only logged.
        if (!showFragment(clazz, drawerLayout, null, clazz.getName(), null))
            Logger.debug("MAINACTIVITY", "[displaySlideView] item: " + clazz.getName() + " not found!");
    }

    /**
     * Binds the drawer and navigation view and makes this activity the item listener. Header setup
     * and toggle creation happen only when both an action bar and a drawer layout exist. The badge
     * starts disabled, and updateBadgeCount draws it later.
     */
    protected void initSlideMenu() {
        Logger.debug("MAINACTIVITY", "[initSlideMenu2]");

        drawerLayout = (KeyboardDrawerLayout) this.findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) this.findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null && drawerLayout != null) {
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // headerView is set here and nowhere else; updateHeaderView and onResume's balance
            // refresh depend on it.
            headerView = navigationView.getHeaderView(0);
            updateHeaderView(headerView, false);

            Logger.debug("MAINACTIVITY", "Setting initial drawer");

            drawerToggle = new BadgeDrawerToggle(this, drawerLayout, R.string.hello, R.string.app_name);

            if (drawerToggle != null) {
                Logger.debug("MAINACTIVITY", "mDrawerToggle created, setup badge");

                drawerToggle.setBadgeColor(ContextCompat.getColor(getBaseContext(), R.color.PushInboxBadgeColor));
                drawerToggle.setBadgeEnabled(false);
                drawerLayout.addDrawerListener(drawerToggle);
                drawerToggle.syncState();

                drawerLayout.requestLayout();
            }
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
        super.registerBroadcastReceivers(broadcastSubscription);

        Activity activity = this;

        // Each listener below reacts to one broadcast id. Several of them only call
        // invalidateOptionsMenu under CLock, which leads to onCreateOptionsMenu reading fresh
        // values.
        broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW",
                new BroadcastListener() {
                    @Override
                    public void receive(Intent intent) {
                        switchToDetailsView((BaseActivity) activity, intent);
                    }
                });

        broadcastSubscription.subscribe("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN",
                new BroadcastListener() {
                    @Override
                    public void receive(Intent intent) {
                        // The menu is rebuilt only when the boolean extra under the balance key is
                        // true; a false or missing extra is ignored.
                        boolean logedin = intent.getBooleanExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", false);
                        if (logedin) {
                            CLock.getInstance().myLock();
                            try {
                                invalidateOptionsMenu();
                            } finally {
                                CLock.getInstance().myUnlock();
                            }
                        }
                    }
                });

        broadcastSubscription.subscribe("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT",
                new BroadcastListener() {
                    @Override
                    public void receive(Intent intent) {
                        // Only the static hasActiveCalls flag comes from the extra; the menu
                        // rebuild reads the count from CallManager.
                        int activeCallCount = intent.getIntExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", 0);
                        hasActiveCalls = (activeCallCount > 0) ? true : false;

                        CLock.getInstance().myLock();
                        try {
                            invalidateOptionsMenu();
                        } finally {
                            CLock.getInstance().myUnlock();
                        }
                    }
                });

        broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE",
                new BroadcastListener() {
                    @Override
                    public void receive(Intent intent) {
                        buyCreditRequest();
                    }
                });

        broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED",
                new BroadcastListener() {
                    @Override
                    public void receive(Intent intent) {
                        CLock.getInstance().myLock();
                        try {
                            invalidateOptionsMenu();
                        } finally {
                            CLock.getInstance().myUnlock();
                        }

                        // The state is read from the account listener, not from the intent.
                        // Reaching LoggedOn dials any postponed call; any other state only clears
                        // the static flag.
                        IUserAccount.UserState user_state = ((MobileVoipApplication) getApplication()).userAccountListener.getUserState();
                        if (user_state == IUserAccount.UserState.LoggedOn) {
                            userLoggedOn = true;
                            if (hasPostponedCall()) {
                                Logger.info("ACTIVITY", "[" + getClass().getName() + "] " + "receive" + " - " + "Starting postponed call after user logged on");
                                resumePostponedCall();
                            }
                        } else {
                            userLoggedOn = false;
                        }
                    }
                });

        broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE",
                new BroadcastListener() {
                    @Override
                    public void receive(Intent intent) {
                        CLock.getInstance().myLock();
                        DebugLog.enter();
                        try {
                            // A missing extra gives -1, which is parsed and applied like any other
                            // state.
                            int userStateOrdinal = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
                            IUserAccount.UserState user_state = IUserAccount.UserState.parse(userStateOrdinal);
                            handleUserState(user_state);
                        } finally {
                            DebugLog.leave();
                            CLock.getInstance().myUnlock();
                        }
                    }
                });

        broadcastSubscription.subscribe("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER",
                new BroadcastListener() {
                    @Override
                    public void receive(Intent intent) {
                        boolean logedin = intent.getBooleanExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", false);
                        if (logedin) {
                            CLock.getInstance().myLock();

                            try {
                                if (headerView != null) {
                                    TextView udata = (TextView) headerView.findViewById(R.id.balance);
                                    String balancetxt = intent.getStringExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION");

                                    if (udata != null) {
                                        // Only text longer than one character is shown and
                                        // coloured by the low-balance flag; a one-character string
                                        // such as "0" clears the field. Visibility still follows
                                        // the show_balance feature.
                                        if (balancetxt.length() > 1) {

                                            udata.setText(balancetxt);

                                            if (getVoipApplication().userAccountListener.getBalance().isLow) {
                                                udata.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
                                            } else {
                                                udata.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
                                            }
                                        } else {
                                            udata.setText("");
                                        }


                                        if (getVoipApplication().notificationSettings.isEnabled(FeatureId.show_balance)) {
                                            udata.setVisibility(View.VISIBLE);
                                        } else {
                                            udata.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            } finally {
                                CLock.getInstance().myUnlock();
                            }
                        }
                    }
                });

        broadcastSubscription.subscribe("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED",
                new BroadcastListener() {
                    @Override
                    public void receive(Intent intent) {

                        // The caller-ID screen replaces main_pane directly, tagged and
                        // back-stacked by its class name, so back returns to the previous screen.
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        BaseFragment fragment = BaseFragment.getFragmentById(CallerIdFragment.getLayoutIds());
                        ft.replace(R.id.main_pane, fragment, ((Object) fragment).getClass().getName());
                        ft.addToBackStack(fragment.getClass().getName());
                        ft.commit();
                    }
                });

        broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_ALLOWED",
                new BroadcastListener() {
                    @Override
                    public void receive(Intent intent) {
                        // The root view of the content area serves only as the anchor for centring
                        // the popup.
                        View mainLayout = MainActivity.this.findViewById(android.R.id.content).getRootView();
                        showBuyCreditPopup(mainLayout);
                    }
                });
    }

    @Override
    public void onContainerItemChanged(int fragmentId, BaseFragment baseFragment) {

    }

    /**
     * Opens the default call screen and records one analytics event per click, under CLock.
     * Tracking is skipped when MobileApplication.instance is null.
     */
    private View.OnClickListener activeCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CLock.getInstance().myLock();
            DebugLog.enter();
            try {
                openCallScreenDefault();

                if (MobileApplication.instance != null) {
                    MobileApplication.instance.getAppHelper().trackEvent(getResources().getString(R.string.AnalyticsCategories_TitleBar),
                            getResources().getString(R.string.AnalyticsEventAction_ActiveCall),
                            getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                }
            } finally {
                DebugLog.leave();
                CLock.getInstance().myUnlock();
            }
        }
    };

    /**
     * Not logged on, or no application instance, opens the login screen. When logged on and the
     * buy_credit feature is enabled, it records an analytics event and a second event carrying the
     * advertising id, then runs showBuyCredit, which decides from the cached userState field.
     */
    private View.OnClickListener balanceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (MobileApplication.instance == null || MobileApplication.instance.userAccountListener.getUserState() != IUserAccount.UserState.LoggedOn) {
                MainActivity.this.displaySlideItem(LoginFragment.class);
            } else {
                if (MainActivity.this.getVoipApplication().notificationSettings.isEnabled(FeatureId.buy_credit)) {

                    MobileApplication.instance.getAppHelper().trackEvent(getResources().getString(R.string.AnalyticsCategories_TitleBar),
                            getResources().getString(R.string.AnalyticsEventAction_BuyCredit),
                            getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

                    String googleId = MobileApplication.instance.getAdvertisingId();
                    MobileApplication.instance.getAppHelper().logFirebaseEventWithToken(getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits),
                            getResources().getString(R.string.AnalyticsEventAction_BuyCreditTitleBar), googleId);
                    MainActivity.this.showBuyCredit();
                }
            }
        }
    };
}
