/*
 * Binds one call-log entry per row. getView inflates the row layout only when no recycled row is
 * passed in. It then sets an icon from the entry's call type, shows the number if enabled and
 * present, and writes a medium date-and-time stamp. getItem and getCount read the list the adapter
 * holds, and both treat a null list as empty.
 */
package app.adapters;

import android.content.Context;
import android.provider.CallLog.Calls;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import solredor.Frynga.R;

import java.text.DateFormat;
import java.util.List;

import app.calllog.CallLogManager.CallEntry;

@SuppressWarnings({"unchecked"})
public class CallDetailsAdapter extends ArrayAdapter
{
    private int layoutRes;
    private Context context;
    private List items;
    private boolean showPhone;
    // These view fields are overwritten on every getView call and only ever point at the views of
    // the row bound last; nothing in them carries over between rows.
    private ImageView typeIcon;
    private TextView dateView,
    phoneView;

    // showPhone is fixed for the adapter's life; when it is false every row hides its number view.
    public CallDetailsAdapter(Context context, int layoutRes, List items, boolean showPhone)
    {
        super(context, layoutRes, items);
        this.layoutRes = layoutRes;
        this.items = items;
        this.showPhone = showPhone;
        this.context = context;
    }


    @Override
    public CallEntry getItem(int position)
    {
        if (null == items)
        {
            return null;
        }

        return (CallEntry)items.get(position);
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
        // Because convertView may be a reused row, every view below is set on every path,
        // including the GONE branches, or the row would keep the previous entry's content.
        View view = convertView;
        if (view == null)
        {
            final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(layoutRes, parent, false);
        }

        CallEntry entry = getItem(position);
        if (entry != null)
        {
            phoneView = (TextView) view.findViewById(R.id.history_calls_row_textview_phonenumber);
            dateView = (TextView) view.findViewById(R.id.history_calls_row_textview_date);

            typeIcon = (ImageView) view.findViewById(R.id.history_details_calls_row_imageview_type);

            // Call types other than incoming, outgoing and missed show no icon, so a recycled row
            // does not keep the previous row's icon.
            switch (entry.type)
            {
                case Calls.INCOMING_TYPE:
                    typeIcon.setImageResource(R.drawable.ic_call_ingoing_color_24dp);
                    break;

                case Calls.OUTGOING_TYPE:
                    typeIcon.setImageResource(R.drawable.ic_call_outgoing_color_24dp);
                    break;

                case Calls.MISSED_TYPE:
                    typeIcon.setImageResource(R.drawable.ic_call_missed_color_24dp);
                    break;

                default:
                    typeIcon.setImageDrawable(null);
                    break;
            }

            // The number view may be missing from the layout, so it is null-checked; the date view
            // gets no such check.
            if (phoneView != null)
            {
                if (showPhone)
                {
                    // An empty number is treated like a missing one and hides the view rather than
                    // showing a blank line.
                    if ((entry.number != null) && !entry.number.isEmpty())
                    {
                        phoneView.setVisibility(View.VISIBLE);
                        phoneView.setText(entry.number);
                    }
                    else
                    {
                        phoneView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    phoneView.setVisibility(View.GONE);
                }
            }

            // The date is formatted in the default locale each time the row is bound, at medium
            // length for both date and time.
            dateView.setText(DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.MEDIUM).format(entry.calendar.getTime()));
        }

        return view;
    }
}
