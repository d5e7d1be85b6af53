/*
 * Lets the user build a list of SMS recipients as tokens, type a message with a live
 * characters-left and parts counter, send it, and see earlier messages with those recipients.
 * onCreate reads pending numbers and a draft text from the saved state or the arguments, and
 * onCreateView wires the views and restores them. Token changes, focus changes and onResume call
 * updateHistory, which loads the history field. The SMSBNR_LOADED broadcast rebuilds that field
 * from the stored conversations and hands it to SmsLogAdapter through showMessages. saveDraft
 * writes the "msg", "number" and "new" keys back into the arguments on pause and into the out
 * state on save.
 */
package app.contactdetails;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import solredor.Frynga.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.ContactsTextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import app.common.AccountView;
import app.common.CallEventListener;
import app.common.ConversationManager;
import app.common.SmsStorage;
import app.calllog.ConnectionError;
import app.calllog.PhoneNormalizer;
import app.history.ui.ContainerFragment;
import app.contacts.Contact;
import shared.MobileVoip.ActivityBroadcastSubscription;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;
import logging.Logger;

/**
 * Acts as the token listener of the recipient field, so every recipient token that is added or
 * removed re-runs updateHistory.
 */
public class ComposeMessageFragment extends BaseDetailFragment implements TokenCompleteTextView.TokenListener<CallEventListener.SmsRecipient>
{
    private ListView                     historyList;
    private ContactsTextView             recipientField;
    private EditText                     messageField;
    private TextView                     counterView;
    /**
     * Holds the last maximum length installed as an input filter on the message field. It starts
     * at 0, so the first updateCounter installs a filter whenever getSmsInfo reports a non-zero
     * maximum.
     */
    private int                          maxLength                    = 0;
    /**
     * Set on the first send attempt that has recipients and never cleared by this class, so later
     * sends keep the first timestamp.
     */
    private Date                         sentDate;
    /**
     * Raw list of SmsStorage.SmsMessage. It is written by updateHistory and by the SMSBNR_LOADED
     * handler, and it is read when that handler calls showMessages.
     */
    private ArrayList                    history;
    /**
     * True when the screen density is at most 213 dpi. It makes the message field ask for
     * ADJUST_PAN soft-input handling.
     */
    private boolean                      smallScreen                  = false;
    /**
     * Comma-separated numbers taken from the "number" key, but only when the bundle's "new" flag
     * is true. onCreateView turns each one into a token.
     */
    private                              String pendingNumbers        = null;
    private                              String pendingMessage        = null;
    /**
     * One static instance shared by every fragment of this class. getSmsInfo fills it and
     * updateCounter reads it back.
     */
    private static final CallEventListener.SmsInfo smsCounter = new CallEventListener.SmsInfo();

    
    /**
     * Makes sure an arguments bundle always exists, so onCreate has a fallback source and onPause
     * always has a bundle to save the draft into.
     */
    public ComposeMessageFragment()
    {
        super();
        this.mTitle = "Compose Message";

        if (this.getArguments() == null) {
            this.setArguments(new Bundle());
        }
    }

    /**
     * Builds a token with no label, using the resolved name for display and the raw number for
     * sending.
     */
    private void addRecipient(String contactName, String phoneNumber) {
        CallEventListener.SmsRecipient contactToken = new CallEventListener.SmsRecipient(contactName, phoneNumber, null);
        this.recipientField.addObject(contactToken);
    }

    /**
     * Keeps the loaded history in step with the recipient set whenever a token appears.
     */
    @Override
    public void onTokenAdded(CallEventListener.SmsRecipient contact)
    {
        this.updateHistory();
    }

    /**
     * Same refresh as for added tokens, so removing the last token falls back to the typed text in
     * updateHistory.
     */
    @Override
    public void onTokenRemoved(CallEventListener.SmsRecipient contact)
    {
        this.updateHistory();
    }


    /**
     * Fails at attach time with a ClassCastException if the host context lacks either listener
     * interface. onResume, onPause and onDestroy dereference both listeners without null checks.
     */
    @Override
    public void onAttach(Context pContext)
    {
        super.onAttach(pContext);
        
        if (pContext instanceof BaseFragment.OnDetailChangeListener) {
            this.m_onDetailChangeListener = (BaseFragment.OnDetailChangeListener)pContext;
        } else {
            throw new ClassCastException(pContext.toString() + " must implement " + this.getClass().getName() + ".OnDetailChangeListener");
        }
        
        if (pContext instanceof BaseFragment.OnFooterVisibilityListener) {
            this.m_onFooterVisibilityListener = (BaseFragment.OnFooterVisibilityListener)pContext;
        } else {
            throw new ClassCastException(pContext.toString() + " must implement " + this.getClass().getName() + ".OnFooterVisibilityListener");
        }
    }


