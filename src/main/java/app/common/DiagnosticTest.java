/*
 * Runs a diagnostic test through the Test engine and gathers its progress for display. start
 * resets the output to a headline, broadcasts that a step is running and keeps the test id the
 * engine writes back. The engine then calls the ITest callbacks, which append each step's text or
 * record the final result, and each callback broadcasts the new phase code. cancel stops the
 * engine's test by id and returns to idle without a broadcast.
 */
package app.common;

import GarleLin.Test.ITest;
import GarleLin.Test.Test;

import android.content.Context;
import android.content.Intent;

import java.util.Locale;

import logging.Logger;

public class DiagnosticTest implements ITest {

    Context context;

    /**
     * Filled by Test.Start through a one-element array and used by cancel; the callbacks ignore
     * their own iTestId.
     */
    private int testId = 0;
    Phase phase = Phase.idle;
    String output = null;
    /**
     * Set only by a failed result, so it stays null after a success.
     */
    TestReport report = null;

    String config = null;

    public boolean isInStep()
    {
        return phase == Phase.inStep;
    }

    public DiagnosticTest(Context context) {
        this.context = context;
    }

    private void notifyStateChanged() {
        Intent intent = new Intent(
                "solredor.MobileVoip.BroadCastId.TEST_CHANGED");
        intent.putExtra("solredor.MobileVoip.Value.TEST_STATE", phase.getCode());
        context.sendBroadcast(intent);
    }

    @Override
    public void ITestResultFailed(int iTestId, boolean iMicrophoneOk,
                                  boolean iSpeakerOk, String iWhy, String iWhyPlugIn,
                                  String iWhyPlugOut) {
        report = new TestReport(iMicrophoneOk, iSpeakerOk, iWhy, iWhyPlugIn,
                iWhyPlugOut);
        phase = Phase.finished_failed;
        notifyStateChanged();
    }

    @Override
    public void ITestResultOk(int iTestId) {
        phase = Phase.finished_success;
        notifyStateChanged();
    }

    @Override
    public void ITestTestDataEachStep(int iTestId, String iTestInfo,
                                      String iStepResult) {
        // Each step adds "info ...result"; after the first, steps go on new lines. Example: "Mic
        // ...ok" then "Mic ...ok\nSpeaker ...ok".
        if (output == null) {
            output = String.format(Locale.US, "%s ...%s", iTestInfo,
                    iStepResult);
        } else {
            output = output
                    + String.format(Locale.US, "\n%s ...%s", iTestInfo,
                    iStepResult);
        }
        phase = Phase.inStep;
        notifyStateChanged();
    }

    public void cancel() {
        Logger.debug("DYCOLO", "--== CANCEL DIAGNOSE tests ==--");
        Test.getInstance().Cancel(testId);
        // Unlike the callbacks, no state broadcast is sent here.
        phase = Phase.idle;
    }

    public void start(String headline, String config) {
        output = headline;
        report = null;
        this.config = config;
        phase = Phase.inStep;
        notifyStateChanged();
        // A one-element array serves as an out parameter for the new test id.
        int[] tId = new int[1];
        Test.getInstance().Start(tId, config);
        testId = tId[0];
    }

    public TestReport getReport() {
        return report;
    }

    public String getOutput() {
        return output;
    }
}
