package app.calllog;

import java.util.ArrayList;

/**
 * Results of the SmsStorage requests. Each one arrives on the storage's worker thread, with the
 * owner object that was passed in the request.
 */
public interface SmsCallback {

    /**
     * messages holds SmsStorage.SmsMessage elements, newest first, or is null when the database
     * could not be opened.
     */
    void onFetchSmsResult(Object owner, ArrayList messages);

    void onSmsInserted(Object owner, boolean success, long id);

    void onSmsUpdated(Object owner, boolean success);

    /**
     * deleted is a count of messages rather than a success flag.
     */
    void onSmsDeleted(Object owner, int deleted);
}
