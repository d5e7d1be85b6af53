package solredor.MobileVoip.NonWidgets;

import android.os.Handler;
import android.os.Looper;

import app.contactdetails.EventListDetailFragment;
import shared.MobileVoip.AppDiagnostics;

import java.util.ArrayList;

/**
 * The diagnostic events for an event list screen: the recent events, newest first, to which each
 * new event is added at the top while the screen is attached, after which the screen is refreshed.
 */
public class EventLog implements AppDiagnostics.EventListener {

	private final EventListDetailFragment fragment;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ArrayList events = new ArrayList();

	public EventLog(EventListDetailFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Loads at most nEvents recent events and keeps the returned list up to date.
	 */
	public ArrayList getRecentEvents(int nEvents) {
		// Replaces the list; only the most recently returned list receives new events.
		events = AppDiagnostics.eventLog.getEvents(nEvents);
		AppDiagnostics.eventLog.addListener(this);
		return events;
	}

	@Override
	public void onEvent(final AppDiagnostics.EventEntry event) {
		// Events can arrive on any logging thread; posting keeps the list change and the refresh
		// on the main thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Once the screen is gone the log stops listening.
				if (!fragment.isAdded()) {
					AppDiagnostics.eventLog.removeListener(EventLog.this);
					return;
				}
				events.add(0, event);
				fragment.refresh();
			}
		});
	}
}
