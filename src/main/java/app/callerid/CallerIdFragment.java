/*
 * Shows the account's phone numbers as a caller-ID picker: the user checks a verified number or
 * "no caller ID", starts a verification wizard to add or verify a number, or removes a number from
 * a context menu. reloadPhoneNumbers rebuilds the shared entries list from the account listener
 * (VoIP-in number first, then the verify-info list, then the two placeholder rows), works out
 * selectedInfo from the stored caller ID, and hands entries to CallerIdAdapter. savePhoneNumbers
 * writes entries back after a removal. Most changes to entries and selectedInfo run under the
 * shared CLock lock, and several of those calls nest inside an already locked block. Broadcasts
 * close the loop: a verification-done result drops failed numbers, closes the wizard and records
 * pendingNumber, and a later phone-verification-update broadcast (also sent by onResume after two
 * seconds) selects that number once it is verified.
 */
package app.callerid;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.Frynga.R;
import solredor.MobileVoip.enums.VerificationState;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.ActivityBroadcastSubscription.BroadcastListener;

import app.common.AccountView;
import app.contactdetails.VerificationWizardFragment;
import logging.Logger;

public class CallerIdFragment extends BaseFragment
{
    /**
     * Row whose radio is checked, or null when the "no caller ID" row is checked.
     * reloadPhoneNumbers resets it and sets it to the entry whose number equals the stored caller
     * ID.
     */
    private UserAccount.PhoneVerifyInfo selectedInfo;
    /**
     * Backing list for the adapter, item clicks and the context menu, so a ListView position is
     * also an index here. The 6 is only an initial capacity, not a limit.
     */
    private ArrayList entries = new ArrayList(6);
    private ListView phoneListView;
    /**
     * Number reported by a successful or already-verified verification. onPhoneVerificationUpdate
     * makes it the caller ID once the account reports it verified, then sets it to "".
     */
    private String pendingNumber;
    /**
     * The two placeholder rows are recognised by reference (==), never by their text. They carry
     * no phone info, so savePhoneNumbers and the row counts skip them; the adapter shows resource
     * strings for them.
     */
    private static final UserAccount.PhoneVerifyInfo noCallerIdInfo = new UserAccount.PhoneVerifyInfo( null, false );
    private static final UserAccount.PhoneVerifyInfo addCallerIdInfo = new UserAccount.PhoneVerifyInfo( null, false );

    /**
     * mTitle is what onResume puts in the action bar.
     */
    public CallerIdFragment() { mTitle = "Caller ID"; }

    /**
     * A new adapter is built on every reload rather than updating the old one. Its getView reads
     * entries by position, so callers pass entries itself to keep the two in step.
     */
    private void refreshList( ArrayList newList )
    {
        BaseAdapter ls = new CallerIdAdapter( getActivity(), R.layout.listview_row_callerid_item, newList, false );
        phoneListView.setAdapter( ls );
        ls.notifyDataSetChanged();
    }

