package app.common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.calllog.ConnectionError;
import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static jobs.MessageScreens.answerDialog;
import static jobs.MessageScreens.dialogMessage;
import static jobs.MessageScreens.stored;
import static jobs.MessageScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Sending an SMS (AppCommunicationControl.sendSms, as the compose screen calls it) and the
 * engine's results: the first send without a caller ID only asks; one message is stored per
 * recipient, marked sent or failed by the result; a number the provider refuses shows the error,
 * and too little credit offers to buy credit.
 */
@RunWith(RobolectricTestRunner.class)
public class AppCommunicationControlSmsTest {

    private static final String NL = "+31612345678";
    private static final String DE = "+4915123456789";

    /**
     * Each number is passed for both of the first two recipient fields.
     */
    private static ArrayList<CallEventListener.SmsRecipient> to(String... numbers) {
        ArrayList<CallEventListener.SmsRecipient> recipients = new ArrayList<>();
        for (String number : numbers) {
            recipients.add(new CallEventListener.SmsRecipient(number, number, null));
        }
        return recipients;
    }

    @Test
    public void sendResultsAndErrors() {
        MainActivity main = AppHost.startMain();
        AppHost.register("smsresult", "secret1");
        AppCommunicationControl control = AppHost.app().callListener;

        // With no caller ID the first send returns eUnknownError and only asks. After "Later"
        // nothing is stored.
        assertEquals(ConnectionError.eUnknownError, control.sendSms(to(NL), "First", main));
        AppHost.idle(300);
        assertEquals(main.getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForSMS), dialogMessage());
        answerDialog(main.getString(R.string.Global_ButtonTextLater));
        AppHost.idle(1000);
        assertTrue(stored(NL).isEmpty());

        // 1530 is ten times 153, the characters one part of a multi-part SMS holds.
        String tenParts = "x".repeat(1530);
        assertEquals(ConnectionError.eNoError, control.sendSms(to(NL, DE), tenParts, main));
        // One stored message per recipient. The suffix is its state: 2 here where the send
        // succeeded, 3 below where it failed.
        waitFor(() -> stored(NL).equals(List.of(tenParts + ":2")));
        waitFor(() -> stored(DE).equals(List.of(tenParts + ":2")));
        // The two sends use up the credit, which is why the last send below meets the buy-credit
        // offer.
        waitFor(() -> AppHost.screenText(main).contains("€ 0.00"));

        // sendSms still returns eNoError: the refusal of "12" comes later, with the engine's
        // result.
        assertEquals(ConnectionError.eNoError, control.sendSms(to("12"), "Hi", main));
        waitFor(() -> stored("12").equals(List.of("Hi:3")));
        assertEquals(main.getString(R.string.VCCBError_default), dialogMessage());
        answerDialog(main.getString(R.string.close));

        assertEquals(ConnectionError.eNoError, control.sendSms(to(NL), "Again", main));
        waitFor(() -> stored(NL).size() == 2 && stored(NL).get(1).equals("Again:3"));
        assertEquals(main.getString(R.string.AppUserControl_ShowBuyCreditDialogBuyMessage), dialogMessage());
    }
}
