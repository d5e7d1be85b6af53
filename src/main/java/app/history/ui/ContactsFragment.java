/*
 * Shows the contact list in a ListView under a search header and lets the user switch between the
 * All, Favorites, Phone and Voip views and open a contact's details. Contacts come from the app's
 * paymentModule. updateContacts and reloadContacts call updateContent while holding the CLock.
 * updateContent builds a ContactListAdapter, switches the list, empty and error views, and keeps a
 * scroll position for each view. Reloads are started by lifecycle callbacks, refreshPage, search
 * text changes and four broadcast subscriptions. The mainPaneHidden flag links hideMainPane and
 * showMainPane to updateContent, so a rebuild keeps the main pane hidden.
 */
package app.history.ui;

import GarleLin.CLock;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.Frynga.R;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import app.adapters.ContactListAdapter;
import app.contactdetails.ContactDetailsFragment;
import app.contacts.Contact;
import app.contacts.Contact.ContactType;
import app.common.AccountView.AccountAction;
import app.common.AccountView.RegistrationInfo;
import app.common.PhoneDataSource.ContactView;
import logging.DebugLog;
import logging.Logger;

import java.util.Arrays;
import java.util.HashMap;

import shared.MobileVoip.ActivityBroadcastSubscription;
import shared.MobileVoip.BroadcastSubscription;

/**
 * The fragment implements OnQueryTextListener, so query text from the search view goes straight
 * into paymentModule's search. The view fields below are set only in onCreateView, and
 * updateContent checks several of them for null before use.
 */
public class ContactsFragment extends BaseFragment implements SearchView.OnQueryTextListener {
	// UI references
	FloatingActionButton dialpadButton;

	/**
	 * This is the main list. Its adapter's getMode gives the selected view, and its first visible
	 * position is the value stored per view in lastPositions.
	 */
	private ListView contactListView;
	/**
	 * Becomes visible only in the Voip case when checkPermission refuses the action, showing the
	 * unavailable text followed by the account username.
	 */
	private TextView errorMessageView;
	/**
	 * Cast to TextView whenever the empty search result text is shown, so the layout element must
	 * be a TextView.
	 */
	private View emptyContactListView;
	/**
	 * Placeholder for an empty detail pane. It is hidden when a contact is clicked and shown again
	 * when back pops the last child back stack entry.
	 */
	private View emptyDetailPaneView;

	// text currently being searched for
	private String searchText = "";

	// the last visible position of the contact list for each contact view
	private HashMap lastPositions = new HashMap();

	/**
	 * Holds the ContainerHeaderFragment placed in header_pane, either found by tag or newly
	 * created in onCreateView. Keyboard visibility changes and refreshPage calls are forwarded to
	 * it.
	 */
	private BaseFragment detailFragment = null;

	/**
	 * Set by hideMainPane and cleared by showMainPane. updateContent checks it at the end so that
	 * a list rebuild does not bring the hidden body back.
	 */
	private boolean mainPaneHidden = false;

	/**
	 * mTitle is the text onResume puts on the action bar.
	 */
	public ContactsFragment() {
		m_eTabFragmentType = TabFragmentType.Contacts;
		m_eBodyFragmentType = BodyFragmentType.Contacts;
		mTitle = "Contacts";
	}

	/**
	 * A negative position is never stored, so a first visible position of -1 cannot overwrite a
	 * position saved earlier. Only the debug log runs between the lock and unlock calls.
	 */
	private void saveLastPosition(ContactView view, int position) {
		CLock.getInstance().myLock();
		try {
			DebugLog.d(this, "setLastPosition - view=%s, position=%d", view, position);
		} finally {
			CLock.getInstance().myUnlock();
		}
		if (position >= 0) {
			lastPositions.put(view, position);
		}
	}

