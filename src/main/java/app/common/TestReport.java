package app.common;

/**
 * The report of a failed diagnose test, as the engine hands it over: whether microphone and
 * speaker worked, and the mail (recipient, subject and text) that sends the report.
 */
public class TestReport {

    /**
     * The fields are final, so a report cannot change after it is built.
     */
    public final boolean microphoneOk;
    public final boolean speakerOk;
    public final String recipient;
    public final String subject;
    public final String text;

    public TestReport(boolean microphoneOk, boolean speakerOk, String recipient, String subject, String text) {
        this.microphoneOk = microphoneOk;
        this.speakerOk = speakerOk;
        this.recipient = recipient;
        this.subject = subject;
        this.text = text;
    }
}