    /**
     * The saved state wins over the arguments. saveDraft always stores new=false, so numbers are
     * only picked up from a bundle a caller prepared with new=true, while the draft text is read
     * either way. Example: arguments {new:true, number:"123,456", msg:"hi"} give pendingNumbers
     * "123,456" and pendingMessage "hi".
     */
    @Override
    public void onCreate(final Bundle pSavedInstanceState)
    {
        super.onCreate(pSavedInstanceState);
        
        Bundle tBundle = pSavedInstanceState;
        
        if (tBundle == null) {
            tBundle = this.getArguments();
        }
        
        if (tBundle != null) {
            if (tBundle.getBoolean("new")) {
                this.pendingNumbers = tBundle.getString("number");
            }
            this.pendingMessage = tBundle.getString("msg");
        }
    }
    
    
    /**
     * The pressed row's tag is the SmsMessage that SmsLogAdapter.getView stored on it. The three
     * item ids, 1 to 3, are the ones the recolouring loop below checks.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
    {
        final SmsStorage.SmsMessage smsMessage = (SmsStorage.SmsMessage) view.getTag();

        contextMenu.add(Menu.NONE, 1, 1, R.string.context_menu_copy_text)
                   .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem pMenuItem)
                {
                    // Copies only the message body, under the clipboard label "SMS".
                    ComposeMessageFragment.this.setClipboardString("SMS", smsMessage.body);
                    return true;
                }
            });

        contextMenu.add(Menu.NONE, 2, 1, R.string.context_menu_remove_message).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem pMenuItem)
            {
                if (MobileApplication.instance != null) {
                    // Deletion goes through the payment module by number and message id, and is
                    // skipped when no application instance exists.
                    MobileApplication.instance.paymentModule.deleteSms(smsMessage.phoneNumber, smsMessage.id);
                }

                return true;
            }
        });

        contextMenu.add(Menu.NONE, 3, 1, R.string.context_menu_resend_message).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem pMenuItem)
            {
                // Resending puts the old body into the editor and runs the normal send path. It
                // therefore goes to the recipients currently in the field, not necessarily the
                // message's own number.
                ComposeMessageFragment.this.messageField.setText(smsMessage.body);
                ComposeMessageFragment.this.sendMessage();
                return true;
            }
        });
        
        // Runs after this class's own items are added, so the loop below also recolours any items
        // the superclass contributes.
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

        // Wraps each title in a full-length colour span: item id 2 (remove) turns opaque red, and
        // every other item turns opaque black.
        for (int i = 0; i < contextMenu.size(); i++) {
            MenuItem item = contextMenu.getItem(i);
            SpannableString tMenuItemText = new SpannableString(contextMenu.getItem(i).getTitle().toString());
            
            if (item.getItemId() == 2) {
                tMenuItemText.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, tMenuItemText.length(), 0);
            } else {
                tMenuItemText.setSpan(new ForegroundColorSpan(0xFF000000), 0, tMenuItemText.length(), 0);
            }
            
            item.setTitle(tMenuItemText);
        }
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
    {
        Logger.log("VIEW", "Creating ComposeMessage Fragment");
        // Clears keypad search and the contact filter so suggestions start unfiltered for a new
        // compose screen.
        this.getApp().messagesModule.setKeypadSearch(false);
        this.getApp().messagesModule.setContactFilter("");
        View tContentView = pInflater.inflate(ComposeMessageFragment.getLayoutIds(), pContainer, false);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int densityDPI = metrics.densityDpi;
        // Example: densityDpi 213 gives smallScreen true, and 240 gives false.
        this.smallScreen = densityDPI <= 213;

        this.historyList = (ListView) tContentView.findViewById(R.id.layout_history_sms_listview_sms);
        this.recipientField = (ContactsTextView) tContentView.findViewById(R.id.layout_history_sms_edittext_recipient);
        this.messageField = (EditText) tContentView.findViewById(R.id.layout_history_sms_edittext_text);
        this.counterView = (TextView) tContentView.findViewById(R.id.layout_history_sms_textview_counter);

        // Commas separate tokens. Tokens never collapse into a summary, and the same recipient
        // cannot be added twice.
        this.recipientField.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        this.recipientField.allowCollapse(false);
        this.recipientField.allowDuplicates(false);

        this.recipientField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                //Does nothing
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //We don't care about what was typed before
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String filterText = s.toString();

                // Isolates the text after the last ", " separator. For "Anna, Bo" the comma is at
                // index 4, the start becomes 6, and the filter is "Bo"; with no comma the whole
                // text is used.
                int tokenSeparatorIndex = filterText.lastIndexOf(',');
                if(tokenSeparatorIndex == -1){
                    //There is no comma in the string, the whole thing counts
                    tokenSeparatorIndex = 0;
                }
                else{
                    //There is an ', ' preceding the token, so the token itself starts 2 chars after the seperator
                    tokenSeparatorIndex += 2;
                }

                // When the comma is the last character, the start index is past the end, so the
                // substring is skipped and the whole text stays the filter. This avoids a
                // StringIndexOutOfBoundsException.
                if(tokenSeparatorIndex <= filterText.length())
                    filterText = filterText.substring(tokenSeparatorIndex, filterText.length());

                // An empty fragment returns early, so the previous contact filter and suggestion
                // list stay as they were.
                if(filterText == null || filterText.isEmpty())
                    return;

                // Applies the filter, then rebuilds the suggestion adapter from the module's
                // forced contacts.
                ComposeMessageFragment.this.getApp().messagesModule.setContactFilter(filterText, true);
				updateContactList();
            }
        });

        // Any focus change on the recipient field makes all three inputs visible again, undoing
        // hides done in onKeyboardVisibilityChanged, and reloads the history.
        this.recipientField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ComposeMessageFragment.this.messageField.setVisibility(View.VISIBLE);
                ComposeMessageFragment.this.counterView.setVisibility(View.VISIBLE);
                ComposeMessageFragment.this.recipientField.setVisibility(View.VISIBLE);
                Logger.log("MESSAGE", "[" + this.getClass().getName() + "] > onFocusChange() -> hasFocus: " + hasFocus);
                ComposeMessageFragment.this.updateHistory();
            }
        });

        ComposeMessageFragment.this.recipientField.setTokenListener(this);

        // Gaining and losing focus choose the same soft-input mode: ADJUST_PAN on small screens,
        // otherwise SOFT_INPUT_STATE_UNSPECIFIED. The three inputs are made visible first in both
        // cases.
        this.messageField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                    ComposeMessageFragment.this.messageField.setVisibility(View.VISIBLE);
                    ComposeMessageFragment.this.counterView.setVisibility(View.VISIBLE);
                    ComposeMessageFragment.this.recipientField.setVisibility(View.VISIBLE);
                if(hasFocus) {
                    if (ComposeMessageFragment.this.smallScreen) {
                        Logger.log("SoftInputMode", "Setting pan");
                        ComposeMessageFragment.this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    } else {
                        Logger.log("SoftInputMode", "Setting unspecified (focus)");
                        ComposeMessageFragment.this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
                    }
                } else {
                    if (ComposeMessageFragment.this.smallScreen) {
                        Logger.log("SoftInputMode", "Setting pan");
                        ComposeMessageFragment.this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    } else {
                        Logger.log("SoftInputMode", "Setting unspecified");
                        ComposeMessageFragment.this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
                    }
                }
            }
        });

        // Recomputes the counter and length filter on every edit, including programmatic setText
        // calls such as clearing after a send.
        this.messageField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                ComposeMessageFragment.this.updateCounter();
            }
        });

        // The analytics event is counted once per click, whether or not sendMessage actually sent
        // anything.
        FloatingActionButton btnSend = (FloatingActionButton) tContentView.findViewById(R.id.layout_history_sms_button_send);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ComposeMessageFragment.this.sendMessage();
                ComposeMessageFragment.this.mTracker.trackEvent(ComposeMessageFragment.this.getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Messages),
                                                       ComposeMessageFragment.this.getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SendMessage),
                                                       ComposeMessageFragment.this.getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                                       1L);
            }
        });

        // Together these keep the list anchored to its newest, bottom entries and scroll down
        // whenever the data changes.
        this.historyList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        this.historyList.setStackFromBottom(true);

        if ((this.pendingNumbers != null) && !this.pendingNumbers.isEmpty()) {
            recipientField.clear();

            if (this.pendingNumbers != null && !this.pendingNumbers.isEmpty()) {
                // String.split drops trailing empty strings. So "123,456," yields two tokens, each
                // shown under its contact name or under the bare number when no contact matches.
                String[] nrs = this.pendingNumbers.split(",");
                for (String nr : nrs) {
                    addRecipient(resolveContactName(nr), nr);
                }
            }
        }

        // Restores the draft text, which also triggers updateCounter through the text watcher.
        if ((this.pendingMessage != null) && !this.pendingMessage.isEmpty()) {
            this.messageField.setText(this.pendingMessage);
        }

        return tContentView;
    }

    @Override
    public void onDestroy()
    {
        // Tells the host the detail view is going away before the superclass tears the fragment
        // down.
        this.m_onDetailChangeListener.onDetailChanged(false, this);
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Drops both host references after detaching, so the fragment no longer points at the old
        // context.
        this.m_onDetailChangeListener = null;
        this.m_onFooterVisibilityListener = null;
    }


    @Override
    public boolean onKeyboardVisibilityChanged(boolean keyboardVisible)
    {
        // Walks up the parent chain to the nearest ContainerFragment. It returns false when there
        // is no parent, when none is found, or when that container is hidden, and true once it has
        // handled the change.
        Fragment tmp = this.getParentFragment();
        if (tmp != null)
        {
            do
            {
                if (tmp instanceof ContainerFragment)
                {
                    ContainerFragment cf = (ContainerFragment) tmp;
                    if (!cf.isContainerVisible())
                        return false;
                    else
                    {
                        // The display height in pixels is compared with small_screen_height
                        // converted by dividing by the density. Example: a 960 px dimension at
                        // density 2.0 gives 480, so only displays 480 px tall or less count as
                        // small here.
                        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        int height = size.y;

                        if (keyboardVisible == false) {
                            // The footer listener receives the immediate parent fragment, not the
                            // ContainerFragment found above.
                            this.m_onFooterVisibilityListener.onViewFooterVisibilityListener((BaseFragment) this.getParentFragment(), View.VISIBLE);
                            DisplayMetrics metrics = getResources().getDisplayMetrics();

                            float px = getResources().getDimension(R.dimen.small_screen_height);
                            int keyboardShown_SmallScreenHeight = (int) (px / metrics.density);
                            if (height <= keyboardShown_SmallScreenHeight) {
                                ComposeMessageFragment.this.messageField.setVisibility(View.VISIBLE);
                                ComposeMessageFragment.this.counterView.setVisibility(View.VISIBLE);
                                ComposeMessageFragment.this.recipientField.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // With the keyboard up, the footer is hidden. On small displays the
                            // field without focus is hidden too: message and counter while
                            // recipients are edited, the recipient field while the message is
                            // edited. With neither focused, nothing changes but true is still
                            // returned.
                            if (recipientField.hasFocus()) {
                                this.m_onFooterVisibilityListener.onViewFooterVisibilityListener((BaseFragment) this.getParentFragment(), View.GONE);
                                DisplayMetrics metrics = getResources().getDisplayMetrics();

                                float px = getResources().getDimension(R.dimen.small_screen_height);
                                int keyboardShown_SmallScreenHeight = (int) (px / metrics.density);
                                if (height <= keyboardShown_SmallScreenHeight) {
                                    ComposeMessageFragment.this.messageField.setVisibility(View.GONE);
                                    ComposeMessageFragment.this.counterView.setVisibility(View.GONE);
                                }
                            } else if (messageField.hasFocus()) {
                                if (height <= (int) (this.getResources().getDimension(R.dimen.small_screen_height) / getResources().getDisplayMetrics().density)) {
                                    ComposeMessageFragment.this.recipientField.setVisibility(View.GONE);
                                }
                                this.m_onFooterVisibilityListener.onViewFooterVisibilityListener((BaseFragment) this.getParentFragment(), View.GONE);
                            }
                        }
                    }
                    return true;
                }

                tmp = tmp.getParentFragment();
            }
            while (tmp != null);
        }
        else
            return false;
        
        return false;
    }
    
    
    @Override
    public void onPause()
    {
        super.onPause();

        // Leaves the screen with the footer and all inputs visible, so hides tied to the keyboard
        // do not outlast the pause.
        this.m_onFooterVisibilityListener.onViewFooterVisibilityListener((BaseFragment) this.getParentFragment(), View.VISIBLE);
        ComposeMessageFragment.this.messageField.setVisibility(View.VISIBLE);
        ComposeMessageFragment.this.counterView.setVisibility(View.VISIBLE);
        ComposeMessageFragment.this.recipientField.setVisibility(View.VISIBLE);

        Bundle b = this.getArguments();
        if (b != null) {
            // Saves the draft into the arguments. A later onCreate without saved state then reads
            // it back, though the stored "new" is false, so numbers are not re-added from it.
            this.saveDraft(b);
        }
    }
    

    @Override
    public void onResume()
    {
        Logger.log("MESSAGE","[" + this.getClass().getName() + "] > onResume()");
        super.onResume();
        // Announces the detail view to the host on every resume, matching the false sent in
        // onDestroy.
        this.m_onDetailChangeListener.onDetailChanged(true, this);
        // updateHistory runs on a new background thread. It only reloads the history field;
        // nothing here displays it.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                ComposeMessageFragment.this.updateHistory();
            }
        }).start();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Writes the same draft keys into the out state, which onCreate prefers over the
        // arguments.
        this.saveDraft(outState);
    }

    @Override
    protected void registerBroadcastReceivers(final BroadcastSubscription pSubscription)
    {
        // Rebuilds the shown history from all stored conversations each time this broadcast
        // arrives.
        pSubscription.subscribe("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED", new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent pIntent)
            {
                Logger.log("MESSAGE", "[" + this.getClass().getName() + "] > receive(): event: BROADCASTID_SMSBNR_LOADED ");
                ArrayList recipients = new ArrayList();
                boolean recipientsFound = hasRecipients();
                String lastNr = "";

                // Consecutive equal numbers are skipped by comparing with the previous one only.
                // Example: tokens 123,123,456 give two normalizers, while 123,456,123 give three.
                if (recipientsFound) {
                    for (CallEventListener.SmsRecipient recipient : (ArrayList<CallEventListener.SmsRecipient>) getRecipients()) {
                        if (!recipient.number.contentEquals(lastNr)) {
                            recipients.add(new PhoneNormalizer(recipient.number));
                            lastNr = recipient.number;
                        }
                    }
                } else {
                    // Without tokens, the raw field text is used. If that is empty too, the
                    // handler returns and the list keeps its old contents.
                    if (recipientField.getText() != null && !recipientField.getText().toString().isEmpty())
                    {
                        // Commas are removed and entries are split on semicolons. Example:
                        // "123;456," becomes "123;456" and then ["123","456"].
                        String[] numbers = recipientField.getText().toString().replaceAll(",", "").trim().split(";");

                        for (String number : numbers) {
                            if (!number.trim().contentEquals(lastNr)) {
                                recipients.add(new PhoneNormalizer(number.trim()));
                                lastNr = number.trim();
                            }
                        }
                    } else {
                        Logger.log("MESSAGE", "[" + this.getClass().getName() + "] > receive(): No Recipient(s) found -> skip update");
                        return;
                    }
                }
                Logger.log("MESSAGE", "[" + this.getClass().getName() +
                           "] > receive() -> call getApp().mPhoneDataControl.getSmsHistory() for nr: " +
                           lastNr + " (" + recipients.size() + ")");

                // Collect the messages of all conversations matching a recipient, ordered by date
                ArrayList conversations = ComposeMessageFragment.this.getApp().paymentModule.getSmsThreads();
                // Keys are message dates, so values() iterates in ascending date order and
                // messages from several matching conversations merge into one chronological list.
                // Messages with the same date keep their insertion order inside one bucket.
                TreeMap<Date,ArrayList<SmsStorage.SmsMessage>>mappedSMSList = new TreeMap<Date,ArrayList<SmsStorage.SmsMessage>>();
                if ((conversations != null) && (conversations.size() > 0))
                {
                    for (ConversationManager.Conversation element: (ArrayList<ConversationManager.Conversation>) conversations)
                    {
                        boolean foundMatch = false;
                        for (PhoneNormalizer r : (ArrayList<PhoneNormalizer>)recipients) {
                            // A conversation is taken when it matches any of the recipient
                            // numbers.
                            if (element.matchesNumber(r)) {
                                foundMatch = true;
                            }
                        }
                        if (foundMatch) {
                            for(SmsStorage.SmsMessage msg : (ArrayList<SmsStorage.SmsMessage>)element.getMessages()) {
                                ArrayList<SmsStorage.SmsMessage> smsAtTime = mappedSMSList.get(msg.date);
                                if(smsAtTime == null) {
                                    smsAtTime = new ArrayList<>();
                                    mappedSMSList.put(msg.date, smsAtTime);
                                }
                                smsAtTime.add(msg);
                            }
                        }
                    }

                    ArrayList<SmsStorage.SmsMessage>messageList = new ArrayList<SmsStorage.SmsMessage>();
                    for(ArrayList<SmsStorage.SmsMessage> entry : mappedSMSList.values()) {
                        for(SmsStorage.SmsMessage msg: entry) {
                            messageList.add(msg);
                        }
                    }
                    // Replaced only when at least one conversation exists. Otherwise showMessages
                    // receives whatever history already held, possibly from updateHistory.
                    history =  messageList;
                }

                showMessages(history);
            }
        });

        pSubscription.subscribe("solredor.MobileVoip.BroadCastId.MESSAGE_CONTACT_FILTER_CHANGED", new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent pIntent)
            {
                Logger.log("MESSAGE", "[" + this.getClass().getName() + "] > receive(): event: BROADCASTID_MESSSAGE_CONTACTS_FILTER_CHANGED -> call updateContactList()");
                // Rebuilds suggestions whenever the messages module reports a new contact filter.
                ComposeMessageFragment.this.updateContactList();
            }
        });

        pSubscription.subscribe("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID", new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent pIntent)
            {
                // Re-runs the full send path on this broadcast, with whatever text and recipients
                // the fields hold at that moment.
                ComposeMessageFragment.this.sendMessage();
            }
        });

        super.registerBroadcastReceivers(pSubscription);
    }

    /**
     * A new adapter is created on each call. A null list sets a null adapter, which empties the
     * list view.
     */
    private void showMessages(ArrayList pMessages)
    {
        Logger.log("MESSAGE", "[" + this.getClass().getName() + "] > fillView() -> messages: " + (pMessages != null ? pMessages.size() : 0));

        SmsLogAdapter tAdapter;
        if (pMessages != null) {
            tAdapter = new SmsLogAdapter(this.getActivity(),R.layout.listview_row_composemessage_message, pMessages);
        } else {
            tAdapter = null;
        }

        historyList.setAdapter(tAdapter);
    }