	/**
	 * Chooses a contact array, builds an adapter when the array is non-empty, and saves the old
	 * list's scroll position. It then applies the adapter and visibility for contentView and
	 * restores the position saved for that view. With forceFullRebuild true, the supplied contacts
	 * are ignored. With false and an array, the array is used as it is.
	 */
	private void updateContent(ContactView contentView, Contact[] contacts, boolean forceFullRebuild) {
		Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] updateContent() -> contentView: " +
				contentView.toString() + ", contacts: " + contacts + ", forced: " + forceFullRebuild);

		// use the supplied contacts unless a full rebuild is forced - if none were supplied then use the existing list
		ContactListAdapter adapter = null;
		if (forceFullRebuild) {
			contacts = this.getApp().paymentModule.getForcedContacts();
		} else if (null == contacts) {
			contacts = this.getApp().paymentModule.getContacts();
		}

		// generate the adapter
		if (null != contacts && contacts.length > 0) {
			// The adapter receives contentView. getSelectedFilter later reads the adapter's
			// getMode to choose the key for the saved position.
			adapter = new ContactListAdapter(contentView, getApp(), R.layout.listview_row_contacts_item, Arrays.asList(contacts), true);
			if (null != this.emptyContactListView) {
				emptyContactListView.setVisibility(View.GONE);
			}
		} else {
			if (null != this.emptyContactListView) {
				// This cast assumes detailFragment is the ContainerHeaderFragment created in
				// onCreateView. Here it is only reached when emptyContactListView is set, which
				// onCreateView does before creating that fragment.
				ContainerHeaderFragment currentFragment = (ContainerHeaderFragment) this.detailFragment;

				// An empty result shows the empty text only when the header reports search text.
				// With no search text, the empty view's visibility is left as it was.
				boolean hasSearchText = currentFragment.hasSearchText();
				if (hasSearchText) {
					TextView textView = (TextView) emptyContactListView;
					textView.setText(getBaseResources().getString(R.string.empty_search_result));
					emptyContactListView.setVisibility(View.VISIBLE);
				}
			}
		}

		// save current position if view is not empty
		if (null != this.contactListView && null != this.contactListView.getAdapter()) {
			// This runs before setAdapter replaces the adapter, so the position is stored under
			// the old adapter's view. For example, switching from Phone to Favorites stores
			// Phone's scroll position.
			ContactView mode = this.getSelectedFilter();
			int position = this.contactListView.getFirstVisiblePosition();
			this.saveLastPosition(mode, position);
		}

		// display them
		Boolean multiContactsAvailable;

		// switch to the correct view mode and display the contacts if it makes sense to...
		switch (contentView) {
			case All:
			case Favorites:
			case Phone:	// main mobile/cell phone contacts 
				// A null adapter means the array was null or empty. The list is then made
				// INVISIBLE, not GONE, so it keeps its space in the layout.
				multiContactsAvailable = false;

				if (null != adapter) {
					multiContactsAvailable = true;

					this.contactListView.setAdapter(adapter);
					((BaseAdapter) this.contactListView.getAdapter()).notifyDataSetChanged();
				} else {
					multiContactsAvailable = false;

					if (null != emptyContactListView && ((ContainerHeaderFragment) this.detailFragment).hasSearchText()) {
						TextView textView = (TextView) emptyContactListView;
						textView.setText(getBaseResources().getString(R.string.empty_search_result));
						emptyContactListView.setVisibility(View.VISIBLE);
					}
				}

				// show the main list, or not...
				if (null != contactListView) {
					if (multiContactsAvailable) {
						this.contactListView.setVisibility(View.VISIBLE);
					} else {
						this.contactListView.setVisibility(View.INVISIBLE);
					}
				}

				// remove the "unavailable" error message...
				if (null != errorMessageView) {
					// Clears an unavailable message left over from an earlier Voip view that was
					// refused.
					errorMessageView.setVisibility(View.GONE);
				}
				break;

			case Voip: // internal VOIP contacts

				RegistrationInfo registrationInfo = new RegistrationInfo();
				// registrationInfo is filled by checkPermission and its username is used in the
				// unavailable message below when the action is refused.
				boolean isVoipAccountActive = this.getApp().userAccountListener.checkPermission(AccountAction.ViewVOIPContacts, registrationInfo);

				// display the contact list if viewing VOIP contacts is allowed
				if (isVoipAccountActive) {
					// Inside the allowed branch, the list handling is the same as in the All,
					// Favorites and Phone case.
					multiContactsAvailable = true;

					// populate the adapter..
					if (null != adapter) {
						multiContactsAvailable = true;

						this.contactListView.setAdapter(adapter);
						((BaseAdapter) this.contactListView.getAdapter()).notifyDataSetChanged();
					} else {
						multiContactsAvailable = false;

						if (null != emptyContactListView && ((ContainerHeaderFragment) this.detailFragment).hasSearchText()) {
							TextView textView = (TextView) emptyContactListView;
							textView.setText(getBaseResources().getString(R.string.empty_search_result));
							emptyContactListView.setVisibility(View.VISIBLE);
						}
					}

					// show the main list, or not...
					if (null != contactListView) {
						if (multiContactsAvailable) {
							this.contactListView.setVisibility(View.VISIBLE);
						} else {
							this.contactListView.setVisibility(View.INVISIBLE);
						}
					}

					// remove the "unavailable" error message...
					if (null != errorMessageView) {
						errorMessageView.setVisibility(View.GONE);
					}
				} else {
					// show why the VOIP contacts are unavailable
					if (null != this.contactListView && null != errorMessageView) {
						// The list is GONE here, so the visibility check before restoring a
						// position fails and no selection is restored. Both views must exist or
						// nothing on screen changes.
						contactListView.setVisibility(View.GONE);
						errorMessageView.setVisibility(View.VISIBLE);
						errorMessageView.setText(getBaseResources().getString(R.string.MultipleContactsActivity_VoipContactUnavailable) + " " + registrationInfo.username);
					}
				}
				break;
		}

		// restore the last position of the main contact list...
		if (null != contactListView && contactListView.getVisibility() == View.VISIBLE) {
			// Example: with 120 rows and a saved position of 40 for this view, the list jumps to
			// row 40. A saved 150 is skipped because the count is not above it, and -1 means
			// nothing was saved.
			int position = this.getLastPosition(contentView);
			if (-1 != position) {
				if (null != this.contactListView.getAdapter()) {
					if (this.contactListView.getAdapter().getCount() > position) {
						this.contactListView.setSelection(position);
					}
				}
			}
		}

		// Runs last, so a rebuild after hideMainPane leaves the body hidden.
		if (this.mainPaneHidden) {
			this.hideMainPane();
		}
	}

	/**
	 * Layout that onCreateView inflates. It is static, so no instance is needed to read it.
	 */
	public static int getLayoutIds() {
		int _ResourceId = R.layout.fragment_contacts;
		return _ResourceId;
	}

	/**
	 * Loads contacts only when visible. On M and later, if READ_CONTACTS is denied, it points the
	 * activity's currentFragment at this fragment, requests the permission with code 4 and skips
	 * the load. Before M, or with no activity, it loads at once.
	 */
	private void checkHistoryPermission(boolean bVisible) {
		BaseActivity _BaseActivity = this.getBaseActivity();
		Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] Check History Permission -> visible: " + bVisible);
		if (!bVisible) {
			return;
		}
		boolean bIsContainPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && null != _BaseActivity) {
			// check permission
			if (ContextCompat.checkSelfPermission(_BaseActivity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
				// The app was not allowed to Access contacts List, so ask for permission now 
				Logger.error("PERMISSION", "[" + this.getClass().getName() + "] We've not been granted the READ_CONTACTS permission -> requestPermissions()");
				bIsContainPermission = false;
				_BaseActivity.currentFragment = this;
				ActivityCompat.requestPermissions(_BaseActivity, new String[]{android.Manifest.permission.READ_CONTACTS}, 4);
			}
		}

		if (bIsContainPermission) {
			if (getApp() != null) {
				this.updateContacts(null);
			}
		}
	}

	/** Returns the currently selected mode of the main listview. */
	private ContactView getSelectedFilter() {
		// Requires the list to already hold a ContactListAdapter. updateContent calls this only
		// after checking that the adapter is non-null.
		ContactListAdapter adapter = (ContactListAdapter) this.contactListView.getAdapter();
		return adapter.getMode();
	}

	private int getLastPosition(ContactView view) {
		CLock.getInstance().myLock();
		try {
			DebugLog.d(this, "getLastPosition - view=%s, position=%d", view, -1);
		} finally {
			CLock.getInstance().myUnlock();
		}
		int rv = -1;

		if (this.lastPositions.containsKey(view)) {
			// The raw map returns Object, so this cast unboxes the stored Integer.
			rv = (int) this.lastPositions.get(view);
		}
		return rv;
	}

	/**
	 * Reads the clicked item under CLock, packs its identity into a Bundle and asks the attached
	 * listener to show a ContactDetailsFragment with it. A Voip contact is identified by name and
	 * a Phone contact by id. ContactDetailType is added for every click.
	 */
	private void onContactClicked(AdapterView parent, View v, int position, long id) {

		CLock.getInstance().myLock();
		Contact contactClicked = null;
		try {
			contactClicked = (Contact) parent.getItemAtPosition(position);
		} finally {
			CLock.getInstance().myUnlock();
		}

		Bundle args = new Bundle();
		// A null item, or a type other than Voip or Phone, still opens the details fragment, only
		// without ContactType and without name or id.
		if (null != contactClicked) {
			switch (contactClicked.getType()) {
				case Voip:
					args.putInt("ContactType", ContactType.Voip.getValue());
					args.putString("ContactName", contactClicked.getName());
					break;

				case Phone:
					args.putInt("ContactType", ContactType.Phone.getValue());
					args.putString("ContactId", contactClicked.getId());
					break;
			}
		}

		// hide the no selection text...
		if (null != this.emptyDetailPaneView) {
			this.emptyDetailPaneView.setVisibility(View.GONE);
		}

		// set the flags for the next fragment
		args.putInt("ContactDetailType", ContactDetailType.Contact.getValue());

		// The listener is the host activity, set in onAttach and cleared in onDetach.
		m_onItemSelectedListener.onDisplayDetailFragment(
				args,
				this,
				new ContactDetailsFragment(),
				null,
				true);
	}

	/**
	 * Uses the view currently selected in paymentModule. Null contacts make updateContent fetch
	 * the current list.
	 */
	public void updateContacts(Contact[] contacts) {
		CLock.getInstance().myLock();
		// Every update runs under the CLock, so updateContent and the position map it changes see
		// one update at a time.
		try {
			updateContent(getApp().paymentModule.getContactView(), contacts, false);
		} finally {
			CLock.getInstance().myUnlock();
		}
	}

	@Override
	public boolean onQueryTextChange(String s) {
		// Skips the reload when the query stays empty. For example, "" after "" does nothing,
		// while "" after "ab" clears the search and reloads. Returning false leaves the default
		// handling to the SearchView.
		if (null != s && (!s.isEmpty() || !searchText.isEmpty())) {
			getApp().paymentModule.setSearchText(s);
			searchText = s;
			updateContacts(null);
		}
		return false;

	}

	@Override
	public boolean onQueryTextSubmit(String s) {
		// Follows the same rule as onQueryTextChange, so submitting text that is already typed
		// runs the same update again.
		if (null != s && (!s.isEmpty() || !searchText.isEmpty())) {
			getApp().paymentModule.setSearchText(s);
			searchText = s;
			updateContacts(null);
		}
		return false;

	}

	@Override
	public void hideMainPane() {
		// The header, list and empty view are hidden only in portrait. In other orientations only
		// the dialpad button is hidden, and mainPaneHidden keeps its value.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (null != this.getView()) {
				View headerPane = this.getView().findViewById(R.id.header_pane);
				if (null != headerPane) {
					headerPane.setVisibility(View.GONE);
				}
				View bodyPane = this.getView().findViewById(R.id.ListViewMultipleContact);
				if (null != bodyPane) {
					bodyPane.setVisibility(View.GONE);
				}

				if (null != this.emptyContactListView) {
					this.emptyContactListView.setVisibility(View.GONE);
				}
				// mainPaneHidden is only set when there is a view, so updateContent reapplies the
				// hidden state only after a real hide.
				this.mainPaneHidden = true;
			}
		}
		this.dialpadButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Call log state is initialised first. Then checkHistoryPermission(true) loads contacts or
		// requests READ_CONTACTS, and only after that does the superclass handler run.
		this.getApp().paymentModule.InitCallLogState(false);
		checkHistoryPermission(true);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == 1983212) {
			Uri contactData = data.getData();
			CLock.getInstance().myLock();
			try {
				DebugLog.d(this, "contactData = %s", contactData);
			} finally {
				CLock.getInstance().myUnlock();
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement OnDisplayDetailFragmentListener because onContactClicked sends
		// every detail request through it. Any other host fails at once with ClassCastException.
		if (context instanceof OnDisplayDetailFragmentListener) {
			m_onItemSelectedListener = (OnDisplayDetailFragmentListener) context;
		} else {
			throw new ClassCastException(context.toString()
					+ " must implement " + this.getClass().getName() + ".OnItemSelectedListener");
		}
	}

	@Override
	public boolean onBackPressed() {
		Boolean bRet = false;
		// Example: with one child entry, the placeholder is shown again and that entry is popped.
		// With zero entries nothing is popped, and false lets the host handle back.
		int count = getChildFragmentManager().getBackStackEntryCount();

		// re-display the no selection text...
		if (null != this.emptyDetailPaneView) {
			if (count == 1) {
				this.emptyDetailPaneView.setVisibility(View.VISIBLE);
			}
		}

		if (count > 0) {
			try {
				this.getChildFragmentManager().popBackStackImmediate();
				bRet = true;
			} catch (Exception e) {
				Logger.error("CONTACTS", "onBackPressed() Failed -> error: " + e.getMessage());
			}
		}
		return bRet;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container, Bundle saveInstanceState) {
		Logger.debug("VIEW", "Creating Contacts Fragment");

		//Inflate the appropriate layout for this fragment
		View view = inflater.inflate(ContactsFragment.getLayoutIds(), container, false);

		// Search state in paymentModule is reset each time the view is built, so a new view starts
		// with empty search text and keypad search off.
		this.getApp().paymentModule.setKeypadSearch(false);
		this.getApp().paymentModule.setSearchText("");
		emptyContactListView = (View) view.findViewById(R.id.empty_contact_list);

		// initialize the Contacts error message text (used if VOIP contacts are unavailable)
		errorMessageView = (TextView) view
				.findViewById(R.id.MultipleContactsErrorMessage);

		contactListView = (ListView) view
				.findViewById(R.id.ListViewMultipleContact);
		contactListView.setFastScrollEnabled(true);
		contactListView.setFastScrollAlwaysVisible(true);

		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				Logger.debug("FRAGMENT", "contacts.onclick");
				onContactClicked(parent, v, position, id);
			}
		});
		// here we will build out the search panel...the SearchView element shown at the top of the ListView(s)
		// get the child fragment manager
		FragmentManager manager = this.getChildFragmentManager();
		// create the transaction for the top nested fragment
		FragmentTransaction transaction = manager.beginTransaction();
		// Looking up by tag first reuses a header fragment the child manager already holds instead
		// of adding a second one. A new one is committed only when none is found.
		this.detailFragment = (BaseFragment) manager.findFragmentByTag(ContainerHeaderFragment.class.getName());
		if (null == detailFragment) {
			// create a fragment and then add it
			this.detailFragment = ContainerHeaderFragment.newInstance();
			transaction.replace(R.id.header_pane, this.detailFragment, ContainerHeaderFragment.class.getName());
			transaction.commit();
		}

		this.emptyDetailPaneView = view.findViewById(R.id.empty_detail_pane_text);
		if (null != this.emptyDetailPaneView) {
			// The placeholder is shown only while detail_pane holds no fragment.
			if (this.getChildFragmentManager().findFragmentById(
					R.id.detail_pane) == null) {
				Drawable dr = ContextCompat
						.getDrawable(
								this.getBaseActivity(),
								R.drawable.ic_contact_acount_white_96dp);
				int color = ContextCompat.getColor(this.getBaseActivity(),
						R.color.Watermark);
				dr.setColorFilter(color,
						PorterDuff.Mode.SRC_IN);
				this.emptyDetailPaneView.setVisibility(View.VISIBLE);
			}
		}

		dialpadButton = (FloatingActionButton) view.findViewById(R.id.fab_dialpad);
		dialpadButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View view) {
				// replace the main pane with the dialpad
				FragmentTransaction transaction = ContactsFragment.this.requireFragmentManager().beginTransaction();
				BaseFragment dialpad = BaseFragment.getFragmentById(CallFragment.getLayoutIds());
				transaction.replace(R.id.main_pane, dialpad, dialpad.getClass().getName());
				transaction.addToBackStack(dialpad.getClass().getName());
				transaction.commit();
			}
		});

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the reference to the activity once detached.
		m_onItemSelectedListener = null;
	}

	@Override
	public boolean onKeyboardVisibilityChanged(boolean visibile) {

		// When the header fragment exists, small screens hide the footer while the keyboard is up,
		// and the header fragment's answer is returned. Otherwise the superclass decides.
		if (null != this.detailFragment) {
			// get the current display height - need to do that every time this method is called...
			Display d = this.getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			d.getSize(size);

			// getDimension gives pixels, the same unit as the height from getSize.
			int smallDisplay = (int) this.getResources().getDimension(R.dimen.small_screen_height);
			// Example: if small_screen_height is 600 px and the display is 480 px tall, the footer
			// is hidden when the keyboard shows and shown again when it hides. On a taller display
			// the footer is left alone.
			if (size.y <= smallDisplay) {
				// hide the footer...
				View v = this.getView();
				if (null != v) {
					View footerPane = v.findViewById(R.id.footer_pane);
					if (visibile) {
						footerPane.setVisibility(View.GONE);
					} else {
						footerPane.setVisibility(View.VISIBLE);
					}
				}
			}
			return this.detailFragment.onKeyboardVisibilityChanged(visibile);
		} else {
			return super.onKeyboardVisibilityChanged(visibile);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] onResume()");
		// Each resume reloads the list from paymentModule and then puts mTitle back on the action
		// bar.
		updateContacts(null);

		BaseActivity activity = this.getBaseActivity();
		activity.getSupportActionBar().setTitle(mTitle);
	}

	@Override
	public void refreshPage(boolean _IsCalledInTabShow) {
		Logger.info("FRAGMENT", "[" + this.getClass().getName() + "] Refresh Contacts -> bVisible: " + _IsCalledInTabShow);
		boolean bVisible = _IsCalledInTabShow;
		// A call for a hidden tab returns before anything else, so neither the superclass nor the
		// header fragment is refreshed.
		if (_IsCalledInTabShow == false) {
			return;
		}
		checkHistoryPermission(_IsCalledInTabShow);
		super.refreshPage(_IsCalledInTabShow);

		if (detailFragment != null) {
			this.detailFragment.refreshPage(bVisible);
		}

		// addCall is whatever fragment sits in detail_pane. When there is one, its mTitle is put
		// on the action bar.
		BaseFragment addCall = (BaseFragment) this
				.getChildFragmentManager().findFragmentById(
						R.id.detail_pane);

		// show the title of the detail fragment if there is one
		BaseActivity activity = this.getBaseActivity();

		if (addCall != null) {
			activity.getSupportActionBar().setTitle(addCall.mTitle);
		}
	}

	@Override
	protected void registerBroadcastReceivers(
			BroadcastSubscription _BroadcastSubscription) {
		Logger
				.info("FRAGMENT", "[ContactsFragment] - registerBroadcastReceivers: Register receivers");
		// A user state change reloads the list, which runs checkPermission again when the Voip
		// view is selected.
		_BroadcastSubscription.subscribe(
				"solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE",
				new ActivityBroadcastSubscription.BroadcastListener() {
					@Override
					public void receive(Intent intent) {
						updateContacts(null);
					}
				});

		_BroadcastSubscription.subscribe(
				"solredor.MobileVoip.BroadCastId.CONTACTS_CHANGED",
				new ActivityBroadcastSubscription.BroadcastListener() {
					@Override
					public void receive(Intent intent) {
						Logger.debug("CONTACTS", "[" + this.getClass().getName() + "] > receive(): event: BROADCASTID_CONTACTS_CHANGED -> call update()");

						// For any non-null view other than Voip, a denied READ_CONTACTS triggers a
						// permission request with code 4 and the reload is skipped. Otherwise
						// permissionRequired stays true and the list reloads.
						ContactView selectedFilterView = (ContactView) intent.getSerializableExtra("SelectedFilterView");
						BaseActivity _BaseActivity = getBaseActivity();
						boolean permissionRequired = true;

						// does this event contain a contact view mode that requires user permission to access contacts?
						if (null != selectedFilterView
								&& selectedFilterView != ContactView.Voip) {
							// check permission
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && null != _BaseActivity) {
								if (ContextCompat.checkSelfPermission(_BaseActivity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
									// The app was not allowed to Access contacts List, so ask for permission now
									Logger.error("PERMISSION", "[" + this.getClass().getName() + "] We've not been granted the READ_CONTACTS permission -> requestPermissions()");
									permissionRequired = false;
									_BaseActivity.currentFragment = ContactsFragment.this;
									ActivityCompat.requestPermissions(_BaseActivity, new String[]{android.Manifest.permission.READ_CONTACTS}, 4);
								}
							}
						}

						if (permissionRequired) {
							updateContacts(null);
						}
					}
				});

		_BroadcastSubscription
				.subscribe(
						"solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED",
						new ActivityBroadcastSubscription.BroadcastListener() {

							@Override
							public void receive(Intent intent) {
								Logger.debug("CONTACTS", "[" + this.getClass().getName() + "] > receive(): event: BROADCASTID_CONTACTS_CHANGED -> call update()");
								Contact[] contacts = null;

								// With UpdateContacts true, the intent's search text (empty when
								// missing) is stored and forced contacts are fetched. Otherwise
								// contacts stays null and updateContent reloads the current list.
								boolean bReloadContats = intent.getBooleanExtra("UpdateContacts", false);

								if (bReloadContats) {
									// This local variable hides the searchText field, so the field
									// keeps its previous value here.
									String searchText = intent
											.getStringExtra("SearchText");

									if (searchText != null) {
										getApp().paymentModule
												.setSearchText(searchText);
									} else {
										getApp().paymentModule.setSearchText("");
									}
									contacts = getApp().paymentModule.getForcedContacts();

								}
								updateContacts(contacts);
							}
						});

		_BroadcastSubscription.subscribe("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_FILTER", new ActivityBroadcastSubscription.BroadcastListener() {
			@Override
			public void receive(Intent intent) {
				// Only a non-null filter is applied. applyFilter changes the view in paymentModule
				// but does not rebuild the list itself.
				String filter = intent.getStringExtra("solredor.MobileVoip.Value.SELECTED_FILTER");
				if (null != filter) {
					applyFilter(filter);
				}
			}
		});

		super.registerBroadcastReceivers(_BroadcastSubscription);
	}

	@Override
	public void showMainPane() {
		// Unlike hideMainPane there is no orientation check, so the header and list are shown
		// again in any orientation. mainPaneHidden is cleared only when a view exists.
		this.dialpadButton.setVisibility(View.VISIBLE);

		if (this.getView() != null) {
			View headerPane = this.getView().findViewById(R.id.header_pane);
			if (null != headerPane) {
				headerPane.setVisibility(View.VISIBLE);
			}
			View bodyPane = this.getView().findViewById(R.id.ListViewMultipleContact);
			if (null != bodyPane) {
				bodyPane.setVisibility(View.VISIBLE);
			}

			this.mainPaneHidden = false;
		}
	}

	public void reloadContacts() {
		// The load made before READ_CONTACTS was granted found nothing and stays cached; selecting
		// the view again loads it now.
		getApp().paymentModule.setContactView(getApp().paymentModule.getContactView());
		CLock.getInstance().myLock();
		try {
			// Unlike updateContacts, this passes forceFullRebuild true, so the list comes from
			// getForcedContacts. The same CLock lock is held around the call.
			updateContent(getApp().paymentModule.getContactView(), null, true);
		} finally {
			CLock.getInstance().myUnlock();
		}

	}

	public void applyFilter(String filter) {
		// Matching ignores case, so "voip users" selects Voip. An unknown string leaves the view
		// unchanged but still shows the toast with that string.
		if (filter.equalsIgnoreCase("Favorites")) {
			this.getApp().paymentModule.setContactView(ContactView.Favorites);
		} else if (filter.equalsIgnoreCase("Phone")) {
			this.getApp().paymentModule.setContactView(ContactView.Phone);
		} else if (filter.equalsIgnoreCase("VOIP Users")) {
			this.getApp().paymentModule.setContactView(ContactView.Voip);
		} else if (filter.equalsIgnoreCase("ALL Contacts")) {
			this.getApp().paymentModule.setContactView(ContactView.All);
		}
		this.getApp().userAccountListener.showToast(this.getResources().getString(
				R.string.toast_contact_filter_set) + "\n" + filter, 0, 0);
	}
}
