/*
 * Hosts one body fragment per tab in the body_pane of its own child FragmentManager, picking it in
 * onCreateView from the TabFragmentType stored in the arguments: Call, Message and MobileTopUp
 * each get their own body, and Unknown gets none. The bodyFragment field is the shared state: menu
 * creation, item selection, visibility, detail requests and back handling are all forwarded to it.
 * setBodyFragment swaps the body and manages a back stack of detail screens. The tab and body
 * types are written into the arguments on pause and into saved state, and onCreate reads them
 * back, falling back to Unknown. Portrait orientation changes how panes are hidden and which
 * screens go on the back stack.
 */
package app.history.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.contactdetails.DebugSettingsDetailFragment;
import app.contactdetails.EventListDetailFragment;
import app.contactdetails.OverviewDetailFragment;
import logging.Logger;

import solredor.Frynga.R;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.CallTabControlFragment;

import shared.MobileVoip.BroadcastSubscription;

public class ContainerFragment extends BaseFragment {
    /**
     * The body currently in body_pane, or the last one assigned. It is null for an Unknown tab or
     * before onCreateView, and every forwarding method then only logs.
     */
    private BaseFragment bodyFragment = null;
    /**
     * Placeholder found in onCreateView. It is hidden when a detail is shown or the main pane is
     * hidden, and shown again only by onBackPressed for a Message body with an empty back stack.
     */
    private View emptyDetailPane = null;
    /**
     * Changed only through setVisibility while a body exists; onCreateOptionsMenu forwards to the
     * body only while this is true.
     */
    private boolean visible = false;


    public ContainerFragment() {
        Logger.debug("CONTAINER",  "[" + this.getClass().getName() + "]Constructor Container Fragment > Id: " + this.getId());
    }

    /**
     * Layout inflated by onCreateView.
     */
    public static int getLayoutIds(){
        return R.layout.fragment_container;
    }

    /**
     * Only the tab type goes into the arguments, keyed by the enum class's simple name; isVisible
     * is only logged. The body type key is added to the same bundle later by onPause.
     */
    public static final ContainerFragment newInstance(TabFragmentType type, boolean isVisible) {
        Logger.debug("CONTAINER",  "ContainerFragment > newInstance Container type: " + type.toString() + ", visible: " + isVisible);

        ContainerFragment fragment = new ContainerFragment();
        final Bundle args = new Bundle(1);
        args.putSerializable(TabFragmentType.class.getSimpleName(), type);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The body and center panes are collapsed only in portrait, but the empty-detail placeholder
     * is hidden in any orientation. showMainPane restores the two panes but not the placeholder.
     */
    @Override
    public void hideMainPane() {
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if(getView() != null) {
                View bodyPane = getView().findViewById(R.id.body_pane);
                View centerPane = getView().findViewById(R.id.center_of_layout);
                if (bodyPane != null) bodyPane.setVisibility(View.GONE);
                if (centerPane != null) centerPane.setVisibility(View.GONE);
            }
        }

        if(emptyDetailPane != null) {
            emptyDetailPane.setVisibility(View.GONE);
        }
    }

    /**
     * Pops one child back stack entry if there is one, then re-reads whatever now sits in
     * body_pane so bodyFragment tracks the visible body. Returns true only when a pop ran without
     * throwing. Example: with two entries, one is popped, the body becomes the fragment below it,
     * and the result is true.
     */
    @Override
    public boolean onBackPressed() {
        Boolean ret = false;

        if((getChildFragmentManager().getBackStackEntryCount() > 0)) {
            try {
                final FragmentManager fragmentManager = getChildFragmentManager();
                // The immediate variant makes the pop finish before the lookup on the next line;
                // an asynchronous pop would still find the old fragment.
                fragmentManager.popBackStackImmediate();
                bodyFragment = (BaseFragment) fragmentManager.findFragmentById(R.id.body_pane);
                ret = true;
            } catch (Exception ex) {
                Logger.error("CONTAINER", "onBackPressed() Failed -> error: " + ex.getMessage());
                ret = false;
            }
        }

        // The placeholder is shown only for a Message body once nothing is left to pop. Any other
        // body, or a null one, hides it.
        if(bodyFragment != null && bodyFragment.getBodyFragmentType() == BodyFragmentType.Message) {
            if(emptyDetailPane != null && (getChildFragmentManager().getBackStackEntryCount() == 0)) {
                Drawable icon = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_create_white_96dp);
                icon.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.Watermark), PorterDuff.Mode.SRC_IN);

