/*
 * Spinner adapter that shows each CallTypeItem as an icon and a label in the spinner_row_calltype
 * row layout. It serves both the closed spinner (getView) and its drop-down list
 * (getDropDownView). Both methods reuse a recycled row when one is given and inflate a new one
 * otherwise. They then fill the row from the item at the position and tint the icon with the
 * DropdownlistIcon color.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.net.CallTypeItem;

import solredor.Frynga.R;

import java.util.ArrayList;

public class CallTypeAdapter  extends ArrayAdapter {

    Context context;
    /**
     * Kept as a raw list so both view methods can cast its elements to CallTypeItem. Any element
     * of another type makes that cast throw ClassCastException.
     */
    private ArrayList items;

    public CallTypeAdapter(Context context, int res_id, ArrayList items) {
        super(context, res_id, items);

        this.items = items;
        this.context = context;

    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            LayoutInflater viewInflate;
            viewInflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The parent supplies layout parameters, but attachToRoot is false because the spinner
            // adds the returned row itself.
            view = viewInflate.inflate(R.layout.spinner_row_calltype, parent, false);
        }
        if (view != null) {
            // A null element skips the binding, so a recycled row keeps the previous item's icon
            // and text.
            CallTypeItem item = (CallTypeItem) items.get(position);
            if (item != null) {
                ImageView img = (ImageView) view.findViewById(R.id.calltype_action_image);
                TextView text = (TextView) view.findViewById(R.id.calltype_action_name);

                img.setImageDrawable(item.getIcon());
                // The tint is applied on every bind, so recycled rows get it as well as new ones.
                img.setColorFilter(ContextCompat.getColor(context, (R.color.DropdownlistIcon)));

                text.setText(item.getLabel());
            }
        }

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater viewInflate;
            viewInflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = viewInflate.inflate(R.layout.spinner_row_calltype, parent, false);
        }
        if (view != null) {
            // Same binding as getDropDownView, so the selected value and the list rows look alike.
            CallTypeItem item = (CallTypeItem) items.get(position);
            if (item != null) {
                ImageView img = (ImageView) view.findViewById(R.id.calltype_action_image);
                TextView text = (TextView) view.findViewById(R.id.calltype_action_name);

                img.setImageDrawable(item.getIcon());

                img.setColorFilter(ContextCompat.getColor(context, (R.color.DropdownlistIcon)));

                text.setText(item.getLabel());

            }
        }

        return view;
    }

}
