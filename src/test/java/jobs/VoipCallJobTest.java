package jobs;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.common.CallHost;
import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A VoIP call out from the dialer. The call screen follows the engine (dialing, ringing,
 * connected with the tariff), the in-call controls reach the engine and the audio, the main
 * screen's badge counts the call, and hang-up ends it, leaves a call-log row and charges it.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipCallJobTest {

    /**
     * Runs even when an assertion fails, so no call is left open for the next test.
     */
    @After
    public void hangUp() {
        CallHost.endCalls();
    }

    /** On a 320 dp wide screen, with text measured by Android's own fonts. */
    @Test
    @Config(qualifiers = "w320dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void callOutFromTheDialer() {
        MainActivity main = CallHost.startLoggedOn("alice");
        main.findViewById(R.id.fab_dialpad).performClick();
        CallHost.idle(300);
        // split("") yields one string per character: 13 key taps for "0031201234567".
        for (String key : "0031201234567".split("")) {
            CallHost.tap(main.findViewById(R.id.calls_keypad), key);
        }
        main.findViewById(R.id.dialer_call).performClick();
        CallHost.idle(300);
        // A new account has no caller ID: the app warns once, the user calls anyway.
        assertTrue(CallHost.dialogText(), CallHost.dialogText().contains("no caller ID"));
        // "Later" closes the warning and goes on with the call.
        CallHost.tapDialogButton("Later");

        CallActivity call = CallHost.openCallScreen();
        assertNotNull("the call screen opens", call);
        String screen = AppHost.screenText(call);
        assertTrue(screen, screen.contains("0031201234567") && screen.contains("Dialing"));
        // The engine's timeline: "Ringing" about 1 s after dialing, then "Connected" 3 s later.
        CallHost.idle(1000);
        assertTrue(AppHost.screenText(call).contains("Ringing"));
        CallHost.idle(3000);
        screen = AppHost.screenText(call);
        assertTrue(screen, screen.contains("Connected") && screen.contains("€ 0.010"));
        assertFalse(screen, screen.contains("quality is poor") || screen.contains("quality: poor"));
        // Back leaves the call running: the main screen counts it, and its badge leads back.
        CallHost.leaveCallScreen();
        assertEquals("1", activeCallBadge(main));
        ((View) main.getWindow().getDecorView().findViewById(R.id.actionbar_notifcation_textview).getParent()).performClick();
        CallHost.returnToCallScreen();
        assertTrue(AppHost.screenText(call).contains("Connected"));

        ToggleButton mute = call.findViewById(R.id.activecall_mute);
        // Checked again after the speaker is switched on, since a ToggleButton's text can change
        // with its checked state.
        assertLabelsWhole((ViewGroup) mute.getParent());
        mute.performClick();
        assertTrue(mute.isChecked());
        assertEquals("true", CallHost.engineValue("Call", "MicrophoneMuted"));
        ToggleButton speaker = call.findViewById(R.id.activecall_speaker);
        speaker.performClick();
        assertTrue(speaker.isChecked());
        CallHost.idle(100);
        assertLabelsWhole((ViewGroup) mute.getParent());
        assertTrue(((AudioManager) call.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        call.findViewById(R.id.activecall_keypad_toggle).performClick();
        CallHost.tap(call.findViewById(R.id.calls_keypad), "5");
        assertEquals("5", CallHost.engineValue("Call", "Dtmf"));
        call.findViewById(R.id.activecall_volume).performClick();
        CallHost.idle(100);
        assertTrue(AppHost.screenText(call).contains("Boost microphone volume"));
        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        ((SeekBar) call.findViewById(R.id.SpeakerVolumeSeekbar)).setProgress(60);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // Progress 60 maps to max * 60 / 100 with integer division. With a maximum of 5 the
        // expected volume is 3.
        assertEquals(max * 60 / 100, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        call.findViewById(R.id.activecall_volume).performClick();
        // A second tap on the volume control closes the panel, and the action bar title returns to
        // the call's title.
        assertEquals("the panel closes under the call's title", "MobileVoip", call.getSupportActionBar().getTitle().toString());

        call.findViewById(R.id.activecall_hangup).performClick();
        CallHost.idle(1000);
        assertTrue("the call screen closes", call.isFinishing());
        assertEquals("Idle", CallHost.engineValue("Call", "State"));
        assertEquals("", activeCallBadge(main));
        main.onBackPressed();
        // Waits until the call-log row with the number is on screen, because the history updates
        // after the hang-up.
        screen = CallHost.waitForText(main, "0031201234567");
        // One started minute at EUR 0.01, and the call in the history list.
        assertTrue(screen, screen.contains("€ 0.99"));
        assertTrue(screen, screen.contains("0031201234567"));
    }

    /** Each shown button's label breaks only after a space, never inside a word. */
    private static void assertLabelsWhole(ViewGroup buttons) {
        for (int i = 0; i < buttons.getChildCount(); i++) {
            TextView button = (TextView) buttons.getChildAt(i);
            // isShown is tested before getLayout, so hidden buttons are skipped and never asked
            // for a layout.
            for (int line = 1; button.isShown() && line < button.getLayout().getLineCount(); line++) {
                // getLineStart(line) - 1 is the last character of the previous line, and it must
                // be a space.
                assertTrue(button.getText() + " breaks inside a word", button.getText().charAt(button.getLayout().getLineStart(line) - 1) == ' ');
            }
        }
    }

    /** The count the main screen's action bar shows for active calls ("" when hidden). */
    private static String activeCallBadge(MainActivity main) {
        TextView badge = main.getWindow().getDecorView().findViewById(R.id.actionbar_notifcation_textview);
        // A badge missing from the layout counts as hidden and gives "".
        return badge != null && badge.isShown() ? badge.getText().toString() : "";
    }
}
