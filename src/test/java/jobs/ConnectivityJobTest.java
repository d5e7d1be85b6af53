package jobs;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityJobTest {

    @Test
    public void explore() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        System.out.println("=== default active " + cm.getActiveNetworkInfo());
        NetworkInfo down = wifi(NetworkInfo.DetailedState.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(down);
        MainActivity main = AppHost.startMain();
        AppHost.register("alice", "secret1");
        AppHost.idle(2000);
        System.out.println("=== STATE " + AppHost.app().userAccountListener.getUserState());
        System.out.println("=== SCREEN\n" + AppHost.screenText(main));
        NetworkInfo up = wifi(NetworkInfo.DetailedState.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(up);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        change.putExtra("networkType", ConnectivityManager.TYPE_WIFI);
        change.putExtra("networkInfo", up);
        app.sendBroadcast(change);
        AppHost.idle(2000);
        System.out.println("=== STATE " + AppHost.app().userAccountListener.getUserState());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("noConnectivity", true));
        AppHost.idle(500);
        app.sendBroadcast(change);
        AppHost.idle(2000);
        System.out.println("=== STATE " + AppHost.app().userAccountListener.getUserState());
        System.out.println("=== SCREEN\n" + AppHost.screenText(main));
    }

    private static NetworkInfo wifi(NetworkInfo.DetailedState state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        org.robolectric.util.ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        return info;
    }
}
