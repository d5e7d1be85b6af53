package jobs;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import GarleLin.UserAccount.IUserAccount;
import app.callerid.CallerIdFragment;
import app.callerid.DiagnoseFragment;
import app.callerid.FeedbackActivity;
import app.callerid.NotiBoxFragment;
import app.callerid.SettingsFragment;
import app.contactdetails.DebugSettingsDetailFragment;
import app.contactdetails.LoginFragment;
import app.contactdetails.VolumeControlFragment;
import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The "More" tab's sheet opens each of its screens, and its Diagnose entry runs the line
 * test at the engine and mails the report.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    @Test
    public void moreSheetOpensItsScreensAndDiagnoseMailsTheReport() {
        // RECORD_AUDIO must be granted before the main screen starts, so the diagnose step
        // "Microphone ...OK" can pass.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = AppHost.startMain();
        AppHost.register("morejob", "secret12");

        // Each pair holds the sheet entry's id and the screen it must open.
        Object[][] entries = {
                {R.id.settings_callerids, CallerIdFragment.class},
                {R.id.settings_volume, VolumeControlFragment.class},
                {R.id.settings_overview, DebugSettingsDetailFragment.class},
                {R.id.settings_notices, NotiBoxFragment.class},
                {R.id.settings_feedback, FeedbackActivity.class},
        };
        for (Object[] entry : entries) {
            // The sheet is opened afresh for each entry, because picking an entry closes it, as
            // checked below.
            openMore(main).findViewById((Integer) entry[0]).performClick();
            AppHost.idle(500);
            Class<?> screen = (Class<?>) entry[1];
            assertNotNull(screen.getSimpleName() + " is shown", shown(main.getSupportFragmentManager(), screen));
            assertFalse("the sheet closed", isShown(main, SettingsFragment.class));
            // Back returns to the main screen before the next entry is tried.
            main.onBackPressed();
            AppHost.idle(300);
        }

        openMore(main).findViewById(R.id.settings_diagnose).performClick();
        // Five seconds of looper time for the whole line test at the engine.
        AppHost.idle(5000);
        String screen = AppHost.screenText(main);
        for (String step : new String[]{"Data connection ...OK", "Account ...OK (morejob)", "Log-on ...OK",
                "Credit ...OK (€ 1.00)", "Microphone ...OK"}) {
            assertTrue(screen, screen.contains(step));
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.LayoutDiagnoseButtonOkSendAnyway).getVisibility());
        main.findViewById(R.id.LayoutDiagnoseButtonOkSendAnyway).performClick();
        AppHost.idle(300);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[]{"testreport@support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("TestReport: Android ["));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Diagnose OK") && body.contains("-- start diagnose test --"));
        // Sending the report also closes the diagnose screen.
        assertFalse("the diagnose screen closed", isShown(main, DiagnoseFragment.class));

        openMore(main).findViewById(R.id.settings_logoff).performClick();
        AppHost.idle(1000);
        assertEquals(IUserAccount.UserState.LoggedOff, AppHost.app().userAccountListener.getUserState());
        assertTrue(isShown(main, LoginFragment.class));
    }

    /** Taps the "More" tab and returns the sheet it shows. */
    private static View openMore(MainActivity main) {
        main.findViewById(R.id.nav_settings).performClick();
        AppHost.idle(300);
        assertTrue("the More sheet is shown", isShown(main, SettingsFragment.class));
        // Entries are looked up inside the sheet, not the whole activity.
        return main.findViewById(R.id.settings_sheet);
    }

    private static boolean isShown(MainActivity main, Class<?> screen) {
        return shown(main.getSupportFragmentManager(), screen) != null;
    }

    /** The visible fragment of that class, in the activity's panes or in a fragment's own panes. */
    private static Fragment shown(FragmentManager fm, Class<?> screen) {
        for (Fragment fragment : fm.getFragments()) {
            // Only an exact class match counts. Subclasses are not matched.
            if (fragment.getClass() == screen && fragment.isVisible()) {
                return fragment;
            }
            // Only added fragments are searched, because getChildFragmentManager throws for a
            // fragment that is not attached.
            Fragment child = fragment.isAdded() ? shown(fragment.getChildFragmentManager(), screen) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
