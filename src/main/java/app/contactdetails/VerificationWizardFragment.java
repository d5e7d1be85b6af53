/*
 * Runs a phone number verification wizard whose steps are child fragments, each replacing the last
 * inside the verification_wizard container and pushed on the child back stack. The
 * verificationState field names the current step: every show method sets it, the instance-state
 * bundle saves and restores it, and onViewCreated uses it to open the first step when the back
 * stack is empty. Steps share the phone number, prefix, type and method through this fragment's
 * accessors, while addPhoneNumber and cleanUpVerifiedNumbers write number lists to the account
 * listener under the CLock lock. The host context must implement OnDetailChangeListener.
 */
package app.contactdetails;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.common.AccountView;
import app.verification.AddCallerIdEnterInfoFragment;
import app.verification.AutoVerifyCallerIdFragment;
import app.verification.CallerIdFragment;
import app.verification.EnterCodeFragment;

import solredor.Frynga.R;
import solredor.MobileVoip.enums.VerificationState;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.ActivityBroadcastSubscription;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

import logging.DebugLog;
import logging.Logger;

public class VerificationWizardFragment extends BaseFragment
{
    /**
     * Type of the number being added; saved and restored with the instance state, and stored next
     * to the new number by addPhoneNumber.
     */
    private UserAccount.PhoneNumberType phoneNumberType = UserAccount.PhoneNumberType.Unspecified;
    /**
     * Number the wizard is working on. It is null until a step sets it or a saved bundle holds it,
     * and updateVerifiedNumber may replace it with the full stored form of a matching number.
     */
    private String phoneNumber = null;
    /**
     * Dialing prefix set together with the number. It starts empty, so if no prefix was set,
     * updateVerifiedNumber compares whole stored numbers. Unlike the fields around it, it is not
     * saved with the instance state.
     */
    private String phonePrefix = "";

    /**
     * Verification method chosen for the number; saved and restored with the instance state, and
     * Unspecified when neither bundle holds it.
     */
    private AccountView.Verification.VerificationMethod verificationType = AccountView.Verification.VerificationMethod.Unspecified;

    /**
     * Number named in the latest verification or validation broadcast. onBackPressed uses it to
     * cancel a pending auto-verify request. It is not saved, so after recreation it is null until
     * the next broadcast arrives.
     */
    private String autoVerifyNumber = null;
    /**
     * Current wizard step. If it stays unknown, because nothing set or restored it, onViewCreated
     * opens no step at all.
     */
    private VerificationState verificationState = VerificationState.unknown;
    /**
     * Null until onCreateView runs; showAutoVerifyStep and showAddCallerIdStep do nothing while it
     * is null.
     */
    private FrameLayout wizardContainer;

    /**
     * Only sets the inherited title; the step to open is read later from the arguments or the
     * saved state in onCreate.
     */
    public VerificationWizardFragment()
    {
        mTitle = "Verification";
    }

    public void setVerificationType(AccountView.Verification.VerificationMethod newValue)
    {
        this.verificationType = newValue;
    }



    /**
     * Updates the selected phone number from the given phone number info.
     */
    public void updateVerifiedNumber( UserAccount.PhoneNumberInfo phoneNumberInfo )
    {
        // getFragments() returns the child fragments currently added. Only the CallerIdFragment among them
        // is told about the updated number.
        List<Fragment> fragments = getChildFragmentManager().getFragments();

        CallerIdFragment callerId = null;
        // We are only using the VerificationWizardDetailFragment for selecting or adding new phone number
        if (fragments != null)
        {
            for (Fragment detailFragment : fragments)
            {
                if (detailFragment instanceof CallerIdFragment)
                {
                    callerId = (CallerIdFragment) detailFragment;
                    break;
                }
            }
        }

        // If no CallerIdFragment is currently added, phoneNumber is left unchanged.
        if (callerId != null)
        {
            // Each stored number is cut by the prefix length and matches when it starts with the
            // prefix and the rest occurs in phoneNumber, which must already be set. Example:
            // prefix "+1", phoneNumber "5550100", stored "+15550100". Cutting 2 characters gives
            // "5550100", which matches, so phoneNumber becomes "+15550100" and the step shows it.
            // Only the first match is used.
            for( UserAccount.PhoneVerifyInfo item : phoneNumberInfo.phoneVerifyInfoList )
            {
                int len = phonePrefix.length();
                String phone = item.phoneInfo.phoneNr.substring(len);

                if( item.phoneInfo.phoneNr.startsWith(phonePrefix) && phoneNumber.contains(phone) )
                {
                    phoneNumber = item.phoneInfo.phoneNr;
                    callerId.setPhoneNumber(phoneNumber);
                    break;
                }
            }
        }
    }

