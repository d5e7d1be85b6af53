package app.callerid;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Diagnose screen's result and the mail that carries its report: a failed test offers only
 * Send and mails the engine's report (recipient, subject, why) with every section the app adds;
 * a later successful test mails no trace of the earlier failure.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnoseFragmentTest {

    private MainActivity main;

    @Before
    public void start() {
        // The granted microphone permission makes the check say "Microphone ...OK" and the report
        // list it as GRANTED.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main = AppHost.startMain();
    }

    @Test
    public void failedTestMailsTheEnginesReportWithTheAppsSections() {
        // Settings the engine handed over, and one the user changed on the volume screen.
        AppHost.app().configStorage.IConfigurationStorageStoreClientSettings(
                new String[]{"AllowDomainFronting", "MaxCallMinutes"}, new int[]{0, 1}, new String[]{"true", "90"});
        AppHost.app().configStorage.setOverrideInt("MicrophoneGain", 80);

        runDiagnose();
        String screen = AppHost.screenText(main);
        // No account is stored yet, so the Account check fails and the result is a failure.
        assertTrue(screen, screen.contains("Account ...none stored") && screen.contains("Microphone ...OK"));
        assertTrue(screen, screen.contains(main.getString(R.string.DiagnoseActivity_ResultText)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.LayoutDiagnoseButtonSendDiagnose).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.LayoutDiagnoseButtonOk).getVisibility());

        Intent mail = send(R.id.LayoutDiagnoseButtonSendDiagnose);
        assertArrayEquals(new String[]{"testreport@support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("TestReport: Account: none stored", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The line separators are normalized so that the sections, written with "\n", match on any
        // platform.
        String body = mail.getStringExtra(Intent.EXTRA_TEXT).replace(System.getProperty("line.separator"), "\n");
        assertTrue(body, body.startsWith("Account: none stored"));
        String[] sections = {"USER SETTINGS\n\n  - MicrophoneGain : 80", "CLIENT SERVER SETTINGS\n\n  - MaxCallMinutes : 90",
                "PHONE DEFAULT SETTINGS", "DISPLAY INFORMATION", "Permission: RECORD_AUDIO - GRANTED",
                "LAST 200 EVENTS", "-- start diagnose test --"};
        // Each section must start at or after the previous one's start. A missing section gives
        // -1, which fails because at is never negative.
        int at = 0;
        for (String section : sections) {
            int found = body.indexOf(section, at);
            assertTrue(section + " follows in\n" + body, found >= at);
            at = found;
        }
        assertFalse(body, body.contains("AllowDomainFronting"));
    }

    @Test
    public void successAfterAFailureMailsNoTraceOfTheFailure() {
        runDiagnose();
        main.onBackPressed();
        AppHost.idle(300);
        // With an account registered, the second run's Account check passes and the test succeeds.
        AppHost.register("diagnose2", "secret12");

        runDiagnose();
        assertEquals(View.GONE, main.findViewById(R.id.LayoutDiagnoseButtonSendDiagnose).getVisibility());
        // On success Send is hidden, so the mail goes through the button that sends anyway.
        Intent mail = send(R.id.LayoutDiagnoseButtonOkSendAnyway);
        assertArrayEquals(new String[]{"testreport@support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("TestReport: Android ["));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertFalse(body, body.contains("Account: none stored"));
    }

    private void runDiagnose() {
        main.findViewById(R.id.nav_settings).performClick();
        AppHost.idle(300);
        main.findViewById(R.id.settings_diagnose).performClick();
        // The diagnose test runs asynchronously; 5000 ms lets it finish before the result is read.
        AppHost.idle(5000);
    }

    private Intent send(int button) {
        main.findViewById(button).performClick();
        AppHost.idle(300);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail; the mail intent itself is returned.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