    private String resolveContactName(String pNumber)
    {
        Contact c = this.getApp().messagesModule.findContactByNumber(pNumber);
        // Falls back to the number itself when no contact owns it, so the token still shows
        // something readable.
        return ((c != null) ? c.getName() : pNumber);
    }

    /**
     * Copies the tokens into a new raw list, so sendMessage can append to it without touching the
     * field's own list.
     */
    private ArrayList getRecipients()
    {
        ArrayList recipientList = new ArrayList();
        List<CallEventListener.SmsRecipient> recipients = ComposeMessageFragment.this.recipientField.getObjects();
        for (CallEventListener.SmsRecipient cont : recipients) {
            recipientList.add(cont);
        }
        return recipientList;
    }

    static public int getLayoutIds()
    {
        int layoutId = R.layout.detail_fragment_compose_message;
        return layoutId;
    }

    /**
     * Counts completed tokens only; text typed but not yet turned into a token is ignored here.
     */
    private boolean hasRecipients()
    {
        return (this.recipientField.getObjects().size() > 0);
    }
    
    /**
     * Stores the text whenever the field exists, and numbers only when tokens exist. In that case
     * they are comma-terminated: tokens 123 and 456 give "123,456,". Without tokens an older
     * "number" value stays in the bundle. "new" is always reset to false.
     */
    private void saveDraft(Bundle pOutState)
    {
        if (this.messageField != null) {
            if (this.messageField.getText() != null) {
                pOutState.putString("msg", this.messageField.getText().toString());
            }
        }
        
        if (this.recipientField != null) {
            if (this.recipientField.getText() != null) {
                if (this.hasRecipients()) {
                    StringBuilder sb = new StringBuilder();
                    ArrayList<CallEventListener.SmsRecipient> recipients = (ArrayList<CallEventListener.SmsRecipient>) ComposeMessageFragment.this.getRecipients();
                    for (CallEventListener.SmsRecipient rec : recipients) {
                        sb.append(rec.number);
                        sb.append(',');
                    }
                    pOutState.putString("number", sb.toString());
                }
            }
        }
        pOutState.putBoolean("new", false);
    }

