/*
 * Base activity that logs each lifecycle step and ties a BroadcastSubscription to the time the
 * activity is in the foreground. Subclasses fill subscriptions in bindSubscriptions, called from
 * onCreate. onResume registers the subscriptions and onPause unregisters them, and onDestroy
 * unregisters only if isRegistered reports true. Each DebugLog call runs between CLock's myLock
 * and myUnlock, with the unlock in finally. A menu is inflated from menuRes only when hasMenu is
 * set, and item clicks then reach handleMenuItem first.
 */
package shared.MobileVoip;

import GarleLin.CLock;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.HashMap;

import logging.DebugLog;
import logging.Logger;

public abstract class MobileApplicationActivity
        extends AppCompatActivity {
    private boolean resumed;
    private boolean hasMenu;
    private int menuRes;
    private HashMap extras;
    protected ActivityBroadcastSubscription subscriptions;

    public MobileApplicationActivity() {
        this.menuRes = 0;
        this.hasMenu = false;
        this.subscriptions = new ActivityBroadcastSubscription(this);
        this.resumed = false;
        this.extras = new HashMap();
        this.hasMenu = false;
    }

    /**
     * Subclasses add their broadcast bindings to the given subscription here. It is called once
     * per onCreate, after super.onCreate.
     */
    protected abstract void bindSubscriptions(BroadcastSubscription subscription);

    /**
     * The default handles nothing, so onOptionsItemSelected falls through to the superclass.
     */
    protected boolean handleMenuItem(int itemId) {
        return false;
    }

    protected void onCreate(Bundle icicle) {

        CLock.getInstance().myLock();
        try {
            DebugLog.d(this, "onCreated - savedInstanceState=%s", icicle);
        } finally {
            CLock.getInstance().myUnlock();
        }
        super.onCreate(icicle);
        bindSubscriptions(this.subscriptions);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        if (this.hasMenu) {
            MenuInflater inflater = getMenuInflater();


            inflater.inflate(this.menuRes, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy() {
        try {
            // Logs the current call stack with one frame per line by turning each comma of the
            // array text into a comma and a newline. Any exception here is ignored, so destruction
            // carries on.
            Logger.log("MOBAPPACT", "Stack trace: " + Arrays.toString(Thread.currentThread().getStackTrace()).replace(",", ",\n"));
        } catch (Exception localException) {
        }

        CLock.getInstance().myLock();
        try {
            DebugLog.d(this, "onDestroy");
        } finally {
            CLock.getInstance().myUnlock();
        }


        super.onDestroy();
        // The check keeps onDestroy from unregistering when isRegistered reports false, for
        // instance after onPause has already unregistered.
        if (this.subscriptions.isRegistered()) {
            this.subscriptions.unregister();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Short-circuit: with hasMenu false, handleMenuItem is never called. With hasMenu true, a
        // false return from handleMenuItem passes the item to the superclass.
        return (this.hasMenu && handleMenuItem(item.getItemId())) || super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        CLock.getInstance().myLock();
        try {
            DebugLog.d(this, "onPause");
        } finally {
            CLock.getInstance().myUnlock();
        }
        super.onPause();


        // resumed is true only between onResume and onPause.
        this.resumed = false;


        this.subscriptions.unregister();
    }

    protected void onRestart() {
        CLock.getInstance().myLock();
        try {
            DebugLog.d(this, "onRestart");
        } finally {
            CLock.getInstance().myUnlock();
        }


        super.onRestart();
    }

    protected void onResume() {

        CLock.getInstance().myLock();
        try {
            DebugLog.d(this, "[" + getClass().getName() + "] > onResume()");
        } finally {
            CLock.getInstance().myUnlock();
        }


        super.onResume();


        this.resumed = true;


        // Paired with the unregister in onPause, so broadcasts are received only while the
        // activity is resumed.
        this.subscriptions.register();
    }

    protected void onStart() {
        CLock.getInstance().myLock();
        try {
            DebugLog.d(this, "onStart");
        } finally {
            CLock.getInstance().myUnlock();
        }
        super.onStart();
    }

    protected void onStop() {
        CLock.getInstance().myLock();
        try {
            DebugLog.d(this, "onStop");
        } finally {
            CLock.getInstance().myUnlock();
        }


        super.onStop();
    }
}
