/*
 * Hosts a ViewPager and sliding tab strip whose pages are a Call tab plus optional Message and
 * MobileTopUp tabs, kept in the inner TabPagerAdapter's ordered TabPage list. onViewCreated builds
 * the adapter and the first tab list from feature flags, the top-up permission and the logon
 * state. onResume and a user-state broadcast both run updateMobileTopUpTab to add or remove the
 * top-up tab while running. The selected index and title go into the arguments bundle on pause and
 * are read back on resume. Page selection flows from the tab strip to the adapter's onPageSelected
 * and setVisiblePage, which toggles page visibility and sends tracking events.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import GarleLin.UserAccount.IUserAccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.common.AccountView;
import app.common.FeatureFlags;
import app.history.ui.ContainerFragment;

import solredor.Frynga.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.TabFragmentType;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.ActivityBroadcastSubscription;
import shared.MobileVoip.BroadcastSubscription;

import logging.Logger;

public class TabControlFragment extends BaseFragment {
	/**
	 * Each instance holds its own adapter, pager and tab strip; onViewCreated builds them.
	 */
	private TabPagerAdapter mAdapter = null;
	/**
	 * Null until onViewCreated runs, so getCurrentFragmentType, onPause and the container
	 * forwarding methods need the view to exist before they are called.
	 */
	private ViewPager mPager = null;
	private SlidingTabLayout mSlidingTabLayout = null;

	/**
	 * A newly built fragment has no arguments, so an empty Bundle is attached here; onPause writes
	 * SelectedTab and Title into it and onResume reads them back.
	 */
	public TabControlFragment() {
		super();

		mTitle = "Home";

		if (getArguments() == null)
		{
			setArguments(new Bundle());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Scans the adapter's pages in order, skipping null entries, and stops at the first page whose
	 * type matches; mAdapter must already exist.
	 */
	private boolean containsTabFragment(TabFragmentType typeToFind)
	{
		boolean containsTab = false;

		for (TabPage fragment : mAdapter.getItems())
		{
			if (fragment != null && fragment.getType() == typeToFind)
			{
				containsTab = true;
				break;
			}
		}

		return containsTab;
	}

	/**
	 * state is a user state id parsed by UserState.parse. When it is LoggedOn, the tab is added
	 * only if the feature flag and permission are both true and the tab is absent, so repeated
	 * calls never add a duplicate. Any other state removes the tab if present. Example: with Call,
	 * Message and MobileTopUp at 0, 1 and 2 and page 2 visible, removal sets mVisiblePage to 1 and
	 * the pager moves to Message.
	 */
	private void updateMobileTopUpTab(int state)
	{
		AccountView.RegistrationInfo registrationInfo = new AccountView.RegistrationInfo();

		boolean isAllowed = getApp().notificationSettings.isEnabled(FeatureFlags.FeatureId.show_mobile_top_up);
		boolean isUserPermitted = getApp().userAccountListener.checkPermission(AccountView.AccountAction.MobileTopUp, registrationInfo);
		boolean isTabAvailable = containsTabFragment(TabFragmentType.MobileTopUp);
		if( IUserAccount.UserState.parse(state) == IUserAccount.UserState.LoggedOn ) {
			Logger.debug("TABCONTROL", "[" +getClass().getName()+ "] > receive() < LOGGED ON, show MobileTopUp");
			if( isAllowed && isUserPermitted && !isTabAvailable) {
				Logger.debug("TABCONTROL", "[" +getClass().getName()+ "] > receive() < Add MobileTopUp Tab" );
				mAdapter.addTab(TabFragmentType.MobileTopUp);
				mAdapter.notifyDataSetChanged();
				// Rebinding the strip rebuilds its tab titles from the adapter's new page list.
				mSlidingTabLayout.setViewPager(mPager);
			}
		}
		else {
			Logger.debug("TABCONTROL", "[" +getClass().getName()+ "] > receive() < LOGGED OFF, hide MobileTopUp ("+mAdapter.getCount()+")");
			if( isTabAvailable ) {
				// The position is read before removeTab, because removing the page shifts every
				// later index down by one.
				int topUpPosition = mAdapter.getTabPosition(TabFragmentType.MobileTopUp);
				Fragment obj = mAdapter.getItem(topUpPosition);
				if(obj != null){
					// The page's fragment is destroyed while its position still matches the list.
					mAdapter.destroyItem(mPager, topUpPosition,obj);
				}
				mAdapter.removeTab(TabFragmentType.MobileTopUp);
				//Resync the visible page
				if (mAdapter.mVisiblePage == topUpPosition) {
					mAdapter.mVisiblePage -= 1;
				}
				// Because getItemPosition returns POSITION_NONE, this makes the pager rebuild
				// every page, not only the removed one.
				mAdapter.notifyDataSetChanged();
				mSlidingTabLayout.setViewPager(mPager);
				mPager.setCurrentItem(mAdapter.mVisiblePage);
				Logger.debug("TABCONTROL", "[" +getClass().getName()+ "] > receive() -> REMOVED from tabs ("+mAdapter.getCount()+")");
			}
		}
	}

	public TabFragmentType getCurrentFragmentType() {
		// Casts the current page to BaseFragment and reads its m_eTabFragmentType field directly.
		BaseFragment currentFragment = (BaseFragment)mAdapter.getItem(mPager.getCurrentItem());
		TabFragmentType currentType = currentFragment.m_eTabFragmentType;
		return currentType;
	}

	/**
	 * Return the current tab fragment
	 */
	public BaseFragment getCurrentTabFragment() {
		return (BaseFragment)mAdapter.getItem(mPager.getCurrentItem());
	}

	/*
	 * Shows the tab page of the given type
	 * */
	public void goToTab(TabFragmentType tabType)
	{
		if (mAdapter == null) return;
		// position counts every entry, null ones included, so it stays equal to the adapter index.
		int position = 0;
		for (TabPage fragment : mAdapter.getItems())
		{
			if (fragment != null && fragment.getType() == tabType)
			{
				if (fragment.getFragment() == null) {
					// Called only for its side effect: getItem goes through TabPage.getFragment,
					// which creates the missing fragment.
					mAdapter.getItem(position);
				}

				// With no pager the match is passed over, the scan goes on, and the not-found
				// message is logged.
				if (mPager != null) {
					mPager.setCurrentItem(position);
					return;
				}
			}

			position ++;
		}

		Logger.debug("TABCTRL", "TabPage NOT found! ("+tabType.toString()+")");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.debug("TABCONTROL", "["+getClass().getName()+"] >>>>>>>>  onCreateView() <<<<<<<<<<");
		View rootView = inflater.inflate(getLayoutIds(), container, false);
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Arguments outlive this view, so the selected tab stored here is still there when
		// onResume runs on the same instance.
		Bundle args = getArguments();
		if (args != null) {
			int seletctedTab = mPager.getCurrentItem(); 
			args.putInt("SelectedTab", seletctedTab);
			args.putCharSequence("Title", mTitle);
			Logger.debug("TABCONTROL", "["+getClass().getName()+"] >>>>>>>>  onPause() > seletctedTab: "+seletctedTab);
		}
		else
			Logger.warn("TABCONTROL", "["+getClass().getName()+"] >  onPause() > No bundle available!!");
	}

	@Override
	public void onResume() {

		super.onResume();
		final MobileVoipApplication app = (MobileVoipApplication)getBaseActivity().getApplication();
		// The logon state may have changed while paused, so the top-up tab is added or removed
		// before the saved tab index is restored.
		updateMobileTopUpTab(app.userAccountListener.getUserState().getId());

		Bundle args = getArguments();
		if (args != null) {
			// -1 marks that no tab was stored; in that case the pager keeps its current page.
			int index = args.getInt("SelectedTab", -1);
			mTitle = args.getCharSequence("Title");
			if (index >= 0) {
				mPager.setCurrentItem(index);			
				Logger.debug("TABCONTROL", "["+getClass().getName()+"] >>>>>>>>  onResume() > seletctedTab: "+index);
			}
		}

		// Makes the activity rebuild its options menu now that this fragment is showing again.
		getBaseActivity().invalidateOptionsMenu();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// mPager is only assigned in onViewCreated, so it is checked before the index is saved
		// under the same key onPause uses.
		if( mPager != null ) {
			int seletctedTab = mPager.getCurrentItem();

			outState.putInt("SelectedTab", seletctedTab);
		}
		outState.putCharSequence("Title", mTitle);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		// Tab pages are managed as children of this fragment, and addTab searches this manager for
		// pages that already exist.
		final FragmentManager fm = getChildFragmentManager();

		AccountView.RegistrationInfo registrationInfo = new AccountView.RegistrationInfo();

		boolean isSmsAllowed = getApp().notificationSettings.isEnabled(FeatureFlags.FeatureId.sms);
		boolean isTopUpAllowed = getApp().notificationSettings.isEnabled(FeatureFlags.FeatureId.show_mobile_top_up);
		boolean isMobileTopUpPermitted = getApp().userAccountListener.checkPermission(AccountView.AccountAction.MobileTopUp, registrationInfo);

		// Replaces the "Home" title set in the constructor.
		mTitle = getResources().getString(R.string.tabcontrol_fragment_title);
		Logger.debug("TABCONTROL", "["+getClass().getName()+"] >>>>>>>>  onViewCreated() <<<<<<<<<<");
		mPager = (ViewPager) view.findViewById(R.id.pager);
		mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);

		Logger.debug("TABCONTROL", "["+getClass().getName()+"] >>>>>>>> onViewCreated() -> Create mAdapter <<<<<<<<<<");

		mAdapter = new TabPagerAdapter(fm);
		mPager.setAdapter(mAdapter);
		// Keeps two pages alive on each side of the current one, which covers all pages when only
		// the three tab types used here are present.
		mPager.setOffscreenPageLimit(2);

		mAdapter.addTab(TabFragmentType.Call);	// Begin met CallTab
		if( isSmsAllowed ) {
			mAdapter.addTab(TabFragmentType.Message);
		}

		// Read before any MobileTopUp tab is added here, so it is used only for the log line.
		final boolean isTabAvailable = containsTabFragment(TabFragmentType.MobileTopUp);
		Logger.debug("TABCONTROL", "["+getClass().getName()+"] >>>>>>>> onViewCreated() < No MobileTopUp permission?? -> isAllowed: "+ isTopUpAllowed + " IsUserPermitted: " + isMobileTopUpPermitted + " isTabAvailable: "+isTabAvailable );
		// Compares the enum directly, unlike updateMobileTopUpTab, which parses an int id.
		if( getApp().userAccountListener.getUserState() == IUserAccount.UserState.LoggedOn ) {
			Logger.debug("TABCONTROL", "["+getClass().getName()+"] >>>>>>>> onViewCreated() -> SHOW MobileTopUp Tabpage");
			if( isTopUpAllowed && isMobileTopUpPermitted ) {
				mAdapter.addTab(TabFragmentType.MobileTopUp);
			}
		}
		else {
			Logger.debug("TABCONTROL", "["+getClass().getName()+"] >>>>>>>> onViewCreated() -> current state: "+getApp().userAccountListener.getUserState().toUserFriendlyString()+" HIDE MobileTopUp TabPage");
			// Here the enum's value serves as the adapter position; getItem returns null when that
			// position is past the end of the list, and then nothing is destroyed.
			Fragment obj = mAdapter.getItem(TabFragmentType.MobileTopUp.getValue());
			if(obj != null){
				mAdapter.destroyItem(mPager, TabFragmentType.MobileTopUp.getValue(),obj);
			}

			// removeTab leaves the list unchanged when no top-up page exists.
			mAdapter.removeTab(TabFragmentType.MobileTopUp);
		}


		// The strip is hidden only when both flags are off; a permitted-but-logged-off top-up flag
		// still keeps it visible.
		if( !isSmsAllowed && !isTopUpAllowed) {
			mSlidingTabLayout.setVisibility(View.GONE);
		}

		Logger.debug("TABCONTROL", "["+getClass().getName()+"] >>>>>>>> onViewCreated() -> setViewPager(mPager) <<<<<<<<<<");
		mSlidingTabLayout.setViewPager(mPager);
		Logger.debug("TABCONTROL", "["+getClass().getName()+"] >>>>>>>> onViewCreated() -> setOnPageChangeListener for mAdapter <<<<<<<<<<");
		// The adapter listens for page changes so that selections reach setVisiblePage.
		mSlidingTabLayout.setOnPageChangeListener(mAdapter);

		mAdapter.notifyDataSetChanged();
	}


	public static int getLayoutIds() { 
		return R.layout.fragment_tabcontrol; 
	}

	/**
	 * Pairs a page fragment with its tab title and type; getFragment creates a ContainerFragment
	 * for the type when none is set.
	 */
	public static class TabPage {
		private Fragment fragment = null;
		private String name = null;
		private TabFragmentType type = null;

		public static final TabPage newInstance(Fragment fragment, String name, TabFragmentType type) 
		{
			TabPage page = new TabPage(fragment, name, type);
			// Logs the fragment's class name, so the fragment passed in must not be null.
			Logger.debug("ADAPTER", "["+TabPage.class.getName()+"] >>>>>>>>  newInstance > fragment: "+fragment.getClass().getName()+" name: "+name);
			return page;
		}

		public Fragment getFragment() {
			if ( fragment == null ) {
				fragment = ContainerFragment.newInstance(type, false);
			}
			return fragment;
		}

		public String getName() {
			return name;
		}

		public TabFragmentType getType() {
			return type;
		}

		public void setFragment(Fragment fragment) {
			this.fragment = fragment;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setType(TabFragmentType type) {
			this.type = type;
		}

		public TabPage() 
		{

		}

		public TabPage(Fragment fragment, String name, TabFragmentType type) 
		{
			this.fragment = fragment;
			this.name = name;
			this.type = type;
		}
	}
	/**
	 * mTabPages order is the tab order shown; mVisiblePage holds the last selected index and stays
	 * -1 until a page is first selected.
	 */
	private class TabPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter 
	implements ViewPager.OnPageChangeListener {
		private List<TabPage> mTabPages;
		FragmentManager mFragmentManager;
		private int mVisiblePage;

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
			mFragmentManager = fm;

			// The field is always null during construction, so a new list is created.
			if (mTabPages == null) {
				mTabPages = new ArrayList<TabPage>();
			}
			else {
				mTabPages.clear();
			}

			mVisiblePage = - 1;
		}

		/*
		 * Add tab on the fly
		 */
		public void addTab(TabFragmentType tabType){
			// Reuses a child fragment of the same type that the manager already holds, such as one
			// restored after recreation; each fragment found is cast to BaseFragment.
			List<Fragment> fragmentList = mFragmentManager.getFragments();
			Fragment tabFragment = null;
			String name = "";
			
			if (fragmentList != null) {
				for (Fragment fragment : fragmentList) {
					if( fragment != null && ((BaseFragment) fragment).getTabFragmentType() == tabType) {
						tabFragment = fragment;
						break;
					}
				}
			}

			// The title comes from string resources; the default case keeps an empty name and no
			// new fragment.
			switch (tabType) {
			case Call:
				name = getBaseResources().getString(R.string.tab_title_call);
				if (tabFragment == null) {
					tabFragment = CallTabControlFragment.newInstance(tabType);					
				}
				break;
			case Message:
				name = getBaseResources().getString(R.string.tab_title_message);
				if ( tabFragment ==null ){
					tabFragment = ContainerFragment.newInstance(tabType, false);
				}

				break;
			case MobileTopUp:
				name = getBaseResources().getString(R.string.tab_title_topup);
				if (tabFragment ==null ) {
					tabFragment = ContainerFragment.newInstance(tabType, false );
				}

				break;
			default:
				break;
			}

			TabPage tabPage = TabPage.newInstance(tabFragment, name, tabType);
			try {
				// Appending means tabs appear in the order addTab is called, with Call always
				// first.
				mTabPages.add(tabPage);
			} catch(Exception e) {
				Logger.debug("ADAPTER", "["+getClass().getName()+"] addTab > Exception: "+e.getMessage());
			}

		}

		@Override
		public int getCount() {
			return mTabPages.size();
		}

		@Override
		public int getItemPosition(Object o) {
			/**
			 * This is to ensure the fragments get recreated in case
			 * tabs are added or removed at runtime.
			 */
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment returnValue = null;
			String name = null;

			// Returns null for a position at or past the end of the list.
			if (mTabPages != null && position < getCount()) {
				returnValue = mTabPages.get(position).getFragment();
				name  = mTabPages.get(position).getName();
			}

			if( returnValue != null ) {
				Logger.debug("ADAPTER", "["+getClass().getName()+"] >>>>>>>>  getItem > pos: "+position+" fragment: "+returnValue.getClass().getName()+" name: "+name);
			}
			return returnValue;
		}


		@Override
		public CharSequence getPageTitle(int position) {
			String name = mTabPages.get(position).getName();
			Logger.debug("ADAPTER", "["+getClass().getName()+"] >>>>>>>>  getPageTitle > pos: "+position+" name: "+name);
			return name;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int position) {
			Logger.debug("ADAPTER", "["+getClass().getName()+"] >>>>>>>>  onPageSelected("+Integer.toString(position)+") <<<<<<<<<<");
			setVisiblePage(position);
		}

		/**
		 * This method will remove the tab content from the TabPagerAdapter
		 */
		public void removeTab(TabFragmentType tabType){


		    // The break is needed because removing from the list during a for-each would throw
		    // ConcurrentModificationException on the next step; only the first matching page is
		    // removed.
		    for (TabPage fragment : mTabPages) {
                if (fragment.getType() == tabType) {
                    mTabPages.remove(fragment);
                    break;
                }
            }

		}

		/**
		 * Hides the previously visible page, shows the selected one
		 * and tracks the selection.
		 */
		public void setVisiblePage(int selectedIndex)
		{
			// Skipped while mVisiblePage is -1, when no page has yet been shown.
			if( mVisiblePage >= 0 )
			{
				BaseFragment fragment = (BaseFragment)getItem(mVisiblePage);
				Logger.debug("ADAPTER", "["+getClass().getName()+"] >>>>>>>>  setVisiblePage("+Integer.toString(selectedIndex)+"), old visible page: "+mVisiblePage+" fragment: "+fragment.getClass().getName() );
				fragment.setVisibility(false);
			}
			final BaseFragment selectedFragment = (BaseFragment)getItem(selectedIndex);
			Logger.debug("ADAPTER", "["+getClass().getName()+"] >>>>>>>>  setVisiblePage("+Integer.toString(selectedIndex)+"), set visible page: "+selectedIndex+" fragment: "+selectedFragment.getClass().getName());
			selectedFragment.setVisibility(true);
			// Updated before tracking, so updateMobileTopUpTab sees the new index when it resyncs
			// after a removal.
			mVisiblePage = selectedIndex;

			String selectedFragmentTag = "";
			Logger.debug("FRAGMENT", "["+getClass().getName() + "], Current fragment name: " + selectedFragment.getFragmentTag());

			// For a ContainerFragment the tracked screen is its body fragment's tag, not the
			// container's own tag.
			if(selectedFragment instanceof ContainerFragment){
				selectedFragmentTag = ((ContainerFragment)selectedFragment).getBodyFragmentTag();
			}
			else{
				selectedFragmentTag = selectedFragment.getFragmentTag();
			}

			//Track thematic action using event
			mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_TabControl), 
					selectedFragment.getTabFragmentType().toString(), 
					getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 
					1L);

			// Screen tracking runs after the event, once per selection.
			mTracker.trackScreen(selectedFragmentTag);		
		}

		public List<TabPage> getItems(){
			return mTabPages;
		}

		/**
		 * Returns the first matching index, or -1 when the type has no page.
		 */
		public int getTabPosition(TabFragmentType tabType){
			for (int position = 0; position < mTabPages.size(); position++) {
				if (mTabPages.get(position).getType() == tabType) {
					return position;
				}
			}
			return -1;
		}
	}

	public void setDetailFragment(final BaseFragment fragment)
	{
		// Forwards to the page now shown; the cast expects that page to be a ContainerFragment,
		// and the null check covers an index past the list.
		ContainerFragment container = (ContainerFragment)mAdapter.getItem(mPager.getCurrentItem());
		if(container != null){
			container.setDetailFragment(fragment);
		}
	}
	public void setMainFragment(final BaseFragment fragment, Intent intent)
	{
		ContainerFragment container = (ContainerFragment)mAdapter.getItem(mPager.getCurrentItem());
		if(container != null){
			container.setBodyFragmentForScreen(fragment,intent);	
		}

	}

	/**
	 * This method will remove the detail fragment from the screen
	 */
	@Override
	public void removeDetailFragment(Intent intent)
	{
		ContainerFragment container = (ContainerFragment)mAdapter.getItem(mPager.getCurrentItem());
		if(container != null){
			container.removeDetailFragment(intent);	
		}
	}

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) 
	{
		super.registerBroadcastReceivers(broadcastSubscription);

        // The broadcast carries the user state id; when the extra is missing, -1 is passed on, and
        // any state that does not parse to LoggedOn takes the removal path.
        broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", 
                new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent intent) 
            {
                final int state = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
                updateMobileTopUpTab(state);
            }});
	}

} //TabControlFragment
