package solredor.MobileVoip.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import solredor.Frynga.R;

import logging.Logger;

/**
 * First-run screen: shows the privacy policy and lets the user accept it. Accepting stores
 * FirstTimePolicy=false in startup_prefs and goes on to the next screen the way the splash screen
 * routes: the permissions screen while FirstTimePermission is set (Android 6.0 and later), else the
 * main screen.
 */
public class GetStartedActivity extends BaseActivity {

    private void openPolicy() {
        // The same brands as in MainActivity use the first policy link; all others the second.
        String brandname = getString(R.string.app_name);
        Uri url;
        if (brandname.compareToIgnoreCase("sipgo") == 0 || brandname.compareToIgnoreCase("softdialer") == 0 || brandname.compareToIgnoreCase("yourdialer") == 0 || brandname.compareToIgnoreCase("mobicalls") == 0) {
            url = Uri.parse(getResources().getString(R.string.PolicyLink_Dellmont));
        } else {
            url = Uri.parse(getResources().getString(R.string.PolicyLink_Solaris));
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // ActivityNotFoundException is thrown when nothing can open the link; it is caught so that
        // the screen stays and shows a toast.
        try {
            startActivity(intent);
        } catch (Exception e) {
            Logger.error("ACTIVITY", "[" + getClass().getName() + "] Could not open the policy: " + e.getMessage());
            Toast.makeText(this, getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG).show();
        }
    }

    private void acceptPolicy() {
        SharedPreferences sp = getSharedPreferences("startup_prefs", MODE_PRIVATE);
        // commit() writes before it returns, so the flag is stored before this screen finishes.
        sp.edit().putBoolean("FirstTimePolicy", false).commit();

        Class next = MainActivity.class;
        // The permissions screen is shown only from Android 6.0, where permissions are asked for
        // at runtime.
        if (isFirstTimePermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            next = PermissionsActivity.class;
        }

        Intent i = new Intent(this, next);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Copies the extras of the intent that opened this screen, so the next screen receives
        // them.
        i.putExtras(getIntent());
        startActivity(i);

        // Finished so that Back does not return to the policy screen.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getstarted);

        TextView title = (TextView) findViewById(R.id.getstarted_title);
        title.setText(String.format(getString(R.string.GetStartedScreen_Title), getString(R.string.app_name)));

        final CheckBox accept = (CheckBox) findViewById(R.id.getstarted_accept);
        final Button start = (Button) findViewById(R.id.getstarted_button);
        Button policy = (Button) findViewById(R.id.getstarted_policy);

        // Stays disabled until the box is checked; the click handler checks the box again before
        // accepting.
        start.setEnabled(false);
        accept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                start.setEnabled(isChecked);
            }
        });
        policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPolicy();
            }
        });
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accept.isChecked())
                    acceptPolicy();
            }
        });
    }
}
