/*
 * Shows one contact's phone numbers and its merged call history, and places calls from them.
 * onCreate reads the lookup keys from saved state or the arguments and calls loadContact, which
 * resolves the contact and fills the parallel itemNames/itemNumbers arrays and the photos.
 * onCreateView turns those arrays into deduplicated phoneItems rows, which fillView (run on every
 * resume and on call-log broadcasts) binds together with the call history read for those rows. A
 * tapped row plus a broadcast call type leads to selectCallType, which checks runtime permissions
 * before launching the call, and onPause and onSaveInstanceState write the keys back.
 */
package app.contactdetails;

import GarleLin.UserAccount.IUserAccount;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import solredor.Frynga.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import shared.MobileVoip.ActivityBroadcastSubscription;
import shared.MobileVoip.BroadcastSubscription;

import app.adapters.CallDetailsAdapter;
import app.adapters.ContactDetailsAdapter;
import app.common.AccountView;
import app.common.CallManager;
import app.common.FeatureFlags;
import app.net.ContactDetailItem;
import app.net.ContactProvider;
import app.net.DetailsViewBinder;
import app.contacts.Contact;
import logging.Logger;

/**
 * Fragment showing a contact's phone numbers and call history.
 */
public class ContactDetailsFragment extends BaseDetailFragment {
  /**
   * Static, so one value is shared by every instance of this class; onCreateView resets it to 0
   * whenever at least one phone row is built.
   */
  private static int selectedPosition;

  private String         contactName;
  private String         contactNumber;
  private String         contactId;
  /**
   * Both types start as Unknown; onCreate and onActivityCreated overwrite them from the bundle,
   * and loadContact and the height calculation in onResume branch on them.
   */
  private Contact.ContactType contactType        = Contact.ContactType.Unknown;
  private ContactDetailType detailType           = ContactDetailType.Unknown;

  private TextView    nameView;
  private ImageView   smallAvatar;
  private ImageView   largeAvatar;
  private Bitmap      smallPhoto;
  private Bitmap      largePhoto;

  private DetailsViewBinder  detailsViewBinder;

  /**
   * phoneItems is what the phone list adapter shows; it is rebuilt only in onCreateView, from
   * itemNumbers paired by index with itemNames, both of which loadContact fills.
   */
  private ArrayList<ContactDetailItem> phoneItems = new ArrayList<>();
  private String[]           itemNames;
  private String[]           itemNumbers;
  private ListView           phoneList;
  private ContactDetailsAdapter    phoneAdapter;

  private RelativeLayout holder;

  /**
   * Raw list of history entries from paymentModule.GetHistoryCalls; Collections.sort in
   * loadCallLogs needs these entries to be mutually Comparable.
   */
  private ArrayList             callLogs = new ArrayList<>();
  private ListView              callHistoryList;
  private CallDetailsAdapter                   historyAdapter;

  private ContactDetailItem selectedItem;
  /**
   * -1 means no call type chosen and no highlighted row; itemHeight stays 0 until onCreateView
   * reads the row dimension that onResume's height calculation uses.
   */
  private int               selectedCallType  = -1;
  private int               selectedRow       = -1;
  private int               itemHeight        = 0;

  public ContactDetailsFragment() {
    this.mTitle = "Contact Details";
  }

  /**
   * Runs on each onResume and on every CALL_LOG_CHANGED broadcast. It re-resolves the contact, but
   * the phone adapter is built on the phoneItems created in onCreateView, so changes to
   * itemNumbers made here do not alter the visible rows. Both adapters are recreated on each call.
   */
  private void fillView() {
    Logger.debug("CONTACTDETAILS", "[fillView()]");
    loadContact();
    loadCallLogs();
    phoneAdapter = new ContactDetailsAdapter(getActivity(), R.layout.listview_row_contactdetails_item, phoneItems, this);
    phoneList.setAdapter(phoneAdapter);
    phoneAdapter.notifyDataSetChanged();
    // The history list is shown only when at least one entry was found; otherwise it is hidden and
    // onResume leaves its height untouched.
    if (callLogs != null && callLogs.size() > 0) {
      historyAdapter = new CallDetailsAdapter(getActivity(), R.layout.listview_row_history_calldetails_item, callLogs, true);
      callHistoryList.setAdapter(historyAdapter);
      historyAdapter.notifyDataSetChanged();
      callHistoryList.setVisibility(View.VISIBLE);
    }
    else {
      callHistoryList.setVisibility(View.GONE);
    }
  }

