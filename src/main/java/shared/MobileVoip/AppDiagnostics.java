package shared.MobileVoip;

import android.content.Context;

import solredor.Frynga.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import logging.Logger;

/**
 * The application's diagnostic event log: every part of the app logs what happens under a
 * category, the newest events are kept in memory (up to the eventsLimit resource once init has
 * run), and listeners such as the event log screens are told of each new event.
 */
public class AppDiagnostics {

    /**
     * The single instance, used singleton style.
     */
    public static final AppDiagnostics eventLog = new AppDiagnostics();

    public enum LogCategory {
        Application("Application"),
        Connectivity("Connectivity"),
        User("User"),
        C2DM("C2DM"),
        VCCB("VCCB"),
        P2P("P2P"),
        Phone("Phone"),
        VoipOut("VoIP out"),
        Creation("Creation");

        private final String label;

        LogCategory(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    public static class EventEntry {
        public final LogCategory category;
        public final Date time;
        public final String message;

        public EventEntry(LogCategory category, Date time, String message) {
            this.category = category;
            this.time = time;
            this.message = message;
        }
    }

    public interface EventListener {
        void onEvent(EventEntry event);
    }

    private final LinkedList<EventEntry> events = new LinkedList<>();
    private final List<EventListener> listeners = new ArrayList<>();
    /**
     * Stays at 200 until init reads the eventsLimit resource.
     */
    private int capacity = 200;

    private AppDiagnostics() {
    }

    public synchronized void init(Context context) {
        // A smaller limit trims the stored events only at the next log call.
        capacity = context.getResources().getInteger(R.integer.eventsLimit);
    }

    /**
     * Only the listeners are dropped; the stored events stay.
     */
    public void stop() {
        synchronized (this) {
            listeners.clear();
        }
    }

    /**
     * Listeners are called outside the lock, on a copy and on the logging thread, so a listener
     * can add or remove listeners (EventLog removes itself) without a deadlock.
     */
    public void log(LogCategory category, String message) {
        EventEntry event = new EventEntry(category, new Date(), message);
        Logger.debug("EVENTLOG", category.getLabel() + ": " + message);
        List<EventListener> current;
        synchronized (this) {
            // Newest first; once the limit is passed the oldest event goes, so with 200 the 201st
            // event pushes out the first.
            events.addFirst(event);
            while (events.size() > capacity) {
                events.removeLast();
            }
            current = new ArrayList<>(listeners);
        }
        for (EventListener listener : current) {
            listener.onEvent(event);
        }
    }

    /**
     * Returns a new list of at most count events, newest first.
     */
    public synchronized ArrayList<EventEntry> getEvents(int count) {
        ArrayList<EventEntry> result = new ArrayList<>();
        for (EventEntry event : events) {
            // A count of 0 or less gives an empty list.
            if (result.size() >= count) {
                break;
            }
            result.add(event);
        }
        return result;
    }

    public synchronized void addListener(EventListener listener) {
        // Repeated adds are ignored, so calling getRecentEvents again registers the listener only
        // once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(EventListener listener) {
        listeners.remove(listener);
    }
}
