package app.contactdetails;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.callerid.RegistrationFragment;
import app.common.AccountView;
import app.common.AppUserControl;

import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import shared.MobileVoip.ActivityBroadcastSubscription;
import shared.MobileVoip.BroadcastSubscription;

import logging.Logger;

/**
 * Log-on screen: user name and password of the VoIP account, the links for a forgotten password
 * or user name, and a link to create a new account. It closes itself once the user is logged on.
 */
public class LoginFragment extends BaseFragment
{
    /**
     * Shown in the password field for a stored password, as the SIP log-on does; left unchanged it
     * means "log on with the stored account".
     */
    private static final String STORED_PASSWORD = "     ";

    private EditText userNameField;
    private EditText passwordField;
    private TextView statusText;

    public LoginFragment()
    {
        // Only a placeholder: resources cannot be read in the constructor, so onCreateView
        // replaces it with the localized text.
        mTitle = "Log In";
    }

    public static int getLayoutIds()
    {
        return R.layout.fragment_login;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(getLayoutIds(), container, false);

        // Swallow clicks on the fragment background
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });

        mTitle = getResources().getString(R.string.LayoutSettings_ButtonTextLogIn);

        userNameField = view.findViewById(R.id.login_user_name);
        passwordField = view.findViewById(R.id.login_password);
        statusText = view.findViewById(R.id.login_status);

        IUserAccount.UserAccountInfo info = getApp().userAccountListener.getAccountInfo();
        // Only the user name is shown. The real password never goes into the field; the
        // placeholder appears only when a password is stored.
        if (info != null && info.sUserName != null)
        {
            userNameField.setText(info.sUserName);
            if (info.sPassword != null && !info.sPassword.isEmpty())
            {
                passwordField.setText(STORED_PASSWORD);
            }
        }

        Button logOnButton = view.findViewById(R.id.login_button);
        logOnButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                logOn();
            }
        });

        // The forgot links cast the host to MainActivity, so this screen must be shown in one.
        view.findViewById(R.id.login_forgot_password).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity) getBaseActivity()).openForgotPassword();
            }
        });

        view.findViewById(R.id.login_forgot_username).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MainActivity) getBaseActivity()).openForgotUsername();
            }
        });

        view.findViewById(R.id.login_create_account).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Registration opens only when the account control allows creating a user;
                // otherwise the tap does nothing.
                if (getApp().userAccountListener.canPerformAction(AccountView.AccountAction.CreateUser))
                {
                    getBaseActivity().showFragment(RegistrationFragment.class, null, null, "Register", null);
                }
            }
        });

        return view;
    }

    /**
     * A changed password is stored with the user name first; the engine then logs on with the
     * stored account.
     */
    private void logOn()
    {
        AppUserControl userControl = getApp().userAccountListener;

        // When log-on is not allowed the tap does nothing, and an earlier error stays shown.
        if (!userControl.canPerformAction(AccountView.AccountAction.LogIn))
        {
            return;
        }

        // The user name is trimmed, but the password is taken as typed, since spaces can be part
        // of it. A typed password of exactly five spaces counts as the placeholder.
        String userName = userNameField.getText().toString().trim();
        String password = passwordField.getText().toString();

        // Clears an earlier error before this attempt.
        statusText.setText("");

        // The storing and the sign-in run under CLock's lock, which is released in finally even
        // when one of them throws.
        CLock.getInstance().myLock();
        try
        {
            // The unchanged placeholder skips storing and signs in with the stored password.
            // startSignIn still gets the user name as typed.
            if (password.compareTo(STORED_PASSWORD) == 0 || userControl.setSipUserAccount(userName, password, null, null, -1, null, -1))
            {
                // A nonzero result means the sign-in did not start. On success nothing is shown
                // here; the screen closes on the LoggedOn broadcast.
                if (userControl.startSignIn(userName) != 0)
                {
                    statusText.setText(getResources().getString(R.string.login_failed));
                }
            }
            else
            {
                statusText.setText(getResources().getString(R.string.login_failed));
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The action bar hides its log-in icon while this screen shows (MainActivity.updateBalanceMenu);
     * once it closes the menu is built again so the icon comes back.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        getBaseActivity().invalidateOptionsMenu();
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription)
    {
        subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new ActivityBroadcastSubscription.BroadcastListener()
        {
            @Override
            public void receive(Intent intent)
            {
                // Only LoggedOn and the two failure states are acted on. Any other state,
                // including a missing extra, leaves the screen as it is.
                IUserAccount.UserState state = IUserAccount.UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1));
                Logger.debug("LOGIN", "[LoginFragment] user state: " + state);

                if (state == IUserAccount.UserState.LoggedOn)
                {
                    // Closes this screen by its own tag once the user is logged on.
                    getBaseActivity().popFragmentsByName(getFragmentTag());
                }
                else if (state == IUserAccount.UserState.LoggedOnFailed || state == IUserAccount.UserState.NoInternet)
                {
                    String header = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER");
                    String error = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING");
                    // Either text may be missing. The header goes on its own line above the error,
                    // and with neither the status is cleared.
                    statusText.setText((header != null ? header + "\n" : "") + (error != null ? error : ""));
                }
            }
        });

        super.registerBroadcastReceivers(subscription);
    }
}