    /**
     *  This will show the auto verify
     */
    public void showAutoVerify()
    {
        // Opens the step in its normal form; the fallback form of showAutoVerifyStep steps back
        // instead of opening anything.
        showAutoVerifyStep(false);
    }

    public void showAutoVerifyStep(boolean fallback)
    {
        // A fallback request opens no step. It runs the same back handling as the back key, which
        // for an active auto-verify step cancels the pending request and pops one entry.
        if(fallback)
        {
            // execute the back pressed
            onBackPressed();
            return;
        }

        if( wizardContainer != null )
        {
            AutoVerifyCallerIdFragment autoVerifyCallerId = new AutoVerifyCallerIdFragment();
            setVerificationState(VerificationState.verificationAutoVerify);

            // The number comes from the last broadcast and is null if none has arrived yet.
            autoVerifyCallerId.setAutoVerifyNumber(autoVerifyNumber);

            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The back-stack entry is what onBackPressed counts and pops to return to the previous
            // step.
            transaction.replace(R.id.verification_wizard, autoVerifyCallerId, AutoVerifyCallerIdFragment.class.getName());
            transaction.addToBackStack(autoVerifyCallerId.getTag());
            transaction.commit();
        }
    }

    public void showEnterCode()
    {
        Fragment newFragment = new EnterCodeFragment();
        // Each show method follows the same order: record the step in verificationState, replace
        // the container's content, push a back-stack entry, then commit.
        setVerificationState(VerificationState.verificationEnterCode);

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.verification_wizard, newFragment, EnterCodeFragment.class.getName());
        transaction.addToBackStack(newFragment.getTag());
        transaction.commit();

    }

    /**
     *  This will show the selecting method
     */
    public void showSelectMethod()
    {
        // The CallerIdFragment opened here is the one that updateVerifiedNumber searches for and
        // sends the matched number to.
        Fragment selectionFragment = new CallerIdFragment();
        setVerificationState(VerificationState.verificationSelectMethod);

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.verification_wizard, selectionFragment, CallerIdFragment.class.getName());
        transaction.addToBackStack(selectionFragment.getTag());
        transaction.commit();
    }

    /**
     * This is the access to the reply interface back to the Detail Activity
     */
    @Override
    public void onAttach( Context context )
    {
        super.onAttach( context );

        // A host that does not implement the interface fails at attach time with a
        // ClassCastException, so onResume and onDestroy can rely on the listener being set.
        if ( context instanceof OnDetailChangeListener )
        {
            m_onDetailChangeListener = (OnDetailChangeListener) context;
        }
        else
        {
            throw new ClassCastException( context.toString() + " must implement " + getClass().getName()
                + ".OnDetailChangeListener" );
        }
    }

    @Override
    public boolean onBackPressed()
    {
        // Stays false unless a step was popped, which leaves the back action to the caller. An
        // exception anywhere below is logged and also yields false.
        Boolean bHandled = false;

        try
        {
            FragmentManager fragmentManager = getChildFragmentManager();
                        int count = fragmentManager.getBackStackEntryCount();

            // With an empty child back stack, nothing is cancelled, cleaned up or popped.
            if( count > 0 )
            {
                List<Fragment> fragments = fragmentManager.getFragments();

                Fragment activeFragment = null;
                // the last non-null fragment is the active one
                if (fragments != null)
                {
                    for( Fragment fragment : fragments )
                    {
                        if( fragment != null )
                        {
                            activeFragment = fragment;
                        }
                    }
                }

                // Leaving the auto-verify step cancels the request for autoVerifyNumber while the
                // CLock lock is held. The toast is shown even when no number was recorded. Leaving
                // any of the other three steps instead rewrites the account's number list through
                // cleanUpVerifiedNumbers.
                if( activeFragment != null && activeFragment instanceof AutoVerifyCallerIdFragment )
                {
                    // we could back from auto verification
                    if( autoVerifyNumber != null )
                    {
                        Logger.debug( "VerificationWIZ", ">>>> Cancel the Auto Verify Request." );
                        CLock.getInstance().myLock();
                        try
                        {
                            getApp().userAccountListener.requestCancelAutoVerification( autoVerifyNumber );
                        }
                        finally
                        {
                            CLock.getInstance().myUnlock();
                        }
                    }

                    getApp().userAccountListener.showToast( MobileApplication.instance.getResources().getString(
                        R.string.LayoutCurphone_CancelAutoVerifyInfo ), Toast.LENGTH_SHORT, Gravity.CENTER );
                }
                else if( activeFragment != null && (activeFragment instanceof CallerIdFragment || activeFragment instanceof AddCallerIdEnterInfoFragment || activeFragment instanceof EnterCodeFragment) )
                {
                    // we could back from the initial and the rest we do not show
                    this.cleanUpVerifiedNumbers();
                }

                // The cancel or clean-up above runs even when only one entry is on the stack, but
                // that last entry is not popped here. Example: with a count of 1 the method
                // returns false, and with a count of 3 it pops to 2 and returns true.
                if( count > 1 )
                {
                    getChildFragmentManager().popBackStack();
                    bHandled = true;
                }
            }
        }
        catch( Exception ex )
        {
            Logger.error( "VERIFY", "onBackPressed() Failed -> error: " + ex.getMessage() );
        }

        return bHandled;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Saved state takes precedence over the fragment arguments, so a recreated wizard resumes
        // its own step instead of the one it was first opened with. Both bundles are read with the
        // keys that onSaveInstanceState writes.
        Bundle restored = savedInstanceState != null ? savedInstanceState : getArguments();

        if( restored != null )
        {
            // Missing keys fall back to unknown and Unspecified, and a missing phone number leaves
            // phoneNumber null.
            verificationState = VerificationState.valueOf(restored.getInt(
                    "MobibleVoipApplication_Broadcast_Verification_Value_State",
                    VerificationState.unknown.getValue()
                    ));

            phoneNumber = restored.getString( "MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber" );
            phoneNumberType = UserAccount.PhoneNumberType.parse(restored.getInt(
                    "MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype",
                    UserAccount.PhoneNumberType.Unspecified.getId()
                    ));

            verificationType = AccountView.Verification.VerificationMethod.fromValue(restored.getInt(
                    "MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype",
                    AccountView.Verification.VerificationMethod.Unspecified.getValue()
                    ));
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate(getLayoutIds(), container, false);

        // Kept so that the step methods can tell whether the view exists; the steps themselves are
        // placed by id through the child fragment manager.
        wizardContainer = (FrameLayout) view.findViewById( R.id.verification_wizard );

        return view;
    }

    @Override
    public void onDestroy()
    {
        // Tells the host that this detail is going away while the listener is still set; onDetach,
        // which clears it, runs after onDestroy.
        m_onDetailChangeListener.onDetailChanged( false, this );

        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        m_onDetailChangeListener = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Tells the host that this detail is showing, on every resume and not only the first.
        m_onDetailChangeListener.onDetailChanged( true, this );
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        // Writes the four fields that onCreate reads back, under the same keys; autoVerifyNumber
        // and phonePrefix are not among them.
        outState.putInt( "MobibleVoipApplication_Broadcast_Verification_Value_State", verificationState.getValue() );

        outState.putString( "MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", phoneNumber );
        outState.putInt( "MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", phoneNumberType.getId() );

        outState.putInt( "MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", verificationType.getValue() );

        super.onSaveInstanceState( outState );
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        FragmentManager fragMangager = getChildFragmentManager();

        // The child back stack is restored with the fragment, so a non-empty stack means the steps
        // are already back, and opening another would stack a duplicate.
        int count = fragMangager.getBackStackEntryCount();
        // nothing on top it is the first time we need to create the view
        if( count < 1 )
        {
            // A state not listed here, such as unknown, opens no step.
            switch( verificationState )
            {
                case addCallerId:
                    showAddCallerId();
                    break;

                case verificationSelectMethod:
                    showSelectMethod();
                    break;

                case verificationEnterCode:
                    showEnterCode();
                    break;

                // For auto-verify, no step is opened here. The request goes to the account
                // listener while CLock is held, and finally releases the lock even if the call
                // throws. The step itself appears when a VERIFICATION_REQUEST_UPDATE broadcast
                // with the AutoVerify method reaches the receiver below.
                case verificationAutoVerify:

                    CLock.getInstance().myLock();

                    try
                    {
                        getApp().userAccountListener.requestAutoVerification();
                    }
                    finally
                    {
                        CLock.getInstance().myUnlock();
                    }
                    break;
            }
        }
    }

    /**
     *  This will show the add caller id to the users
     */
    public void showAddCallerId()
    {
        // Opens the step in its normal form; the fallback form passes true to the step's
        // setInitialState.
        showAddCallerIdStep(false);
    }

    public void showAddCallerIdStep(boolean fallback)
    {
        if( wizardContainer != null )
        {
            AddCallerIdEnterInfoFragment enterInfoFragment = new AddCallerIdEnterInfoFragment();
            setVerificationState(VerificationState.addCallerId);
            // Unlike showAutoVerifyStep, fallback here does not step back; it is handed to the new
            // step as its initial state.
            enterInfoFragment.setInitialState(fallback);

            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.verification_wizard, enterInfoFragment, AddCallerIdEnterInfoFragment.class.getName());
            transaction.addToBackStack( enterInfoFragment.getTag());

            transaction.commit();
        }
    }

    @Override
    protected void registerBroadcastReceivers( BroadcastSubscription broadcastReceivers )
    {
        // check for verification request
        broadcastReceivers.subscribe( "solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE", new ActivityBroadcastSubscription.BroadcastListener()
        {
            @Override
            public void receive( Intent theIntent )
            {
                // Recorded whatever the method is, so that a later back press from the auto-verify
                // step cancels the request for this number.
                autoVerifyNumber = theIntent.getStringExtra( "MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber" );
                int method = theIntent.getIntExtra( "MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", -1 );
                int resultCode = theIntent.getIntExtra( "solredor.MobileVoip.Value.VERIFICATION_RESULT_CODE", -1 );

                // Only the AutoVerify method moves the wizard; for any other method, the broadcast
                // changes nothing but autoVerifyNumber.
                if( method == AccountView.Verification.VerificationMethod.AutoVerify.getValue() )
                {
                    // handle message for custom ui
                    showAutoVerify();
                }
            }
        } );

        broadcastReceivers.subscribe( "solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE", new ActivityBroadcastSubscription.BroadcastListener()
        {
            @Override
            public void receive( Intent theIntent )
            {
                // Validation updates only refresh autoVerifyNumber, and the current step stays as
                // it is.
                autoVerifyNumber = theIntent.getStringExtra( "MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber" );
                int method = theIntent.getIntExtra( "MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", -1 );
            }
        });

        super.registerBroadcastReceivers( broadcastReceivers );
    }

    /**
     *  Adds the current phone number to the account's phone number list
     */
    public void addPhoneNumber()
    {
        // The lock covers both reading the current list and writing the new one, and finally
        // releases it even if a call throws.
        CLock.getInstance().myLock();

        DebugLog.start();

        try
        {
            UserAccount.PhoneNumberInfo m_phoneNumberInfo = getApp().userAccountListener.getPhoneNumberInfo();

            int size = m_phoneNumberInfo.phoneVerifyInfoList.size();
            // One slot more than the current list: existing entries are copied in order and the
            // new number goes last. With 2 stored numbers the array has 3 entries, index 2 being
            // new; with none it holds just the new entry, so the log's phoneInfoList[0] always
            // exists. Only each entry's phoneInfo is copied, not its verified flag.
            UserAccount.PhoneInfo[] phoneInfoList = new UserAccount.PhoneInfo[ size + 1 ];

            for( int i = 0; i <= size; ++i )
            {
                if( i == size )
                {
                    phoneInfoList[ i ] = new UserAccount.PhoneInfo( phoneNumberType, phoneNumber );
                }
                else
                {
                    phoneInfoList[ i ] = m_phoneNumberInfo.phoneVerifyInfoList.get( i ).phoneInfo;
                }
            }

            Logger.debug( "PHONENUMBERS",
                "[VerificationWizardDetailFragment::addPhoneNumber] call -> getApp().mUserControl.SetPhoneNumbers()[" + phoneInfoList.length + "], number[0]: "
                    + phoneInfoList[ 0 ].phoneNr );

            getApp().userAccountListener.setPhoneNumbers( phoneInfoList, false );

        }
        finally
        {
            DebugLog.stop();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     *  Hands the verified numbers, except the current one, to the account
     */
    public void cleanUpVerifiedNumbers()
    {
        Logger.debug( "VerificationWIZ", "[cleanUpVerifiedNumbers] m_sPhoneNumber: " + phoneNumber + ", m_sAutoVerifyNumber: " + autoVerifyNumber );

        // A null or empty current number skips the whole clean-up, so the account list is not
        // rewritten.
        if( phoneNumber != null && !phoneNumber.isEmpty() )
        {
            CLock.getInstance().myLock();

            // collect the verified numbers other than the current one
            UserAccount.PhoneNumberInfo m_phoneNumberInfo = getApp().userAccountListener.getPhoneNumberInfo();

            List<UserAccount.PhoneInfo> validatedList = new ArrayList<UserAccount.PhoneInfo>();

            for ( UserAccount.PhoneVerifyInfo nrItem : m_phoneNumberInfo.phoneVerifyInfoList )
            {
                // Example: stored A verified, B unverified, C verified, with phoneNumber C, gives
                // [A]. C is dropped as the current number and B because it is unverified. The
                // comparison is exact, so a stored number written differently from phoneNumber is
                // kept.
                if( nrItem.phoneInfo.phoneNr.compareTo( phoneNumber ) != 0 && nrItem.verified )
                    validatedList.add( nrItem.phoneInfo );
            }

            // The result goes through the one-argument setPhoneNumbers, unlike the two-argument
            // call in addPhoneNumber; an empty result is sent as a zero-length array.
            getApp().userAccountListener.setPhoneNumbers( validatedList.toArray(new UserAccount.PhoneInfo[0]) );
            CLock.getInstance().myUnlock();
        }
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public UserAccount.PhoneNumberType getPhoneNumberType()
    {
        return phoneNumberType;
    }

    public AccountView.Verification.VerificationMethod getVerificationType()
    {
        return verificationType;
    }

    /**
     * Sets both values together because updateVerifiedNumber uses the prefix to cut and match
     * stored numbers against this number.
     */
    public void setPhoneNumberAndPrefix(String phoneNr, String pref)
    {
        phoneNumber = phoneNr;
        phonePrefix = pref;
    }

    public void setPhoneNumberType( UserAccount.PhoneNumberType newValue )
    {
        phoneNumberType = newValue;
    }

    /**
     *  This will set the verification state
     */
    public void setVerificationState( VerificationState newValue )
    {
        // Only records the step. Opening it is left to the show methods, which call this
        // themselves before committing.
        verificationState = newValue;
    }

    /**
     * Static, so the layout id is available without an instance; onCreateView inflates it.
     */
    public static int getLayoutIds()
    {
        return R.layout.detail_fragment_verification_wizard;
    }

}
