package app.calllog;

import GarleLin.ErrorServerInfo.ErrorServerInfo;

import android.content.Context;

import java.util.Locale;

import solredor.Frynga.R;

/**
 * Error codes the engine reports for log-on, registration, connections and SMS sends. The code is
 * the number passed to and from the engine; fromCode turns any number without a constant into
 * eUnknownError.
 */
public enum ConnectionError {
    /**
     * The codes are exchanged with the engine, so a constant's number must not change.
     */
    eNoError(0),
    eUnknownError(1),
    connectionLostError(2);

    private final int code;

    private ConnectionError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ConnectionError fromCode(int code) {
        for (ConnectionError error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        // Every unmatched code, negative ones included, becomes eUnknownError.
        return eUnknownError;
    }

    /**
     * The server's header for the error being reported, else the error title followed by the code
     * in brackets, for example "Error (2)".
     */
    public static String getHeader(ConnectionError error, Context context) {
        return ErrorServerInfo.getInstance().GetHeader(
                String.format(Locale.US, "%s (%d)", context.getResources().getString(R.string.VCCBError_title), error.getCode()));
    }

    /**
     * The server's text for the error being reported, else the string named VCCBError_ followed by
     * the constant's name, or VCCBError_default when no such string exists.
     */
    public static String getDescription(ConnectionError error, Context context) {
        // The string is looked up by the constant's name, so renaming a constant changes its text;
        // 0 means no such string.
        int resId = context.getResources().getIdentifier("VCCBError_" + error.name(), "string", context.getPackageName());
        return ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(resId != 0 ? resId : R.string.VCCBError_default));
    }
}
