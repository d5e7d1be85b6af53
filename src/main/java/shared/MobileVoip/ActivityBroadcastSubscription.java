package shared.MobileVoip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The broadcast subscriptions of one screen or controller: listeners are subscribed by action,
 * register() starts receiving the app's broadcasts (sent with sendBroadcast) for those actions,
 * and unregister() stops it and drops the listeners, which the owner subscribes again before the
 * next register().
 */
public class ActivityBroadcastSubscription implements BroadcastSubscription {

    public interface BroadcastListener {
        void receive(Intent intent);
    }

    private final Context context;
    private final Map<String, List<BroadcastListener>> listeners = new LinkedHashMap<>();
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<BroadcastListener> forAction = listeners.get(intent.getAction());
            if (forAction != null) {
                // Listeners are called on a copy, so a listener can subscribe more listeners
                // during delivery without a ConcurrentModificationException.
                for (BroadcastListener listener : new ArrayList<>(forAction)) {
                    listener.receive(intent);
                }
            }
        }
    };

    public ActivityBroadcastSubscription(Context context) {
        this.context = context;
    }

    @Override
    public void subscribe(String action, BroadcastListener listener) {
        List<BroadcastListener> forAction = listeners.get(action);
        if (forAction == null) {
            forAction = new ArrayList<>();
            listeners.put(action, forAction);
        }
        forAction.add(listener);
    }

    public boolean isRegistered() {
        return registered;
    }

    public void register() {
        // The filter takes only the actions subscribed at this point; actions added later are
        // received only after unregister() and register().
        if (registered || listeners.isEmpty()) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        for (String action : listeners.keySet()) {
            filter.addAction(action);
        }
        // From Android 13 on an export flag is required; RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        registered = true;
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
        // The listeners are dropped even when the receiver was never registered.
        listeners.clear();
    }
}