  /**
   * Resolves a Contact from the current keys: Phone types look up by id, Voip types by name, and
   * Unknown tries name, then number, then builds a bare contact. Without an app, a paymentModule
   * or a contactType, no lookup runs, contact stays null and the name is cleared to "".
   */
  private void loadContact() {
    ContactProvider provider = ContactProvider.getInstance();
    Contact contact = null;
    if (this.getApp() != null && this.getApp().paymentModule != null && contactType != null) {
      switch (contactType) {
        case Phone:
          if (contactId != null) {
            // Obtain contact
            contact = this.getApp().paymentModule.getPhoneContactById(contactId);
          }
          break;
        case Voip:
          if (contactName != null) {
            // Obtain contact
            contact = this.getApp().paymentModule.findContactByName(contactName);
          }
          break;
        case Unknown:
          // Example: name "5551234" and number "5551234" are equal ignoring case, so the name
          // lookup is skipped and only findContactByNumber runs.
          if (contactName != null && contactNumber != null && contactName.compareToIgnoreCase(contactNumber) != 0) {
            // Name and number may be the same, so only look up by name when they differ
            contact = this.getApp().paymentModule.findContactByName(contactName);
          }
          if (contactNumber != null && contact == null) {
            contact = this.getApp().paymentModule.findContactByNumber(contactNumber);
          }
          // If still no contact found store name and number
          if (contact == null) {
            // Fallback contact: its name is the given name, or the number when the name is null or
            // empty, and it gets the number with the unspecified label.
            contact = new Contact();
            if (contactName == null || contactName.isEmpty()) {
              contactName = contactNumber;
            }
            contact.setName(contactName);
            if (contactNumber != null) {
              contact.addNumber(contactNumber, getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED));
            }
          }
          break;
      }
    }

    if (contact != null) {
      contactName = contact.getName();
      // At least one slot is allocated so that index 0 exists in the single-number branch even for
      // a contact with no number entries.
      if (contact.getNumberEntries().length > 0) {
        itemNames = new String[contact.getNumberEntries().length];
      }
      else {
        itemNames = new String[1];
      }

      // Obtain phone numbers
      if (detailType != ContactDetailType.Contact) {
        for (Contact.ContactNumber cn : contact.getNumberEntries()) {
          if (cn.number.compareToIgnoreCase(this.contactNumber) == 0) {
            itemNames[0] = cn.label;
            break;
          }
        }
        if (itemNames[0] == null || itemNames[0].isEmpty()) {
          itemNames[0] = getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);
        }
        itemNumbers = new String[1];
        itemNumbers[0] = contactNumber;
      }
      else {
        // Contact views list every entry. Labels come from getNumberEntries and numbers from
        // getNumbers, and onCreateView pairs them by index, so both must come back in the same
        // order.
        int i = 0;
        for (Contact.ContactNumber cn : contact.getNumberEntries()) {
          itemNames[i] = cn.label;
          i++;
        }
        itemNumbers = new String[contact.getNumbers().size()];
        itemNumbers = (String[]) contact.getNumbers().toArray(itemNumbers);
      }

