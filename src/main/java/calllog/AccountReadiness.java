package calllog;

/**
 * Tells whether the user's account is ready for use.
 */
public interface AccountReadiness {
    /**
     * Returns true only when the account can be used now; the answer may change between calls.
     */
    boolean isReady();
}
