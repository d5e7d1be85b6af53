package app.callerid;

import GarleLin.UserAccount.IUserAccount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import app.common.FeatureFlags;
import app.contactdetails.DebugSettingsDetailFragment;
import app.contactdetails.VolumeControlFragment;

import solredor.Frynga.R;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import logging.Logger;

/**
 * The "More" sheet of the bottom navigation. It lies over the current tab in the bottom sheet
 * pane and opens the other screens: caller IDs, volume, diagnose, overview (debug settings),
 * notices and feedback, and logs off. A tap beside the sheet closes it.
 */
public class SettingsFragment extends BaseFragment {
    /**
     * 0 adds no padding.
     */
    private int navigationBarHeight = 0;
    /**
     * 0 means no tab is known, and dismiss then pops the back stack entry directly.
     */
    private int lastTabItem = 0;
    private View logOffEntry;
    private View noticesEntry;

    public SettingsFragment() {
        m_eTabFragmentType = TabFragmentType.Settings;
    }

    /**
     * @param navigationBarHeight  Height of the system navigation bar, kept free below the sheet
     */
    public SettingsFragment(int navigationBarHeight) {
        // Runs the default constructor first so the tab type is set.
        this();
        this.navigationBarHeight = navigationBarHeight;
    }

    public static int getLayoutIds() {
        return R.layout.fragment_settings;
    }

    @Override
    public void setLastTabItem(int a_iLastItem) {
        lastTabItem = a_iLastItem;
    }

    /**
     * Closes the sheet: selecting the tab that was shown before pops the sheet's back stack entry
     * (see BaseActivity's bottom navigation); without a known tab the entry is popped directly.
     */
    public void dismiss() {
        Logger.debug("SETTINGS", "[" + getClass().getName() + "] dismiss() -> last tab: " + lastTabItem);
        BaseActivity activity = getBaseActivity();
        if (activity == null)
            return;

        // selectTab also pops this sheet's back stack entry.
        if (lastTabItem != 0) {
            activity.selectTab(lastTabItem);
        } else {
            // Inclusive pops the entry named by this fragment's tag and every entry above it.
            activity.getSupportFragmentManager().popBackStack(getFragmentTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Back closes the sheet the same way, so the tab shown before is selected again.
     */
    @Override
    public boolean onBackPressed() {
        dismiss();
        // True reports the back press as handled, so it goes no further.
        return true;
    }

    private void open(Class screen, String title) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            // showFragment closes this sheet through dismiss() before it shows the screen.
            activity.showFragment(screen, null, null, title, null);
        }
    }

    /**
     * Detail screens go to the detail pane, where the screens they open in turn follow them.
     */
    private void openDetails(Class screen) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            // The sheet is closed before the detail screen is shown; open() leaves this to
            // showFragment.
            dismiss();
            activity.showDetailsView(screen, null);
        }
    }

    private void addEntry(View view, int id, final Class screen, final String title) {
        view.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(screen, title);
            }
        });
    }

    private void addDetailsEntry(View view, int id, final Class screen) {
        view.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetails(screen);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);

        // Taps beside the sheet close it; taps on the sheet itself stay there.
        view.findViewById(R.id.settings_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        View sheet = view.findViewById(R.id.settings_sheet);
        // A clickable sheet consumes its own taps, so they never reach the root's listener and
        // close the sheet.
        sheet.setClickable(true);
        if (navigationBarHeight > 0)
            sheet.setPadding(sheet.getPaddingLeft(), sheet.getPaddingTop(), sheet.getPaddingRight(), sheet.getPaddingBottom() + navigationBarHeight);

        addEntry(view, R.id.settings_callerids, CallerIdFragment.class, getString(R.string.MoreSheet_CallerIds));
        addDetailsEntry(view, R.id.settings_volume, VolumeControlFragment.class);
        addEntry(view, R.id.settings_diagnose, DiagnoseFragment.class, getString(R.string.MoreSheet_Diagnose));
        addDetailsEntry(view, R.id.settings_overview, DebugSettingsDetailFragment.class);
        addEntry(view, R.id.settings_notices, NotiBoxFragment.class, getString(R.string.MoreSheet_Notices));
        addEntry(view, R.id.settings_feedback, FeedbackActivity.class, getString(R.string.MoreSheet_Feedback));

        // Kept so updateEntries can show or hide the notices entry.
        noticesEntry = view.findViewById(R.id.settings_notices);
        logOffEntry = view.findViewById(R.id.settings_logoff);
        logOffEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getApp() != null)
                    getApp().userAccountListener.signOut();
                dismiss();
            }
        });

        updateEntries();
        return view;
    }

    /**
     * Log off is offered only to a logged-on user; notices only while the notifications feature
     * is on.
     */
    private void updateEntries() {
        // Before onCreateView the entries do not exist yet.
        if (getApp() == null || logOffEntry == null)
            return;

        // Any state other than LoggedOn hides log off.
        boolean loggedOn = getApp().userAccountListener.getUserState() == IUserAccount.UserState.LoggedOn;
        logOffEntry.setVisibility(loggedOn ? View.VISIBLE : View.GONE);
        noticesEntry.setVisibility(getApp().notificationSettings.isEnabled(FeatureFlags.FeatureId.notifications) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The log-on state and the feature flag may change while the sheet is hidden.
        updateEntries();
    }

    @Override
    public void refreshPage(boolean wasVisible) {
        super.refreshPage(wasVisible);
        // Refreshed on this call too, so the entries follow the current state.
        updateEntries();
    }
}
