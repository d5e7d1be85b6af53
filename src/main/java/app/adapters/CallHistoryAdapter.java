/*
 * Lists grouped call sequences, one row per sequence. When the sort_history feature is on, the
 * constructor works out once at which list positions the Today, Yesterday and Older headings
 * begin. It stores them in sectionHeaders, keyed by position. Each row shows the name with a
 * repeat count, the number when it adds something beyond the name, and a medium date with short
 * time. A null list counts as empty in getItem and getCount.
 */
package app.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import solredor.Frynga.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import app.common.PhoneDataSource.CallSequence;
import app.common.FeatureFlags.FeatureId;

@SuppressWarnings({"unchecked"})
public class CallHistoryAdapter extends ArrayAdapter
{
    private int layoutRes;
    private Context context;
    private List items;
    private BaseFragment fragment;
    private MobileVoipApplication application;
    // Maps a list position to the heading text that starts there; it is filled only in the
    // constructor, from the list as it was at that moment.
    private SparseArray sectionHeaders = new SparseArray();


    public CallHistoryAdapter(Context context, int layoutRes, List items, BaseFragment fragment)
    {
        super(context, layoutRes, items);
        this.layoutRes = layoutRes;
        this.items = items;
        this.context = context;
        this.fragment = fragment;
        this.application = (MobileVoipApplication)fragment.getActivity().getApplication();

        // Headings are computed only when the sort_history feature is enabled; otherwise
        // sectionHeaders stays empty.
        if (application.notificationSettings.isEnabled(FeatureId.sort_history))
        {
            // Numeric day keys (year, month, day) for today and yesterday
            GregorianCalendar gc = new GregorianCalendar();
            // Calendar.MONTH is zero-based, but both sides use the same formula, so keys still
            // compare correctly. For example, year Y, month field 4 and day 7 give Y*10000 + 407.
            // Month and day both stay below 100, so two different days never share a key.
            int nDate = gc.get(Calendar.YEAR) * 10000 + gc.get(Calendar.MONTH) * 100 + gc.get(Calendar.DAY_OF_MONTH);

            // Stepping back one day through GregorianCalendar rolls over month and year
            // boundaries, so the key for yesterday is right on the first day of a month or year
            // too.
            gc.add(Calendar.DAY_OF_MONTH, -1);
            int nYesterday = gc.get(Calendar.YEAR) * 10000 + gc.get(Calendar.MONTH) * 100 + gc.get(Calendar.DAY_OF_MONTH);

            boolean bToday = false,
                    bYesterday = false;

            int index = 0,
                    nCalendarDate;
            for (Object o : items)
            {
                CallSequence entry = (CallSequence) o;

                // Null entries or dates get no heading but still advance index, so the keys stay
                // true list positions.
                if ((entry == null) || (entry.date == null))
                {
                    ++index;
                    continue;
                }

                nCalendarDate = entry.date.get(Calendar.YEAR) * 10000 + entry.date.get(Calendar.MONTH) * 100 + entry.date.get(Calendar.DAY_OF_MONTH);

                // Today and yesterday are each labelled only at their first occurrence; the flags
                // stop a second heading for the same day.
                if (nCalendarDate == nDate)
                {
                    if (!bToday)
                    {
                        sectionHeaders.put(index, this.fragment.getBaseResources().getString(R.string.HistoryActivity_today));
                        bToday = true;
                    }
                }
                else if (nCalendarDate == nYesterday)
                {
                    if (!bYesterday)
                    {
                        sectionHeaders.put(index, this.fragment.getBaseResources().getString(R.string.HistoryActivity_yesterday));
                        bYesterday = true;
                    }
                }
                else
                {
                    // The first entry older than yesterday gets the Older heading and ends the
                    // scan. The headings therefore assume the list runs newest first; any today or
                    // yesterday entries after that point get no heading.
                    sectionHeaders.put(index, this.fragment.getBaseResources().getString(R.string.HistoryActivity_older));
                    break;
                }

                ++index;
            }
        }
    }


    @Override
    public CallSequence getItem(int position)
    {
        if (null == items)
        {
            return null;
        }

        return (CallSequence)items.get(position);
    }


    @Override
    public int getCount()
    {
        if (items == null)
            return 0;

        return items.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (view == null)
        {
            final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(layoutRes, parent, false);
        }

        CallSequence entry = getItem(position);
        if (entry != null)
        {
            TextView contactNameTextView = (TextView) view.findViewById(R.id.history_calls_row_textview_contact);
            TextView timestampTextView = (TextView) view.findViewById(R.id.history_calls_row_textview_date);
            // The number view is found by name at runtime. getIdentifier returns 0 when the
            // resources have no such id, and then no number is shown.
            int id = fragment.getBaseResources().getIdentifier("history_calls_row_textview_number", "id", application.getPackageName());

            TextView numberTextView = null;
            if (id != 0)
                    numberTextView = (TextView) view.findViewById(id);

            // A sequence of more than one call shows as, for example, "name (3)"; Locale.US keeps
            // the count in ASCII digits.
            if (entry.count > 1)
            {
                contactNameTextView.setText(String.format(Locale.US,
                    "%s (%d)", entry.name, entry.count));
            }
            else
            {
                contactNameTextView.setText(entry.name);
            }

            if (numberTextView != null)
            {
                numberTextView.setText(entry.number);

                // The number is hidden when it would just repeat the name, or when the name is
                // exactly the string Private.
                if ((0 == entry.name.compareTo(entry.number)) || (0 == entry.name.compareTo("Private")))
                {
                    numberTextView.setVisibility(View.GONE);
                }
                else
                {
                    numberTextView.setVisibility(View.VISIBLE);
                }
            }

            // The stamp uses a medium date with short time, in the default locale.
            timestampTextView.setText(DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT).format(entry.date.getTime()));
        }

        return view;
    }
}
