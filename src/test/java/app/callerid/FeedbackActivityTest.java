package app.callerid;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import GarleLin.Overview.StateView;
import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The feedback screen's send result: an empty text is not sent, a logged-off user's feedback
 * fails, a logged-on user's reaches the engine, is thanked for and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void sendResultFollowsTheEngine() {
        MainActivity main = AppHost.startMain();
        openFeedback(main);
        // An empty text is not sent; the status says why.
        main.findViewById(R.id.feedback_send).performClick();
        AppHost.idle(500);
        assertEquals(main.getString(R.string.FeedbackScreen_EmptyText), status(main));

        ((EditText) main.findViewById(R.id.feedback_text)).setText("Calls break up");
        main.findViewById(R.id.feedback_send).performClick();
        AppHost.idle(500);
        // No one is logged on yet, so the send fails.
        assertEquals("logged off", main.getString(R.string.FeedbackScreen_Failed), status(main));

        main.onBackPressed();
        AppHost.idle(300);
        AppHost.register("feedbacker", "secret12");
        openFeedback(main);
        ((EditText) main.findViewById(R.id.feedback_text)).setText("Calls sound fine");
        main.findViewById(R.id.feedback_send).performClick();
        // Only 100 ms in, the reply has not come, so the status still reads Sending; the next 1000
        // ms let it arrive.
        AppHost.idle(100);
        assertEquals(main.getString(R.string.FeedbackScreen_Sending), status(main));
        AppHost.idle(1000);
        // The engine stores the feedback under the user's name in the Feedback group.
        assertEquals("Calls sound fine", engineValue("Feedback", "feedbacker"));
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals(main.getString(R.string.FeedbackScreen_Sent), toast.getText().toString());
        // The send button is gone from the activity once the feedback screen has closed.
        assertNull("the screen closed", main.findViewById(R.id.feedback_send));
    }

    private static void openFeedback(MainActivity main) {
        main.findViewById(R.id.nav_settings).performClick();
        AppHost.idle(300);
        main.findViewById(R.id.settings_feedback).performClick();
        AppHost.idle(500);
    }

    private static String status(MainActivity main) {
        return ((TextView) main.findViewById(R.id.feedback_status)).getText().toString();
    }

    /** What the engine stand-in's server received, as its overview shows it. */
    private static String engineValue(String group, String key) {
        // The first matching group and key win; null when either is missing.
        for (StateView.Group each : StateView.instance.GetGroups()) {
            if (each.name.equals(group)) {
                for (StateView.KeyValue pair : each.keyValues) {
                    if (pair.key.equals(key)) {
                        return pair.value;
                    }
                }
            }
        }
        return null;
    }
}