    /**
     * Matches the number case-insensitively. The type must also match only when onlyIfTypesEqual
     * is true, otherwise the first entry with that number wins. Placeholder rows are skipped
     * because their phoneInfo is null, and null comes back when nothing matches.
     */
    private UserAccount.PhoneVerifyInfo findVerifyInfo( String number, UserAccount.PhoneNumberType phoneNumberType, boolean onlyIfTypesEqual )
    {
        CLock.getInstance().myLock();
        try {
            for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
                UserAccount.PhoneVerifyInfo current = (UserAccount.PhoneVerifyInfo) iter.next();
                if (current.phoneInfo != null &&
                    current.phoneInfo.phoneNr.equalsIgnoreCase(number) &&
                    (current.phoneInfo.phoneNrType == phoneNumberType ||  !onlyIfTypesEqual))
                {
                    return current;
                }
            }
            return null;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Any SIM state other than absent counts, including unknown or locked states. The add-row
     * click uses this to choose between the auto-verify and the manual add wizard states.
     */
    public static boolean hasSim(Context context) {
        TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
    }

    /**
     * Scans the account's current list for pendingNumber with an exact, case-sensitive match and
     * stops at the first hit. An unverified hit leaves pendingNumber set, so a later update
     * broadcast can still select it. The list is reloaded in every case.
     */
    private void onPhoneVerificationUpdate() {
        CLock.getInstance().myLock();
        UserAccount.PhoneNumberInfo phoneNumberInfo = getApp().userAccountListener.getPhoneNumberInfo();
        CLock.getInstance().myUnlock();
        for (UserAccount.PhoneVerifyInfo item : phoneNumberInfo.phoneVerifyInfoList) {
            if (item.phoneInfo.phoneNr.equals(pendingNumber)) {
                if (item.verified) {
                    selectCallerId(item);
                    pendingNumber = "";
                }
                break;
            }
        }
        reloadPhoneNumbers();
    }

    /**
     * Looks up the bottom child back-stack entry by name and pops inclusively, which removes that
     * entry and everything stacked above it, i.e. the wizard screens. A failure is only logged, so
     * the wizard may stay on screen.
     */
    private void removeWizardFromBackstack() {
        try {
            FragmentManager fm = getChildFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                Logger.debug("VERIFY", "[CallerIDFragment::removeWizardFromBackstack] fragment: " + fm.getBackStackEntryAt(0).getName());
                fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (Exception ex) {
            Logger.error("VERIFY", "Error: " + ex.getMessage());
        }
    }

    /**
     * Persists entries, minus the placeholder rows (null phoneInfo) and the VoIP-in row, through
     * setPhoneNumbers, and clears the stored caller ID when its number is no longer in entries.
     * For example, with caller ID "X" and the row for "X" just removed, callerIdOK stays false and
     * setCallerId("", false) follows.
     */
    private void savePhoneNumbers(){
        CLock.getInstance().myLock();
        try {
            Logger.debug("PHONENUMBER", "[CallerIDFragment::savePhoneNumbers] call -> getApp().mUserControl.GetCallerId()");
            final String callerId = getApp().userAccountListener.getCallerId();
            Logger.debug("PHONENUMBER", "[CallerIDFragment::savePhoneNumbers] call -> use callerid: " + callerId);
            ArrayList tmpArray = new ArrayList();

            // add all phone numbers except VoIP-in numbers
            boolean callerIdOK = false;
            for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
                UserAccount.PhoneVerifyInfo item = (UserAccount.PhoneVerifyInfo)iter.next();
                if( item.phoneInfo != null ) {
                    if( item.phoneInfo.phoneNrType != UserAccount.PhoneNumberType.VOIPIn )
                        tmpArray.add(item.phoneInfo);
                    // This check also runs for the VoIP-in row, so a caller ID equal to the
                    // VoIP-in number is kept even though that number is not saved.
                    if (callerId != null && callerId.compareToIgnoreCase(item.phoneInfo.phoneNr) == 0)
                        callerIdOK = true;
                }
            }
            UserAccount.PhoneInfo[] tmpArray1 = new UserAccount.PhoneInfo[tmpArray.size()];
            tmpArray.toArray(tmpArray1);
            // Only the first number is logged. An empty array is still passed on, which stores no
            // numbers.
            if (tmpArray1.length > 0) {
                Logger.debug("PHONENUMBER", "[CallerIDFragment::savePhoneNumbers] call -> getApp().mUserControl.SetPhoneNumbers(), number[0]: " + tmpArray1[0].phoneNr);
            }
            getApp().userAccountListener.setPhoneNumbers(tmpArray1, false);

            // A null or empty caller ID is left as it is. Only a non-empty one with no matching
            // row is cleared.
            if (callerId != null && callerId.compareTo("") != 0 && !callerIdOK) {
                getApp().userAccountListener.setCallerId("", false);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The "no caller ID" row clears the caller ID, and a verified row stores its number. Any other
     * row, the add row included since it is unverified, changes nothing but the reload. The reload
     * recomputes selectedInfo from the stored caller ID, so the value set here is replaced by the
     * one found there.
     */
    private void selectCallerId( UserAccount.PhoneVerifyInfo info )
    {
        CLock.getInstance().myLock();
        try
        {
            if( info == noCallerIdInfo )
            {
                selectedInfo = null;
                getApp().userAccountListener.setCallerId( "", true );
            }
            else if( info.verified )
            {
                selectedInfo = info;
                getApp().userAccountListener.setCallerId( info.phoneInfo.phoneNr, false );
            }
            reloadPhoneNumbers();
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

	/**
	 * Opens the verification wizard at the method-selection step for an existing number, passing
	 * number and type id under the same keys the verification-done broadcast below reads back.
	 * This fragment is passed as the parent, so the wizard lands on this fragment's child back
	 * stack.
	 */
	private void startVerification( UserAccount.PhoneVerifyInfo info )
	{
        Bundle b = new Bundle();
        b.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", VerificationState.verificationSelectMethod.getValue());
        b.putString("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", info.phoneInfo.phoneNr);
        b.putInt("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", info.phoneInfo.phoneNrType.getId());
        mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdVerify), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
        m_onItemSelectedListener.onDisplayDetailFragment(b, this, new VerificationWizardFragment(), null, Boolean.TRUE);
	}
	
	/**
	 * Rows come in a fixed order: VoIP-in (only when that number is non-empty), the account's
	 * verify-info list, "no caller ID", then "add caller ID" unless the app type is Callmi.
	 * Example: VoipInNr "A", list [B verified, C], caller ID "B" gives entries [A, B, C, none,
	 * add] with selectedInfo = B. When nothing matches, selectedInfo stays null and the "no caller
	 * ID" row shows checked.
	 */
	private void reloadPhoneNumbers()
	{
        CLock.getInstance().myLock();
		try {
			selectedInfo = null;
            entries.clear();
            final String callerId = getApp().userAccountListener.getCallerId();

            UserAccount.PhoneNumberInfo phoneNumberInfo = getApp().userAccountListener.getPhoneNumberInfo();

            // The VoIP-in row is a new object on each reload and is always marked verified, so it
            // can be picked directly and earlier references to it no longer match by identity.
            if( phoneNumberInfo.VoipInNr != null && phoneNumberInfo.VoipInNr.length() > 0 )
            {
                UserAccount.PhoneVerifyInfo voipInInfo = new UserAccount.PhoneVerifyInfo( new UserAccount.PhoneInfo( UserAccount.PhoneNumberType.VOIPIn, phoneNumberInfo.VoipInNr ), true);
                if( voipInInfo.phoneInfo.phoneNr.equals( callerId ) )
                    selectedInfo = voipInInfo;
                entries.add( voipInInfo );
            }

			// Runs after the VoIP-in check, so a list entry with the same number as the VoIP-in
			// row becomes the selection instead.
			for( Iterator iter = phoneNumberInfo.phoneVerifyInfoList.iterator(); iter.hasNext(); )
			{
                UserAccount.PhoneVerifyInfo pvi = (UserAccount.PhoneVerifyInfo) iter.next();
                if( pvi.phoneInfo.phoneNr.equals( callerId ) )
                    selectedInfo = pvi;
			}
            // The same objects as in the account's list are added. Removing one from entries
            // leaves the account's list unchanged until savePhoneNumbers writes it back.
            entries.addAll(phoneNumberInfo.phoneVerifyInfoList);
            entries.add(noCallerIdInfo);
            if (getBaseActivity().getVoipApplication().getApplicationType() != IConfigurationStorage.ApplicationType.Callmi) {
                entries.add(addCallerIdInfo);
            }

            refreshList( entries );
            // The host gets the fresh phone info after every reload, including reloads caused by
            // selection changes.
            m_onUpdatVerifiedNumberListener.onUpdateVerifiedNumber(this, phoneNumberInfo);
		}
		finally
		{
            CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Hides main_pane only in portrait and only once the view exists. The inner if belongs to the
	 * orientation test, so in landscape the pane is left as it is.
	 */
	@Override
	public void hideMainPane()
	{
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		 if (this.getView() != null) {
	            View mainContainer = this.getView().findViewById(R.id.main_pane);
	            if (mainContainer != null) mainContainer.setVisibility(View.GONE);
			}
	}

    public static int getLayoutIds()
    {
        return R.layout.fragment_callerid;
    }

    /**
     * The host context must implement both listener interfaces. Otherwise a ClassCastException is
     * thrown during attach, and the item-selected message names this class.
     */
    @Override
    public void onAttach(Context context)
	{
		super.onAttach(context);

		if (context instanceof BaseFragment.OnDisplayDetailFragmentListener) {
			m_onItemSelectedListener = (BaseFragment.OnDisplayDetailFragmentListener) context;
		} else {
			throw new ClassCastException(context.toString()
					+ " must implement " + this.getClass().getName() + ".OnItemSelectedListener");
		}
        if (context instanceof BaseFragment.OnUpdateVerifiedNumberListener) {
            m_onUpdatVerifiedNumberListener = (BaseFragment.OnUpdateVerifiedNumberListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement " + this.getClass().getName() + ".OnUpdateVerifiedNumberListener");
        }
	}

	/**
	 * Acts only when the child back stack is non-empty, and returns false otherwise so the host
	 * handles the press. The last non-null fragment in getFragments is taken as the top one and
	 * gets the first chance. If it declines, one entry is popped, and the press counts as handled
	 * unless that pop throws.
	 */
	@Override
	public boolean onBackPressed() {
		Boolean backPressHandled = false;
		FragmentManager fm = getChildFragmentManager();

		if (fm.getBackStackEntryCount() > 0) {
			List<Fragment> allFragments = fm.getFragments();
			Fragment topFragment = null;
			if (allFragments != null) {
				// The loop walks an array copy of the list rather than the list itself.
				Fragment[] arrayFragments = new Fragment[allFragments.size()];
				arrayFragments = allFragments.toArray(arrayFragments);
				for (Fragment fragment : arrayFragments) {
					if (fragment == null) continue;
					topFragment = fragment;
				}
			}
			if (topFragment != null) {
				// Child fragments are expected to be BaseFragment subclasses for this cast.
				backPressHandled = ((BaseFragment) topFragment).onBackPressed();
			}
			if (!backPressHandled) {
				try {
					fm.popBackStack();
					backPressHandled = true;
				} catch (Exception e) {
					Logger.error("VERIFY", "onBackPressed() Failed -> error: " + e.getMessage());
				}
			}
		}
		return backPressHandled;
	}

	/**
	 * Wires the row click, context menu and close button, then fills the list and asks the account
	 * listener about anonymous caller ID.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(getLayoutIds(), container, false);

        rootView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// do nothing, just prevent touches to pass through to the underlaying views
			}
        });

        if( savedInstanceState == null )
            savedInstanceState = getArguments();

        phoneListView = (ListView) rootView.findViewById(R.id.pnListViewPhoneList);
        phoneListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            // Verified rows and both placeholders are handled here without a wizard. Any other row
            // is unverified and starts the verification wizard for its number.
            public void onItemClick( AdapterView parent, View v, int position, long id )
            {
                // get selected phone number info
                UserAccount.PhoneVerifyInfo pvi = (UserAccount.PhoneVerifyInfo) entries.get( position );
                if( pvi.verified || pvi == addCallerIdInfo || pvi == noCallerIdInfo )
                {
                    if( pvi == addCallerIdInfo )
                    {
                        // The count includes both placeholder rows, so 7 rows means 5 number rows.
                        // For example, VoIP-in plus 4 numbers plus the two placeholders gives 7,
                        // and the toast appears instead of the wizard.
                        if (parent.getCount() >= 7){
                            getApp().userAccountListener.showToast(getBaseResources().getString(R.string.PhoneNumbersActivity_MaxCalleridReached), 1, 0);
                        } else {
                            Bundle b = new Bundle();
                            if (hasSim(getContext())) {
                                b.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", VerificationState.verificationAutoVerify.getValue());
                            } else {
                                b.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", VerificationState.addCallerId.getValue());
                            }
                            mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdAdd), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                            m_onItemSelectedListener.onDisplayDetailFragment(b, CallerIdFragment.this, new VerificationWizardFragment(), null, Boolean.TRUE);
                        }
                    }
                    else
                        selectCallerId( pvi );
                }
                else
                {
                    // Asks for the allowed verification methods for this number before the wizard
                    // opens at its method-selection step.
                    getApp().userAccountListener.requestAllowedVerificationTypes( pvi.phoneInfo.phoneNr );
                    startVerification( pvi );
                }
            }
        });
        
        phoneListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The row tag is set in getView, so it names the entry under the long-pressed row.
                final UserAccount.PhoneVerifyInfo selected = (UserAccount.PhoneVerifyInfo) ((AdapterView.AdapterContextMenuInfo)menuInfo).targetView.getTag();
              // Only real, non-VoIP-in numbers can be removed. The placeholder rows and the
              // VoIP-in row get no menu item.
              if (selected != noCallerIdInfo && selected != addCallerIdInfo && selected != null && selected.phoneInfo.phoneNrType != UserAccount.PhoneNumberType.VOIPIn) {
                  menu.add(Menu.NONE, 1, 1, R.string.context_menu_remove_call_history).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                      @Override
                      public boolean onMenuItemClick(MenuItem item) {
                          CLock.getInstance().myLock();
                          // The removal, save and reload run under one lock acquisition, with the
                          // nested calls taking the lock again. savePhoneNumbers also clears the
                          // caller ID when the removed number was the caller ID.
                          try {
                              if (selected == selectedInfo) {
                                  selectedInfo = null;
                              }
                              entries.remove(selected);
                              mTracker.trackEvent(getResources().getString(R.string.AnalyticsCategories_CallerID), getResources().getString(R.string.AnalyticsEventAction_CallerIdRemove), getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                              Logger.debug("PHONENUMBER", "[CallerIDFragment::setOnMenuItemClickListener] call -> savePhoneNumbers");
                              savePhoneNumbers();
                              reloadPhoneNumbers();
                          } finally {
                              CLock.getInstance().myUnlock();
                          }
                          return true;
                      }
                  });

                  // Index 0 is the single item just added; its title is recoloured red through a
                  // span.
                  MenuItem item = menu.getItem(0);
                  SpannableString s = new SpannableString(item.getTitle().toString());
                  s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
                  item.setTitle(s);
              }
            }
        });

		FloatingActionButton mFabCancel = (FloatingActionButton)rootView.findViewById(R.id.close_subview);
		mFabCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button goes through the activity's back handling, the same path as a
                // hardware back press.
                getActivity().onBackPressed();
            }
        });

        reloadPhoneNumbers();
		
        // Sent after the list is built; any answer arrives outside this method.
        getApp().userAccountListener.requestAnonymousCallerIdAllowed();

        return rootView;
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		// Both host callbacks are dropped so the detached host is no longer referenced.
		m_onItemSelectedListener = null;
        m_onUpdatVerifiedNumberListener = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
        getBaseActivity().getSupportActionBar().setTitle(mTitle);

        // After 2000 ms this sends the same action this fragment subscribes to, so
        // onPhoneVerificationUpdate runs and can select a pendingNumber that became verified. A
        // failure to send, for example when no activity is available, is only logged.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE");
                try {
                    getBaseActivity().sendBroadcast(i);
                } catch (Exception ex) {
                    Logger.error("VERIFY", "Error: " + ex.getMessage());
                }
            }
        }, 2000L);
    }
	
	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription bs) 
	{
		super.registerBroadcastReceivers(bs);
		
        // Each update broadcast re-reads the account state and reloads the list.
        bs.subscribe("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE", new BroadcastListener()
        {
            @Override
            public void receive(Intent intent)
            {
                onPhoneVerificationUpdate();
            }
        });

		// Missing extras fall back to these defaults: type -1, success false, closeWizard false,
		// remove true, and result code rcUnknown.
		bs.subscribe("MobibleVoipApplication_Broadcast_Verification_Done", new BroadcastListener()
		{
			@Override
			public void receive(Intent intent) 
			{
				CallerIdAdapter ca = (CallerIdAdapter) phoneListView.getAdapter();
				String number = intent.getStringExtra( "MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber" );
                UserAccount.PhoneNumberType nrType = UserAccount.PhoneNumberType.parse( intent.getIntExtra( "MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", -1 ) );
				boolean success = intent.getBooleanExtra( "MobibleVoipApplication_Broadcast_Verification_Success", false );
                boolean closeWizard = intent.getBooleanExtra( "MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", false );
                boolean remove = intent.getBooleanExtra( "MobibleVoipApplication_Broadcast_Verification_Remove_Number", true );
                AccountView.Verification.VerificationResultCode rc = AccountView.Verification.VerificationResultCode.fromCode(intent.getIntExtra( "MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", AccountView.Verification.VerificationResultCode.rcUnknown.getValue()));
                String alertTitle = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title");
                String alertText = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert");
                int itemCount = 0;
                for(int i=0; i<ca.getCount(); i++)
                {
                    if (((UserAccount.PhoneVerifyInfo) ca.getItem(i)).phoneInfo != null && ++itemCount >= 5)
                        break;
                }

                // A failure that names a number either drops the matching row (same number and
                // type) and saves, or, when remove is false, only saves and reloads. A row that
                // cannot be found or removed is logged as a warning, and nothing is saved in that
                // case.
                if(!success && number != null) {
                    if(remove){
                        // remove phone number from list
                        UserAccount.PhoneVerifyInfo pvi2 = findVerifyInfo( number, nrType, true );
                        if( pvi2 != null && entries.remove( pvi2 ) )
                        {
                            Logger.debug("PHONENUMBER", "[CallerIDFragment::receive] Event: BROADCAST_VERIFICATION_DONE , call -> savePhoneNumbers");
                            savePhoneNumbers();
                            reloadPhoneNumbers();
                        }
                        else
                            Logger.warning( "FRAGMENT", "[" + getClass().getName() + "] number: " + number + " not removed!" );
                    }
                    else {
                        Logger.debug("PHONENUMBER", "[CallerIDFragment::receive] Event: BROADCAST_VERIFICATION_DONE , call -> savePhoneNumbers");
                        savePhoneNumbers();
                        reloadPhoneNumbers();
                    }
                }
                // The wizard is closed on success or when the sender asks for it explicitly; a
                // plain failure leaves it open.
                if( success || closeWizard )
                    removeWizardFromBackstack();

                // An already-verified result is handled like success. The number waits in
                // pendingNumber until an update broadcast finds it verified, and the alert is
                // shown only when both title and text are non-empty.
                if (success || rc == AccountView.Verification.VerificationResultCode.rcAlreadyVerified) {
                    pendingNumber = number;
                    if(alertText != null && !alertText.isEmpty() && alertTitle != null && !alertTitle.isEmpty()) {
                        getApp().userAccountListener.showDialog(alertTitle, alertText, new AccountView.TwoButtonDialog.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
                    }
                }
			}
		});
	}

	@Override
	public void showMainPane()
	{
		// Unlike hideMainPane this ignores orientation, so the pane is shown in both.
		if (this.getView()!=null) {
			View mainContainer = this.getView().findViewById(R.id.main_pane);
			if (mainContainer != null) mainContainer.setVisibility(View.VISIBLE);
		}
	}


    /**
     * One row per entry in entries. Placeholder rows show resource strings instead of a number,
     * and hideNotVerified always comes in false from refreshList.
     */
    private class CallerIdAdapter extends ArrayAdapter
    {
        private boolean hideNotVerified;

        public CallerIdAdapter( Context context, int resource, ArrayList phoneNumbers, boolean hideNotVerified )
        {
            super( context, resource, phoneNumbers );
            this.hideNotVerified = hideNotVerified;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            // Recycled row views keep the state of their previous row, so each branch below sets
            // the number and badge visibility again.
            View rowView = convertView;
           	
            if (rowView == null) {
                rowView = CallerIdFragment.this.getLayoutInflater(null).inflate(R.layout.listview_row_callerid_item, parent, false);
            }

            // The row reads entries directly rather than the adapter's own list; both are the same
            // object when built by refreshList.
            final UserAccount.PhoneVerifyInfo info = (UserAccount.PhoneVerifyInfo) entries.get(position);
            rowView.setTag(info);
            TextView forward_nr_type = (TextView) rowView.findViewById(R.id.phone_type);
            TextView forward_nr = (TextView) rowView.findViewById(R.id.phone_number);
            TextView verified = (TextView) rowView.findViewById(R.id.phone_verified);
            TextView notVerified = (TextView) rowView.findViewById(R.id.phone_notverified);
            ImageView selected = (ImageView) rowView.findViewById(R.id.notification_icon);
            RelativeLayout listRowLayout = (RelativeLayout) rowView.findViewById(R.id.phonerowlayout);

            // The add row shows only its label and a plus icon, with no radio and no badges.
            if( info == addCallerIdInfo )
            {
                forward_nr.setVisibility(View.GONE);
                verified.setVisibility(View.GONE);
                notVerified.setVisibility(View.GONE);
                forward_nr_type.setText(getBaseResources().getString(R.string.PhoneNumbersActivity_GetViewAddCallerId));
                selected.setImageResource( R.drawable.ic_add_white_48dp );
                listRowLayout.setBackgroundColor(ContextCompat.getColor(getBaseActivity(), R.color.ListRowDisabled));
            }
            else if( info == noCallerIdInfo )
            {
                forward_nr.setVisibility(View.GONE);
                verified.setVisibility(View.GONE);
                notVerified.setVisibility(View.GONE);
                forward_nr_type.setText(getBaseResources().getString(R.string.PhoneNumbersActivity_GetViewNoCallerId));
                listRowLayout.setBackgroundColor(ContextCompat.getColor(getBaseActivity(), R.color.ListRowDisabled));
                // The "no caller ID" radio is checked exactly when no number row is selected.
                if( selectedInfo == null )
                    selected.setImageResource( R.drawable.btn_radio_checked_24dp );
                else
                    selected.setImageResource( R.drawable.btn_radio_unchecked_24dp );
            }
            else
            {
                forward_nr.setVisibility(View.VISIBLE);
                forward_nr_type.setText( info.phoneInfo.phoneNrType.toString() );
                forward_nr.setText( info.phoneInfo.phoneNr );
                if( info.verified )
                {
                    notVerified.setVisibility( View.GONE );
                    verified.setVisibility( View.VISIBLE );
                    // Identity comparison: only the object chosen by reloadPhoneNumbers shows as
                    // checked, even if another row carries the same number.
                    if( info == selectedInfo )
                        selected.setImageResource(R.drawable.btn_radio_checked_24dp);
                    else
                        selected.setImageResource(R.drawable.btn_radio_unchecked_24dp);
                }
                else
                {
                    notVerified.setVisibility( View.VISIBLE );
                    verified.setVisibility( View.GONE );
                    // Unverified rows get the disabled radio, since clicking them starts
                    // verification instead of selecting them.
                    selected.setImageResource(R.drawable.btn_radio_unchecked_disabled_24dp);
                }
                // The VoIP-in row hides both badges even though it is always marked verified.
                if (info.phoneInfo.phoneNrType == UserAccount.PhoneNumberType.VOIPIn) {
                    verified.setVisibility(View.GONE);
                    notVerified.setVisibility(View.GONE);
                }
            }

            // Applied last, so it overrides whatever the branches above set for the not-verified
            // badge.
            if (hideNotVerified) {
                notVerified.setVisibility(View.GONE);
            }

            return rowView;
        }
    }
}
