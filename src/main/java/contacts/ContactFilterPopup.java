package contacts;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * Popup of the contacts header that picks the contact view (all, favorites, phone, VoIP). The
 * chosen name goes out as BOTTOM_ACTION_SELECTOR_FILTER, which the contacts screen applies.
 */
public class ContactFilterPopup {
    private final BaseActivity activity;
    private PopupWindow popup = null;

    private ContactFilterPopup(BaseActivity activity) {
        this.activity = activity;
    }

    public static ContactFilterPopup create(BaseActivity activity) {
        return new ContactFilterPopup(activity);
    }

    /**
     * Opens the popup below a button whose top and right edge are given in window coordinates;
     * it keeps clear of the navigation bar at the bottom.
     */
    public void show(int top, int right, int height, int navBarHeight) {
        // Only one popup is open at a time: an open one is closed before a new one is built.
        dismiss();

        View content = LayoutInflater.from(activity).inflate(R.layout.popup_contact_filter, null);
        LinearLayout items = (LinearLayout) content.findViewById(R.id.contact_filter_items);

        // One row per entry of contact_filter_views. The row's own text is what the broadcast
        // carries, so the entries double as filter names.
        for (final String filter : activity.getResources().getStringArray(R.array.contact_filter_views)) {
            TextView item = (TextView) LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, items, false);
            item.setText(filter);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The receiver matches this action and extra name as plain strings, so both
                    // must stay the same on each side.
                    Intent intent = new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_FILTER");
                    intent.putExtra("solredor.MobileVoip.Value.SELECTED_FILTER", filter);
                    activity.sendBroadcast(intent);

                    dismiss();
                }
            });
            items.addView(item);
        }

        // Measured without limits to learn the list's natural size before the window is sized.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int y = top + height;
        // The height is capped to the room between the button and the navigation bar. For example,
        // a 1920 px screen with y 300 and a 120 px bar leaves 1500.
        int popupHeight = Math.min(content.getMeasuredHeight(), metrics.heightPixels - y - navBarHeight);
        int popupWidth = content.getMeasuredWidth();

        // With no room left (zero or less), the window falls back to wrapping its content.
        popup = new PopupWindow(content, popupWidth, popupHeight > 0 ? popupHeight : ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        // The popup's right edge lines up with the button's. It is clamped at 0 so a popup wider
        // than that offset does not start off screen.
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.START, Math.max(0, right - popupWidth), y);
    }

    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }
}
