package app.net;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;

import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.BaseActivity;

import java.util.ArrayList;

import app.adapters.CallTypeAdapter;
import app.contactdetails.ContactDetailsFragment;

/**
 * Call-type selector of the contact details screen: a list of the call types the account may use,
 * shown beside the tapped number. The chosen type goes out as BOTTOM_ACTION_SELECTOR with its
 * SELECTED_CALLTYPE id; closing the list sends BOTTOM_ACTION_SELECTOR_GONE.
 */
public class DetailsViewBinder
{
    private ContactDetailsFragment fragment;
    private ListView phoneList;
    private ListPopupWindow selector;

    public DetailsViewBinder(ContactDetailsFragment fragment)
    {
        this.fragment = fragment;
    }

    /**
     * Must run before initListeners and showSelector, which use the selector created here.
     */
    public void initViews(View rootView)
    {
        phoneList = (ListView) rootView.findViewById(R.id.ListViewPhoneList);

        selector = new ListPopupWindow(rootView.getContext());
        selector.setAnchorView(phoneList);
        // Modal: a touch outside closes the list instead of reaching the screen below it.
        selector.setModal(true);
    }

    public void initListeners(View rootView)
    {
        selector.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The items are the CallTypeItems that showSelector hands to the adapter.
                CallTypeItem item = (CallTypeItem) parent.getItemAtPosition(position);

                Intent intent = new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR");
                intent.putExtra("solredor.MobileVoip.Value.SELECTED_CALLTYPE", item.getViewId());
                view.getContext().sendBroadcast(intent);

                // Dismissing also fires onDismiss, so a choice is followed by
                // BOTTOM_ACTION_SELECTOR_GONE.
                selector.dismiss();
            }
        });

        selector.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                // The list may close after the fragment has left its activity. Nothing is sent
                // then.
                if (fragment.getActivity() != null)
                {
                    fragment.getActivity().sendBroadcast(new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_GONE"));
                }
            }
        });
    }

    /**
     * Shows the call types with their top at the given height within the number list.
     */
    public void showSelector(int position)
    {
        BaseActivity activity = (BaseActivity) fragment.getActivity();

        if (activity != null && selector != null)
        {
            // The call types are read again on every showing, so the current account's types are
            // offered.
            ArrayList callTypes = CallTypeList.getInstance().getCallTypes(activity, false);

            selector.setAdapter(new CallTypeAdapter(activity, R.layout.spinner_row_calltype, callTypes));
            // The list opens below its anchor by default. Subtracting the list height moves it up
            // to the list's top, plus position. For example, a list 800 high with position 300
            // gives an offset of -500, so the popup's top is 300 below the list's top.
            selector.setVerticalOffset(position - phoneList.getHeight());
            selector.show();
        }
    }

    public void release()
    {
        if (selector != null)
        {
            // The listener is removed first, so release sends no GONE broadcast.
            selector.setOnDismissListener(null);
            selector.dismiss();
            selector = null;
        }
        phoneList = null;
    }
}
