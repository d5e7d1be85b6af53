package shared.MobileVoip;

/**
 * A set of broadcast actions, each with the listeners that receive it.
 */
public interface BroadcastSubscription {

    /**
     * Listeners are typed by the interface nested in ActivityBroadcastSubscription.
     */
    void subscribe(String action, ActivityBroadcastSubscription.BroadcastListener listener);
}
