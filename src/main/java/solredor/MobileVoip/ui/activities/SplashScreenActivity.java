/*
 * Shows the splash layout, locks the screen orientation, and on each resume starts a background
 * thread that waits half a second, or less if a touch wakes it, then opens the next screen and
 * finishes itself. The next screen is MainActivity when the app name contains "callmi". Otherwise
 * it is GetStartedActivity when isFirstTimePolicy holds, then the permissions screen when
 * isFirstTimePermission holds, and MainActivity in all other cases. The static instance field
 * points at the live splash from onCreate until finish clears it.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import solredor.Frynga.R;
import solredor.MobileVoip.application.MobileVoipApplication;

import logging.Logger;

/*
*  This class is used by the android system to provide the SplashScreen activity at the beginning
*
*/
public class SplashScreenActivity extends BaseActivity {
    /**
     * Static handle to the splash activity, set in onCreate and reset to null in finish.
     */
    public static SplashScreenActivity instance = null;
    private Thread m_splashThread = null;
    boolean useSensorOrientation = false;

    /**
     * Copies the extras of the intent that opened the splash into the new intent so the next
     * screen receives them, then finishes so the splash does not stay behind it.
     */
    private void launchActivity(SplashScreenActivity activity, Class I) {
        Intent i = new Intent(activity, I);

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        i.putExtras(getIntent());

        startActivity(i);

        finish();
    }

    /**
     * Case-insensitive substring test on the app_name resource; for example a name of "MyCallMi"
     * lowercases to "mycallmi" and matches.
     */
    private boolean isCallmiApp() { return getString(R.string.app_name).toLowerCase().contains("callmi"); }

    @SuppressLint("NewApi")
    @Override
    void setOrientationLock(final int value)
    {
        // Only calls setRequestedOrientation when the value differs from the current request; the
        // log records which path ran.
        final int cur_orientation = getRequestedOrientation();
        if( cur_orientation != value) {
            setRequestedOrientation(value);

            Logger.debug("Orientation", ">>> SplashActivity -> SET orientation, current: " + cur_orientation + ", new: " + value + "<<<");
        }
        else
        {
            Logger.debug("Orientation", ">>> SplashActivity -> SKIP setting orientation, current: " + cur_orientation + ", new: " + value + "<<<");
        }
    }

    @Override
    public void finish() {
        // Clears the static handle before the activity goes away so it no longer points at a
        // finished splash.
        instance = null;
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");

        super.onCreate(savedInstanceState);
        instance = this;

        setContentView(R.layout.activity_splash);

        IConfigurationStorage.ApplicationType appType = ((MobileVoipApplication)getApplication()).getApplicationType();
        // For the Callmi application type the title text is hidden, leaving the rest of the layout
        // visible.
        if (appType==IConfigurationStorage.ApplicationType.Callmi)
        {
            TextView titleTextView = findViewById(R.id.splashscreen_title);
            titleTextView.setVisibility(View.GONE);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Converts pixels to dp by dividing by density, e.g. 1080 px at density 3.0 gives 360 dp;
        // the values are only logged.
        float density = metrics.density;
        float scaleWidth = metrics.widthPixels / density;
        float scaleHeight = metrics.heightPixels / density;

        Logger.info("METRICS", "Width: dp" + scaleWidth + " Height: " + scaleHeight + "dp");

        // With sensor orientation on, the lock follows the current orientation: landscape allows
        // either landscape side, portrait fixes portrait, and any other value leaves the
        // orientation as it is.
        if( this.useSensorOrientation ) {  // Phones and Tablets
            final int orientation = getResources().getConfiguration().orientation;
            switch (orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:// 2 = switch to Landscape mode.
                    setOrientationLock(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:// 1 = switch to Portrait mode.
                    setOrientationLock(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                // We ignore ORIENTATION_SQUARE and ORIENTATION_UNDEFINED cases.
            }
        }
        else
        {
            // Without sensor orientation, the isTablet resource decides: phones are fixed to
            // portrait and tablets rotate with the sensor.
            final boolean isTabletTag = getResources().getBoolean(R.bool.isTablet);
            if ( !isTabletTag )
            {
                setOrientationLock(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else
            {   // Tablets Only
                setOrientationLock(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    }

    @Override
    public void onResume() {
        Logger.debug("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");
        super.onResume();

        final SplashScreenActivity activity = this;

        // A new thread is created on every resume. It waits on its own monitor, the same object
        // onTouchEvent notifies, so a touch ends the 500 ms wait early; an interrupt is ignored
        // and also continues to the launch.
        m_splashThread = new Thread() {
            @Override
            public void run()
            {
                try {
                    synchronized(this)
                    {
                        // Wait given period of time or exit on touch
                        wait(500);
                    }
                }
                catch(InterruptedException ex) {}

                if (isCallmiApp())
                {
                    launchActivity(activity, MainActivity.class);
                }
                else
                {
                    if (isFirstTimePolicy())
                    {
                        launchActivity(activity, GetStartedActivity.class);
                    }
                    else if (isFirstTimePermission())
                    {
                        Class c = MainActivity.class;
                        // The permissions screen is used only on API 23 and above, where runtime
                        // permissions exist; older versions go straight to MainActivity.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            c = PermissionsActivity.class;
                        }

                        launchActivity(activity, c);
                    }
                    else
                    {
                        launchActivity(activity, MainActivity.class);
                    }
                }
            }
        };

        m_splashThread.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        // Only a finger-down event wakes the waiting thread, but the method returns true for every
        // event, so all touches are consumed.
        if (evt.getAction() == MotionEvent.ACTION_DOWN)
            synchronized(m_splashThread){
                m_splashThread.notifyAll();
            }
        return true;
    }
}