      // Obtain Photos
      if (!contact.hasSmallPhoto()) {
        contact.setSmallPhoto(this.getApp().paymentModule.getContactPhoto(contact.getId()));
      }
      if (contact.hasSmallPhoto()) {
        smallPhoto = contact.getSmallPhoto();
      }
      // Large contact photos
      if (getApp().notificationSettings.isEnabled(FeatureFlags.FeatureId.show_LargeContactAvatars)) {
        if (!contact.hasLargePhoto()) {
          Bitmap photo = provider.loadLargePhoto(contact.getId());
          if (photo != null) {
            contact.setLargePhoto(photo);
            largePhoto = contact.getLargePhoto();
          }
        }
        else {
          largePhoto = contact.getLargePhoto();
        }
      }
    }
    else {
      // No contact object returned -> clear the name
      contactName = "";
    }
  }

  /**
   * Reads history for each entry in phoneItems, which onCreateView builds, not for itemNumbers.
   * Before the view exists, this therefore finds nothing. The loop stops at the first number if
   * the app or paymentModule is unavailable.
   */
  private void loadCallLogs() {
    if (contactName != null) {
      callLogs.clear();
      for (int i = 0; i < phoneItems.size(); i++) {
        String number = phoneItems.get(i).number;
        if (number != null) {
          if (getApp() != null && getApp().paymentModule != null) {
            ArrayList lis = getApp().paymentModule.GetHistoryCalls(contactName, number);
            if (lis != null && lis.size() > 0) {
              callLogs.addAll(lis);
            }
          }
          else {
            break;
          }
        }
      }

      // Sort merged history array
      if (callLogs.size() > 0) {
        Collections.sort(callLogs);
      }
    }
  }

  /**
   * Writes only non-empty strings and non-null types, under the same keys that onCreate and
   * onActivityCreated read, so a missing key later falls back to those readers' defaults.
   */
  private void saveState(Bundle savedInstanceState) {
    if (contactId != null && !contactId.isEmpty()) {
      savedInstanceState.putString("ContactId", contactId);
    }
    if (contactName != null && !contactName.isEmpty()) {
      savedInstanceState.putString("ContactName", contactName);
    }
    if (contactNumber != null && !contactNumber.isEmpty()) {
      savedInstanceState.putString("ContactNumber", contactNumber);
    }
    if (contactType != null) {
      savedInstanceState.putInt("ContactType", contactType.getValue());
    }
    if (detailType != null) {
      savedInstanceState.putInt("ContactDetailType", detailType.getValue());
    }
  }

  /**
   * Static so the layout id can be read without an instance; onCreateView inflates this layout.
   */
  public static int getLayoutIds() {
    return R.layout.detail_fragment_contactdetails;
  }

  public int getSelectedPosition() {
    return selectedPosition;
  }

  /**
   * Stores the call type and, if a row is selected, launches the call. Local access needs
   * CALL_PHONE; VoIP and call-back need RECORD_AUDIO. On API 23 and above a denied permission
   * shows an explanation dialog and returns without calling; other call types go straight to the
   * launch.
   */
  public void selectCallType(int resID) {
    selectedCallType = resID;
    if (selectedItem != null) {
      if (selectedCallType == R.id.fab_local_access_type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          if (getBaseActivity() != null && ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
            // The permission is NOT already granted.
            // Check if the Activity needs to show a detailed explanation
            Logger.warn("PERMISSION", "[" + this.getClass().getName() + "] onItemClick() -> We've not been granted the CALL_PHONE permission -> requestPermissions()");
            // The OK button requests the permission (request code 7) only when the system says a
            // rationale should be shown, otherwise it opens the app info page; Cancel has no
            // listener and just closes the dialog.
            getApp().userAccountListener.showDialog(
                getBaseResources().getString(R.string.Permission_Title),
                getBaseResources().getString(R.string.Permission_Explanation_PhoneCall),
                new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk),
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                      BaseActivity activity = getBaseActivity();
                      if (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE)) {
                        // Records this fragment as the activity's currentFragment before
                        // requesting, so the activity has a reference to it when the permission
                        // result arrives.
                        activity.currentFragment = ContactDetailsFragment.this;
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 7);
                      }
                      else {
                        openAppInfoPage();
                      }
                    }
                  }),
                new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel), null));
            return;
          }
        }
      }
      else {
        if ((selectedCallType == R.id.fab_voip_type) || (selectedCallType == R.id.fab_call_back_type)) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getBaseActivity() != null && ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
              // The permission is NOT already granted.
              // Check if the Activity needs to show a detailed explanation
              Logger.warn("PERMISSION", "[" + this.getClass().getName() + "] onItemClick() -> We've not been granted the RECORD_AUDIO permission -> requestPermissions()");
              // Same dialog flow as for CALL_PHONE, using request code 2 for RECORD_AUDIO.
              getApp().userAccountListener.showDialog(
                  getBaseResources().getString(R.string.Permission_Title),
                  getBaseResources().getString(R.string.Permission_Explanation_RecordAudio),
                  new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        BaseActivity activity = getBaseActivity();
                        if (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                          activity.currentFragment = ContactDetailsFragment.this;
                          ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
                        }
                        else {
                          openAppInfoPage();
                        }
                      }
                    }),
                  new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel), null));
              return;
            }
          }
        }
      }
      // Reached when the permission is already granted, the device is below API 23, or the type
      // needs no permission check here.
      CallManager.getInstance().launchCall("Contact Details", selectedCallType, selectedItem.number, contactName, getBaseActivity());
    }
  }

  public void setSelectedPosition(int position) {
    selectedPosition = position;
  }

  /**
   * Relaunches with the stored call type and row; it requires a positive call type, a row number
   * and a contact name, and reads selectedItem without checking it for null.
   */
  public void reportSelection() {
    if (selectedCallType > 0 && selectedItem.number != null && contactName != null) {
      CallManager.getInstance().launchCall("Contact Details", selectedCallType, selectedItem.number, contactName, getBaseActivity());
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Restores the lookup keys after recreation. onCreate has already run loadContact by this
    // point, so these values take effect on the next fillView.
    if (savedInstanceState != null) {
      contactId = savedInstanceState.getString("ContactId", null);
      contactName = savedInstanceState.getString("ContactName", null);
      contactNumber = savedInstanceState.getString("ContactNumber", null);
      contactType = Contact.ContactType.fromValue(savedInstanceState.getInt("ContactType", 0));
      // A missing key gives -1 for the detail type and 0 for the contact type, which the enums'
      // own mappings convert.
      detailType = ContactDetailType.valueOf(savedInstanceState.getInt("ContactDetailType", -1));
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // This makes sure that the container activity has implemented
    // the callback interface. If not, it throws an exception.
    if (!(context instanceof BaseFragment.OnDetailChangeListener)) {
      throw new ClassCastException(context.toString() + " must implement " + this.getClass().getName() + ".OnDetailChangeListener");
    }
    m_onDetailChangeListener = (BaseFragment.OnDetailChangeListener) context;
    if (!(context instanceof BaseFragment.OnDisplayDetailFragmentListener)) {
      throw new ClassCastException(context.toString() + " must implement " + this.getClass().getName() + ".OnItemSelectedListener");
    }
    m_onItemSelectedListener = (BaseFragment.OnDisplayDetailFragmentListener) context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // With no saved state (a first creation), the fragment arguments are read instead; onPause
    // keeps those arguments updated through saveState.
    if (savedInstanceState == null) {
      savedInstanceState = this.getArguments();
    }
    if (savedInstanceState != null) {
      detailType = ContactDetailType.valueOf(savedInstanceState.getInt("ContactDetailType", -1));
      // Contact views take either an id (Phone) or a name (Voip) and clear the other; History
      // views force Unknown so loadContact searches by name and number. Other combinations keep
      // the field defaults.
      switch (detailType) {
        case Contact:
          contactType = Contact.ContactType.fromValue(savedInstanceState.getInt("ContactType", 0));
          switch (contactType) {
            case Phone:
              contactId = savedInstanceState.getString("ContactId");
              contactName = null;
              break;
            case Voip:
              contactId = null;
              contactName = savedInstanceState.getString("ContactName");
              break;
          }
          break;
        case History:
          contactType = Contact.ContactType.Unknown;
          contactName = savedInstanceState.getString("ContactName");
          contactNumber = savedInstanceState.getString("ContactNumber");
          break;
      }
      // Runs before onCreateView so that itemNumbers, itemNames and the photos exist when the rows
      // and avatars are built.
      loadContact();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(getLayoutIds(), container, false);
    phoneList = (ListView) rootView.findViewById(R.id.ListViewPhoneList);
    phoneList.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState)
      {
        // Snaps the list to a whole row when scrolling stops. Example: a first row 100px high with
        // top -60 is more than half hidden (60 > 50), so the next position is selected; with top
        // -40 the list stays on the first visible row.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
          View firstItem = view.getChildAt(0);
          int firstVisPos = view.getFirstVisiblePosition();
          view.setSelection(-firstItem.getTop() > firstItem.getHeight() / 2 ? firstVisPos + 1 : firstVisPos);
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

      }
    });
    phoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView a, View v, int position, long id) {
        // Rows are selectable only while the user account is logged on; otherwise the login popup
        // is shown and nothing is selected.
        if ((((MobileVoipApplication)getBaseActivity().getApplication()).userAccountListener).getUserState() == IUserAccount.UserState.LoggedOn) {
          ContactDetailsFragment.this.selectedItem = (ContactDetailItem) a.getItemAtPosition(position);
          if (ContactDetailsFragment.this.selectedItem != null) {
            selectedRow = position;
            phoneAdapter.setSelectedRow(selectedRow);
            // Show selector
            int btnPosition = v.getHeight() * (position + 1);
            if (btnPosition > phoneList.getMeasuredHeight()) {
              btnPosition = (position == phoneList.getLastVisiblePosition()) ? phoneList.getMeasuredHeight() : v.getHeight();
            }
            detailsViewBinder.showSelector(btnPosition);
            phoneAdapter.notifyDataSetChanged();
          }
        }
        else {
          // Display login authentication popup
          ContactDetailsFragment.this.showLoginPopup();
        }
      }
    });

    callHistoryList = (ListView) rootView.findViewById(R.id.ListViewHistoryDetailsCallsCalls);

    holder = (RelativeLayout) rootView.findViewById(R.id.contact_details_holder);
    nameView = (TextView) rootView.findViewById(R.id.ContactDetailsTextViewName);
    Vector<String> tmps = new Vector<>();

    if (contactName != null) {
      nameView.setText(contactName);
    }

    // Display small and large photos
    if (itemNumbers != null) {
      // Builds one row per number/label pair and skips a pair already seen, keyed by the number
      // and label joined together. Example: 123/Home twice gives one row; 123/Home and 123/Work
      // give two. The index i still advances on a skipped pair, which keeps names aligned with
      // numbers.
      phoneItems.clear();
      int i = 0;
      for (String n : itemNumbers) {
        range:
        {
          if (tmps.contains(n + itemNames[i])) {
            break range;
          }
          phoneItems.add(new ContactDetailItem(n, itemNames[i]));
          tmps.add(n + itemNames[i]);
        }
        i++;
      }

      // Display small contact avatars
      if (getApp().notificationSettings.isEnabled(FeatureFlags.FeatureId.show_SmallContactAvatars)) {
        // Without a small photo, the avatar stays visible but gets the placeholder color filter; a
        // set photo clears any earlier filter.
        smallAvatar = (ImageView) rootView.findViewById(R.id.ContactDetailsImageViewAvatar);
        smallAvatar.setVisibility(View.VISIBLE);
        if (smallPhoto != null) {
          smallAvatar.clearColorFilter();
          smallAvatar.setImageBitmap(smallPhoto);
        }
        else {
          smallAvatar.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.PlaceholderAvatar));
        }
      }
      // Display large contact avatars
      if (getApp().notificationSettings.isEnabled(FeatureFlags.FeatureId.show_LargeContactAvatars)) {
        // The large avatar view is found by resource name at runtime instead of a generated id,
        // and it is left unchanged when there is no large photo.
        largeAvatar = (ImageView) rootView.findViewById(this.getResources().getIdentifier("ContactDetailsLargePhoto", "id", getPackageName()));
        if (largePhoto != null) {
          largeAvatar.setImageBitmap(largePhoto);
        }
      }
      if (phoneItems.size() > 0) {
        selectedPosition = 0;
      }
    }

    // Row height in pixels; onResume uses it to size the phone list after layout.
    itemHeight = getResources().getDimensionPixelSize(R.dimen.contact_details_item_height);

    // The binder is created after the views exist; the item click handler calls showSelector on
    // it, and onDestroyView releases it.
    detailsViewBinder = new DetailsViewBinder(this);
    detailsViewBinder.initViews(rootView);
    detailsViewBinder.initListeners(rootView);

    return rootView;
  }

  @Override
  public void onDestroy() {
    // Tells the host the details view is going away; onResume sends TRUE for the matching
    // appearance.
    m_onDetailChangeListener.onDetailChanged(Boolean.FALSE, this);
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    detailsViewBinder.release();
    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Drops the host references after detaching; onDestroy, which uses m_onDetailChangeListener,
    // runs before this.
    m_onDetailChangeListener = null;
    m_onItemSelectedListener = null;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Save arguments to arguments bundle
    Bundle arguments = this.getArguments();
    if (arguments != null) {
      saveState(arguments);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Data is reloaded before the host is notified and before list heights are computed from
    // callLogs and phoneItems.
    fillView();

    m_onDetailChangeListener.onDetailChanged(Boolean.TRUE, this);

    final View rootView = getView();

    if (rootView == null) {
      return;
    }
    // Posted so it runs after layout, when holder and phoneList report real sizes.
    rootView.post(new Runnable() {
      @Override
      public void run() {
        // calculation of history table height
        int listHeight = 0;
        // Example for a Contact view: holder 800px, list top 100px, 60px rows and 3 numbers give a
        // phone list of 2 rows (120px) and history of 800 - 100 - 120 = 580px. One number gives
        // 60px and 640px.
        int historyHeight = callLogs.size() > 0 ? holder.getHeight() - phoneList.getTop() : 0;
        int rowHeight = itemHeight;
        switch (detailType) {
          // Any detail type other than Contact or History collapses the phone list to 0 height,
          // since listHeight stays 0.
          default:
            historyHeight = 0;
            break;
          case Contact:
            if (phoneItems.size() * rowHeight < 2 * rowHeight) {
              listHeight = phoneItems.size() * rowHeight;
            }
            else {
              listHeight = 2 * rowHeight;
            }
            if (callLogs.size() > 0) {
              historyHeight -= listHeight;
            }
            break;
          // History views show one phone row only when there are call logs; with no logs the phone
          // list gets 0 height.
          case History:
            if (callLogs.size() > 0) {
              listHeight = rowHeight;
              historyHeight -= listHeight;
            }
            break;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) phoneList.getLayoutParams();
        params.height = listHeight;
        phoneList.setLayoutParams(params);

        // History height is applied only when there are entries; otherwise fillView has already
        // hidden the list.
        if (callLogs.size() > 0) {
          RelativeLayout.LayoutParams historyParams = (RelativeLayout.LayoutParams) callHistoryList.getLayoutParams();
          historyParams.height = historyHeight;
          callHistoryList.setLayoutParams(historyParams);
        }
      }
    });
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Uses the same keys as onPause's argument save, so either bundle restores the same contact.
    saveState(savedInstanceState);
  }

  @Override
  protected void registerBroadcastReceivers(BroadcastSubscription sub) {
    Logger.info("FRAGMENT", "[" + "ContactDetailsFragment" + "] - registerBroadcastReceivers: Register receivers");

    // Register receiver for selected call type
    sub.subscribe("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR", new ActivityBroadcastSubscription.BroadcastListener() {
      @Override
      public void receive(Intent intent) {
        // A missing extra gives -1, which matches no call type here and is not positive for
        // reportSelection.
        ContactDetailsFragment.this.selectCallType(intent.getIntExtra("solredor.MobileVoip.Value.SELECTED_CALLTYPE", -1));
      }
    });

    // Register receiver for view indicator
    sub.subscribe("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_GONE", new ActivityBroadcastSubscription.BroadcastListener() {
      @Override
      public void receive(Intent intent) {
        // The bottom selector was hidden, so the row highlight is cleared.
        selectedRow = -1;
        phoneAdapter.setSelectedRow(selectedRow);
        phoneAdapter.notifyDataSetChanged();
      }
    });

    // Register for call log update
    sub.subscribe("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED", new ActivityBroadcastSubscription.BroadcastListener() {
      @Override
      public void receive(Intent intent) {
        Logger.debug("CONTACTDETAILS", "[receive] BROADCASTID_CALL_LOG_CHANGED received");
        // A call log change reloads the contact and the history and rebinds both lists.
        fillView();
      }
    });
  }
}