    /**
     * Requires the logged-on state, otherwise the login popup is shown. After that,
     * canPerformAction gates the whole send; when it refuses, nothing is sent but the keyboard is
     * still hidden.
     */
    private void sendMessage ()
    {
        if( ((MobileVoipApplication)this.getBaseActivity().getApplication()).userAccountListener.getUserState()
                == IUserAccount.UserState.LoggedOn) {
            if (this.getApp().userAccountListener.canPerformAction(AccountView.AccountAction.SendMessage)) {

                String text = this.messageField.getText().toString();

                // Empty text shows the no-message toast, centred and with a duration argument of
                // 1.
                if (text.length() > 0) {
                    ArrayList recipients = getRecipients();
                    if (recipients.size() > 0) {
                        // Only the first send attempt with recipients records sentDate.
                        if (this.sentDate == null) {
                            this.sentDate = new Date();
                        }

                        ConnectionError error = this.getApp().callListener.sendSms(recipients, text, this.getBaseActivity());
                        // The text is cleared only on eNoError, so a failed send keeps the message
                        // for another try.
                        if (error == ConnectionError.eNoError) {
                            this.messageField.setText("");
                        }
                    } else {
                        String recipientsText = this.recipientField.getText().toString();
                        if (recipientsText != null && !recipientsText.isEmpty()) {
                            // Focus is cleared and the tokens are read again before the raw text
                            // is used as a fallback.
                            this.recipientField.clearFocus();
                            recipients = getRecipients();

                            if (recipients.size() > 0) {
                                if (this.sentDate == null) {
                                    this.sentDate = new Date();
                                }

                                ConnectionError error = this.getApp().callListener.sendSms(recipients, text, this.getBaseActivity());
                                if (error == ConnectionError.eNoError) {
                                    this.messageField.setText("");
                                }
                            } else if (!recipientsText.isEmpty()) {
                                // Each semicolon-separated entry, trimmed and with commas removed,
                                // becomes a recipient whose name and number are both that entry,
                                // with an empty label.
                                String[] numbers = recipientsText.replaceAll(",", "").trim().split(";");
                                for (String number : numbers) {
                                    recipients.add(new CallEventListener.SmsRecipient(number.trim(), number.trim(), ""));
                                }

                                if (this.sentDate == null) {
                                    this.sentDate = new Date();
                                }

                                ConnectionError error = this.getApp().callListener.sendSms(recipients, text, this.getBaseActivity());
                                if (error == ConnectionError.eNoError) {
                                    this.messageField.setText("");
                                }
                            }
                        } else {
                            // Shows the "no recipient" message centred.
                            this.getApp().userAccountListener.showToast(
                                    this.getBaseResources().getString(R.string.HistoryDetailsSmsActivity_NoRecipient),
                                    1,
                                    Gravity.CENTER);
                        }
                    }
                } else {
                    this.getApp().userAccountListener.showToast(
                            this.getBaseResources().getString(R.string.HistoryDetailsSmsActivity_NoMessage),
                            1,
                            Gravity.CENTER);
                }
            }

            // Reached on every logged-on path, sent or not, so the keyboard closes after any press
            // of send.
            InputMethodManager imm = (InputMethodManager) ComposeMessageFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.messageField.getWindowToken(), 0);

        }
        else
        {
            this.showLoginPopup();
        }
    }

    private void updateContactList()
    {
        // A null array leaves the current suggestion adapter in place.
        Contact[] contactsArray = this.getApp().messagesModule.getForcedContacts();

        if (contactsArray != null)
        {
            // Flattens contacts into one suggestion per number, sized for about two numbers per
            // contact. Example: one contact with a mobile and a work number yields two suggestions
            // sharing the name.
            ArrayList<CallEventListener.SmsRecipient> contacts = new ArrayList<>(contactsArray.length*2);

            for(Contact contact : contactsArray)
                for(Contact.ContactNumber numberAndType : contact.getNumberEntries())
                {
                    contacts.add(new CallEventListener.SmsRecipient(contact.getName(), numberAndType.number, numberAndType.label));
                }

            this.recipientField.setAdapter(new ContactSuggestionAdapter(this.getApp(), R.layout.listview_row_dialer_predictivecontact_item, contacts));
        }
    }

    private void updateCounter()
    {
        // The shared static smsCounter is filled and read between CLock's myLock and myUnlock
        // calls.
        CLock.getInstance().myLock();
        String tMessage = this.messageField.getText().toString();

        // getSmsInfo receives the text and its length and writes into smsCounter. The view then
        // shows "charactersLeft/messageCount", for example "120/1".
        this.getApp().callListener.getSmsInfo(tMessage,tMessage.length(), smsCounter);
        this.counterView.setText(String.format(Locale.US,"%d/%d",
                smsCounter.charactersLeft, smsCounter.messageCount));

        // The length filter is replaced only when the reported maximum changes, not on every
        // keystroke.
        if (this.maxLength != smsCounter.maxCharacters) {
            this.maxLength = smsCounter.maxCharacters;
            this.messageField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(this.maxLength) });
        }

        CLock.getInstance().myUnlock();
    }

    private void updateHistory()
    {
        boolean recipientsFound = hasRecipients();
        if (recipientsFound) {
            ArrayList list = new ArrayList();
            for (CallEventListener.SmsRecipient recipient : (ArrayList<CallEventListener.SmsRecipient>) getRecipients()) {
                list.add(new PhoneNormalizer(recipient.number));
            }
            // History is fetched only when there is exactly one token. With several tokens the
            // field is left unchanged. Inside this branch the list holds one entry, so the date
            // argument is null.
            if (list.size() == 1) {
                if ((this.getApp() != null) && (this.getApp().paymentModule != null)) {
                    Logger.log("MESSAGE", "[" + this.getClass().getName() + "] > updateView() -> getApp().mPhoneDataControl.getSmsHistory()");
                    this.history = this.getApp().paymentModule.getSmsHistory(list.size() > 1 ? sentDate : null, list);
                }
            }
        } else {
            ArrayList list = new ArrayList();
            String txtNumberToSearch = this.recipientField.getText().toString();
            // Without tokens, the whole typed text becomes a single normalizer, so the date
            // argument here is null as well.
            if (txtNumberToSearch != null && !txtNumberToSearch.isEmpty()) {
                list.add(new PhoneNormalizer(txtNumberToSearch));
                if (list.size() == 1) {
                    Logger.log("MESSAGE", "[" + this.getClass().getName() + "] > updateView() -> getApp().mPhoneDataControl.getSmsHistory()");
                    this.history = this.getApp().paymentModule.getSmsHistory(list.size() > 1 ? sentDate : null, list);
                }
            }
            Logger.log("MESSAGE", "[" + this.getClass().getName() + "] > updateView() -> recipients: " + this.recipientField.getText());
        }
    }


    // <editor-fold defaultstate="collapsed" desc="Inner classes">
    private class SmsLogAdapter extends ArrayAdapter<SmsStorage.SmsMessage>
    {
        /**
         * Row views of the row being bound, reassigned on every getView call.
         */
        private ImageView statusView;
        private TextView bodyView;
        private TextView dateView;
        private Context context;

        /**
         * The same list handed to the superclass. getItem and getCount read it directly and treat
         * null as empty.
         */
        private List<SmsStorage.SmsMessage> items;
        private int layoutResourceId;
        /**
         * One animation instance shared by every row that shows the pending-style status.
         */
        private Animation blinkAnimation;

        public SmsLogAdapter(Context pContext, int pLayoutResourceId, List<SmsStorage.SmsMessage> pItems)
        {
            super(pContext, pLayoutResourceId, pItems);

            this.context = pContext;
            this.layoutResourceId = pLayoutResourceId;
            this.items = pItems;

            // Pulses the alpha from 0.4 to 1.0 over 500 ms, reversing and repeating without end.
            this.blinkAnimation = new AlphaAnimation(0.4f, 1.0f);
            this.blinkAnimation.setDuration(500);
            this.blinkAnimation.setInterpolator(new AccelerateInterpolator());
            this.blinkAnimation.setRepeatMode(Animation.REVERSE);
            this.blinkAnimation.setRepeatCount(Animation.INFINITE);
        }

        /**
         * Returns null instead of throwing when no list was given.
         */
        @Override
        public SmsStorage.SmsMessage getItem(int pIndex)
        {
            if (this.items == null) {
                return null;
            }
            
            return this.items.get(pIndex);
        }

        @Override
        public int getCount()
        {
            if (this.items == null) {
                return 0;
            }
            
            return this.items.size();
        }

        @Override
        public View getView(int pPosition, View pConvertView, ViewGroup pParent)
        {
            View tmp = pConvertView;
            
            // Recycles a given row and inflates a new one only when none is offered.
            if (tmp == null)
            {
                LayoutInflater inflater = ComposeMessageFragment.this.getLayoutInflater(null);
                tmp = inflater.inflate(this.layoutResourceId, pParent, false);
            }

            SmsStorage.SmsMessage sms = this.getItem(pPosition);

            if (sms != null)
            {
                this.bodyView = (TextView) tmp.findViewById(R.id.history_details_sms_row_textview_text);
                this.dateView = (TextView) tmp.findViewById(R.id.history_details_sms_row_textview_date);
                this.statusView = (ImageView) tmp.findViewById(R.id.history_details_sms_row_imageview_status);

                // Every row is first reset to the sent style: start alignment, sent bubble and
                // colours. A recycled row that showed a received message therefore does not keep
                // its end alignment.
                this.bodyView.setGravity(Gravity.START);
                this.dateView.setGravity(Gravity.START);
                this.dateView.setTextColor(ContextCompat.getColor(this.context, R.color.ContentSubText));
                this.bodyView.setBackgroundResource(R.drawable.sms_cloud_send);
                this.bodyView.getBackground().setColorFilter(ContextCompat.getColor(ComposeMessageFragment.this.getBaseActivity(), R.color.SMSSendBackground), PorterDuff.Mode.SRC_ATOP);
                this.bodyView.setTextColor(ContextCompat.getColor(this.context, R.color.SMSSendText));
                this.bodyView.setLinkTextColor(ContextCompat.getColor(this.context, R.color.ContentTextLink));

                Logger.log("SmsLogAdapter", "SmsLogAdapter.getView(), position: " + pPosition +
                        ", sms: " + sms.body +
                        ", result: " + sms.resultType);

                // Only sendRequestSuccess blinks. The other send results show a static success or
                // error icon. receiveSuccess flips the row to end alignment with the received
                // bubble and hides the status icon. unknown shows the error icon.
                switch (sms.resultType)
                {
                    case sendRequestSuccess:
                        this.statusView.setVisibility(View.VISIBLE);
                        this.statusView.setImageResource(R.drawable.ic_sms_success_color_24dp);
                        this.statusView.setAnimation(this.blinkAnimation);
                        break;
                    case sendRequestFailed:
                        this.statusView.setVisibility(View.VISIBLE);
                        this.statusView.setImageResource(R.drawable.ic_sms_error_color_24dp);
                        this.statusView.setAnimation(null);
                        break;
                    case sendResponseSuccess:
                        this.statusView.setVisibility(View.VISIBLE);
                        this.statusView.setImageResource(R.drawable.ic_sms_success_color_24dp);
                        this.statusView.setAnimation(null);
                        break;
                    case sendResponseFailed:
                        this.statusView.setVisibility(View.VISIBLE);
                        this.statusView.setImageResource(R.drawable.ic_sms_error_color_24dp);
                        this.statusView.setAnimation(null);
                        break;
                    case receiveSuccess:
                        this.bodyView.setGravity(Gravity.END);
                        this.dateView.setGravity(Gravity.END);
                        this.bodyView.setBackgroundResource(R.drawable.sms_cloud_receive);
                        this.bodyView.getBackground().setColorFilter(ContextCompat.getColor(ComposeMessageFragment.this.getBaseActivity(), R.color.SMSReceivedBackground), PorterDuff.Mode.SRC_ATOP);
                        this.statusView.setVisibility(View.GONE);
                        this.statusView.setAnimation(null);
                        this.bodyView.setTextColor(ContextCompat.getColor(this.context, R.color.SMSReceivedText));
                        this.bodyView.setLinkTextColor(ContextCompat.getColor(this.context, R.color.ContentTextLink));
                        break;
                    case unknown:
                        this.statusView.setVisibility(View.VISIBLE);
                        this.statusView.setImageResource(R.drawable.ic_sms_error_color_24dp);
                        this.statusView.setAnimation(null);
                        break;
                }

                // Any URLs, e-mail addresses, phone numbers or map addresses in the body become
                // clickable links.
                this.bodyView.setAutoLinkMask(Linkify.ALL);
                this.bodyView.setText(sms.body);
                // The date uses medium date and time styles in the default locale.
                this.dateView.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(sms.date));
            }

            // The tag is what onCreateContextMenu reads to learn which message was pressed.
            tmp.setTag(sms);

            // Registers every bound row for the fragment's context menu, recycled rows included.
            ComposeMessageFragment.this.registerForContextMenu(tmp);
            
            return tmp;
        }
    }
    // </editor-fold>



    private class ContactSuggestionAdapter extends FilteredArrayAdapter<CallEventListener.SmsRecipient> {

        /**
         * The list given here is the full set; the library filter narrows it through keepObject.
         */
        public ContactSuggestionAdapter(Context pContext, int pResource, List<CallEventListener.SmsRecipient> pConmtacts) {
            super(pContext, pResource, pConmtacts);
        }

        @Override
        protected boolean keepObject(CallEventListener.SmsRecipient contact, String s) {
            return matchesContact(contact, s);
        }

        /**
         * A case-insensitive substring of the display name matches first. Otherwise only digits
         * are compared. Example: filter "+49 (30)" becomes "4930" and matches "030-4930-111". A
         * filter without digits, such as "ann" against a non-matching name, returns false instead
         * of matching every number.
         */
        protected boolean matchesContact(CallEventListener.SmsRecipient contact, String filter) {
            filter = filter.toLowerCase();
            if (contact.displayName.toLowerCase().contains(filter)) return true;
            String number = contact.number.toLowerCase();

            filter = filter.replaceAll("[^0-9]", "");
            return filter.length() > 0 && number.replaceAll("[^0-9]", "").contains(filter);
        }


        /**
         * Inflates a message-specific row layout rather than the resource passed to the
         * constructor. With a label, the number line reads "label: number", for example "Mobile:
         * 123".
         */
        @Override
        public View getView(int pPosition, View pConvertView, ViewGroup pParent) {

            View v = pConvertView;


            if (v == null) {
                LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.listview_row_dialer_predictivemessagecontact_item, pParent, false);
            }
            CallEventListener.SmsRecipient info = getItem(pPosition);

            TextView nameTextView = (TextView) v.findViewById(R.id.TextViewContactName);
            TextView numberTextView = (TextView) v.findViewById(R.id.TextViewPhoneNumber);
            if (info.label!=null) {
                nameTextView.setText(info.displayName);
                numberTextView.setText(String.format(Locale.US, "%s: %s", info.label, info.number));
            }
            else {
                nameTextView.setText(info.displayName);
                numberTextView.setText(info.number);
            }

            return v;
        }
    }
}
