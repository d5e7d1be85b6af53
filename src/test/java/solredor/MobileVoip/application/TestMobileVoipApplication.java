package solredor.MobileVoip.application;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.robolectric.Robolectric;

/**
 * The host's part that Robolectric does not play: on a device the content provider that
 * lifecycle-process declares in its manifest starts ProcessLifecycleOwner before
 * Application.onCreate. Robolectric picks this class up by its name (Test + the manifest's
 * application class).
 */
public class TestMobileVoipApplication extends MobileVoipApplication {

    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        super.onCreate();
    }
}
