package app.util;

import java.io.Closeable;

abstract public class IoUtils {

    /**
     * Closes the Closeable if it is non-null. With no cause, a close failure is rethrown as it is,
     * even a checked one. With a cause, the failure is added to that cause as a suppressed exception.
     */
    public static final void closeSuppressed(Closeable $this$closeSuppressed, Throwable cause) {
        try {
            if ($this$closeSuppressed != null) {
                if (cause == null) {
                    $this$closeSuppressed.close();
                } else {
                    try {
                        $this$closeSuppressed.close();
                    } catch (Throwable throwable) {
                        cause.addSuppressed(throwable);
                    }

                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
