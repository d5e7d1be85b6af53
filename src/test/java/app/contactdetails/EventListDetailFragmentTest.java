package app.contactdetails;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.MobileVoip.AppDiagnostics;
import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The debug screens reached from More > Overview: the overview lists the engine's state groups,
 * its Changes list shows the state changes as key=value, and the event list shows the app's
 * events newest first, a new event arriving at the top while it is open.
 */
@RunWith(RobolectricTestRunner.class)
public class EventListDetailFragmentTest {

    @Test
    public void debugScreensShowStateChangesAndEvents() {
        MainActivity main = AppHost.startMain();
        AppHost.register("debugger", "secret12");
        main.findViewById(R.id.nav_settings).performClick();
        AppHost.idle(300);
        main.findViewById(R.id.settings_overview).performClick();
        AppHost.idle(300);

        main.findViewById(R.id.ButtonDebugSettingsOverview).performClick();
        AppHost.idle(300);
        String screen = AppHost.screenText(main);
        // Each label and its value sit on separate lines with a blank line between them.
        assertTrue(screen, screen.contains("Account\nState:\n \nLoggedOn\nUser:\n \ndebugger"));
        main.findViewById(R.id.ButtonOverviewChanges).performClick();
        AppHost.idle(300);
        screen = AppHost.screenText(main);
        assertTrue(screen, screen.contains("\nPhone\nIsoCountry="));

        // The first back leaves Changes for the overview, and the second returns to the screen
        // with the event list button.
        main.onBackPressed();
        AppHost.idle(300);
        main.onBackPressed();
        AppHost.idle(300);
        main.findViewById(R.id.ButtonDebugSettingsEventList).performClick();
        AppHost.idle(300);
        ListView rows = main.findViewById(R.id.ListViewEventRows);
        // getEvents(1) gives the newest event, which must be the list's first row.
        AppDiagnostics.EventEntry newest = AppDiagnostics.eventLog.getEvents(1).get(0);
        assertEquals(newest, rows.getItemAtPosition(0));
        // Logging while the list is open puts the new event in row 0 and pushes the former newest
        // to row 1.
        AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.User, "a new event");
        AppHost.idle(300);
        screen = AppHost.screenText(main);
        assertTrue(screen, screen.contains("\nUser\na new event\n"));
        assertEquals(newest, rows.getItemAtPosition(1));
    }
}
