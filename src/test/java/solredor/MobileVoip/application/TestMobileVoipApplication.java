package solredor.MobileVoip.application;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The host's part that Robolectric does not play: on a device the content provider that
 * lifecycle-process declares in its manifest starts ProcessLifecycleOwner before
 * Application.onCreate. Robolectric picks this class up by its name (Test + the manifest's
 * application class). A device starts that provider once per process; here every test has a new
 * application in the same class loader, so lifecycle's once-only dispatcher flag is cleared first
 * (else from the second test on no activity gets its ReportFragment and ProcessLifecycleOwner
 * fails on the activity's creation).
 */
public class TestMobileVoipApplication extends MobileVoipApplication {

    @Override
    public void onCreate() {
        try {
            // Reflection on lifecycle's private static flag. This must happen before
            // super.onCreate, whose start-up reaches the dispatcher.
            Field initialized = Class.forName("androidx.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized");
            initialized.setAccessible(true);
            ((AtomicBoolean) initialized.get(null)).set(false);
        } catch (ReflectiveOperationException e) {
            // Failing here names the cause at once, instead of a later failure on an activity's
            // creation.
            throw new IllegalStateException(e);
        }
        // The provider is set up before super.onCreate, the same order a device uses.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        super.onCreate();
    }
}
