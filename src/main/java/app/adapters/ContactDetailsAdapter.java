package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import solredor.Frynga.R;

import java.util.ArrayList;

import app.contactdetails.ContactDetailsFragment;
import app.net.ContactDetailItem;

/**
 * Number rows of the contact details screen (number and label); the row whose call-type selector
 * is open is highlighted.
 */
public class ContactDetailsAdapter extends ArrayAdapter<ContactDetailItem>
{
    /**
     * The layout inflated for every row; it must contain the number and label text views looked up
     * below.
     */
    private int layoutRes;
    private Context context;
    /**
     * Position of the highlighted row; -1 matches no position, so no row is highlighted.
     */
    private int selectedRow = -1;

    public ContactDetailsAdapter(Context context, int layoutRes, ArrayList<ContactDetailItem> items, ContactDetailsFragment fragment)
    {
        super(context, layoutRes, items);
        this.layoutRes = layoutRes;
        this.context = context;
    }

    /**
     * -1 clears the highlight.
     */
    public void setSelectedRow(int row)
    {
        this.selectedRow = row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;

        if (row == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The parent is passed so the layout's own size settings apply, but not attached: the
            // list adds the row itself.
            row = inflater.inflate(layoutRes, parent, false);
        }

        ContactDetailItem item = getItem(position);

        if (item != null)
        {
            TextView numberView = (TextView) row.findViewById(R.id.contactdetails_row_textview_number);
            TextView labelView = (TextView) row.findViewById(R.id.contactdetails_row_textview_label);

            numberView.setText(item.number);
            labelView.setText(item.label);
        }

        // Both branches set the background because a recycled row keeps the colour of the position
        // it showed before.
        if (position == selectedRow)
        {
            row.setBackgroundColor(ContextCompat.getColor(context, R.color.ContactDetailsSelectedRow));
        }
        else
        {
            // 0 is a fully transparent colour, which clears the highlight.
            row.setBackgroundColor(0);
        }

        return row;
    }
}
