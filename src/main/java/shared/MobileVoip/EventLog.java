/*
 * List screen that shows diagnostic events from AppDiagnostics.eventLog, newest first. onCreate
 * takes up to eventsLimit stored events, registers the activity as a listener and wraps that list
 * in EventLogAdapter. onDestroy unregisters and drops the adapter and the handler. New events
 * arrive through onEvent, which posts an AddEventRunnable. The runnable inserts the event at the
 * front of the shared list and tells the adapter to refresh, and each row is colored by its
 * event's category.
 */
package shared.MobileVoip;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import solredor.Frynga.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EventLog
        extends ListActivity
        implements AppDiagnostics.EventListener {
    /**
     * Created when the activity object is built, so posted runnables run on that thread's looper,
     * which for an activity is the main thread. onEvent goes through it so the list is changed
     * only there.
     */
    Handler handler = new Handler();
    private EventLogAdapter adapter;
    private ArrayList events;

    public EventLog() {
        this.events = new ArrayList();
    }

    public void onEvent(AppDiagnostics.EventEntry event) {
        // Once onDestroy has set the handler to null, new events are dropped.
        if (this.handler != null) {
            this.handler.post(new AddEventRunnable(event));
        }
    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        EditText text = new EditText(this);

        text.setSelection(text.getText().length());


        // The returned list becomes this.events, and the adapter below wraps that same list, so
        // later inserts show up in getCount and getItem.
        this.events = AppDiagnostics.eventLog.getEvents(getResources().getInteger(R.integer.eventsLimit));
        AppDiagnostics.eventLog.addListener(this);


        // configIntOne is passed as the row layout resource that getView inflates.
        this.adapter = new EventLogAdapter(this, MobileApplication.configIntOne, this.events);
        setListAdapter(this.adapter);
    }

    public void onDestroy() {
        super.onDestroy();

        // Removing the listener stops new onEvent calls. Runnables already posted then see a null
        // adapter and do nothing.
        AppDiagnostics.eventLog.removeListener(this);


        this.adapter = null;
        this.handler = null;
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }


    public class EventLogAdapter
            extends ArrayAdapter {
        private LinearLayout rowLayout;
        private TextView timeView;
        private TextView typeView;
        private TextView messageView;
        private List eventList;
        private int layoutRes;

        public EventLogAdapter(Context context, int layoutRes, List eventList) {
            super(context, layoutRes, eventList);

            this.layoutRes = layoutRes;
            this.eventList = eventList;
        }

        public AppDiagnostics.EventEntry getItem(int index) {
            // Reads the list given at construction directly, so inserts made through
            // EventLog.events are seen without calling add on the adapter.
            return this.eventList == null ? null : (AppDiagnostics.EventEntry) this.eventList.get(index);
        }

        public int getCount() {
            return this.eventList == null ? 0 : this.eventList.size();
        }

        public View getView(int index, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


                view = inflater.inflate(this.layoutRes, parent, false);
            }
            AppDiagnostics.EventEntry event = getItem(index);

            // A null event skips the binding, so a recycled row keeps its old content.
            if (event != null) {
                this.timeView = ((TextView) view.findViewById(MobileApplication.configIntTwo));


                this.typeView = ((TextView) view.findViewById(MobileApplication.configIntThree));


                this.messageView = ((TextView) view.findViewById(MobileApplication.configIntFour));

                this.rowLayout = ((LinearLayout) view.findViewById(MobileApplication.configIntFive));


                // bgColor and txtColor are packed ARGB ints, the form setBackgroundColor and
                // setTextColor take. Categories without a case below keep this default pair.
                int bgColor = -16777216;

                int txtColor = -1;
                switch (event.category) {
                    case Application:
                        bgColor = -65536;
                        break;
                    case Connectivity:
                        bgColor = -16711681;
                        txtColor = -16777216;
                        break;
                    case User:
                        bgColor = -65281;
                        break;
                    case C2DM:
                        bgColor = -16711936;
                        txtColor = -16777216;
                        break;
                    case VCCB:
                        bgColor = -16776961;
                        break;
                    case P2P:
                        bgColor = -12303292;
                        break;
                }

                this.rowLayout.setBackgroundColor(bgColor);

                // Style 2 is DateFormat.MEDIUM for both the date and the time of day, and
                // Locale.US fixes the format whatever the device language.
                DateFormat df = DateFormat.getDateTimeInstance(2, 2, Locale.US);


                this.timeView.setText(df.format(event.time));
                this.timeView.setTextColor(txtColor);

                this.typeView.setText(event.category.getLabel());
                this.typeView.setTextColor(txtColor);

                this.messageView.setText(event.message);
                this.messageView.setTextColor(txtColor);
            }


            return view;
        }
    }

    private class AddEventRunnable
            implements Runnable {
        private AppDiagnostics.EventEntry event;

        public AddEventRunnable(AppDiagnostics.EventEntry event) {
            this.event = event;
        }

        public void run() {
            if (EventLog.this.adapter != null) {
                // Index 0 puts the newest event on top.
                EventLog.this.events.add(0, this.event);
                // Makes the list re-read getCount and getView, so the inserted row appears.
                EventLog.this.adapter.notifyDataSetChanged();
                EventLog.this.getListView().invalidate();
            }
        }
    }
}
