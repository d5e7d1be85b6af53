/*
 * Declares the call-recording contract; implementations return whether the call entry was written.
 */
package app.calllog;

import java.util.Date;

public interface CallLogWriter {

    boolean insertCallLog(
            Date data,
            int type,
            String label,
            String phoneNumber,
            String name,
            Long charge,
            Long duration
    );
}
