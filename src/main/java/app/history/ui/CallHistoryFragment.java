/*
 * Shows the call history as a list, with an optional detail pane hosted by child fragments.
 * Entries come from getHistorySequenceCalls on the application's controller and are stored in
 * historyEntries. They are loaded on resume, when refreshPage gets true, and on each
 * call-log-changed broadcast; each load hands the list to fillView, which builds a new adapter.
 * Tapping a row asks the attached activity to show a ContactDetailsFragment, and the context menu
 * deletes a number's entries after popping its detail pane. onBackPressed pops the child back
 * stack and reports whether it did.
 */
package app.history.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.Frynga.R;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import app.adapters.CallHistoryAdapter;
import app.common.PhoneDataSource;
import app.common.PhoneDataController;
import app.contactdetails.ContactDetailsFragment;
import logging.Logger;

import java.util.ArrayList;
import java.util.Locale;

import shared.MobileVoip.ActivityBroadcastSubscription;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

import static android.content.pm.PackageManager.PERMISSION_DENIED;

public class CallHistoryFragment extends BaseFragment {
	private ListView       			 historyListView;
	/**
	 * Message for an empty list; it is null when the inflated layout lacks it, and every use
	 * checks for that.
	 */
	private View                       emptyHistoryView;
	/**
	 * Placeholder for the detail pane; it may also be null, and each use checks it before changing
	 * visibility.
	 */
	private View                       emptyDetailPaneView;
	private FloatingActionButton      dialpadButton;
	/**
	 * Holds PhoneDataSource.CallSequence items and stays null until a load returns a list. The
	 * click and context-menu handlers index into it by row position, and fillView builds the
	 * adapter from this same field, so the positions match the rows shown.
	 */
	private ArrayList                 historyEntries = null;

	/**
	 * Sets the tab and body types and the title that onResume puts in the action bar.
	 */
	public CallHistoryFragment() {
		super();
		m_eTabFragmentType = TabFragmentType.History;
		m_eBodyFragmentType = BodyFragmentType.History;
		mTitle = "Recent";
	}
	
	
	/**
	 * Scans the child fragments for ContactDetailsFragment instances whose ContactNumber argument
	 * equals phoneNumber, and pops the child back stack once per match. A fragment without that
	 * argument compares as an empty string. Any error is logged here rather than passed to the
	 * caller.
	 */
	private void removeDetailsForNumber(String phoneNumber) {
		try {
			FragmentManager frag = getChildFragmentManager();
			if (frag != null && frag.getFragments() != null) {

				FragmentTransaction trans = frag.beginTransaction();
				for (Fragment l : frag.getFragments()) {

					if (l instanceof ContactDetailsFragment) {
						ContactDetailsFragment cd = (ContactDetailsFragment) l;
						Bundle bundle = cd.getArguments();

						if (bundle != null) {
							String detailNumber = bundle.getString("ContactNumber", "");
							// A compareTo result of zero means the strings are identical. A null
							// phoneNumber throws here, and the outer catch logs it.
							if (phoneNumber.compareTo(detailNumber) == 0) {
								try {
									frag.popBackStack();
								} catch (Exception e) {
									Logger.error("VERIFY", "Error: " + e.getMessage());
								}
							}

						}
					}
				}

				trans.commit();
			}

		} catch (Throwable e) {
			Logger.error("HISTORY", e.toString());
		}
	}

	
	/**
	 * Static, so the layout id can be read without an instance; onCreateView inflates this layout.
	 */
	public static int getLayoutIds() {
		return R.layout.fragment_call_history;
	}
	