                emptyDetailPane.setVisibility(View.VISIBLE);
            }
        } else {
            if(emptyDetailPane != null) {
                emptyDetailPane.setVisibility(View.GONE);
            }
        }

        Logger.debug("CONTAINER", "[" + this.getClass().getName() + "] onBackPressed > done: " + ret);
        return ret;
    }

    /**
     * State is restored only when recreating. The tab type comes from saved state first; only if
     * it is missing are both types read from the arguments, where onPause stored them. Any type
     * still null becomes Unknown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            m_eTabFragmentType = (TabFragmentType) savedInstanceState.getSerializable(TabFragmentType.class.getSimpleName());
            if(m_eTabFragmentType == null) {

                Bundle bundleExtras = getArguments();
                m_eTabFragmentType = (TabFragmentType) bundleExtras.getSerializable(TabFragmentType.class.getSimpleName());
                m_eBodyFragmentType = (BodyFragmentType) bundleExtras.getSerializable(BodyFragmentType.class.getSimpleName());
            }

            if(m_eTabFragmentType == null) {
                m_eTabFragmentType = TabFragmentType.Unknown;
            }

            if(m_eBodyFragmentType == null) {
                m_eBodyFragmentType = BodyFragmentType.Unknown;
            }
        }

        Logger.debug("CONTAINER", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() > Container type: " + m_eTabFragmentType + " Body Type: " + m_eBodyFragmentType);
    }

    /**
     * Menu items come from the body only while this container is marked visible, so hidden tabs
     * add nothing.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        if(visible && bodyFragment != null) {
            Logger.debug("CONTAINER", "onCreateOptionsMenu (" + bodyFragment.getTabFragmentType().toString() + "), " + Boolean.toString(visible));
            bodyFragment.CreateOptionsMenu(menu, menuInflater);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this the menu callbacks below would not be delivered to this fragment.
        setHasOptionsMenu(true);

        m_eTabFragmentType = TabFragmentType.Unknown;
        View pView = inflater.inflate(getLayoutIds(), container, false);

        Bundle bundleExtras = getArguments();
        if(bundleExtras != null)
        {
            m_eTabFragmentType = (TabFragmentType) bundleExtras.getSerializable(TabFragmentType.class.getSimpleName());
        }

        if(m_eTabFragmentType == null) {
            m_eTabFragmentType = TabFragmentType.Unknown;
        }

        // The root view's id comes from the tab type, so each tab's container view gets an id
        // derived from its type; onResume sets it again from the arguments.
        pView.setId(m_eTabFragmentType.getValue());
        Logger.debug("CONTAINER",  "[" + this.getClass().getName() + "]onCreateView >>> Container type: " + m_eTabFragmentType.toString());

        final FragmentManager fragmentManager = getChildFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        emptyDetailPane = pView.findViewById(R.id.empty_detail_pane_text);

        // For each known tab, a body already held by the child manager under its class-name tag is
        // reused, so a recreated view does not add a second copy. A new body is created and
        // replaced in only when none is found.
        switch (m_eTabFragmentType) {
            case Call:
                bodyFragment = (BaseFragment) fragmentManager.findFragmentByTag(CallTabControlFragment.class.getName());
                if(bodyFragment == null) {

                    Logger.debug("CONTAINER", "Creating Container Fragment (Creating new CallTabControlFragment)");
                    bodyFragment =  new CallTabControlFragment();
                    fragmentTransaction.replace(R.id.body_pane, bodyFragment, bodyFragment.getClass().getName());
                }
                m_eBodyFragmentType = bodyFragment.getBodyFragmentType();   // Get the current body fragment type
                break;
            case Message:
                bodyFragment = (BaseFragment) fragmentManager.findFragmentByTag(MessagesFragment.class.getName());
                if((bodyFragment == null) ||
                        (bodyFragment.getClass().getName() != MessagesFragment.class.getName())) {
                    Logger.debug("CONTAINER", "Creating Container Fragment (Creating new MessagesFragment)");
                    bodyFragment = new MessagesFragment();
                    fragmentTransaction.replace(R.id.body_pane, bodyFragment, bodyFragment.getClass().getName());
                }

                m_eBodyFragmentType = bodyFragment.getBodyFragmentType();   // Get the current body fragment type
                break;
            case MobileTopUp:
                bodyFragment = (BaseFragment) fragmentManager.findFragmentByTag(MobileTopUpFragment.class.getName());
                if((bodyFragment == null) ||
                    (bodyFragment.getClass().getName() != MobileTopUpFragment.class.getName())) {
                    Logger.debug("CONTAINER", "Creating Container Fragment (Creating new MobileTopUpFragment)");
                    bodyFragment = new MobileTopUpFragment();
                    fragmentTransaction.replace(R.id.body_pane, bodyFragment, bodyFragment.getClass().getName());
                }
                m_eBodyFragmentType = bodyFragment.getBodyFragmentType();   // Get the current body fragment type
                break;
            // No body is created, so the transaction below commits with no operations.
            case Unknown:
            default:
                bodyFragment = null;
                m_eBodyFragmentType = BodyFragmentType.Unknown;
                break;
        }
        // The commit is asynchronous, so the new body is attached after this view is returned.
        fragmentTransaction.commit();

        return pView;
    }

    /**
     * If the base class handles the change, nothing else happens. Otherwise the footer is hidden
     * when the keyboard appears and shown when it goes. Then either the footer (when shown) or the
     * whole root view is re-laid out on a 1 ms delayed post, after the visibility change has been
     * applied. The method returns false after its own handling.
     */
    @Override
    public boolean onKeyboardVisibilityChanged(boolean keyboardVisible) {
        if(super.onKeyboardVisibilityChanged(keyboardVisible)) {
            return true;
        }

        View itemToUpdate = getView();

        if (getView() != null) {
            View pSoftKeysControlContainer = getView().findViewById(R.id.footer_pane);

            if (keyboardVisible) {
                Logger.debug("Footer", "Hiding footer");

                if(pSoftKeysControlContainer != null) {
                    pSoftKeysControlContainer.setVisibility(View.GONE);
                }
            } else {
                Logger.debug("Footer", "Showing footer");
                if(pSoftKeysControlContainer != null) {
                    pSoftKeysControlContainer.setVisibility(View.VISIBLE);
                    itemToUpdate = pSoftKeysControlContainer;
                }
            }
        }

        if(itemToUpdate != null) {
            final View target = itemToUpdate;
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // requestLayout is skipped while a layout pass is running, but invalidate
                    // always runs.
                    if(!target.isInLayout())
                        target.requestLayout();
                    target.invalidate();
                }
            }, 1);
        }
        return false;
    }

    /**
     * Every item is forwarded to the body, and false is returned whatever the body did.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if(bodyFragment != null) {
            Logger.debug("CONTAINER", "onOptionsItemSelected (" + bodyFragment.getTabFragmentType().toString() + ")");
            bodyFragment.OptionsItemSelected(menuItem);
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        if(bodyFragment != null) {
            Logger.debug("CONTAINER", "[" + this.getClass().getName() + "] >>>>>>>>  onPause() > Container type: " + bodyFragment.getTabFragmentType().toString());
            // The current types are written back into the arguments so that onResume and a
            // recreated view see the last body.
            Bundle bundleExtras = getArguments();
            // A fragment built without newInstance has no arguments, so nothing is stored and
            // onResume falls back to Unknown.
            if(bundleExtras != null) {
                bundleExtras.putSerializable(TabFragmentType.class.getSimpleName(), bodyFragment.getTabFragmentType());
                bundleExtras.putSerializable(BodyFragmentType.class.getSimpleName(), bodyFragment.getBodyFragmentType());
            } else {
                Logger.warning("CONTAINER", "[" + this.getClass().getName() + "] >  onPause() > No bundle available!!");
            }
        }
    }

    /**
     * Only logs; nothing is forwarded to the body here.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if(bodyFragment != null)
            Logger.debug("CONTAINER", "onPrepareOptionsMenu (" + bodyFragment.getTabFragmentType().toString() + ")");
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The view id is reapplied from the arguments. Because onPause writes the body's tab type
     * there, the id follows the last body's tab. A missing value gives Unknown's id.
     */
    @Override
    public void onResume() {
        super.onResume();

        Bundle bundleExtras = getArguments();
        if(bundleExtras != null)
        {
            TabFragmentType type = TabFragmentType.Unknown;
            type = (TabFragmentType) bundleExtras.getSerializable(TabFragmentType.class.getSimpleName());
            if(type == null) {
                type = TabFragmentType.Unknown;
            }

            if(getView() != null) {
                getView().setId(type.getValue());
            }
        }

        if(bodyFragment != null) {
            Logger.debug("CONTAINER",  "[" + this.getClass().getName() + "] >>>>>>>>  onResume() > Container type: " + bodyFragment.getTabFragmentType().toString());
        }
    }

    /**
     * Uses the same keys that onCreate reads. Nothing is written when there is no body.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(bodyFragment != null) {
            outState.putSerializable(TabFragmentType.class.getSimpleName(), bodyFragment.getTabFragmentType());
            outState.putSerializable(BodyFragmentType.class.getSimpleName(), bodyFragment.getBodyFragmentType());

        }
    }

    /**
     * Returns an empty string when no body is set.
     */
    public String getBodyFragmentTag() {
        String strTag = "";

        if(bodyFragment != null) {
            Logger.debug("CONTAINER", "getBodyFragmentTag (" + bodyFragment.getFragmentTag() + ")");
            strTag = bodyFragment.getFragmentTag();
        }

        return strTag;
    }

    /**
     * Reports the body's tab type rather than the container's own m_eTabFragmentType, and Unknown
     * when no body is set.
     */
    public TabFragmentType getFragmentType() {
        TabFragmentType type = TabFragmentType.Unknown;
        if(bodyFragment != null) {
            Logger.debug("CONTAINER", "getFragmentType (" + bodyFragment.getTabFragmentType().toString() + ")");
            type = bodyFragment.getTabFragmentType();
        }

        return type;
    }

    public boolean isContainerVisible() {
        return this.visible;
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscriber) {

        super.registerBroadcastReceivers(subscriber);
    }

    /**
     * The intent is passed on only for Call and Message bodies, and only when it is non-null. A
     * MobileTopUp body ignores it, and any other type is logged as an error.
     */
    @Override
    public void removeDetailFragment(Intent intent) {
        if(bodyFragment != null) {
            Logger.debug("CONTAINER", "removeDetailFragment ( " + bodyFragment.getTabFragmentType().toString() + " )");

            if(intent != null) {
                switch(bodyFragment.getTabFragmentType()) {
                    case Call:
                        bodyFragment.removeDetailFragment(intent);
                        break;
                    case Message:
                        bodyFragment.removeDetailFragment(intent);
                        break;
                    case MobileTopUp:
                        break;
                    default:
                        Logger.error("CONTAINER", " ******** removeDetailFragment: Unsupported mTabFragmentType: " + bodyFragment.getClass().getName() + " ********, Should not be possible!");
                }
            }
        } else {
            Logger.warning("CONTAINER", "removeDetailFragment could not be removed, BodyFragment is NULL.");
        }
    }

    /**
     * The flag changes only when a body exists. The body is refreshed only on becoming visible;
     * hiding just clears the flag, so the next options menu build skips the body.
     */
    @Override
    public void setVisibility(boolean isVisible) {
        if(bodyFragment != null) {
            visible = isVisible;
            Logger.debug("CONTAINER", "Refresh setVisibility (" + bodyFragment.getTabFragmentType().toString() + "), " + Boolean.toString(visible));
            if(isVisible) {
                bodyFragment.refreshPage(isVisible);
            }
        } else {
            Logger.warning("CONTAINER", "setVisibility could not be set, BodyFragment is NULL.");
        }
    }

    /**
     * Unlike hideMainPane this does not depend on orientation, and it leaves the placeholder as it
     * is.
     */
    @Override
    public void showMainPane() {
        if(getView() != null) {
            View bodyPane = getView().findViewById(R.id.body_pane);
            View centerPane = getView().findViewById(R.id.center_of_layout);
            if (bodyPane != null) bodyPane.setVisibility(View.VISIBLE);
            if (centerPane != null) centerPane.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In landscape every body goes on the back stack. In portrait only the three detail classes
     * do. Example: a MessagesFragment in portrait gets false, so back will not return to the
     * screen it replaces. In portrait the argument must be non-null, because getClass is called on
     * it.
     */
    public void setBodyFragmentForScreen(BaseFragment bodyFragment, Intent intent) {
        Boolean addDetailPaneToBackStack = true;

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Class <?> fragmentClass = bodyFragment.getClass();
            if(((fragmentClass == DebugSettingsDetailFragment.class) || (fragmentClass == EventListDetailFragment.class) || (fragmentClass == OverviewDetailFragment.class))) {
                addDetailPaneToBackStack = true;
            } else {
                addDetailPaneToBackStack = false;
            }
        }

        setBodyFragment(bodyFragment, intent, addDetailPaneToBackStack);
    }

    /**
     * The field and body type are replaced before the switch, so a MobileTopUp body becomes
     * current even though no transaction is run for it. For Call and Message, the detail chain may
     * be popped, then the new body is replaced in with its class name as tag and, if requested,
     * added to the back stack.
     */
    public void setBodyFragment(BaseFragment bodyFragment, Intent intent, boolean addToBackStack) {
        if(bodyFragment != null) {
            this.bodyFragment = bodyFragment;
            m_eBodyFragmentType = this.bodyFragment.getBodyFragmentType();   // Get the current body fragment type

            Logger.debug("CONTAINER", "setBodyFragment (" + this.bodyFragment.getTabFragmentType().toString() + ") to: " + this.bodyFragment.getClass().getName());
            switch(this.bodyFragment.getTabFragmentType()) {
                case Call:
                case Message:
                    final FragmentManager fragmentManager = getChildFragmentManager();
                    final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    final BaseFragment currentFragment = (BaseFragment) fragmentManager.findFragmentById(R.id.body_pane);
                    if(currentFragment != null) {

                        try {
                            boolean bPopCurrent = false;

                            // Pop rules: a DebugSettings screen stays only if the next one is
                            // Overview, an Overview screen stays only if the next is EventList,
                            // and an EventList screen is always popped. Any other current class is
                            // never popped. Example: current Overview and new EventList means no
                            // pop, so back returns from EventList to Overview.
                            if(currentFragment.getClass() == DebugSettingsDetailFragment.class && this.bodyFragment.getClass() != OverviewDetailFragment.class) {
                                bPopCurrent = true;
                            } else if(currentFragment.getClass() == OverviewDetailFragment.class && this.bodyFragment.getClass() != EventListDetailFragment.class) {
                                bPopCurrent = true;
                            } else if(currentFragment.getClass() == EventListDetailFragment.class) {
                                bPopCurrent = true;
                            }

                            if(bPopCurrent) {
                                // Pops back to and including the first back stack entry, so the
                                // whole detail chain goes in one step; if the back stack is empty,
                                // getBackStackEntryAt(0) throws and the catch below only logs it, so the replace
                                // still goes ahead.
                                fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                        } catch (Exception ex) {
                            Logger.error("CONTAINER", "Error: " + ex.getMessage());
                        }
                    }

                    // The class name is used as the tag so that onCreateView can find this
                    // fragment again with findFragmentByTag after the view is recreated.
                    fragmentTransaction.replace(R.id.body_pane, this.bodyFragment, this.bodyFragment.getClass().getName());


                    // The entry name is whatever getTag returns at this point. The pop above looks
                    // up the first entry by this name to unwind the chain.
                    if(addToBackStack) {
                        fragmentTransaction.addToBackStack(this.bodyFragment.getTag());
                    }


                    // The earlier popBackStack is queued before this commit, so the pop runs first
                    // and the replace lands on the unwound stack.
                    fragmentTransaction.commit();
                    break;
                case MobileTopUp:
                    break;
                default:
                    Logger.error("CONTAINER", " ******** setBodyFragment: Unsupported mTabFragmentType: " + this.bodyFragment.getClass().getName() + ", " + this.bodyFragment.getTabFragmentType().toString() + " ********, Should not be possible!");
            }
        } else {
            Logger.warning("CONTAINER", "setBodyFragment could not be set, BodyFragment is NULL.");
        }
    }

    /**
     * A null detail is ignored. Any non-null detail hides the placeholder, but only a Message body
     * displays it, and the cast requires that body to be a MessagesFragment. Call and MobileTopUp
     * bodies drop it.
     */
    public void setDetailFragment(Fragment detail) {
        if(bodyFragment != null) {
            Logger.debug("CONTAINER", "setDetailFragment (" + bodyFragment.getTabFragmentType().toString() + ")");

            if(detail != null) {
                if(emptyDetailPane != null) {
                    emptyDetailPane.setVisibility(View.GONE);
                }

                switch(bodyFragment.getTabFragmentType()) {
                    case Call:
                        break;
                    case Message:
                        final MessagesFragment pContainer = (MessagesFragment) bodyFragment;
                        pContainer.showDetailFragment(detail);
                        break;
                    case MobileTopUp:
                        break;
                    default:
                        Logger.error("CONTAINER", " ******** setDetailFragment: Unsupported mTabFragmentType: " + bodyFragment.getClass().getName() + " ********, Should not be possible!");
                }
            }
        } else {
            Logger.warning("CONTAINER", "setDetailFragment could not be set, BodyFragment is NULL.");
        }
    }

    /**
     * Takes a View visibility constant such as View.GONE. It does nothing before the view exists
     * or when there is no footer_pane. A later keyboard change in onKeyboardVisibilityChanged
     * overrides what is set here.
     */
    public void setFooterVisibility(int visibility) {
        View hideView = getView();
        if(hideView != null) {
            hideView = hideView.findViewById(R.id.footer_pane);
            if(hideView != null) {
                hideView.setVisibility(visibility);
            }
        }
    }
}
