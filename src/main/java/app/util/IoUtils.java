package app.util;

import java.io.Closeable;

abstract public class IoUtils {

    /**
     * Closes the Closeable if it is non-null. With no cause, a close failure is rethrown as it is,
     * even a checked one. With a cause, the failure goes to i2.a_2.a together with that cause.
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
                        i2.a_2.a(cause, throwable);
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
