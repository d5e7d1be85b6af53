package app.history.ui;

import GarleLin.UserAccount.IUserAccount;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.common.CallManager;

import solredor.Frynga.R;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import logging.Logger;

/**
 * The dialer: a number field with a keypad and a call button. A call goes through CallManager as
 * a VoIP call; without the microphone permission the number waits until the permission is
 * granted.
 */
public class CallFragment extends BaseFragment {

    /**
     * The dialer on screen, if any, so that user state changes reach it.
     */
    private static CallFragment visibleInstance = null;

    private TextView userStateView;
    private EditText numberField;
    /**
     * The number that waited for the microphone permission. placeCall sets it, and
     * resumePendingCall clears it before placing the call again. A newer request replaces an older
     * one.
     */
    private String pendingNumber = null;

    public CallFragment() {
        super();
        mTitle = "Dialer";
        m_eBodyFragmentType = BodyFragmentType.Dialer;
    }

    public static int getLayoutIds() {
        return R.layout.detail_fragment_dialer;
    }

    /**
     * Called by AppUserControl when the user logs on or off; the dialer on screen shows the new
     * state.
     */
    public static void onUserStateChanged(MainActivity activity, final IUserAccount.UserState userState, IUserAccount.UserState previousState) {
        Logger.debug("DIALER", "[CallFragment] onUserStateChanged: " + previousState + " -> " + userState);
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This runs on the UI thread, the same thread on which onResume and onPause set
                // and clear visibleInstance. The dialer seen here is therefore the one on screen
                // right now. With none on screen the change is dropped, and onResume reads the
                // current state afresh.
                CallFragment dialer = visibleInstance;
                if (dialer != null) {
                    dialer.showUserState(userState);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);

        userStateView = (TextView) view.findViewById(R.id.dialer_user_state);
        numberField = (EditText) view.findViewById(R.id.dialer_number);

        bindKeys(view.findViewById(R.id.calls_keypad));

        View deleteButton = view.findViewById(R.id.dialer_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the last character only. An empty field is left as it is.
                int length = numberField.length();
                if (length > 0) {
                    numberField.getText().delete(length - 1, length);
                }
            }
        });
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press clears the whole number.
                numberField.setText("");
                return true;
            }
        });

        view.findViewById(R.id.dialer_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are dropped, so a blank field places no call.
                placeCall(numberField.getText().toString().trim());
            }
        });

        return view;
    }

    /**
     * Walks the keypad's view tree at any depth. Every Button appends its own label, so the keys
     * and what they type come from the layout alone.
     */
    private void bindKeys(View view) {
        if (view instanceof Button) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View key) {
                    numberField.append(((Button) key).getText());
                }
            });
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                bindKeys(group.getChildAt(i));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the state is shown, so changes that arrive from now on reach this dialer.
        // Changes made while it was paused were dropped, hence the fresh read.
        visibleInstance = this;
        showUserState(getApp().userAccountListener.getUserState());
    }

    @Override
    public void onPause() {
        // Cleared only if it is still this instance, so a dialer resumed before this one paused
        // stays registered.
        if (visibleInstance == this) {
            visibleInstance = null;
        }
        super.onPause();
    }

    private void showUserState(IUserAccount.UserState userState) {
        // The view is null before onCreateView has run. A null state leaves the text unchanged.
        if (userStateView != null && userState != null) {
            userStateView.setText(userState.toUserFriendlyString());
        }
    }

    /**
     * Places a VoIP call to the number. Without the microphone permission it is asked for, and
     * resumePendingCall places the call once it is granted.
     */
    private void placeCall(String number) {
        BaseActivity activity = getBaseActivity();
        if (activity == null || number.isEmpty()) {
            return;
        }
        // Before Android M the permission is granted at install time, so it is checked only from M
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            Logger.debug("PERMISSION", "[" + getClass().getName() + "] placeCall() -> requesting RECORD_AUDIO");
            pendingNumber = number;
            // The activity is pointed at this fragment before asking, so the outcome of the
            // request can find this dialer.
            activity.currentFragment = this;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
            return;
        }
        CallManager.getInstance().launchCall("Dialer", R.id.fab_voip_type, number, "", activity);
    }

    /**
     * Places the call that waited for a permission.
     */
    public void resumePendingCall() {
        if (pendingNumber != null) {
            // Cleared before placeCall: if the permission is still denied, placeCall stores the
            // number again, and clearing afterwards would erase it.
            String number = pendingNumber;
            pendingNumber = null;
            placeCall(number);
        }
    }

    /**
     * Reads the call log again, once the call log permission is granted.
     */
    public void loadCallLog() {
        if (getApp() != null) {
            getApp().dialerModule.RefreshCallLog();
        }
    }
}
