/*
 * Shows the list of SMS conversations with a button that starts a new message, and hands each
 * detail screen to the host through OnDisplayDetailFragmentListener, which onAttach requires the
 * host to implement. Conversations are fetched from the app's paymentModule into the conversations
 * field, and fillView wraps them in a MessageListAdapter and switches the empty-state view. This
 * happens on view creation, on resume, on a forced refresh and when the SMS_LOADED broadcast
 * arrives. Tapping a row or the button opens a ComposeMessageFragment built from a Bundle, and a
 * long press offers deletion of the conversation. In landscape, a blank composer is opened when
 * the detail pane is empty.
 */
package app.history.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.contactdetails.ComposeMessageFragment;

import solredor.Frynga.R;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.ActivityBroadcastSubscription;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

import app.common.ConversationManager.Conversation;
import app.common.SmsStorage;

import logging.Logger;

public class MessagesFragment  extends BaseFragment {

    private ListView listView;
    private View emptyView;
    private FloatingActionButton newMessageButton;
    /**
     * A raw list of Conversation objects. The item click and context menu index into it by list
     * position; this works because every fillView call passes this same field, so adapter
     * positions match its indices.
     */
    private ArrayList conversations = null;

    public MessagesFragment() {
        m_eTabFragmentType = TabFragmentType.Message;
        m_eBodyFragmentType = BodyFragmentType.Message;

        // This title is what onResume puts into the action bar.
        mTitle = "Message";
    }

    private void fillView(ArrayList list){
        Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] fillView() -> Refresh List -> smsElementList: " + ((list != null) ? list.size() : 0) );

        // A fresh adapter is built on each call instead of updating the old one. A null list gives
        // a count of 0 through the adapter's null check.
        MessageListAdapter adapter = new MessageListAdapter(getActivity(),R.layout.listview_row_history_messages, list);
        // Set the adapter
        listView.setAdapter(adapter);

        // The empty view is shown for a null or empty list. emptyView is null-checked because only
        // onCreateView assigns it.
        if (list != null && list.size() > 0){
            if(emptyView != null)
                emptyView.setVisibility(View.GONE);
        }
        else {
            if(emptyView != null)
                emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The field is replaced only when getApp() returns an app; otherwise the previous list stays.
     */
    private void loadConversations(boolean bForceLoad){
        if (this.getApp() != null)
        {
            Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "]" + " refreshPage() -> call getSmsConversations()");
            this.conversations = this.getApp().paymentModule.getSmsConversations();
        }
    }

    public static int getLayoutIds(){
        return R.layout.fragment_messages;
    }

    /**
     * This both reloads and redraws, but it redraws only for a non-null result. A null result sets
     * conversations to null while the old adapter stays on screen.
     */
    public void refreshList(){
        if (this.getApp() != null)
        {
            this.conversations = this.getApp().paymentModule.getSmsConversations();
            if (this.conversations != null)
                this.fillView(this.conversations);
        }
    }

    /**
     * Show the compose message fragment with the arguments of the given fragment
     */
    public void showDetailFragment(Fragment parentFragment) {
        // The parent fragment's own arguments become the composer's bundle and are passed to the
        // host unchanged.
        ComposeMessageFragment detailFragment = new ComposeMessageFragment();

        Bundle detailBundle = parentFragment.getArguments();
        m_onItemSelectedListener.onDisplayDetailFragment(detailBundle, this, detailFragment, null, true);
    }

    @Override
    public void hideMainPane(){
        // The list pane is hidden only in portrait; in landscape it stays visible beside the
        // detail pane.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if (this.getView() != null)
            {
                View view = this.getView().findViewById(R.id.main_pane);
                if (view != null) view.setVisibility(View.GONE);
            }
        }

