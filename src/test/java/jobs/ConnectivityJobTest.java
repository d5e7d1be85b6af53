package jobs;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import GarleLin.UserAccount.IUserAccount;
import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Connectivity watch: a log-on that found no internet is shown as such; when the Wi-Fi
 * comes back (outside a call) the app asks the engine to reconnect and the user is logged on
 * without doing anything.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityJobTest {

    @Test
    public void networkBackLogsOnAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // A new process: no call of an earlier test in this JVM is going on.
        BaseActivity.setActive(false);
        // The system's sticky state, which the app's connectivity watch receives when it starts.
        app.sendStickyBroadcast(wifi(true));
        MainActivity main = AppHost.startMain();
        AppHost.register("alice", "secret1");
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        AppHost.idle(1000);

        // Sticky, so the receiver gets it whether or not it is registered yet. The active network
        // is already set to disconnected before the log-in tap.
        app.sendStickyBroadcast(wifi(false));
        main.findViewById(R.id.login_button).performClick();
        AppHost.idle(1000);
        // A log-on without a network ends in NoInternet and does not stay pending.
        assertEquals(IUserAccount.UserState.NoInternet, AppHost.app().userAccountListener.getUserState());
        assertTrue(AppHost.screenText(main).contains("There is no internet connection."));

        // The user does nothing after this, so the log-on that follows comes from the app reacting
        // to the network.
        app.sendStickyBroadcast(wifi(true));
        AppHost.idle(1000);
        String screen = AppHost.screenText(main);
        assertEquals(IUserAccount.UserState.LoggedOn, AppHost.app().userAccountListener.getUserState());
        // The balance only shows once the user is logged on.
        assertTrue(screen, screen.contains("€ 1.00"));
        assertFalse(screen, screen.contains("There is no internet connection."));
    }

    /** Sets the Wi-Fi connected or not and gives the broadcast the system sends for it. */
    private static Intent wifi(boolean connected) {
        NetworkInfo.DetailedState state = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // The shadow's factory takes no type name, so it is set by reflection.
        ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set first, so a receiver that asks ConnectivityManager sees the
        // same state as the extras.
        shadowOf(manager).setActiveNetworkInfo(info);
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
    }
}
