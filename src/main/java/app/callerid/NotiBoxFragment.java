package app.callerid;

import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import solredor.Frynga.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.ArrayList;
import java.util.Date;

import logging.Logger;
import shared.MobileVoip.ActivityBroadcastSubscription;
import shared.MobileVoip.BroadcastSubscription;

/**
 * The notices inbox: the pushed messages of the current user, newest first. A tap shows a notice
 * and marks it opened; a long tap offers to delete it. The list is read through the
 * PhoneDataController's push-message members and reloaded when they report a change.
 */
public class NotiBoxFragment extends BaseFragment {
    /**
     * Backs the adapter: list positions are indexes into this list, which the click handlers rely
     * on.
     */
    private final ArrayList<NotiboxMessage> messages = new ArrayList<>();
    private NoticeAdapter adapter;
    private TextView emptyView;

    public NotiBoxFragment() {
        mTitle = "Notifications";
    }

    public static int getLayoutIds() {
        return R.layout.fragment_notibox;
    }

    private class NoticeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids do not follow a notice across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null)
                row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);

            // Reads the fragment's list directly, not through getItem.
            NotiboxMessage message = messages.get(position);
            TextView text = (TextView) row.findViewById(android.R.id.text1);
            TextView date = (TextView) row.findViewById(android.R.id.text2);

            text.setText(message.m_MessageContent);
            text.setMaxLines(2);
            // Notices not opened yet are shown in bold.
            text.setTypeface(null, message.m_OutboxStatus == IUserAccount.OutboxStatus.New.getId() ? Typeface.BOLD : Typeface.NORMAL);
            // The timestamp is read as milliseconds since the epoch and shown in the device's date
            // and time formats.
            date.setText(DateFormat.getDateFormat(parent.getContext()).format(new Date(message.m_MessageStatusCreatedTimestamp))
                    + " " + DateFormat.getTimeFormat(parent.getContext()).format(new Date(message.m_MessageStatusCreatedTimestamp)));
            return row;
        }
    }

    /**
     * Copies the cached messages that are not removed, newest first.
     */
    private void loadMessages() {
        if (getApp() == null)
            return;

        // The list is emptied and refilled in one pass on the main thread, and the adapter is told
        // afterwards.
        messages.clear();
        ArrayList cached = getApp().paymentModule.getAllCachedPushMessages();
        if (cached != null) {
            // The loop runs over a copy, so the cached list itself is not iterated.
            for (Object item : new ArrayList(cached)) {
                // The cached list is untyped; an element of any other type throws
                // ClassCastException here.
                NotiboxMessage message = (NotiboxMessage) item;
                // Null entries and notices marked Removed are left out.
                if (message != null && message.m_OutboxStatus != IUserAccount.OutboxStatus.Removed.getId())
                    messages.add(message);
            }
        }
        Logger.debug("NOTIBOX", "[" + getClass().getName() + "] loadMessages() -> " + messages.size() + " notices");

        if (adapter != null)
            adapter.notifyDataSetChanged();
        if (emptyView != null)
            emptyView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openMessage(NotiboxMessage message) {
        // Only a notice still New is changed; an opened one is just shown again.
        if (message.m_OutboxStatus == IUserAccount.OutboxStatus.New.getId()) {
            getApp().paymentModule.updatePushMessage(message, IUserAccount.OutboxStatus.Opened);
            // The local copy is updated too, so the row loses its bold type without waiting for a
            // reload.
            message.m_OutboxStatus = IUserAccount.OutboxStatus.Opened.getId();
            adapter.notifyDataSetChanged();
            // The drawer badge counts the unread notices.
            getApp().paymentModule.getNrOfUnreadPushMessages(true);
        }

        new AlertDialog.Builder(getBaseActivity(), R.style.AlertDialogCustom)
                .setTitle(getString(R.string.NoticesScreen_Title))
                .setMessage(message.m_MessageContent)
                .setPositiveButton(getString(R.string.Global_ButtonTextOk), null)
                .show();
    }

    private void confirmDelete(final NotiboxMessage message) {
        new AlertDialog.Builder(getBaseActivity(), R.style.AlertDialogCustom)
                .setTitle(getString(R.string.NoticesScreen_DeleteTitle))
                .setMessage(message.m_MessageContent)
                .setPositiveButton(getString(R.string.NoticesScreen_Delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getApp().paymentModule.deletePushMessage(message);
                        // Removed locally at once so the row disappears before the stored list
                        // comes back.
                        messages.remove(message);
                        loadMessagesLater();
                        // The deleted notice may have been unread, so the badge count is taken
                        // again.
                        getApp().paymentModule.getNrOfUnreadPushMessages(true);
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), null)
                .show();
    }

    /**
     * Asks the storage for the messages again; PUSH_MESSAGES_LOADED brings the new list.
     */
    private void loadMessagesLater() {
        // Redraws with the current list now; the fresh list follows with PUSH_MESSAGES_LOADED.
        if (adapter != null)
            adapter.notifyDataSetChanged();
        if (getApp() != null)
            getApp().paymentModule.requestPushMessages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);
        // Taps must not fall through to the screen below.
        view.setClickable(true);

        emptyView = (TextView) view.findViewById(R.id.notibox_empty);
        ListView list = (ListView) view.findViewById(R.id.notibox_list);
        adapter = new NoticeAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes messages because the adapter is backed by that list.
                openMessage(messages.get(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                confirmDelete(messages.get(position));
                // True consumes the long tap, so no ordinary tap follows it.
                return true;
            }
        });

        // Shows the cached notices at once; onResume then asks the storage for fresh ones.
        loadMessages();
        return view;
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        super.registerBroadcastReceivers(subscription);
        ActivityBroadcastSubscription.BroadcastListener reload = new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                loadMessages();
            }
        };
        // Only this broadcast rebuilds the list; the others just request a reload.
        subscription.subscribe("solredor.MobileVoip.BroadCastId.PUSH_MESSAGES_LOADED", reload);
        subscription.subscribe("solredor.MobileVoip.BroadCastId.PUSH_MESSAGE_REMOVED", new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                loadMessagesLater();
            }
        });
        // Sent instead of the push dialog while this screen is shown: a new notice has arrived.
        subscription.subscribe("MobibleVoipApplication_Broadcast_Push_Hide_Empty_List", new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                loadMessagesLater();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the screen fetches the stored notices again.
        loadMessagesLater();
    }
}
