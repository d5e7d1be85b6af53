/*
 * Base class for the app's fragments: it wraps the fragment lifecycle with debug logging, screen
 * tracking, action bar titling and broadcast subscription handling, and adds shared helpers for
 * navigation, the clipboard, system bar sizes and settings screens. A static factory turns a
 * layout resource id into a new fragment instance. On resume the fragment reports its class name
 * to the tracker, then either pops the activity back stack if remove() was called earlier or sets
 * its title and registers broadcasts through the registerBroadcastReceivers hook. On pause it
 * unregisters those broadcasts and saves its detail-visibility flag. Several public methods are
 * empty hooks for subclasses.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import GarleLin.UserAccount.UserAccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.contactdetails.ActiveCallFragment;
import app.contactdetails.ComposeMessageFragment;
import app.contactdetails.ContactDetailsFragment;
import app.contactdetails.DebugSettingsDetailFragment;
import app.contactdetails.EventListDetailFragment;
import app.contactdetails.LoginFragment;
import app.contactdetails.OverviewDetailFragment;
import app.contactdetails.VolumeControlFragment;

import app.history.ui.CallFragment;
import app.history.ui.CallHistoryFragment;
import app.history.ui.ContactsFragment;
import app.history.ui.ContainerFragment;
import app.history.ui.MessagesFragment;
import app.history.ui.MobileTopUpFragment;

import app.callerid.CallerIdFragment;
import app.callerid.DiagnoseFragment;
import app.callerid.LocalAccessFragment;
import app.callerid.NotiBoxFragment;
import app.callerid.SettingsFragment;

import app.verification.AddCallerIdEnterInfoFragment;
import app.verification.AutoVerifyCallerIdFragment;
import app.verification.EnterCodeFragment;

import app.core.AnalyticsTracker;

import solredor.Frynga.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallDetailFragment;

import java.util.List;

import shared.MobileVoip.ActivityBroadcastSubscription;
import shared.MobileVoip.BroadcastSubscription;

public abstract class BaseFragment extends Fragment {
	
    /**
     * Callback for asking a host to show a detail fragment, with its arguments, the target
     * fragment, the detail class and whether to add it to the back stack.
     */
    public interface OnDisplayDetailFragmentListener {
        public void onDisplayDetailFragment(Bundle a_args, BaseFragment _this, BaseFragment a_targetFragment, Class<?> a_detailsFragment, Boolean a_addToBackstack);
    }

    public interface OnFooterVisibilityListener {
        public void onViewFooterVisibilityListener(BaseFragment _this, int a_visibility);
    }

    public interface OnDetailChangeListener {
        public void onDetailChanged(Boolean a_isShowDetail, BaseFragment a_sourceFragment);
    }

    public interface OnContainerItemChangedListener {
        public void onContainerItemChanged(int a_position, BaseFragment a_sourceFragment);
    }

    public interface OnContactsFilterListener {
        public void OnContactsFilterChanged(BaseFragment _this, Bundle a_args);
    }

    public interface OnUpdateVerifiedNumberListener {
        public void onUpdateVerifiedNumber(BaseFragment _this, UserAccount.PhoneNumberInfo a_phoneNumberInfo);
    }


	/**
	 * Returns a new, unattached fragment for a layout resource id, or null when the id matches no
	 * case. The ids act only as keys; nothing is inflated here.
	 */
	public static BaseFragment getFragmentById(int a_id)
	{
		BaseFragment fragment = null;
		
		switch (a_id)
		{			
		// The two bottom sheet layouts fall through to the same SettingsFragment that the settings
		// layout also gets.
		case R.layout.bottom_sheet_layout:
		case R.layout.bottomsheet_persistent:
			fragment = new SettingsFragment();
			break;

		case R.layout.fragment_settings:
			fragment = new SettingsFragment();
			break;
			
		case R.layout.fragment_login:
			fragment = new LoginFragment();
			break;
			
		case R.layout.detail_fragment_compose_message:
			fragment = new ComposeMessageFragment();
			break;
			
		case R.layout.detail_fragment_contactdetails:
			fragment = new ContactDetailsFragment();
			break;

		case R.layout.detail_fragment_dialer:
			fragment = new CallFragment();
			break;

		case R.layout.detail_fragment_eventlist:
			fragment = new EventListDetailFragment();
			break;
			
		case R.layout.detail_fragment_callback:
			fragment = new ActiveCallFragment();
			break;
			
		case R.layout.fragment_messages:
			fragment = new MessagesFragment();
			break;
			
		case R.layout.fragment_contacts:
			fragment = new ContactsFragment();
			break;
			
		case R.layout.detail_fragment_overview:
			fragment = new OverviewDetailFragment();
			break;
			
		case R.layout.fragment_call_history:
			fragment = new CallHistoryFragment();	
			break;
			
		case R.layout.wizard_fragment_verification_selectmethod:		
			// Fully qualified because a different CallerIdFragment, from the imported callerid
			// package, is used for the fragment_callerid layout below.
			fragment = new app.verification.CallerIdFragment();
			break;					

		case R.layout.wizard_fragment_verification_entercode:
			fragment = new EnterCodeFragment();	
			break;					

		case R.layout.wizard_fragment_autoverify_callerid:
			fragment = new AutoVerifyCallerIdFragment();
			break;
			
		case R.layout.wizard_fragment_add_callerid_enterinformation:
			fragment = new AddCallerIdEnterInfoFragment();
			break;
			
		case R.layout.detail_fragment_activecall:
			fragment = new ActiveCallDetailFragment();
			break;
			
		case R.layout.fragment_mobiletopup:
			fragment = new MobileTopUpFragment();
			break;

		case R.layout.fragment_callerid:
			fragment = new CallerIdFragment();
			break;
			
		case R.layout.fragment_diagnose:
			fragment = new DiagnoseFragment();
			break;
			
		case R.layout.fragment_notibox:
			fragment = new NotiBoxFragment();
			break;
			
		case R.layout.fragment_localaccess:
			fragment = new LocalAccessFragment();
			break;	
			
		case R.layout.detail_fragment_debugsettings:
			fragment = new DebugSettingsDetailFragment();
			break;
			
		case R.layout.fragment_volume_control:
			fragment = new VolumeControlFragment();
			break;			
		}				
		
		return fragment;
	}
	
	
	public static final String BROADCASTID_SWITCH_DETAILS_VIEW = "solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW";
	
	/**
	 * Both types start as Unknown; subclasses set them, and callers read them through the getters
	 * below.
	 */
	protected BodyFragmentType m_eBodyFragmentType = BodyFragmentType.Unknown;
	protected TabFragmentType m_eTabFragmentType = TabFragmentType.Unknown;
	/**
	 * Set by remove(); onResume checks it to pop the back stack instead of restoring the title and
	 * broadcasts.
	 */
	private boolean mRemoved = false;
	/**
	 * Written to the arguments bundle in onPause and to the saved state in onSaveInstanceState,
	 * both under the key "ShowDetailFragment".
	 */
	protected boolean mShowDetailFragment = false;
	/**
	 * Applied to the action bar title in onResume only when non-null.
	 */
	public CharSequence mTitle;	

	/**
	 * None of these listeners is assigned or called in this class, so each stays null until set
	 * elsewhere.
	 */
	protected OnDisplayDetailFragmentListener m_onItemSelectedListener;
    protected OnFooterVisibilityListener m_onFooterVisibilityListener;
    protected OnDetailChangeListener m_onDetailChangeListener;
    protected OnContactsFilterListener m_onContactsFilterChangedListener;
    protected OnContainerItemChangedListener m_onContainerItemChangedListener;
    protected OnUpdateVerifiedNumberListener m_onUpdatVerifiedNumberListener;
	
	/**
	 * Created lazily on the first onResume that is not a removal, then reused for later register
	 * and unregister cycles.
	 */
	private ActivityBroadcastSubscription mBroadcastReceiver = null;
	
	protected AnalyticsTracker mTracker; 	
	

	public BaseFragment()
	{
		super();
	}
	
	public void setFragmentTitle(String a_sTitle)
	{
		mTitle = a_sTitle;
	}
	
    /**
     * Walks the view tree depth first and gives the bold font from the assets to each TextView
     * whose direct parent is a Toolbar. A TextView nested deeper inside the toolbar is not
     * changed. Any failure, for example a missing asset or a detached fragment, is swallowed.
     */
    private void overrideHeaderFont(View v) {
    	try
    	{
	        if (v instanceof ViewGroup) {
	            ViewGroup vg = (ViewGroup) v;
	            for (int i = 0; i < vg.getChildCount(); i++) {
	            	View child = vg.getChildAt(i);
	                overrideHeaderFont(child);
	            }
	        } else if (v instanceof TextView && (v.getParent() instanceof Toolbar)) {
	            ((TextView) v).setTypeface(Typeface.createFromAsset(getBaseActivity().getAssets(), getString(R.string.font_default_bold)));
	        }
    	}
    	catch (Exception e) {
    		// Fail silently
    	}
    }
    

    public BodyFragmentType getBodyFragmentType()
    {
    	return m_eBodyFragmentType;
    }
    
    public TabFragmentType getTabFragmentType()
    {
    	return m_eTabFragmentType;
    }  
	
    /**
     * Hook that onResume calls between creating the subscription and calling register(), so
     * subclasses add their broadcasts here; the base version only logs.
     */
    protected void registerBroadcastReceivers(BroadcastSubscription a_broadcastReceiver)
	{
	    logging.Logger.debug("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  registerBroadcastReceivers() <<<<<<<<<<"); 				
	}
    
    /**
     * Returns false so the caller treats the back press as unhandled; subclasses return true to
     * consume it.
     */
    public boolean onBackPressed()
    {
        logging.Logger.debug("FRAGMENT", "[" + getClass().getName() + "] onBackPressed() > fragment: " +  this.getClass().getName());
    	
        return false;
    }
    
    /**
     * Matches on class name ignoring case, so any instance of the same class counts as added, not
     * just a_fragment itself. A null list gives false; a_fragment must be non-null because its
     * class name is logged even then.
     */
    public boolean IsFragmentAdded(List<Fragment> a_children, Fragment a_fragment)   
    {
    	boolean bResult = false;
    	
        if (a_children != null)
            for (Fragment f : a_children)   
                if (f != null)    
                    if (f.getClass().getName().equalsIgnoreCase(a_fragment.getClass().getName()))  
                    {
                    	bResult = true;
                    	
                    	break;
                    }
        
        logging.Logger.debug("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  IsFragmentAdded > fragment: " +  a_fragment.getClass().getName() + " bResult: " + bResult);

        return bResult;
    }
    
    /**
     * Forwards the keyboard change to each child fragment that is both visible and added, and
     * stops at the first one that returns true. Every such child must be a BaseFragment, or the
     * cast throws. Returns false when no child handles it.
     */
    public boolean onKeyboardVisibilityChanged(boolean a_bShown)
    {
    	if (getChildFragmentManager() != null)
    	{
	    	List<Fragment> fragments = getChildFragmentManager().getFragments();
	    	
	    	if (fragments != null)
	    	{
		        for (Fragment f : fragments)   
		        {
		            if ((f != null) && f.isVisible() && f.isAdded())
		            {
				        logging.Logger.debug("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onKeyboardVisibilityChanged(" + a_bShown + ") <<<<<<<<<< (" + f.getClass().getName() + ")"); 
		            	
					    if (((BaseFragment) f).onKeyboardVisibilityChanged(a_bShown))
					    	return true; 
		            }
		        }	    		
	    	}
    	}

    	return false;
    }
    
	/**
	 * Logs the child fragments with a running index that counts only non-null entries. The
	 * unchecked cast means a non-BaseFragment child throws when the loop reaches it. An exact
	 * ContainerFragment is logged by its fragment type, while a subclass of it is logged by class
	 * name. "No fragments available" is logged only when the list is non-null but holds no
	 * non-null entry.
	 */
	protected void ListAllFragments(String a_sLogCat200, List<Fragment> a_children)
	{
	    if (a_children != null)
	    {
	    	int nIndex = 0;
	    	
	        for (BaseFragment f : (List<BaseFragment>) (List) a_children)   
	        {
	            if (f != null)
	            {
	            	if (f.getClass() == ContainerFragment.class)
	            	{
		            	ContainerFragment fragment = (ContainerFragment) f;
		            	
		            	logging.Logger.debug(a_sLogCat200, Integer.toString(nIndex) + ". ContainerFragment: " + fragment.getFragmentType().toString());
	            	}
	            	else
	            	{
	            		logging.Logger.debug(a_sLogCat200, Integer.toString(nIndex) + ". " + f.getClass().getName());
	            	}
	            	
	            	nIndex++;
	            }
	        }	  
	        
	        if (nIndex == 0)
	        {
	        	logging.Logger.debug(a_sLogCat200, "No fragments available");
	        }
	    }		
	}
	
	/**
	 * Returns null when the fragment has no activity, so callers in early or late lifecycle states
	 * must check the result.
	 */
	protected MobileVoipApplication getApp()
	{
        Activity activity = this.getBaseActivity();
        
        if(null != activity)
	        return (MobileVoipApplication) activity.getApplication();
        else
        	return null;
	}	
	
	/**
	 * Climbs getParentFragment() to the outermost fragment and takes that fragment's activity.
	 * With no parent it falls back to this fragment's own activity. Either way the result is null
	 * while detached.
	 */
	protected BaseActivity getBaseActivity()
	{
		Fragment child = null;
		Fragment parent = getParentFragment();
		
		while (parent != null)
		{
			child = parent;
			parent = child.getParentFragment();
		}
		
		if (child != null)
		{
			return (BaseActivity) child.getActivity();
		}
		else
		{
        	return (BaseActivity) getActivity();			
		}
	}
	
	/**
	 * Uses getActivity() directly, so it must only be called while attached.
	 */
	public Resources getBaseResources() {
	  return getActivity().getResources();
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    logging.Logger.debug("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");

	    super.onCreate(savedInstanceState);
	    
		// getApp() is null only without an activity; during onCreate the fragment is already
		// attached, so the tracker can be fetched here.
		mTracker = this.getApp().getAppHelper();	    
	}
	
	@Override
	public void onResume()
	{
        logging.Logger.debug("FRAGMENT", "[" + getClass().getName() + "], Current fragment name: " + getFragmentTag());

		// The check runs on the lowercased class name. For example
		// "app.history.ui.ContainerFragment" becomes "app.history.ui.containerfragment", which
		// contains ".container", so that screen is not tracked; neither is any class in a package
		// path containing ".tabcontrol".
		if (!getFragmentTag().toLowerCase().contains(".container")
				&& !getFragmentTag().toLowerCase().contains(".tabcontrol"))
        {
				mTracker.trackScreen(getFragmentTag());
			
        }
		
        this.getBaseActivity().invalidateOptionsMenu();
        
		// A fragment flagged by remove() pops the top entry of the activity's back stack when it
		// comes back, and it skips the title and the broadcast registration. Exceptions from the
		// pop are only logged.
		if (mRemoved)
		{
			logging.Logger.debug("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<< REMOVED");
			
			try
	    	{
	    		getBaseActivity().getSupportFragmentManager().popBackStack();
	    	} 
	    	catch (Exception e) 
	    	{
				logging.Logger.error("FRAGMENT", "Error: " + e.getMessage());
			}
		}
		else
		{
			logging.Logger.debug("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");
			
			if (mTitle != null)
			{
	        	ActionBar bar = getBaseActivity().getSupportActionBar();
	        	
	        	if (bar != null)
	        	{
	                bar.setTitle(mTitle);
	                
	                getBaseActivity().getWindow().getDecorView();
	        	}
			}
			
	        // The subscription is bound to this fragment's own activity and is kept across pauses,
	        // so each resume re-registers the same object.
	        if (mBroadcastReceiver == null)
	        	mBroadcastReceiver = new ActivityBroadcastSubscription(this.getActivity());
	        
	        // The subclass hook must run before register() so that its subscriptions are part of
	        // the registration.
	        registerBroadcastReceivers(mBroadcastReceiver);
	        
	        mBroadcastReceiver.register();
		}
		
		super.onResume();
	}
	
    public void remove()
    {
        logging.Logger.debug("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  remove() <<<<<<<<<<");
    	
    	mRemoved = true;
    }
    
	@Override
	public void onStart()
	{
        logging.Logger.debug("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onStart() <<<<<<<<<<");
        
		super.onStart();
	}
	
	public String getFragmentTag()
	{
		return this.getClass().getName();
	}	
	
	@Override
	public void onPause()
	{
        logging.Logger.debug("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");

		// Pairs with the register() call in onResume. In a removed fragment onResume never creates
		// the subscription, so it is still null here.
		mBroadcastReceiver.unregister();

        // Arguments are kept with the fragment, so the flag written here is readable again when
        // the same instance is shown later.
        Bundle args = getArguments();
        
        if (args != null)
        {
			args.putBoolean("ShowDetailFragment", mShowDetailFragment);   
        }		
		
		super.onPause();
	}
	
	@Override
	public void onStop()
	{
        logging.Logger.debug("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onStop() <<<<<<<<<<");
        
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
        logging.Logger.debug("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onDestroy() <<<<<<<<<<");
		
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView()
	{
        logging.Logger.debug("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onDestroyView() <<<<<<<<<<");
		
		super.onDestroyView();
	}
	
	@Override
	public void onDetach()
	{
        logging.Logger.debug("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onDetach() <<<<<<<<<<");
		
		super.onDetach();
	}
	
	@Override
	public void onAttach(Context context)
	{
        logging.Logger.debug("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onAttach() <<<<<<<<<<");
        
		super.onAttach(context);
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        logging.Logger.debug("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onCreateView() <<<<<<<<<<");
        
		return super.onCreateView(inflater, container, savedInstanceState);
	}	

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
        logging.Logger.debug("FRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  onSaveInstanceState() <<<<<<<<<<");

		super.onSaveInstanceState(savedInstanceState);
		
        // Uses the same key as onPause, so the flag can be read back from either bundle.
        if (savedInstanceState != null)
			savedInstanceState.putBoolean("ShowDetailFragment", mShowDetailFragment);		
	}
	
	
	/**
	 * Replaces whatever is in the activity's main_pane container and uses the class name as both
	 * the tag and the back stack entry name, so Back returns to the previous pane. It does nothing
	 * when the fragment is detached.
	 */
	protected void replaceMainFragment(BaseFragment fragment) 
	{
		FragmentActivity activity = getActivity();
		
		if (activity != null)
		{
			FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
			
			fragmentTransaction.replace(R.id.main_pane, fragment, fragment.getClass().getName());
			fragmentTransaction.addToBackStack(fragment.getClass().getName());
			fragmentTransaction.commit();		
		}
	}	  
	
	/**
	 * The intent's "tag" extra lists back stack entry names. The outer loop runs from the top
	 * entry down and keeps overwriting the match, so it ends on the oldest matching entry. Passing
	 * 1, the inclusive flag, pops that entry and every entry above it from the child manager. For
	 * example, with entries [A, B, C, B] and tags {B}, the pop starts at index 1 and leaves only
	 * A.
	 */
	public void removeDetailFragment(Intent a_intent)
	{
		String[] fragments = a_intent.getStringArrayExtra("tag");
		String fragmentToDelete = null;
		
		FragmentManager fm = getChildFragmentManager();
		
		for (int nIndex = fm.getBackStackEntryCount() - 1; nIndex >= 0; --nIndex)
		{
			String sFragmentName = fm.getBackStackEntryAt(nIndex).getName();
			
			for (String sName : fragments)
			{
				if (sFragmentName.equals(sName))
				{
					fragmentToDelete = sFragmentName;
					
					break;
				}
			}
		}

		if (fragmentToDelete != null)
		{
	    	try
	    	{
	    		fm.popBackStack(fragmentToDelete, 1);
	    	} 
	    	catch (Exception e) 
	    	{
				logging.Logger.error("FRAGMENT", "Error: " + e.getMessage());
			}
		}
	}

    /**
     * Does nothing for a null or empty string. A missing clipboard service and any thrown error
     * are ignored, so callers get no signal of failure.
     */
    protected void setClipboardString(String a_sLabel, String a_sString)
    {
    	try
    	{
	    	if (a_sString != null && !a_sString.isEmpty())
	    	{
	    		ClipboardManager clipboard = (ClipboardManager) getBaseActivity().getSystemService(Context.CLIPBOARD_SERVICE);
	    		
	    		if (clipboard != null)
	    		{
	    			ClipData clip = ClipData.newPlainText(a_sLabel, a_sString);
	    			
	    			clipboard.setPrimaryClip(clip);
	    		}
	    	}
    	}
    	catch (Throwable t)
    	{
    	}
    }
	
    /**
     * Reads only the first clip item and accepts text under 30 characters. Spaces are removed, and
     * the rest must be made of digits, '*', '#' and '+'. For example "12 34#" returns "1234#",
     * while "12-34" returns null. Null is also returned for any other failure.
     */
    protected String getClipboardString() { 
    	try
    	{
	    	ClipboardManager clipboard = (ClipboardManager) getBaseActivity().getSystemService(Context.CLIPBOARD_SERVICE);
	    	
	    	if (clipboard != null)
	    	{
				ClipData clip = clipboard.getPrimaryClip();
				
				if (clip != null)
				{
					ClipData.Item item = clip.getItemAt(0);
			
					if (item != null && item.getText().length() < 30)
					{
						String s = item.getText().toString().replace(" ", "");
				    
				    	if (s != null && s.matches("([0-9\\*#\\+]+)"))						
				    	{
							return s;
				    	}
					}
				}
	    	}
    	}
    	catch (Throwable t)
    	{
    	}
		
		return null;
    }	
    
	/**
	 * These empty methods, down to OptionsItemSelected, are hooks. Calling one on a subclass that
	 * doesn't override it has no effect.
	 */
	public void setVisibility(boolean a_bShow)
	{
		//to be implemented by derived class	
	}
	    
	public void setActivceCall(Intent a_intent)
	{
		//to be implemented by derived class		
	}	
	
	public void setFilter(Intent a_intent)
	{
		//to be implemented by derived class		
	}		
	
	public void setLastTabItem(int a_iLastItem)
	{
		//to be implemented by derived class		
	}	
	
	public void CreateOptionsMenu(Menu a_menu, MenuInflater a_inflater)
	{
		//to be implemented by derived class		
	}	
	
	public void OptionsItemSelected(MenuItem a_item)
	{
		//to be implemented by derived class		
	}	

	/**
	 * It does nothing beyond logging an error, so a subclass used as a pane must override it;
	 * showMainPane below works the same way.
	 */
	public void hideMainPane()
	{
        logging.Logger.error("FRAGMENT", "[" + getClass().getName() + "] hideMainPane is beeing called, however it is not implemented");
	}
	
    /**
     * Taken from the application object, so it is null when the fragment has no activity.
     */
    protected String getPackageName()
    {
        Context ctx =this.getApp();

        if (ctx != null)
        {
            return ctx.getPackageName();
        }

        return null;
    }	
	
	public void showMainPane()
	{
        logging.Logger.error("FRAGMENT", "[" + getClass().getName() + "] showMainPane is beeing called, however it is not implemented");
	}

	/**
	 * Compares each item with equals() and keeps the last match. For items ["A","B","A"] and "A"
	 * it returns 2. It returns 0 both when nothing matches and when the only match is at position
	 * 0.
	 */
	protected int getSpinnerItemIndex(Spinner a_spinner, String a_sValue)
	{
		int index = 0;

		for (int i = 0; i < a_spinner.getCount(); i++)
		{
			if (a_spinner.getItemAtPosition(i).equals(a_sValue))
			{
				index = i;
			}
		}

		return index;
	}	
	
	/**
	 * Opens this app's details screen through a "package:" URI. If no activity handles that
	 * screen, it opens the general application settings list instead.
	 */
	protected void openAppInfoPage()
	{
		try 
        { 
        	Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    	    
        	intent.setData(Uri.parse("package:" + getPackageName()));		    
        	startActivity(intent); 
        } 
        catch ( ActivityNotFoundException e )
        {
        	startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }		
	}
	
    /**
     * Shows a cancelable dialog whose log-in button builds a LoginFragment through the factory and
     * puts it into the main pane with a back stack entry. Both buttons dismiss the dialog.
     */
    protected void showLoginPopup()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getBaseActivity(), R.style.AlertDialogCustom);

        alertDialogBuilder.setTitle(getBaseResources().getString(R.string.AppUserControl_PermissionDialogTitle));
        alertDialogBuilder.setMessage(getBaseResources().getString(R.string.AppUserControl_NotLoggedOn));
        alertDialogBuilder.setCancelable(true);

        alertDialogBuilder.setPositiveButton(getBaseResources().getString(R.string.LayoutSettings_ButtonTextLogIn), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                LoginFragment loginFragment = (LoginFragment) getFragmentById(R.layout.fragment_login);
                BaseFragment.this.replaceMainFragment(loginFragment);

                dialog.cancel();
            }
        });          

        alertDialogBuilder.setNegativeButton(getBaseResources().getString(R.string.LayoutSettings_ButtonTextBack), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                dialog.cancel();
            }
        });             

        alertDialogBuilder.show();
    }	
	
    /**
     * Uses the top of the window's visible frame only to decide whether a status bar is showing.
     * When it is above zero, the height comes from the platform's status_bar_height dimension. It
     * returns 0 when the frame top is 0 or that resource is not found.
     */
    protected int getStatusBarHeight()
    { 
       Rect rectangle = new Rect();
       Window window = getBaseActivity().getWindow();
       
       window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
       
       int statusBarHeight = rectangle.top;
       
       if (statusBarHeight > 0)
       { 
           int ret = getResources().getIdentifier("status_bar_height", "dimen", "android");
                         
           if (ret > 0)
           {
               return getResources().getDimensionPixelSize(ret);
           }	  
       }

       return 0;
    }
	
    /**
     * Chooses the landscape or the portrait navigation_bar_height dimension from the current
     * orientation. It returns that size in pixels, or 0 when the platform has no such resource. It
     * does not check whether a navigation bar is actually shown.
     */
    protected int getNavigationBarHeight()
    {
		int resourceId = 0;
		int rid = getBaseActivity().getResources().getConfiguration().orientation; 
		
		if (rid == Configuration.ORIENTATION_LANDSCAPE)
		{
			resourceId = getResources().getIdentifier("navigation_bar_height_landscape", "dimen", "android");
		}
		else
		{
			resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");			
		}		

		if (resourceId > 0)
			return getResources().getDimensionPixelSize(resourceId);
		
		return 0;
    }	
	
    /**
     * Hides the soft keyboard for this fragment's window, but only once a view exists, because the
     * window token comes from that view.
     */
    public void refreshPage(boolean wasVisible) 
    {
    	if (getView() != null)
    	{
    		InputMethodManager imm = (InputMethodManager) this.getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	
    		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    	}
    }
	
}
