package solredor.MobileVoip.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import solredor.Frynga.R;

import logging.Logger;

import java.util.ArrayList;

/**
 * First-run screen that asks for the runtime permissions the app checks (microphone, phone,
 * contacts, call log) in one request. When the answer comes back, FirstTimePermission=false is
 * stored in startup_prefs and the main screen opens; MainActivity finishes this screen.
 */
public class PermissionsActivity extends BaseActivity {
    /**
     * Set in onCreate and cleared in finish, so it refers to this screen only until it finishes.
     */
    public static PermissionsActivity instance = null;

    private static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG
    };

    /**
     * Request code 1 is the one BaseActivity keeps every permission result for.
     */
    private static final int REQUEST_CODE = 1;

    /**
     * Only permissions not yet granted are asked for. When all are granted, no dialog appears and
     * the main screen opens at once.
     */
    private void requestMissingPermissions() {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }

        if (missing.isEmpty()) {
            openMainScreen();
        } else {
            Logger.debug("PERMISSION", "[" + getClass().getName() + "] requestPermissions() -> " + missing);
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    private void openMainScreen() {
        SharedPreferences sp = getSharedPreferences("startup_prefs", MODE_PRIVATE);
        // commit() writes before it returns, so the flag is stored before the main screen is
        // started.
        sp.edit().putBoolean("FirstTimePermission", false).commit();

        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The extras this screen was started with are passed on to the main screen.
        i.putExtras(getIntent());
        startActivity(i);
    }

    @Override
    public void finish() {
        instance = null;
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        setContentView(R.layout.activity_permissions);

        Button button = (Button) findViewById(R.id.permissions_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestMissingPermissions();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Results for other request codes are left to BaseActivity and do not open the main
        // screen.
        if (requestCode == REQUEST_CODE) {
            // Granted or not, the question has been asked once; each screen asks again for what
            // it needs.
            openMainScreen();
        }
    }
}