        // The new-message button is hidden in both orientations, and showMainPane makes it visible
        // again.
        this.newMessageButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // If the host does not implement the listener, a ClassCastException naming the host is
        // thrown at once.
        try {
            // The host displays the detail fragments of this list
            m_onItemSelectedListener = (OnDisplayDetailFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + getClass().getName()
                    + ".OnItemSelectedListener");
        }
    }




    @Override
    public boolean onBackPressed() {
        Boolean eventHasBeenConsumed = false;

        // Back pops the child back stack only in portrait. In landscape this returns false,
        // leaving the event to the caller.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            try
            {
                // One detail entry is popped and the event is reported as consumed. If the pop
                // throws, the error is logged and false is returned.
                if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                    getChildFragmentManager().popBackStackImmediate();
                    eventHasBeenConsumed = true;
                }
            }
            catch (Exception ex)
            {
                Logger.error("MESSAGE", "onBackPressed() Failed -> error: " + ex.getMessage());
            }
        }
        return eventHasBeenConsumed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        Logger.debug("VIEW", "Creating Messages Fragment");
        View rootView = inflater.inflate(MessagesFragment.getLayoutIds(), container, false);

        this.emptyView = rootView.findViewById(R.id.empty_conversation_list);

        // Set the adapter
        this.listView = (ListView) rootView.findViewById(R.id.ListViewHistory);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is checked against the list size before indexing, so a tap on a row
                // past the current list does nothing.
                if (conversations != null && conversations.size() > position){
                    Conversation conversation = (Conversation) conversations.get(position);
                    Bundle bundle = new Bundle();

                    bundle.putBoolean("new", true);
                    // The composer receives the number from the conversation's last message and
                    // its display name, with "new" set to true as in every other path.
                    bundle.putString("number", conversation.getLastMessage().phoneNumber.getNumber());
                    bundle.putString("name", conversation.getDisplayName());
                    m_onItemSelectedListener.onDisplayDetailFragment(bundle, MessagesFragment.this, new ComposeMessageFragment(), null, true);
                }
            }
        });
        this.listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(android.view.ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

                // The platform supplies an AdapterContextMenuInfo for ListView rows, and its
                // position selects the conversation.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                if(conversations != null && conversations.size() > 0){
                    final Conversation conversation = (Conversation) conversations.get(info.position);
                    MenuItem deleteMenu;

                    // Item id 1 with order 1. Its click handler below deletes the messages.
                    deleteMenu = menu.add(Menu.NONE, 1, 1, R.string.context_menu_remove_conversation);

                    deleteMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                    {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Remove given contact
                            if (MobileApplication.instance != null){
                                // All SMS for the last message's phone number are deleted. The
                                // list on screen changes only on a later refresh or broadcast.
                                MobileApplication.instance.paymentModule.deleteSms(conversation.getLastMessage().phoneNumber);
                            }
                            return true;
                        }
                    });

                    // delete menu in red
                    deleteMenu = menu.getItem(0);
                    // The title is wrapped in a SpannableString and a red span covers its whole
                    // length, from 0 to s.length().
                    SpannableString s = new SpannableString(deleteMenu.getTitle().toString());
                    s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
                    deleteMenu.setTitle(s);
                }
            }
        });

        this.newMessageButton = (FloatingActionButton) rootView.findViewById(R.id.new_message_button);
        this.newMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();

                bundle.putBoolean("new", true);
                // The button hides itself when the composer opens; showMainPane and refreshPage
                // show it again.
                view.setVisibility(View.INVISIBLE);

                m_onItemSelectedListener.onDisplayDetailFragment(bundle, MessagesFragment.this, new ComposeMessageFragment(), null, true);
                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Messages),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_NewMessage),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
            }
        });


        // In landscape the detail pane sits beside the list, so a blank composer is opened there.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            Fragment parentFragment = getParentFragment();
            if (parentFragment != null) {
                // A composer opens only when no fragment occupies detail_pane, so an existing
                // detail is never replaced.
                if (parentFragment.getChildFragmentManager().findFragmentById(R.id.detail_pane) == null) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("new", true);
                    m_onItemSelectedListener.onDisplayDetailFragment(bundle, this, new ComposeMessageFragment(), null, true);
                }
            }
            else {
                // With no parent fragment, a blank composer is always requested.
                Bundle bundle = new Bundle();
                bundle.putBoolean("new", true);
                m_onItemSelectedListener.onDisplayDetailFragment(bundle, this, new ComposeMessageFragment(), null, true);
            }
        }

        // The list is filled at creation from a fresh fetch.
        this.refreshList();
        return rootView;
    }


    @Override
    public void onDetach () {
        super.onDetach();
        // The host reference stored in onAttach is dropped on detach.
        m_onItemSelectedListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action bar shows this fragment's own title, set in the constructor.
        getBaseActivity().getSupportActionBar().setTitle(mTitle);

        Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] onResume() -> getSmsConversations()");
        // If the fetch returns null, the empty view is shown but the old adapter is left in place.
        this.loadConversations(false);
        if(conversations != null)
            fillView(conversations);
        else if(emptyView != null)
            emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void refreshPage(boolean bForceRefresh) {
        Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "]" + " refreshPage() -> Check Messages Permission -> " + "visible: " + bForceRefresh);

        // When a detail fragment occupies detail_pane, the action bar takes its title. The cast
        // requires that fragment to be a BaseFragment.
        BaseFragment currentFragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.detail_pane);
        if(currentFragment != null){
            getBaseActivity().getSupportActionBar().setTitle(currentFragment.mTitle);
        }


        // The list is reloaded only when forced and no child entry is on the back stack. Example:
        // with one pushed detail, nothing is reloaded and the button keeps its state.
        if (bForceRefresh && (this.getChildFragmentManager().getBackStackEntryCount() <= 0))
        {
            this.loadConversations(bForceRefresh);
            if (this.conversations != null)
                this.fillView(this.conversations);
            this.newMessageButton.setVisibility(View.VISIBLE);
            super.refreshPage(bForceRefresh);
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        // This listener fetches with getSmsThreads rather than getSmsConversations, and it redraws
        // only for a non-null result.
        subscription.subscribe("solredor.MobileVoip.BroadCastId.SMS_LOADED", new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(final Intent intent) {
                getBaseActivity();
                conversations = MessagesFragment.this.getApp().paymentModule.getSmsThreads();
                if(conversations != null)
                    fillView(conversations);
            }
        });
    }

    @Override
    public void showMainPane(){
        newMessageButton.setVisibility(View.VISIBLE);

        if (this.getView() != null)
        {
            View view = this.getView().findViewById(R.id.main_pane);
            if (view != null) view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps its own reference to the list so that getItem and getCount can handle a null list.
     */
    public class MessageListAdapter extends ArrayAdapter {

        private int layoutResId;
        private List items;

        /**
         * These are overwritten on each getView call and hold the views of the most recently bound
         * row.
         */
        private TextView contactView;
        private TextView previewView;
        private TextView dateView;


        public MessageListAdapter(Context context, int layoutResId,
                                  List items) {
            super(context, layoutResId, items);
            this.layoutResId = layoutResId;
            this.items = items;
        }


        @Override
        public Conversation getItem(int position) {

            // A null list yields a null item, and getView then returns the row without filling it.
            if(this.items == null) return null;
            return (Conversation) this.items.get(position);
        }

        @Override
        public int getCount() {
            return this.items == null ? 0 : this.items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // A recycled row is reused as is; a new one is inflated only when convertView is null.
            if (row == null) {
                LayoutInflater inflater =
                        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(layoutResId, parent, false);
            }

            Conversation item = this.getItem(position);

            if (item != null) {
                this.contactView = (TextView) row.findViewById(R.id.history_sms_row_textview_contact);
                this.previewView = (TextView) row.findViewById(R.id.history_sms_row_textview_preview);
                this.dateView = (TextView) row.findViewById(R.id.history_sms_row_textview_date);
                SmsStorage.SmsMessage message = item.getLastMessage();

                this.contactView.setText(item.getDisplayName());
                // The date always uses the medium US style, whatever the device locale is.
                this.dateView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(message.date));
                this.previewView.setText(message.body);
            }

            return row;
        }

    }
}