	/**
	 * Only when bValue is true does this ask for the call log permissions and reload the entries;
	 * it redraws the list once its view exists.
	 */
	private void checkHistoryPermission(boolean bValue) {
		BaseActivity activity = getBaseActivity();

		Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] Check History Permission -> visible: " + bValue);

 
		if (bValue == true) 
		{ 
			if (activity != null) {
				// If either permission is denied, both are requested together, but only on API 23
				// and above, where runtime permissions exist.
				if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG)==PERMISSION_DENIED ||
					androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALL_LOG)==PERMISSION_DENIED) {
					Logger.error("PERMISSION", "[" + this.getClass().getName() + "] checkPermission() -> We've not been granted the READ_CALL_LOG permission -> requestPermissions()");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// Stores this fragment on the activity as currentFragment before the
						// request is made.
						activity.currentFragment = this;
						// 9 is the request code for the call log permissions
						androidx.core.app.ActivityCompat.requestPermissions(activity,  new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}, 9);
					}
				}
			}

			if (getApp() != null) {
				// Entries are loaded even right after a request, because requestPermissions does
				// not block. The list is drawn only once onCreateView has set historyListView.
				historyEntries = getApp().paymentModule.getHistorySequenceCalls();
				if (historyEntries != null && historyListView != null)
					fillView(historyEntries);
			}
		}
		
	}



	/**
	 * Shows or hides the empty message by entry count, then installs a new CallHistoryAdapter over
	 * historyEntries on every call. A null argument clears the adapter and shows the message. For
	 * example, three entries hide the message, while an empty list shows it and still sets an
	 * empty adapter. historyListView is used without a check, so the view must already exist.
	 */
	private void fillView(ArrayList historySequenceCallElementList) {
		Logger.debug("HISTORY", "[fillView()]");

			if (historySequenceCallElementList != null) 
			{
				Logger.debug("HISTORY", "[fillView()] -> historySequenceCallElementList: " + historySequenceCallElementList.size() + "(" + this.historyEntries.size() + ")");
							
				// The nested if toggles the message only when that view exists, but the adapter
				// below is set in either case.
				if (emptyHistoryView != null)
				if (historySequenceCallElementList.size() > 0) 
				{
					Logger.debug("HISTORY", "[fillView] HIDE EMPTY LIST MESSAGE!!");
					emptyHistoryView.setVisibility(View.GONE);
				}
				else {
					emptyHistoryView.setVisibility(View.VISIBLE);
				}
				
				// Set the adapter
				CallHistoryAdapter callHistoryAdapter = new CallHistoryAdapter (getApp(), R.layout.listview_row_history_calls, historyEntries, this);
				historyListView.setAdapter(callHistoryAdapter);
				callHistoryAdapter.notifyDataSetChanged();
			}
			else 
			{
				historyListView.setAdapter(null);
				if (emptyHistoryView != null ) {
					Logger.debug("HISTORY", "[fillView] SHOW EMPTY LIST MESSAGE!!");
					emptyHistoryView.setVisibility(View.VISIBLE);
				}
			}


	}

		
	/**
	 * In portrait only the list is hidden, while in landscape it stays visible. The dialpad button
	 * is hidden in both orientations and is set in onCreateView, so that must have run first.
	 */
	@Override
	public void hideMainPane() {
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (this.getView() != null) {
				View v = this.getView().findViewById(R.id.ListViewHistory);
				if (v != null)
					v.setVisibility(View.GONE);
			}

		}

		dialpadButton.setVisibility(View.INVISIBLE);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Resets the call log state with false before the base class does its own setup.
		getApp().paymentModule.InitCallLogState(false);

	
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// The host must implement OnDisplayDetailFragmentListener, because row taps go through it;
		// any other context makes attach fail with ClassCastException.
		if (activity instanceof OnDisplayDetailFragmentListener)
			m_onItemSelectedListener = (OnDisplayDetailFragmentListener)activity;
		else {
			throw new ClassCastException(activity.toString()	+ " must implement " + getClass().getName() + ".OnItemSelectedListener");
		}
	}

	
	/**
	 * Pops one child back stack entry at once. It returns true if the pop succeeded, and false
	 * when the stack is empty or the pop throws.
	 */
	@Override
	public boolean onBackPressed() {
		
		int  _iBackStackCount;
		Boolean _bValue = false;
		
		_iBackStackCount = getChildFragmentManager().getBackStackEntryCount();
		
		// With exactly one entry, the pop leaves the detail pane empty, so the placeholder is
		// shown first.
		if (emptyDetailPaneView != null && _iBackStackCount == 1) {
				emptyDetailPaneView.setVisibility(View.VISIBLE);
		}

			if (_iBackStackCount > 0)
			try {
				getChildFragmentManager().popBackStackImmediate();
				_bValue = true;
			} catch (Exception e) {
				Logger.error("HISTORY", "onBackPressed() Failed -> error: " +e.getMessage());
			}
		
		return _bValue;
	}

	
	@Override
	public View onCreateView(LayoutInflater eLayoutInflater, ViewGroup eViewGroup,
	                         Bundle eBundle) {
		Logger.debug("VIEW", "Creating Calls Fragment");

		View eView=null;

		eView = eLayoutInflater.inflate(CallHistoryFragment.getLayoutIds(), eViewGroup, false);
		
		emptyHistoryView = eView.findViewById(R.id.empty_history_list);
		
		// Views (List View)
		historyListView = (ListView)eView.findViewById(R.id.ListViewHistory);
		// The size check ignores positions beyond the current list. ContactNumber is the key that
		// removeDetailsForNumber later matches on, and both ContactDetailType and Contact carry
		// the History value.
		historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
					if (historyEntries != null && historyEntries.size() > i) {
						PhoneDataSource.CallSequence entry = (PhoneDataSource.CallSequence) historyEntries.get(i);
						Bundle args =  new Bundle(); 
						 args.putString("ContactName", entry.name);
						 args.putString("ContactNumber", entry.number);
						 args.putInt("ContactDetailType", ContactDetailType.History.getValue());
						 args.putInt("Contact", ContactDetailType.History.getValue());
						 
						 if (emptyDetailPaneView != null) {
							emptyDetailPaneView.setVisibility(View.GONE);
						}
						// Hands the arguments and a new ContactDetailsFragment to the listener set
						// in onAttach.
						m_onItemSelectedListener.onDisplayDetailFragment(args, CallHistoryFragment.this, new ContactDetailsFragment(), null, true);
					}
			}
		});

		// Builds one menu item whose title is the remove string plus the entry's number.
		// info.position indexes historyEntries directly.
		historyListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {


				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;



				if(historyEntries != null) {
					final PhoneDataSource.CallSequence entry = (PhoneDataSource.CallSequence) historyEntries.get(info.position);

					menu.add(0, 1, 1,
							String.format(Locale.US, getResources().getString(R.string.context_menu_remove_call_history) + (entry != null? ": " + entry.number:""))).setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									if(entry != null) {

										// Pop any detail pane showing this number before removing its entries.
										removeDetailsForNumber(entry.number);


										// Passes deleteCallLog the number together with the
										// sequence's start and end times from getTime.
										PhoneDataController controller = MobileApplication.instance.paymentModule;
										if(controller != null)
											controller.deleteCallLog(entry.number, entry.startDate.getTime(), entry.endDate.getTime());
									}

									return true;

								}
							});

					// The item just added sits at index 0, so its title is rewrapped in a span
					// that colours every character red.
					MenuItem menuItem = menu.getItem(0);
					SpannableString spanText = new SpannableString(menuItem.getTitle());
					spanText.setSpan(new ForegroundColorSpan(Color.RED), 0, spanText.length(), 0);
					menuItem.setTitle(spanText);

				}
			}
		});
		
		emptyDetailPaneView = eView.findViewById(R.id.empty_detail_pane_text);
		
		if (emptyDetailPaneView != null)
		{
			 // When no fragment occupies detail_pane, the placeholder is shown; the drawable is
			 // loaded and tinted with the Watermark colour using SRC_IN.
			 if (getChildFragmentManager().findFragmentById(R.id.detail_pane) == null) {
				final Drawable emptyDrawable = androidx.core.content.ContextCompat.getDrawable(getBaseActivity(),R.drawable.ic_contact_acount_white_96dp);
				emptyDrawable.setColorFilter( androidx.core.content.ContextCompat.getColor(getBaseActivity(), R.color.Watermark),
						PorterDuff.Mode.SRC_IN);
				
				emptyDetailPaneView.setVisibility(View.VISIBLE);
			}
		}
		
		// Views (Floating Button)
		dialpadButton = (FloatingActionButton)eView.findViewById(R.id.fab_dialpad);
		// Replaces main_pane in the parent fragment manager with the fragment found for
		// CallFragment's layout id. It is added to the back stack under its class name, so Back
		// returns to this list.
		dialpadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				FragmentTransaction transaction = requireFragmentManager().beginTransaction();
				BaseFragment f = BaseFragment.getFragmentById(CallFragment.getLayoutIds());
				transaction.replace(R.id.main_pane, f,  f.getClass().getName());
				transaction.addToBackStack(f.getClass().getName());
				transaction.commit();
			}
		});
		
		
		return eView;
	}

	
	@Override
	public void onDetach() {
		super.onDetach();

		// Drops the reference to the activity set in onAttach.
		m_onItemSelectedListener = null;
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	
	@Override
	public void onResume() {
		// Reloads the entries on every resume and sets the action bar title to mTitle.
		super.onResume();

		if (historyEntries == null)
			Logger.debug("HISTORY", " mHistorySequenceCallElementList is EMPTY!!");
				
		loadHistory();
		
		 // Covers the case where loading produced nothing, since fillView is then skipped.
		 if (historyEntries == null && emptyHistoryView != null) {
			Logger.debug("HISTORY", "[onResume] SHOW EMPTY LIST MESSAGE!!");
			emptyHistoryView.setVisibility(View.VISIBLE);
		}
		
		BaseActivity activity = getBaseActivity();
		// getBaseActivity() is used without a null check.
		activity.getSupportActionBar().setTitle(mTitle);
	}

	
	/**
	 * The permission check and reload run before the base refresh. If a child occupies
	 * detail_pane, its title replaces this fragment's, and the cast requires that child to be a
	 * BaseFragment.
	 */
	@Override
	public void refreshPage(boolean bValue) {
		checkHistoryPermission(bValue);
		super.refreshPage(bValue);

		// Update Title With the Fragment Details
		BaseFragment fragment = (BaseFragment)getChildFragmentManager().findFragmentById(R.id.detail_pane);
		if (fragment !=null) {					
			BaseActivity baseActivity = getBaseActivity();
			baseActivity.getSupportActionBar().setTitle(fragment.mTitle);			
		}
	}



	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription subscribe) {
		super.registerBroadcastReceivers(subscribe);
		Logger.debug("CALLHISTORY", "CallHistoryFragment - registerBroadcastReceivers");
		// On each call-log change, the permissions are checked as in checkHistoryPermission, then
		// the list is reloaded and redrawn. A null result leaves the current list in place.
		subscribe.subscribe("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED", new ActivityBroadcastSubscription.BroadcastListener() {

			@Override
			public void receive(Intent intent) {
				Logger.debug("CALLLOG", "[receive] Call Log Changed < BROADCASTID_CALL_LOG_CHANGED >");

				BaseActivity activity = getBaseActivity();
				if(activity != null) {
					if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) == PERMISSION_DENIED ||
							androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALL_LOG) == PERMISSION_DENIED) {
						// Inside the listener, this is the anonymous class, so the log names that
						// class rather than the fragment.
						Logger.error("PERMISSION", "[" + this.getClass().getName() + "] receive() < BROADCASTID_CALL_LOG_CHANGED > -> We've not been granted the READ_CALL_LOG permission  -> requestPermissions()");

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							activity.currentFragment = CallHistoryFragment.this;
							androidx.core.app.ActivityCompat.requestPermissions(activity,  new String[]{	Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG},
									9);
						}
					}
				}


				Logger.debug("CALLHISTORY", "[" + this.getClass().getName() + "] receive() < BROADCASTID_CALL_LOG_CHANGED > Call GetHistorySequenceCalls()");

				historyEntries = getApp().paymentModule.getHistorySequenceCalls();
				
				if (historyEntries != null) 
					fillView(historyEntries);
			}
			
			
		});
	}


	/**
	 * Reverses hideMainPane: the dialpad button and the list become visible whatever the
	 * orientation.
	 */
	@Override
	public void showMainPane() {
		
		dialpadButton.setVisibility(View.VISIBLE);
		
		if (this.getView() != null) {
			View v = this.getView().findViewById(R.id.ListViewHistory);
			if (v != null )
				v.setVisibility(View.VISIBLE);
		}
	}
	

	/**
	 * Only logs when READ_CALL_LOG is denied and loads anyway; it neither requests permissions nor
	 * checks WRITE_CALL_LOG. A null result skips fillView, so onResume shows the empty message
	 * itself.
	 */
	public void loadHistory() {
		
		if (getBaseActivity() != null) 
		if (androidx.core.content.ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_CALL_LOG) == PERMISSION_DENIED){	
			Logger.error("PERMISSION", "[" + this.getClass().getName() + "] getHistory() -> We've not been granted the READ_CALL_LOG permission");

		} 
		
		if (getApp() != null) {
			historyEntries = getApp().paymentModule.getHistorySequenceCalls();
			if (historyEntries!=null) 
				fillView(historyEntries);
		}
	}
	
}
