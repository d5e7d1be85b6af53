/*
 * Base activity shared by the app's screens, holding the bottom-tab navigation, fragment
 * switching, call-screen launching, dialogs, toasts, back handling and permission follow-up. Tab
 * taps reach navigationListener, which swaps fragments in the tab container or, for the settings
 * tab, in a bottom sheet kept on the back stack. Broadcasts subscribed in
 * registerBroadcastReceivers route toast, dialog and details requests to the static current
 * activity. Permission results are parked in a static map by onRequestPermissionsResult and acted
 * on once in the next onResume. The static flags and fields are shared by every subclass instance,
 * so the last lifecycle call of any activity decides their value.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.common.AccountView;
import app.common.CallManager;
import app.common.FeatureFlags;
import app.core.CrashLogger;
import app.contactdetails.ComposeMessageFragment;
import app.contactdetails.ContactDetailsFragment;
import solredor.Frynga.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import logging.Logger;
import app.callerid.DiagnoseFragment;
import app.callerid.LocalAccessFragment;
import app.callerid.SettingsFragment;
import app.history.ui.CallFragment;
import app.history.ui.CallHistoryFragment;
import app.history.ui.ContactsFragment;
import app.history.ui.MessagesFragment;
import app.history.ui.MobileTopUpFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.ActivityBroadcastSubscription;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Fragment that onResume hands a granted permission to; onResume resets it to null after every
     * pass, so callers must set it again before each permission request.
     */
    public BaseFragment currentFragment = null;

	/**
	 * Built in initBottomNavigationView from the system navigation bar height and not read
	 * elsewhere in this class.
	 */
	private SettingsFragment navigationHelper;
	private BottomNavigationView bottomNavigation = null;
	private int navigationBarHeight = 0;
	/**
	 * Last tab picked other than settings, so closing the settings sheet can return to it; stays 0
	 * until a non-settings tab has been chosen.
	 */
	private int lastTabItem =  0;
    /**
     * Only MainActivity and CallActivity ever set this to true (see setInForeground); it stays
     * false for other subclasses.
     */
    protected boolean inForeground = false;
    /**
     * Both are reset at the start of each showAlertDialog call, so they always describe the most
     * recent alert.
     */
    protected AlertDialog currentDialog = null;
    protected AlertDialog.Builder   dialogBuilder = null;
    protected Toast toast = null;
    /**
     * Static, so it records an exit request for the whole app; set by the Yes button of
     * confirmExit or by setExiting.
     */
    private static boolean exiting = false;

    public BaseActivity() {
    }

	/**
	 * Alert dialogs and popup toasts triggered by broadcasts are built on this activity, not on
	 * the receiving instance.
	 */
	public static BaseActivity current;				// currently active Activity
	public static BaseActivity lastActivity;
    /**
     * Visibility asked for by the most recent call-screen launch, stored statically so it survives
     * the switch to CallActivity.
     */
    protected static boolean callActivityFlag = true;

    /**
     * Static process-wide flags changed only through their setters.
     */
    private static boolean active = false;
    private static boolean suppressed = false;

    public static void setSuppressed(boolean supress) {
        suppressed = supress;
    }

    public static boolean isSuppressed() {
        return suppressed;
    }

    public static boolean isActive()
    {
        return active;
    }
    /**
     * True after any instance's onCreate and false after any instance's onDestroy, so with several
     * activities the last of these calls wins.
     */
    private static boolean created = false;

    public static boolean isCreated()
    {
        return created;
    }

    /**
     * True from the end of onResume until onPause or onDestroy.
     */
    static private boolean activityActive = false;

    static public void markInactive() {
        activityActive = false;
    }

    static public void markActive() {
        activityActive = true;
    }

    /**
     * Maps permission name to grant result; static, filled by onRequestPermissionsResult and
     * emptied by onResume after use.
     */
    private static HashMap permissionResults = new HashMap< String, Integer >();
    private boolean multiPane = false;


    public static boolean canHandleIntent(Context context, Intent intent) {
        context.getPackageManager();
        return true;
    }

    public static void setExiting(boolean exiting_) {
        exiting = exiting_;
    }

    public static void setActive(boolean active_) {
        Logger.debug("BASEACTIVITY", "[callSetActive] active: " + active_);
        active = active_;
    }

    /**
     * Created lazily in the first onResume and reused across later resume/pause cycles of this
     * instance.
     */
    private ActivityBroadcastSubscription broadcastSubscription = null;

    /**
     * Kept so defaultBackPressed can switch it off while the framework handles back.
     */
    private OnBackPressedCallback backCallback = null;

    private boolean restartPending = false;

    /**
     * The Permission request returned the permission result.
     * Save value and store pending request, which is performed in method onResume()
     */
    private int pendingPermissionRequest = 0;

    /**
     * Looks up Android's own dimen resource by name, choosing the portrait or landscape entry;
     * getIdentifier returns 0 when the resource is absent, which yields a height of 0.
     */
    private int getNavigationBarHeight(Context context, int orientation) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(
                orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape",
                "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }

    /**
     * Handles a bottom-tab tap; while it runs the view still reports the previously selected tab,
     * and returning false keeps that tab selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener =
        new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int id = item.getItemId();
                // The title is set before the case check, so it changes even when the settings tap
                // below only closes the sheet.
                updateActionBarTitle(id);
                BaseFragment fragment = null;
                switch (id) {
                    case R.id.nav_contacts:
                        fragment = BaseFragment.getFragmentById(ContactsFragment.getLayoutIds());
                        break;
                    case R.id.nav_history:
                        fragment = BaseFragment.getFragmentById(CallHistoryFragment.getLayoutIds());
                        break;
                    case R.id.nav_messages:
                        fragment = BaseFragment.getFragmentById(MessagesFragment.getLayoutIds());
                        break;
                    case R.id.nav_settings:
                        // A second tap on the already selected settings tab acts as a toggle: it
                        // reselects the last normal tab and refuses selection of settings.
                        if (bottomNavigation.getSelectedItemId() == id) {
                            selectTab(lastTabItem);
                            return false;
                        }
                        fragment = BaseFragment.getFragmentById(SettingsFragment.getLayoutIds());
                        break;
                    case R.id.nav_topup:
                        fragment = BaseFragment.getFragmentById(MobileTopUpFragment.getLayoutIds());
                        break;
                }
                // Unknown item ids leave fragment null, so nothing is swapped but the item is
                // still reported as selected.
                if (fragment != null) {
                    FragmentManager fm = getSupportFragmentManager();
                    if (fm != null) {
                        // A back-stack entry here is the settings sheet; popping it immediately
                        // closes it before another tab is shown.
                        if (fm.getBackStackEntryCount() > 0) {
                            fm.popBackStackImmediate();
                            // we dont need to do anything else, just dismiss the
                            // current fragment for the tab you just selected
                            // which is the same you were on.
                            if (id == lastTabItem)
                                return true;
                        }

                        // Settings is excluded so lastTabItem always points at a content tab the
                        // sheet can fall back to.
                        if (id != R.id.nav_settings)
                            lastTabItem = id;

                        // Skip the transaction when the selected tab is already shown
                        if (fm.getFragments().size() == 0 || bottomNavigation.getSelectedItemId() != id) {
                            // Example: with History showing and Contacts tapped, the selected id
                            // is still History, so the transaction runs; tapping History again
                            // finds equal ids and skips it.
                            FragmentTransaction transaction = fm.beginTransaction();
                            try {
                                // The settings fragment goes into the bottom sheet and onto the
                                // back stack so back or a repeated tap closes it; other tabs
                                // replace the main container without a back-stack entry.
                                if (id == R.id.nav_settings) {
                                    fragment.setLastTabItem(lastTabItem);

                                    transaction.replace(R.id.bottom_sheet_pane, fragment, fragment.getClass().getName());
                                    transaction.addToBackStack(fragment.getTag());
                                } else
                                    transaction.replace(R.id.fragment_container, fragment, fragment.getClass().getName());

                                transaction.commit();
                            } catch (Exception e) {
                                Logger.debug("BASEACTIVITY", "Error: " + e.getMessage());
                            }
                        }
                    }
                }
                // Returning true lets the tapped item become the selected tab.
                return true;
            }
        };

    /**
     * Set the value indicating this activity is in foreground
     */
    private void setInForeground(boolean value) {
        // The type check limits the foreground flag to the two activities that read it.
        if(this instanceof MainActivity || this instanceof  CallActivity) {
            inForeground = value;
        }
    }

    /**
     * Fragment objects cannot travel inside an Intent, so showDetails stores them here under an
     * increasing integer id and puts only that id in the broadcast; ids start at 1.
     */
    private static int targetCounter = 0;
    private static HashMap pendingTargets = new HashMap<Integer, BaseFragment>();

    /**
     * Subscribe Dialogs and Activity requests to broadcast listeners
     */
	private void attachSubscription (BroadcastSubscription subscription) {
        // Listeners are subscribed first and the subscription is registered afterwards, so every
        // action is known when registration happens.
        registerBroadcastReceivers(subscription);
        ((ActivityBroadcastSubscription)subscription).register();
	}

    /**
     * Unsubscribe Dialogs and Activity requests from broadcast listeners
     */
	private void detachSubscription (BroadcastSubscription subscription) {
        Logger.info("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  unregisterBroadcastReceivers() <<<<<<<<<<");
        ((ActivityBroadcastSubscription)subscription).unregister();
	}

    /**
     * Ask to remove the active call view
     */
    public void removeActiveCallView() {
        sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.REMOVE_ACTIVECALL_VIEW"));
    }

	/**
     * Pop the back stack down to the deepest entry with one of the given names
     *
     * @return  True if there was a fragment to "pop", False otherwise
     */
    public boolean popFragmentsByName(String... names) {
    	FragmentManager fm = getSupportFragmentManager();
        String toPop = null;
        int iEntryCount = fm.getBackStackEntryCount();
        // The scan runs from the top entry down and does not stop at the first hit, so toPop ends
        // as the lowest matching entry; with stack [A, B, A] and names A, the entry at index 0 is
        // chosen.
        for(int iEntry = iEntryCount - 1; iEntry >= 0; --iEntry)
        {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(iEntry);
            String name = entry.getName();
            for(String test : names) {
                if(name.equals(test)) {
                    toPop = name;
                    break;
                }
            }
        }

        if(toPop != null)
        {
            try
            {
                // POP_BACK_STACK_INCLUSIVE removes the matched entry and everything above it, not
                // just the entries above.
                fm.popBackStack(toPop, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            catch(Exception e)
            {
                Logger.error( "BASE", "Error: " + e.getMessage());
                return false;
            }
            return true;
        }

        return false;
    }

    public void selectTab(int tabId) {
        // Setting the selected id fires navigationListener, which swaps the fragment; the title is
        // set again here afterwards.
        bottomNavigation.setSelectedItemId(tabId);
        updateActionBarTitle(tabId);
    }

    /**
     * Show dialog.
     *
     * @param intent  The dialog to show information about
     */
    public void showAlertDialog(final Intent intent) {
        // Show custom or normal dialog depending on the feature flag
        int  iAlertDialogId  = intent.getIntExtra("solredor.MobileApplication.Value.ALERTDIALOG_ID", 0);

        Logger.debug("BASEACTIVITY", "showAlertDialog() -> (1) this: " + getLocalClassName() +  ", alertId: " + iAlertDialogId);

        // Cleared first so a failed lookup below leaves no stale dialog or builder behind.
        currentDialog = null; dialogBuilder = null; 
        AccountView.TwoButtonDialog alert = null;
		// The alert lookup and builder creation run under the shared CLock lock; the lock is
		// released in finally even if the lookup throws.
		CLock.getInstance().myLock();
        try {
		    // The alert id comes from the intent extra, 0 when absent; a null result means no
		    // builder is made and the dialog is skipped.
		    alert = ((MobileVoipApplication) getApplication()).userAccountListener.getAlertDialog(iAlertDialogId);
            if(alert != null)
            {
                // Build the dialog on the "current" Activity
                dialogBuilder = new AlertDialog.Builder(
                        new ContextThemeWrapper(current, R.style.AlertDialogCustom));
            }
		} finally {
			CLock.getInstance().myUnlock();
		}
        // Only a non-null builder, which implies a non-null alert, leads to a dialog.
        if (dialogBuilder != null) {
            Logger.debug("BASEACTIVITY", "showAlertDialog() -> (2) this: " + getLocalClassName() +  ", alertId: " + iAlertDialogId);
            // The show_customdialog feature flag picks between the inflated custom layout and the
            // plain title/message dialog.
            if(((MobileVoipApplication) getApplication()).notificationSettings.isEnabled(FeatureFlags.FeatureId.show_customdialog)) {
                // Get the layout inflater
                LayoutInflater inflater = (LayoutInflater)current
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflate and set the layout for the dialog
                View dialogView = inflater.inflate(R.layout.dialog_alert,
                        (ViewGroup) findViewById(R.id.alertdialog_layout_root));

                TextView textView = (TextView) dialogView.findViewById(R.id.CustomDialog_Title);
                if(alert != null){
                    textView.setText(alert.title);
                    textView = (TextView) dialogView.findViewById(R.id.CustomDialog_Message);
                    textView.setText(alert.message);
                }

                // The builder from the locked section is replaced here with one using the app
                // dialog theme.
                try {
                    dialogBuilder = new AlertDialog.Builder(current, R.style.AppTheme_AlertDialog);
                } catch (NoSuchMethodError ex){
                    dialogBuilder = new AlertDialog.Builder(current);
                } 

                if (alert != null && alert.positiveButton != null)
                    dialogBuilder.setPositiveButton(alert.positiveButton.label, alert.positiveButton.listener);
                if (alert != null && alert.negativeButton != null)
                    dialogBuilder.setNegativeButton(alert.negativeButton.label, alert.negativeButton.listener);

                // Create alert dialog and show
                currentDialog = dialogBuilder.setView(dialogView).create();
                Logger.debug("BASEACTIVITY", "showAlertDialog() -> this: " + getLocalClassName() +  ", now show custom alert dialog: " + iAlertDialogId + " (alert: " + alert + " )");
                currentDialog.show();
            } else {
                // Plain path: the builder made under the lock, themed with AlertDialogCustom, gets
                // title, message and whichever buttons the alert defines.
                if (alert != null) {
                    dialogBuilder.setTitle(alert.title);
                    dialogBuilder.setMessage(alert.message);
                    if (alert.positiveButton != null)
                        dialogBuilder.setPositiveButton(alert.positiveButton.label, alert.positiveButton.listener);
                    if (alert.negativeButton != null)
                        dialogBuilder.setNegativeButton(alert.negativeButton.label, alert.negativeButton.listener);
                }

                // Create alert dialog and show
                currentDialog = dialogBuilder.create();
                Logger.debug("BASEACTIVITY", "showAlertDialog() -> this: " + getLocalClassName() +  ", now show normal alert dialog: " + iAlertDialogId + " (alert: " + alert + " )");
                currentDialog.show();
            }
        } else {
            // Reached when getAlertDialog returned null for this id.
            Logger.debug("BASEACTIVITY", "showAlertDialog() -> this: " + getLocalClassName() +  ", Unable to create Alert Dialog Builder for id: " + iAlertDialogId);
        }
    }
 
    /**
     * Dismiss current dialog
     */
    public void dismissDialog() {
        // Cancelling rather than dismissing also fires any cancel listener the dialog has.
        if (currentDialog != null)
        {
            currentDialog.cancel();
        }
    }

    public void openCallScreenDefault()
	{
        // Opens the call screen visible.
        openCallScreen(true);
	}

    public void openCallScreen(boolean visibility)
	{
        // Stored statically so the call activity can read whether it was asked to be visible.
        callActivityFlag = visibility;
        Intent CallActivityLaunchIntent = new Intent(this, CallActivity.class);

        // Re-use an existing CallActivity instead of starting another one
        CallActivityLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // NEW_TASK is added along with SINGLE_TOP; REORDER_TO_FRONT brings an existing
        // CallActivity to the front instead of creating another one, and EXCLUDE_FROM_RECENTS
        // keeps the task out of the recent-apps list.
        CallActivityLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CallActivityLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        CallActivityLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(CallActivityLaunchIntent);
	}

    /**
     * Replace or create new current Fragment (pane + tag)
     *
     * @param cls        	The Fragment class
     * @param drawerLayout	The DrawerLayout (from the current Activity) to close when Fragment is specified
     * @param drawerList  	The ListView (from the current Activity) to close when Fragment is specified
     * @param title  		The new title to show
     * @param b			  	The extra fragment data to pass to the Fragment
     * @return boolean		Returns whether the Fragment could be shown or not
     */
    public boolean showFragment(final Class cls, DrawerLayout drawerLayout, final ListView drawerList, final String title, final Bundle b)
    {
        // Safe check to verify that we have specified any Fragment to open/close/replace
        if(cls != null)
        {
            // SPECIAL CASE: [DiagnoseFragment]
            // 		The Diagnose feature is not available during an active Call
            if(cls.getName() == DiagnoseFragment.class.getName())
            {
                // Any active call makes the diagnose screen unavailable; a toast explains it and
                // false reports that nothing was shown.
                if(CallManager.getInstance().getActiveCallCount() != 0)
                {
                    ((MobileVoipApplication) this.getApplication()).userAccountListener.
                            showToast(getResources().getString(R.string.DrawerBaseActivity_DiagnoseCallActive), 1, 17);
                    return false;
                }
            }

            // Becomes true when the requested class is already on the back stack, so it is not
            // added a second time.
            boolean removed = false;
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            //
            // Get the last added Fragment and the latest Fragment of the requested class
            //
            BaseFragment f = null;
            Fragment lastFragment = null;
            List fragments  = fm.getFragments();
            // After this loop f is the latest fragment of the requested class and lastFragment the
            // last non-null fragment of all.
            for(Fragment fragment : (List<Fragment>)fragments)
            {
                if(fragment != null) {
                    if(fragment.getClass() == cls)
                        f = (BaseFragment) fragment;
                    lastFragment = fragment;
                }
            }

            // The Fragment is only reused if it is the LAST added Fragment
            if((f != null) && (f == lastFragment))
            {
                // Reuse case: the drawer is closed only when both layout and list are given, and
                // the fragment gets the new arguments and is refreshed in place without a
                // transaction.
                if(drawerLayout != null && drawerList != null)
                    drawerLayout.closeDrawer(drawerList);

                f.setArguments(b);
                f.refreshPage(true);

                return true;
            }

            // A fragment of the class that exists but is not the last one is reused as an
            // instance; only when none exists is a new one created by reflection, needing a public
            // no-argument constructor.
            if(f == null)
            {
                try {
                    f = (BaseFragment) cls.newInstance();
                    f.setArguments(b);

                } catch (Throwable e) {
                    Logger.exception("MobileVOIP", "Could not create fragment", e);
                    return false;
                }
            }

            // Unwinds the back stack from the top until an entry named after the requested class
            // is found. Example: stack [Contacts, Settings, Details] and f of class Contacts:
            // Details is popped, the settings sheet is dismissed, then Contacts matches, removed
            // becomes true and the loop stops.
            final int iEntryCount = fm.getBackStackEntryCount();
            for (int iEntry = iEntryCount; iEntry > 0; iEntry--)
            {
                FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(iEntry - 1);
                final String name = entry.getName();

                // Back-stack entries are named by class name, which is how addToBackStack is
                // called throughout this class.
                if(f.getClass().getName().equals(name))
                {
                    removed = true;
                    break;
                }
                try {
                    // The settings sheet is closed through its own dismiss call; other entries are
                    // popped one by one.
                    if (SettingsFragment.class.getName().equals(name)) {
                        ((SettingsFragment) fm.findFragmentByTag(name)).dismiss();
                    } else {
                        fm.popBackStack();
                    }
                }  catch (Exception e) {
                    Logger.error( "BASE", "Error: " + e.getMessage());
                }
            }

            // Top-up arguments are also handed over through applyArguments, besides the arguments
            // set at creation.
            if(f.getClass() == MobileTopUpFragment.class) {
                ((MobileTopUpFragment)f).applyArguments(b);
            }
            transaction.replace(R.id.main_pane, f, f.getClass().getName());
            // When the class was found on the stack its entry already exists, so no second entry
            // is pushed.
            if(!removed) {
                transaction.addToBackStack(f.getClass().getName());
            }
            CrashLogger.log(getClass().getName() + ".showFragment() > title: " + title);
            transaction.commit();
            return true;
        }

        // A null class is treated as success without any change.
        return true;
    }

    public void onReady() {
    }

    public void openMainActivity()
    {
        // Flags bring an existing MainActivity forward instead of stacking a new one.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        startActivity(intent);
    }

    /**
     * Show custom popup toast.
     *
     * @param intent  The intent to show information about
     */
    public void showPopupToast(Intent intent)
	{
        // Cleared first so no earlier toast stays referenced if this one is not built.
        toast = null;
		String sTitle        = intent.getStringExtra("solredor.MobileApplication.Value.POPUP_TOAST_TITLE");
        String sMessage    = intent.getStringExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT");
        // Duration defaults to LENGTH_LONG when absent, gravity to NO_GRAVITY, whose value is 0.
        int iDuration 		= intent.getIntExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", Toast.LENGTH_LONG);
        int iGravity  		= intent.getIntExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", Gravity.NO_GRAVITY);

        // Inflate the layout from the resource
        LayoutInflater inflater = getLayoutInflater();
          
        // Inflate our custom view
        // Get ID for root element
        View layout = inflater.inflate(R.layout.toast, 
        		(ViewGroup)findViewById(R.id.toast_layout_root));

        // First we get a handle to the view objects
        TextView tvTitle = (TextView)layout.findViewById(R.id.title);
        TextView tvText = (TextView)layout.findViewById(R.id.message);
        // Then we set different values for view
        if(tvTitle != null && sTitle != null && !sTitle.isEmpty()) {
            // The title view is shown only for a non-null, non-empty title; otherwise it keeps the
            // visibility from the layout.
            tvTitle.setText(sTitle);
            tvTitle.setVisibility(View.VISIBLE);
        }
        // Without a message view nothing is shown at all, not even the title.
        if(tvText != null) {
            tvText.setVisibility(View.VISIBLE);
            tvText.setText(sMessage);

            // * Creating our custom view
            toast = new Toast(this);
            // Any non-zero duration maps to LENGTH_LONG; e.g. 1 gives long, 0 gives short.
            if(iDuration != 0)
                toast.setDuration(Toast.LENGTH_LONG);
            else
                toast.setDuration(Toast.LENGTH_SHORT);

            toast.setView(layout);
            // A gravity of 0 keeps the toast's default position.
            if (iGravity != 0)
                toast.setGravity(iGravity, 0, 0);

            // Okay, now time to finally show our custom toast
            toast.show();
        }
	}

	/**
	 * Start a call (Fire & forget)
	 * 
	 * @param iType			The Call Type
	 * @param sPhoneNumber	The phone number to call
	 * @param sContactName	Name of the contact, if known, otherwise null
	 */
	public void startCall(int iType, String sPhoneNumber, String sContactName)
	{
		// Fire-and-forget start that always opens the call screen visible with no callback number.
		startCallWithVisibility(iType, sPhoneNumber, sContactName, true);
	}
	public void startCallWithCallback(int iType, String sPhoneNumber, String sContactName, String sCallBackNumber)
	{
		// Same as startCall but passes a callback number to the call screen.
		startCallActivity(iType, sPhoneNumber, sContactName, sCallBackNumber, true);
	}
	/**
	 * Open the CallActivity for a call.
	 *
	 * @param iType			The Call Type
	 * @param sPhoneNumber	The phone number to call
	 * @param sContactName  Name of the contact, if known, otherwise null
	 * @param sCallBackNumber  The callback number passed to the CallActivity
	 */
	public void startCallActivity(int iType, String sPhoneNumber, String sContactName, String sCallBackNumber, boolean bVisibility_)
    {
        // Stored statically before launch, as in openCallScreen.
        callActivityFlag = bVisibility_;
        Intent CallActivityLaunchIntent = new Intent(this, CallActivity.class);

        // The extra keys are spelled exactly as CallActivity reads them, so they must not be
        // changed on one side only.
        CallActivityLaunchIntent.putExtra("MobibleVoipCallActivity_Call_Type", iType);
        CallActivityLaunchIntent.putExtra("MobibleVoipCallActivity_Phone_Number", sPhoneNumber);
        CallActivityLaunchIntent.putExtra("MobibleVoipCallActivity_CallBack_Number", sCallBackNumber);
        // The name extra is omitted when no contact name is known.
        if(sContactName!=null) CallActivityLaunchIntent.putExtra("MobibleVoipCallActivity_Name", sContactName);

        // Unlike openCallScreen, REORDER_TO_FRONT is not added here.
        CallActivityLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        CallActivityLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CallActivityLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        startActivity(CallActivityLaunchIntent);

	}

	public void startCallWithVisibility(int iType, String sPhoneNumber, String sContactName, boolean bVisibility_)
	{
        // Passes a null callback number, so only startCallWithCallback supplies one.
        Logger.debug("BASEACTIVITY", "[startCallActivity] iType: " + iType + ", sPhoneNumber: " + sPhoneNumber + ", bVisibility: " + bVisibility_);
        // Open CallActivity
        startCallActivity(iType, sPhoneNumber, sContactName, null, bVisibility_);
	}

    /**
     * Show the details fragment described by the intent in the detail pane.
     *
     * @param before  The calling activity
     * @param arguments  The intent carrying the details bundle and the fragment arguments
     */
    protected void switchToDetailsView(BaseActivity before, Intent arguments)
    {
        // The details bundle is nested in the intent under its own key; without it the request is
        // dropped.
        Bundle b = arguments.getBundleExtra("DetailsActivityBundle");
        if(b == null)
        {
            Logger.error("MobileVOIP", "Missing DetailsActivityBundle for DetailsActivity");
            return;
        }

        // The default -1 marks a missing layout id, and the request is dropped.
        int layoutIds = b.getInt("layout_id", -1);
        if(layoutIds == -1) 
        {
            Logger.error("MobileVOIP", "Received invalid layout_id for SWITCH_VIEW broadcast");
            return;
        }

        /* Extract the target fragment, if any */
        BaseFragment targetFragment = null;
        if(b.containsKey("target"))
        {
            // The stored target is removed as it is read, so each id delivers its fragment at most
            // once.
            final int targetId = b.getInt("target");
            targetFragment = (BaseFragment)pendingTargets.remove(targetId);
        }
        
        // The layout id selects which fragment type is created.
        Fragment f = BaseFragment.getFragmentById(layoutIds);
        if(f == null)
        {
            Logger.error("MobileVOIP", String.format(Locale.US, "Could not find a fragment for layout_id %d in SWITCH_VIEW broadcast (BaseActivity.switchToDetailsView)", layoutIds));
        }
        else
        {
            // Wiring the stored target lets the details fragment report back to the fragment that
            // asked for it.
            if(targetFragment != null) {
                f.setTargetFragment(targetFragment, 0);
            }

            // The whole intent extras, including the nested details bundle, become the fragment's
            // arguments.
            f.setArguments(arguments.getExtras());
            final FragmentManager fm = getSupportFragmentManager();
            if(fm != null)
            {
                FragmentTransaction transaction = fm.beginTransaction();
                try
                {
                    // Details always go into the detail pane and onto the back stack so back
                    // returns from them.
                    transaction.replace(R.id.detail_pane, f, f.getClass().getName());
                    transaction.addToBackStack(f.getTag());
                    transaction.commit();
                }
                catch(Exception e)
                {
                    Logger.error( "MAIN", "Error: " + e.getMessage());
                }
            }
        }
    }


    /**
     * Set the action bar title for the given navigation item
      * @param id
     */
    public void updateActionBarTitle(int id) {
        Logger.debug("BASEACTIVITY", "[updateActionBarTitle] id: " + id);

        // Titles are fixed English strings; ids not listed leave the current title unchanged.
        switch (id) {
            case R.id.nav_contacts:
                getSupportActionBar().setTitle("Contacts");
                break;
            case R.id.nav_history:
                getSupportActionBar().setTitle("Recent");
                break;
            case R.id.nav_messages:
                getSupportActionBar().setTitle("Message");
                break;
            case R.id.nav_settings:
                getSupportActionBar().setTitle("More");
                break;
            case R.id.nav_topup:
                getSupportActionBar().setTitle("Mobile Top Up");
                break;
        }
        Logger.debug("BASEACTIVITY", "[updateActionBarTitle] title: " + getSupportActionBar().getTitle());
    }

    void setOrientationLock(int orientation_) {
        // The request is made only when the orientation differs, avoiding a redundant
        // setRequestedOrientation call.
        if(getRequestedOrientation() != orientation_) {
            Logger.debug("Orientation", ">>> BaseActivity -> SET Current orientation: " + orientation_ + "<<<");
            setRequestedOrientation(orientation_);
        } else {
            Logger.debug("Orientation", ">>> BaseActivity -> SKIP setting current orientation: " + orientation_ + "<<<");
        }
    }
    public void updateTopUpTab() {
        AccountView.RegistrationInfo info = new AccountView.RegistrationInfo();

        boolean topUpFlagEnabled = getVoipApplication().notificationSettings.isEnabled(FeatureFlags.FeatureId.show_mobile_top_up);
        boolean topUpAvailable = getVoipApplication().userAccountListener.checkPermission(AccountView.AccountAction.MobileTopUp, info);

        // Top-up appears only for a logged-on user with both the feature flag and the MobileTopUp
        // permission; in every other case it is hidden.
        MenuItem topUpTab = bottomNavigation.getMenu().findItem(R.id.nav_topup);

        if (IUserAccount.UserState.parse(getVoipApplication().userAccountListener.getUserState().getId()) == IUserAccount.UserState.LoggedOn) {
            if (topUpFlagEnabled && topUpAvailable) {
                topUpTab.setVisible(true);
            } else {
                // If the tab being hidden is selected, History is selected first so no hidden tab
                // stays active.
                if (bottomNavigation.getSelectedItemId() == R.id.nav_topup) {
                    bottomNavigation.setSelectedItemId(R.id.nav_history);
                    updateActionBarTitle(R.id.nav_history);
                }
                topUpTab.setVisible(false);
            }
        } else
            topUpTab.setVisible(false);
    }

    public void refreshSettingsPage() {
        // Finds the settings fragment by its class-name tag; nothing happens if it is not
        // attached.
        SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
        if (fragment != null)
            fragment.refreshPage(true);
    }

    public void updateTabs() {
		Logger.debug("BASEACTIVITY",
				"[updateTabs]" +
				(bottomNavigation != null ? "" : "IGNORE -> mBottomNavigationView is not yet created")
		);
		// Skipped until initBottomNavigationView has created the view.
		if(bottomNavigation != null) {
            updateActionBarTitle(bottomNavigation.getSelectedItemId());
            updateTopUpTab();
        }
    }

    protected void confirmExit() {
        // Exit confirmation built on this activity with the custom dialog theme; the title is the
        // ask_for_exit string filled with the hello string.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setTitle(String.format(Locale.US, getResources().getString(R.string.ask_for_exit), getResources().getString(R.string.hello)));
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Logger.debug("BASEACTIVITY", "[askForExit()] >>> Application will Exit <<<");

                // Set before exitApplication so code running during shutdown can see that the exit
                // was requested.
                exiting = true;

                // The analytics event is skipped when the application instance is missing; the
                // exit goes ahead anyway.
                if(MobileApplication.instance != null)
                    MobileApplication.instance.getAppHelper().logEvent(
                            getResources().getString(R.string.FirebaseAnalyticsEvent_LogOut),
                            getResources().getString(R.string.AnalyticsEventAction_LogoutInvoked));
                ((MobileVoipApplication)getApplication()).userAccountListener.exitApplication();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                if(MobileApplication.instance != null)
                    MobileApplication.instance.getAppHelper().logEvent(
                            getResources().getString(R.string.FirebaseAnalyticsEvent_LogOut),
                            getResources().getString(R.string.AnalyticsEventAction_LogoutCanceled));
            }
        });

        builder.show();
    }

    public void showDetailsView(Class viewComponent, Bundle arguments) {
    	// Sends the details request by broadcast with no target fragment.
    	showDetailsViewWithTarget(viewComponent, arguments, null);
    }

    public void showDetailsViewWithTarget(Class viewComponent, Bundle arguments, BaseFragment targetFragment) {
    	// Broadcast variant; the immediate path is used only from handleNavigationItem.
    	showDetails(viewComponent, arguments, targetFragment, false);
    }

    protected void showDetails(Class viewComponent, Bundle arguments, BaseFragment targetFragment, boolean immediate)
    {
        // Determine the layout id by invoking the static getLayoutIds() method of the requested class
        int layoutIds;
        try {
            // Every class passed in must have a public static no-argument getLayoutIds returning
            // an Integer; otherwise an error is logged and nothing is shown.
            layoutIds = (Integer)viewComponent.getMethod("getLayoutIds").invoke(null);
        } catch (Throwable e) {
            Logger.error("MobileVOIP", String.format(Locale.US, "Could not find LayoutID for class %s, did you implement a static getLayoutIds() function?", viewComponent.getName()));
            return;
        }

        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW");
        // The caller's arguments become the intent extras, and the details bundle is added next to
        // them.
        intent.replaceExtras(arguments);

        Bundle b = new Bundle();
        b.putInt("layout_id", layoutIds);

        if(targetFragment != null)
        {
            /* Fragment instances cannot be passed in the intent, so they are kept by id */
            ++targetCounter;
            // Counter and map updates happen with the shared CLock lock held; pendingTargets is
            // static and shared by all activities.
            CLock.getInstance().myLock();
            pendingTargets.put(targetCounter, targetFragment);
            b.putInt("target", targetCounter);
            CLock.getInstance().myUnlock();
        }

        intent.putExtra("DetailsActivityBundle", b);
        // Immediate requests run switchToDetailsView directly on this activity; others go out as a
        // SWITCH_DETAILS_VIEW broadcast for whichever receiver handles it.
        if(immediate == true)
        {
            switchToDetailsView(this, intent);
        }
        else
        {
            sendBroadcast(intent);
        }
    }

    public void replaceFragment(Class fragmentClass)
    {
        if(fragmentClass != null)
        {
            FragmentManager fm = getSupportFragmentManager();

            //
            // Reuse the fragment instance if it exists in FragmentManager
            //
            BaseFragment m_fragment 	= (BaseFragment) fm.findFragmentByTag(fragmentClass.getName());
            // An instance already attached under the class-name tag is reused; otherwise a new one
            // is created by reflection.
            if(m_fragment == null) {
                try {
                    m_fragment = (BaseFragment) fragmentClass.newInstance();

                } catch (Throwable e) {
                    Logger.exception("MobileVOIP", "Could not create fragment", e);
                }
            }

            if(m_fragment != null) {
                try {
                    // Unlike showFragment, the back stack is not unwound first, so a new entry is
                    // pushed each time.
                    fm.beginTransaction()
                        .replace(R.id.main_pane, m_fragment, m_fragment.getClass().getName())
                        .addToBackStack(m_fragment.getClass().getName())
                        .commit();
                } catch (Throwable e) {
                    Logger.exception("MobileVOIP", "Could not replace fragment", e);
                }
            }
        }
    }

    public MobileVoipApplication getVoipApplication() {
        return (MobileVoipApplication) getApplication();
    }

    public Drawable getDrawableById(int id) {
        return ContextCompat.getDrawable(this, id);
    }

    public String getCurrentFragmentTag() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        Fragment latest = null;
        if (fragments != null) {
            // The last non-null fragment in the manager's list is taken as the current one.
            for (Fragment iter : fragments) {
                if (iter != null)
                    latest = iter;
            }
        }
        // An empty string is returned when no fragment is attached.
        if (latest != null)
            return latest.getTag();
        Logger.debug("BASEACTIVITY", "[getCurrentFragmentTag] tag: " + "");
        return "";
    }

    /**
     * Return the memory usage information in string format
     *
     * @return String  Return the memory usage information for debugging purposes
     */
    protected String getMemoryUsage()
	{
		Runtime runtime = Runtime.getRuntime(); 
		// 1048576 is bytes per MiB; for example 268435456 bytes of max memory print as 256.00.
		double max		= runtime.maxMemory()				/ 1048576d;
		double total	= runtime.totalMemory()				/ 1048576d;
		// Despite its name this value is the heap in use, total minus free: with 64 MiB total and
		// 16 MiB free it is 48.00.
		double free		= (runtime.totalMemory() - runtime.freeMemory())	/ 1048576d;
		
		// Output order is used / total / max.
		return String.format(Locale.US, "(%.2f Mb / %.2f Mb / %.2f Mb)", free, total, max);
	}

    public String getProximitySensorInfo()
    {
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
        // Only the first proximity sensor reported is described.
        if(sensors.size() > 0) {
            Sensor sensor = sensors.get(0);
            if(sensor != null) {
                String result = "getSensorList() returned a sensor, but no valid values could be read";
                try {
                    // Any exception while reading the sensor fields falls back to the fixed
                    // message in result.
                    return String.format(Locale.US, "ProximitySensor{maxRange=%f minDelay=%d name=%s power=%f resolution=%f type=%d vendor=%s version=%d}",
                            sensor.getMaximumRange(), sensor.getMinDelay(), sensor.getName(), sensor.getPower(),
                            sensor.getResolution(), sensor.getType(), sensor.getVendor(), sensor.getVersion());
                } catch (Exception e) {
                    return result;
                }
            }
        }
        return "No proximity sensor detected";
    }

    /**
     * Handle click on the Bottom Tab or NavigationView menu
     * @param itemId Menu id related to
     * @param args  Bundle with the custom data for the fragment/tab which should be opened with Arguments
     */
    public void handleNavigationItem(int itemId, Bundle args) {
        String phoneNumber;
        // Ids of 0 or below are ignored.
        if (itemId > 0) {
            // An open back-stack entry, such as the settings sheet, is popped by the framework
            // before the tab changes.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                defaultBackPressed();
            // Selecting the tab fires navigationListener, which swaps the fragment; the title is
            // then set directly.
            switch (itemId) {
                case R.id.nav_contacts:
                case R.id.nav_history:
                case R.id.nav_settings:
                    bottomNavigation.setSelectedItemId(itemId);
                    updateActionBarTitle(itemId);
                    break;
                case R.id.nav_messages:
                    bottomNavigation.setSelectedItemId(itemId);
                    updateActionBarTitle(itemId);
                    // With arguments, a compose screen is opened right away in the detail pane,
                    // not by broadcast.
                    if (args != null)
                        showDetails(ComposeMessageFragment.class, args, null, true);
                    break;

                case R.id.nav_topup:
                    // The phone number is stored even when null, so an older stored number is
                    // replaced.
                    phoneNumber = null;
                    if (args != null)
                        phoneNumber = args.getString("phonenumber", null);
                    MobileApplication.instance.configStorage.setGeneralString("TopUp_PhoneNumber", phoneNumber);

                    bottomNavigation.setSelectedItemId(itemId);
                    updateActionBarTitle(itemId);
                    // The number is also broadcast within this package for a listener that is
                    // already registered; empty numbers are not sent.
                    if (phoneNumber != null && !phoneNumber.isEmpty()) {
                        Intent intent = new Intent("solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER");
                        intent.putExtra("solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER", phoneNumber);
                        intent.setPackage(getPackageName());
                        this.sendBroadcast(intent);
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        Logger.debug("BASEACTIVITY", "[" + getClass().getName() + ".onBackPressed()");
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fl = fm.getFragments();
        Fragment f = null;
        if (fl != null) {
            for (Fragment iter : fl) {
                if (iter != null)
                    f = iter;
            }
        }
        // The target is the last non-null attached fragment; with none, back asks whether to exit.
        if (f != null) {
            // A fragment with its own nested back stack gets first say; if it declines, the
            // framework handles back.
            if (f.getChildFragmentManager().getBackStackEntryCount() > 0) {
                if (!((BaseFragment)f).onBackPressed()) {
                    defaultBackPressed();
                }
            }
            else if (fl.size() > 1 && f instanceof BaseFragment) {
                // With several fragments the top BaseFragment may consume back; otherwise one
                // back-stack entry is popped.
                if (!((BaseFragment)f).onBackPressed()) {
                    try {
                        fm.popBackStack();
                    } catch (Exception e) {
                        Logger.error("VERIFY", "onBackPressed() Failed -> error: " + e.getMessage());
                    }
                }
            }
            else if (fm.getBackStackEntryCount() == 0) {
                // Back on the root screen with nothing to pop asks to exit instead of closing the
                // activity.
                confirmExit();
            }
            else{
                // Errors from the framework's back handling are logged, not thrown.
                try {
                    defaultBackPressed();
                } catch (Exception e) {
                    Logger.error("ACTIVITY", "onBackPressed() Failed -> error: " + e.getMessage());
                }
            }
        }
        else {
        	confirmExit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");
        super.onCreate(savedInstanceState);

        // Static flag, reset in onDestroy.
        created = true;

        // The multi-pane branch locks to the current orientation; otherwise phones are locked to
        // portrait and tablets follow the sensor.
        if (multiPane) {
            switch (getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    setOrientationLock(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;

                case Configuration.ORIENTATION_LANDSCAPE:
                    setOrientationLock(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
            }
        } else {
            Resources res = getResources();
            boolean tablet = res.getBoolean(R.bool.isTablet);
            if (!tablet)
                setOrientationLock(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setOrientationLock(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // This section makes sure the proper standard text size is set to the application.
        Configuration configuration = getResources().getConfiguration();
        // Change the font size to a standard regardless of the current setting
        configuration.fontScale = 1.0f;
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Scaled density equal to density makes sp units equal dp units, so the system font size
        // setting no longer changes text size.
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);

        /*
        * This section sets the soft button BACK to trigger the same action as onBackPressed().
         */
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                onBackPressed();
            }
        };
        backCallback = callback;
        // Registered with this activity as lifecycle owner, so the callback is active only while
        // the activity is started.
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * The framework's own back handling (pop the fragment back stack, else finish), run with the
     * callback above switched off so that it does not lead back into onBackPressed().
     */
    private void defaultBackPressed() {
        // Without disabling the callback, super.onBackPressed would send the event back to the
        // dispatcher and into onBackPressed again.
        if (backCallback != null)
            backCallback.setEnabled(false);
        try {
            super.onBackPressed();
        } finally {
            // Re-enabled in finally so back handling keeps working even if the framework call
            // throws.
            if (backCallback != null)
                backCallback.setEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        // Both static flags are cleared, even though another activity instance may still be alive.
        created = false;
        activityActive = false;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Logs heap figures as used / total / max before the framework handles the event.
        CrashLogger.log(getClass().getName() + ".onLowMemory() > Running low on memory!! -> heap memory: used/available/max " + getMemoryUsage());
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.debug("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onNewIntent() - Returning from background <<<<<<<<<<");
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        Logger.debug("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");

        // Foreground is cleared before super.onPause, and listeners are detached afterwards.
        setInForeground(false);
        super.onPause();

        // Relies on onResume having created and attached the subscription, which the activity
        // lifecycle guarantees before any onPause.
        detachSubscription(broadcastSubscription);
        markInactive();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] fields, int[] results) {
        // Empty arrays are ignored entirely and leave any earlier pending request untouched.
        if (fields.length > 0 && results.length > 0) {
            Logger.error("PERMISSION", "[ACTIVITY] Request Permission Result for requestCode: " + requestCode + ", permission: " + fields[0] + ", granted: " + results[0]);
            // Only the latest request's results are kept.
            permissionResults.clear();
            switch (requestCode) {
                // These codes store a result only for a request of exactly one permission; for
                // longer arrays the code is not recorded.
                case 2:
                case 4:
                case 6:
                case 7:
                    if (fields.length == 1) {
                        permissionResults.put(fields[0], results[0]);
                        pendingPermissionRequest = requestCode;
                    }
                    break;
                // These codes store every permission of the request, pairing names and results by
                // index.
                case 1:
                case 9:
                    for (int i = 0; i < fields.length; i++)
                        permissionResults.put(fields[i], results[i]);
                    pendingPermissionRequest = requestCode;
                    break;
                // Other codes go to the default handling and clear any pending follow-up.
                default:
                    super.onRequestPermissionsResult(requestCode, fields, results);
                    pendingPermissionRequest = 0;
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        Logger.debug("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");
        // The subscription is attached before the permission follow-up runs, so listeners are live
        // by the time fragments react.
        if(broadcastSubscription == null) {
            broadcastSubscription = new ActivityBroadcastSubscription(this);
        }
        attachSubscription(broadcastSubscription);

        setInForeground(true);
        // Runtime permissions exist only from Android M, so older versions skip the follow-up but
        // still clear currentFragment only in this branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Follow-up needs stored results and a fragment to notify; codes 2, 4, 6, 7 and 9 are
            // acted on, other codes only clear the state.
            if (permissionResults != null && permissionResults.size() > 0 && currentFragment != null) {
                switch (pendingPermissionRequest) {
                    case 9:
                        // Code 9 checks READ_CALL_LOG and reloads the call log in the call screen
                        // or refreshes it for the history list.
                        if (((Integer)permissionResults.get(Manifest.permission.READ_CALL_LOG)).intValue() == PackageManager.PERMISSION_GRANTED) {
                            Logger.debug("PERMISSION", "[" + getClass().getName() + "] PERMISSION GRANTED -> READ_CALL_LOG");
                            if (currentFragment instanceof CallFragment)
                                ((CallFragment)currentFragment).loadCallLog();
                            else if (currentFragment instanceof CallHistoryFragment)
                                MobileApplication.instance.paymentModule.RefreshCallLog();
                        }
                        break;
                    case 7:
                        // Code 7 checks CALL_PHONE and resumes the call the current fragment had
                        // started.
                        if (((Integer)permissionResults.get(Manifest.permission.CALL_PHONE)).intValue() == PackageManager.PERMISSION_GRANTED) {
                            if (currentFragment instanceof CallFragment)
                                ((CallFragment)currentFragment).resumePendingCall();
                            else if (currentFragment instanceof LocalAccessFragment)
                                ((LocalAccessFragment)currentFragment).placeCall();
                            else if (currentFragment instanceof ContactDetailsFragment)
                                ((ContactDetailsFragment)currentFragment).reportSelection();
                        }
                        break;
                    case 2:
                        // Code 2 checks RECORD_AUDIO and resumes the pending call or contact
                        // selection.
                        if (((Integer)permissionResults.get(Manifest.permission.RECORD_AUDIO)).intValue() == PackageManager.PERMISSION_GRANTED) {
                            Logger.error("PERMISSION", "[" + getClass().getName() + "] PERMISSION GRANTED -> RECORD_AUDIO");
                            if (currentFragment instanceof CallFragment)
                                ((CallFragment)currentFragment).resumePendingCall();
                            else if (currentFragment instanceof ContactDetailsFragment)
                                ((ContactDetailsFragment)currentFragment).reportSelection();
                        }
                        break;
                    case 4:
                        // Code 4 checks READ_CONTACTS and reloads the contact list.
                        if (((Integer)permissionResults.get(Manifest.permission.READ_CONTACTS)).intValue() == PackageManager.PERMISSION_GRANTED) {
                            if (currentFragment instanceof ContactsFragment)
                                ((ContactsFragment)currentFragment).reloadContacts();
                        }
                        break;
                    case 6:
                        // Code 6 checks RECORD_AUDIO and starts the diagnose test.
                        if (((Integer)permissionResults.get(Manifest.permission.RECORD_AUDIO)).intValue() == PackageManager.PERMISSION_GRANTED) {
                            if (currentFragment instanceof DiagnoseFragment)
                                ((DiagnoseFragment)currentFragment).startTest();
                        }
                        break;
                }
            }

            // Clearing both makes each permission result act at most once.
            currentFragment = null;
            if (permissionResults != null)
                permissionResults.clear();
        }
        super.onResume();
        markActive();
    }

    protected void initBottomNavigationView() {
        // Add dynamic Bottom Tabs
        AccountView.RegistrationInfo info = new AccountView.RegistrationInfo();
        boolean smsEnabled = getVoipApplication().notificationSettings.isEnabled(FeatureFlags.FeatureId.sms);
        boolean topUpFlagEnabled = getVoipApplication().notificationSettings.isEnabled(FeatureFlags.FeatureId.show_mobile_top_up);
        boolean topUpAvailable = getVoipApplication().userAccountListener.checkPermission(AccountView.AccountAction.MobileTopUp,  info);

        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        // The listener is set before the first selection so selecting History loads its fragment
        // through the listener.
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);
        bottomNavigation.setSelectedItemId(R.id.nav_history);
        updateActionBarTitle(R.id.nav_history);

        MenuItem messagesTab = bottomNavigation.getMenu().findItem(R.id.nav_messages);
        MenuItem topUpTab = bottomNavigation.getMenu().findItem(R.id.nav_topup);
        // Messages follow the sms feature flag; top-up needs both its flag and the MobileTopUp
        // permission, as in updateTopUpTab.
        messagesTab.setVisible(smsEnabled);
        topUpTab.setVisible(topUpFlagEnabled && topUpAvailable);

        // Measured for the current orientation only and not recomputed on rotation here.
        navigationBarHeight = getNavigationBarHeight(this, getResources().getConfiguration().orientation);
        navigationHelper = new SettingsFragment(navigationBarHeight);
        Logger.debug("BASEACTIVITY", "[initBottomNavigationView] initialized");
    }

    /**
     * Returning whether current activity is in foreground
     */
    public boolean isInForeground() {
        return inForeground;
    }

    /**
     * Returning whether this Activity is launched for first time
     */
    protected boolean isFirstTimeRun() {
        // getPreferences uses a file private to this activity class, so each subclass keeps its
        // own flag; it defaults to true until written.
        SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
        return  pref.getBoolean("FirstTimeRun", true);
    }

    /**
     * Returning whether this authorization is called for first time
     */
    public boolean isFirstTimePermission() {
        boolean result = true;
        // Reads the shared startup_prefs file; any error leaves the default true.
        try {
            SharedPreferences sp = this.getSharedPreferences("startup_prefs", MODE_PRIVATE);
            result = sp.getBoolean("FirstTimePermission", true);

        } catch (Throwable t) {
        }
        return result;
    }

    /**
     * Returning whether this policy is called for first time
     */
    public boolean isFirstTimePolicy() {
        boolean result = true;
        // Same pattern as isFirstTimePermission, with a different key in startup_prefs.
        try {
            SharedPreferences sp = this.getSharedPreferences("startup_prefs", MODE_PRIVATE);
            result = sp.getBoolean("FirstTimePolicy", true);

        } catch (Throwable t) {
        }
        return result;
    }


    /**
     * Listener method to change UI elements to adjust to the keyboard being shown
     *
     * @param isShowing
     */
    public void onKeyboardVisibilityChanged(boolean isShowing) {
        Logger.debug("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onKeyboardVisibilityChanged(" + isShowing + ") <<<<<<<<<<");

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment iter : fragments) {
            // Only visible fragments are told; each is cast to BaseFragment, so every visible
            // fragment must extend it.
            if (iter != null && iter.isVisible()) {
                Logger.debug("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onKeyboardVisibilityChanged(" + isShowing + ") <<<<<<<<<< (" + iter.getClass().getName() + ")");
                ((BaseFragment) iter).onKeyboardVisibilityChanged(isShowing);
            }
        }
    }

    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        Logger.info("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  registerBroadcastReceivers() <<<<<<<<<<");
        // Called from attachSubscription on every resume; subclasses may override to subscribe
        // more actions.
        subscription.subscribe("solredor.MobileApplication.Value.POPUP_TOAST", new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                Logger.debug("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  RECEIVED: BROADCASTID_POPUP_TOAST <<<<<<<<<<");
                // Toasts are shown on the static current activity and dropped while it is
                // finishing.
                if (!current.isFinishing())
                    current.showPopupToast(intent);
            }
        });
        subscription.subscribe("solredor.MobileApplication.Value.ALERTDIALOG", new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                Logger.debug("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  RECEIVED: BROADCASTID_ALERTDIALOG <<<<<<<<<<");
                // Dialogs are shown on the static current activity, which showAlertDialog also
                // uses as the dialog's context.
                current.showAlertDialog(intent);
            }
        });
        subscription.subscribe("solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER", new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                // The top-up phone number sent by handleNavigationItem is only logged here.
                String phonenumber = intent.getStringExtra("solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER");
                Logger.debug("ACTIVITY", "[" + getClass().getName() + "] > receive(): " + phonenumber);
            }
        });
    }
}
