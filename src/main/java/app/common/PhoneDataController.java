/*
 * Acts as the app's shared data hub: it loads phone-book and VoIP contacts into a cached array for
 * the current view and filter, turns the call log into grouped call sequences, and passes SMS,
 * conversation, push-message and payment callbacks on to the UI as broadcast intents. Contact
 * loads run on a TaskThrottler timer thread, which register starts and unregister stops.
 * setComponents must be called before register, because register and the loaders use the settings,
 * VoIP contacts and enrichment objects it supplies. The call log moves through Idle, Resolving and
 * Resolved states kept under callLogLock. Once it is resolved, the number of each call sequence is
 * matched to a contact one request at a time through resolveContactMatch and
 * onContactMatchResolved.
 */
package app.common;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.Overview.StateRegister;
import GarleLin.Payment.IPayment;
import GarleLin.Payment.PaymentAllowedMethod;
import GarleLin.Payment.PaymentCurrency;
import GarleLin.Payment.PaymentRedirectParameter;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.content.pm.PackageManager;
import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import app.calllog.CallLogManager;
import app.calllog.ContactEnrichment;
import app.calllog.ContactMatchService;
import app.calllog.PhoneNormalizer;
import app.calllog.SmsCallback;
import app.contacts.Contact;
import logging.Logger;
import logging.DebugLog;
import app.net.ContactProvider;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Pattern;

import shared.MobileVoip.MobileApplication;

public class PhoneDataController implements PhoneDataSource, VoipContacts.ChangeListener, SmsCallback,
        VoipContacts.MatchListener, CallLogManager.ResultListener, IPayment, NotiboxStorage.Listener {
    /**
     * Position in historySequenceCalls of the sequence whose number is being matched.
     * startCachedMatchResolve sets it to -1 so the first increment lands on 0, and it equals the
     * list size once the match chain has finished.
     */
    private int cachedMatchIndex;
    private PaymentCurrency paymentCurrency;
    private CallLogObserver callLogObserver;
    private AppSettingsStore settings;
    private ContactEnrichment contactEnrichment;
    private VoipContacts voipContacts;
    /**
     * View the cached contacts array was built for. It stays null until the first loadContacts,
     * and getContacts and cacheContacts compare it with currentContactView to decide whether to
     * reload.
     */
    private PhoneDataSource.ContactView loadedContactView;
    private ContactsObserver contactsObserver;
    /**
     * Raw call entries from the last resolve, in the order CallLogManager delivered them.
     * GetHistoryCalls filters these, while historySequenceCalls holds the same calls grouped.
     */
    private ArrayList callLogEntries = new ArrayList<>();
    /**
     * SMS messages whose result update arrived before their insert had assigned an id. They are
     * held until onSmsInserted forwards them again. Access is guarded by synchronizing on
     * smsStorage.
     */
    private ArrayList pendingSmsUpdates = new ArrayList<>();
    /**
     * Call sequences built by onCallsResolved, where each run of consecutive calls to the same
     * number becomes one entry. A cloned copy is handed out by getHistorySequenceCalls.
     */
    private ArrayList historySequenceCalls = new ArrayList<>();
    private ArrayList smsThreads = new ArrayList<>();
    private ArrayList smsList = new ArrayList<>();
    private ArrayList pushMessages = new ArrayList<>();
    private ArrayList allowedPaymentMethods = new ArrayList<>();
    private ArrayList paymentRedirectParameters = new ArrayList<>();
    private String paymentRedirectUrl = "";
    private boolean keypadSearch = false;
    /**
     * Cached result of the last contact load. It is null both before any load and after a load
     * that found nothing, so hasContacts cannot tell those two cases apart.
     */
    private Contact[] contacts = null;
    private PhoneDataSource.ContactView currentContactView = PhoneDataSource.ContactView.All;
    /**
     * Call-log state machine. Idle means the next request starts a resolve, Resolving means one is
     * in flight and requests return null, and Resolved means callLogEntries and
     * historySequenceCalls are ready.
     */
    private PhoneDataSource.CallLogResolveState callLogResolveState = PhoneDataSource.CallLogResolveState.Idle;
    private MobileApplication application = null;
    /**
     * Debounces contact loads and updates by group id. Its timer is replaced by register and
     * dropped by unregister.
     */
    private TaskThrottler throttler = new TaskThrottler();
    /**
     * Number of the sequence the match chain is waiting on. onContactMatchResolved advances the
     * chain only when a result for this number arrives.
     */
    private String currentMatchNumber = null;
    /**
     * Number most recently passed to resolveContactMatch. A match result for this number triggers
     * the AVATAR_LOADED broadcast.
     */
    private String avatarNumber = "";
    private String selectedNumber = null;
    /**
     * Filter string the cached contacts were loaded with. The reload checks compare it with
     * contactFilter by reference.
     */
    private String loadedFilter = "";
    private String countryPrefix = null;
    private String contactFilter = "";
    /**
     * Selects the V2 loaders, which scan every row and match names, keypad digits and numbers in
     * Java. Otherwise the selection-based loaders are used.
     */
    private Boolean extendedSearch = Boolean.FALSE;
    /**
     * Maps a number to the first match returned for it. It is read and written only under
     * callLogLock. Numbers for which no match was found never get an entry.
     */
    private HashMap contactMatches = new HashMap<>();
    private final Object callLogLock = new Object();
    private final Object dataLock = new Object();
    private Object smsLoadLock = new Object();
    private final Object contactsLock = new Object();
    private final Object pushMessagesLock = new Object();
    /**
     * Screen set by register. loadContacts uses it to choose which broadcast announces a finished
     * load.
     */
    private Screen screen = Screen.Unknown;
    /**
     * A single shared instance, so every scheduleLoadContacts call posts the same runnable under
     * the same group id.
     */
    private final Runnable loadContactsRunnable = new Runnable() {
        @Override
        public void run() {
            PhoneDataController.this.loadContacts();
        }
    };
    private Context context;
    private final SmsStorage smsStorage;
    private ConversationManager smsThreadStorage;
    private NotiboxStorage notiboxStorage;

    /**
     * Creates the SMS, conversation and push-message stores with this object as their listener, so
     * their asynchronous results come back through the callback methods below.
     * InitCallLogState(false) leaves the initial Idle state unchanged.
     */
    public PhoneDataController(Context context, MobileApplication application) {
        this.context = context;
        this.application = application;
        smsStorage = new SmsStorage(context, this);
        smsThreadStorage = new ConversationManager(this);
        notiboxStorage = new NotiboxStorage(context, this);
        ContactProvider.getInstance().init(context);
        InitCallLogState(false);
    }

    private void onSmsChanged(PhoneNormalizer number) {}

    // In keypad search the filter is matched against the keypad digits of the name instead of the name itself
    private boolean matchesFilter(String name, String keypadDigits, String filter) {
        // Example: in keypad mode, a name with keypad digits "2662" and filter "66" match, but an
        // empty filter matches nothing. In name mode an empty or null filter matches everything,
        // and the comparison ignores case.
        return keypadSearch ? filter != null && !filter.isEmpty() && keypadDigits.toUpperCase().contains(filter.toUpperCase())
                : filter == null || filter.isEmpty() || name.toUpperCase().contains(filter.toUpperCase());
    }

    /**
     * Runs on the throttler's timer thread. View and filter are read once at the start, and those
     * same values are recorded as loadedContactView and loadedFilter. A filter change made during
     * the load therefore still differs from the loaded one and leads to a new load.
     */
    private void loadContacts() {
        PhoneDataSource.ContactView view = this.currentContactView;
        String filter = contactFilter;
        Logger.debug("APPPHONEDATACTRL",
                "[" + getClass().getName() + " - " + screen.toString() + "] loadContacts() -> loadView: " + view.toString()
                + " filter: " + filter);
        ArrayList list = new ArrayList<>();
        switch (view) {
            case Favorites:
                addPhoneContacts(list, filter, true);
                addVoipContacts(list, filter, true);
                break;
            case Phone:
                addPhoneContacts(list, filter, false);
                break;
            case Voip:
                addVoipContacts(list, filter, false);
                break;
            case All:
                // With an empty filter, the All view adds starred phone contacts first, ahead of
                // the full listing. VoIP contacts add nothing here, because loadVoipContacts
                // returns at once for favorites. A null filter skips this block.
                if (filter != null && filter.isEmpty()) {
                    addPhoneContacts(list, filter, true);
                    addVoipContacts(list, filter, true);
                }
                addPhoneContacts(list, filter, false);
                addVoipContacts(list, filter, false);
                break;
            default:
                break;
        }
        // The array and the view and filter it belongs to are replaced together under
        // contactsLock, so the readers of those fields see a matching set.
        synchronized (contactsLock) {
            if (list.size() > 0) {
                // Copies the list into a new array of exact size. An empty result is stored as
                // null rather than as an empty array.
                list.toArray(contacts = new Contact[list.size()]);
            } else {
                contacts = null;
            }
            loadedContactView = view;
            loadedFilter = filter;
        }
        // The broadcast depends on the screen. Contacts tells a filtered load apart from a full
        // one, Messages and Dialer always send their filter broadcast, and Unknown sends nothing,
        // so no listener hears about that load.
        switch (screen) {
            case Contacts:
                if (filter != null && !filter.isEmpty()) {
                    broadcastContactsChanged("solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED", view);
                    break;
                }
                broadcastContactsChanged("solredor.MobileVoip.BroadCastId.CONTACTS_CHANGED", view);
                break;
            case Messages:
                broadcastContactsChanged("solredor.MobileVoip.BroadCastId.MESSAGE_CONTACT_FILTER_CHANGED", view);
                break;
            case Dialer:
                broadcastContactsChanged("solredor.MobileVoip.BroadCastId.DIALER_CONTACT_FILTER_CHANGED", view);
                break;
            default:
                break;
        }
    }

    /**
     * Queries every row of the contact provider without a selection and filters in Java. A row is
     * kept when its name or keypad digits match, its number without spaces contains the filter, or
     * its formatted number contains the normalized filter. A null or empty filter yields no
     * contacts. Each kept row becomes its own contact holding one number.
     */
    private void loadPhoneContactsV2(ArrayList list, String filter) {
        CLock.getInstance().myLock();
        try {
            DebugLog.trace(this, "loadPhoneContactsV2 -> filter=%s ", filter);
        } finally {
            CLock.getInstance().myUnlock();
        }
        // Contact access needs a runtime grant from Android M on. Without the grant the list is
        // left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = this.context;
            if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                Logger.info("PERMISSION",
                        "[" + getClass().getName() + " - " + screen.toString()
                        + "] loadPhoneContactsV2() -> We've not been granted the READ_CONTACTS permission");
                return;
            }
        }
        String[] projection = new String[4];
        ContactProvider provider = ContactProvider.getInstance();
        projection[0] = provider.getIdColumn();
        projection[1] = provider.getNameColumn();
        projection[2] = provider.getNumberColumn();
        projection[3] = provider.getTypeColumn();
        String normalizedFilter = Contact.formatNumber(filter, true);
        Cursor cursor = null;
        try {
            if (filter != null && !filter.isEmpty()) {
                Context context = this.context;
                if (context != null) {
                    cursor = context.getContentResolver().query(provider.getContentUri(), projection, null, null,
                            provider.getNameColumn() + "," + provider.getNumberColumn() + " ASC");
                }
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(cursor.getColumnIndex(provider.getNameColumn()));
                        String id = cursor.getString(cursor.getColumnIndex(provider.getIdColumn()));
                        String type = getPhoneTypeLabel(cursor);
                        // Dashes are turned into spaces before storing. The number test below then
                        // removes spaces before comparing with the filter.
                        String number = cursor.getString(cursor.getColumnIndex(provider.getNumberColumn())).replace("-", " ");
                        Contact contact = new Contact();
                        contact.setName(name);
                        String keypadDigits = PhoneNumberUtils.convertKeypadLettersToDigits(name);
                        if (keypadDigits != null && !keypadDigits.isEmpty()) {
                            // Letters are converted to keypad digits, and anything that is not a
                            // digit is dropped. Example: "Ann B." becomes "266 2." and then
                            // "2662".
                            contact.setKeypadDigits(keypadDigits.replaceAll("[^0-9]", ""));
                        }
                        contact.setId(id);
                        contact.setNational(isNationalNumber(number));
                        Contact.ContactNumber entry = contact.addNumber(number, type);
                        // Rows matching none of the three tests are skipped. The number tests
                        // apply even in keypad mode, so typing digits also finds contacts by
                        // number.
                        if (!matchesFilter(contact.getName(), contact.getKeypadDigits(), filter)
                                && !entry.number.replaceAll(" ", "").contains(filter)
                                && (entry.formatted.isEmpty() || !entry.formatted.contains(normalizedFilter))) {
                            continue;
                        }
                        contact.setSource(Contact.ContactType.Phone);
                        // The name is compared with every contact already in the list, including
                        // those added earlier in this load. Only the first row seen for a name is
                        // kept, and later numbers for that name are dropped.
                        Iterator iterator = list.iterator();
                        boolean duplicate = false;
                        while (iterator.hasNext()) {
                            if (((Contact) iterator.next()).getName().equals(name)) {
                                duplicate = true;
                            }
                        }
                        if (!duplicate) {
                            addContact(list, contact);
                            continue;
                        }
                        Logger.debug("AppPhoneData", "[Duplicate] Skip contact: " + name + ", number: " + number);
                    }
                }
            }
        } catch (Throwable e) {
            CLock.getInstance().myLock();
            try {
                DebugLog.trace(this, "%s", e);
            } finally {
                CLock.getInstance().myUnlock();
            }
            Logger.error("MobileVoip", "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * With onlyFavorites it adds nothing, because VoIP contacts carry no starred flag here.
     * Otherwise the filter is matched case-insensitively as a substring of the first, last or
     * middle name. A non-empty numberFilter further restricts which contacts and which of their
     * numbers are copied.
     */
    private void loadVoipContacts(ArrayList list, String filter, boolean onlyFavorites, String numberFilter) {
        if (onlyFavorites) {
            return;
        }
        CLock.getInstance().myLock();
        VoipContacts.VoipContact[] voipContactList;
        try {
            voipContactList = this.voipContacts.getContacts();
        } finally {
            CLock.getInstance().myUnlock();
        }
        String upperFilter;
        if (filter != null) {
            upperFilter = filter.toUpperCase();
        } else {
            upperFilter = null;
        }
        for (VoipContacts.VoipContact voipContact : voipContactList) {
            // Example: filter "an" matches a contact whose first name is "Jan". A null or empty
            // filter accepts every contact.
            if (filter == null || filter.compareTo("") == 0 || voipContact.firstName.toUpperCase().contains(upperFilter)
                    || voipContact.lastName.toUpperCase().contains(upperFilter)
                    || voipContact.middleName.toUpperCase().contains(upperFilter)) {
                // A contact with no number containing numberFilter is skipped entirely.
                if (numberFilter != null && !numberFilter.contentEquals("")) {
                    VoipContacts.VoipContact.Number[] numbers = voipContact.numbers;
                    boolean found = false;
                    for (VoipContacts.VoipContact.Number number : numbers) {
                        if (number.number.contains(numberFilter)) {
                            found = true;
                        }
                    }
                    if (!found) {
                        continue;
                    }
                }
                Contact contact = new Contact();
                String middleName = voipContact.middleName;
                // The middle name is placed between first and last name only when it is non-empty.
                // Otherwise the two names are joined with a single space.
                if (middleName != null && middleName.compareTo("") != 0) {
                    contact.setName(voipContact.firstName + " " + voipContact.middleName + " " + voipContact.lastName);
                } else {
                    contact.setName(voipContact.firstName + " " + voipContact.lastName);
                }
                // Only the numbers that pass numberFilter are copied, with the type enum's name as
                // their label.
                for (VoipContacts.VoipContact.Number number : voipContact.numbers) {
                    if (numberFilter == null || numberFilter.contentEquals("") || number.number.contains(numberFilter)) {
                        contact.addNumber(number.number, number.type.name());
                    }
                }
                contact.setSource(Contact.ContactType.Voip);
                addContact(list, contact);
            }
        }
    }

    /**
     * Unlike loadVoipContacts, this adds one Contact per matching number, so a VoIP contact with
     * two matching numbers appears twice. A null or empty filter adds nothing. The name,
     * keypad-digit and number tests are the same as in loadPhoneContactsV2.
     */
    private void loadVoipContactsV2(ArrayList list, String filter) {
        CLock.getInstance().myLock();
        VoipContacts.VoipContact[] voipContactList;
        try {
            voipContactList = this.voipContacts.getContacts();
        } finally {
            CLock.getInstance().myUnlock();
        }
        String normalizedFilter = Contact.formatNumber(filter, true);
        for (VoipContacts.VoipContact voipContact : voipContactList) {
            if (filter != null && !filter.contentEquals("")) {
                for (VoipContacts.VoipContact.Number number : voipContact.numbers) {
                    String normalizedNumber = Contact.formatNumberIfLoggedOn(number.number);
                    if (matchesFilter(voipContact.getDisplayName(), voipContact.getKeypadDigits(), filter)
                            || number.number.replaceAll(" ", "").contains(filter)
                            || !normalizedNumber.isEmpty() && normalizedNumber.contains(normalizedFilter)) {
                        number.number.replaceAll(" ", "");
                        Contact contact = new Contact();
                        contact.setName(voipContact.getDisplayName());
                        contact.setKeypadDigits(voipContact.getKeypadDigits());
                        contact.addNumber(number.number, number.type.name());
                        contact.setSource(Contact.ContactType.Voip);
                        addContact(list, contact);
                    }
                }
            }
        }
    }

    /**
     * Advances the match chain to the next sequence whose number has at least 3 characters.
     * Shorter numbers must be skipped here, because resolveContactMatch returns for them without a
     * request and no callback would ever continue the chain. Each started request leads back here
     * through onContactMatchResolved.
     */
    private void nextCachedMatchResolve() {
        cachedMatchIndex++;
        while (cachedMatchIndex < historySequenceCalls.size()) {
            String number = ((PhoneDataSource.CallSequence) historySequenceCalls.get(cachedMatchIndex)).number;
            currentMatchNumber = number;
            if (number != null && number.length() >= 3) {
                resolveContactMatch(currentMatchNumber);
                break;
            }
            cachedMatchIndex++;
        }
        // Reached only when the loop ran past the last sequence without starting a request. The
        // cached display names are then copied onto the sequences, and a second CALL_LOG_CHANGED
        // broadcast tells the UI that the names are now filled in.
        if (cachedMatchIndex == historySequenceCalls.size()) {
            for (PhoneDataSource.CallSequence sequence : (ArrayList<PhoneDataSource.CallSequence>) historySequenceCalls) {
                VoipContacts.ContactMatch match = getCachedMatch(sequence.number);
                if (match != null) {
                    sequence.name = match.displayName;
                }
            }
            Logger.debug("APPPHONECRTL",
                    "[nextCachedMatchResolve] Sending BROADCASTID_CALL_LOG_CHANGED (" + historySequenceCalls.size() + ")");
            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED");
            context.sendBroadcast(intent);
        }
    }

    private void addContact(ArrayList list, Contact contact) {
        list.add(contact);
    }

    /**
     * Every contact broadcast carries the view the load was made for under "SelectedFilterView",
     * so receivers can ignore results for a view they no longer show.
     */
    private void broadcastContactsChanged(String broadcastId, PhoneDataSource.ContactView view) {
        Intent intent = new Intent(broadcastId);
        intent.putExtra("SelectedFilterView", view);
        Logger.debug("APPPHONEDATACTRL",
                "[" + getClass().getName() + " - " + screen.toString() + "] broadcastContactsChanged() -> broadCastEvent: <"
                + broadcastId + "> eSelectedFilter: " + view);
        context.sendBroadcast(intent);
    }

    /**
     * Schedules a reload when nothing is cached, when the requested view differs from the loaded
     * one, or when loadedFilter is not the same String object as contactFilter. Nothing is
     * returned; the result arrives by broadcast.
     */
    private void cacheContacts(PhoneDataSource.ContactView view) {
        synchronized (contactsLock) {
            if (contacts == null || view != loadedContactView || loadedFilter != contactFilter) {
                CLock.getInstance().myLock();
                try {
                    DebugLog.trace(this, "AppPhoneDataControl - cacheContacts()");
                } finally {
                    CLock.getInstance().myUnlock();
                }
                scheduleLoadContacts();
            }
        }
    }

    /**
     * Posts loadContactsRunnable under group "CL" with a 5 ms delay. Several posts within that
     * window replace each other, so a burst of requests leads to a single load.
     */
    private void scheduleLoadContacts() {
        throttler.post("CL", loadContactsRunnable, 5L);
    }

    /**
     * Compares two numbers with spaces removed. Example: "0612 34" and "061234" count as the same
     * number, so this returns false.
     */
    private boolean isDifferentNumber(String number, String other) {
        return number.replace(" ", "").compareTo(other.replace(" ", "")) != 0;
    }

    /**
     * Phone-book changes are debounced for 2 s under their own group id, so they never cancel a
     * pending VoIP update. They use the All view, so ContactsUpdateTask always reloads and
     * refreshes enrichment for them.
     */
    private void schedulePhoneContactsUpdate() {
        throttler.post("TPCU", new ContactsUpdateTask(PhoneDataSource.ContactView.All), 2000L);
    }

    /**
     * VoIP changes are debounced for 2 s under a separate group id. The task reloads only when the
     * All or Voip view is shown.
     */
    private void scheduleVoipContactsUpdate() {
        throttler.post("TVCU", new ContactsUpdateTask(PhoneDataSource.ContactView.Voip), 2000L);
    }

    /**
     * Resets the chain so that nextCachedMatchResolve starts at index 0. With no sequences nothing
     * happens here, and onCallsResolved still sends its own broadcast.
     */
    private void startCachedMatchResolve() {
        cachedMatchIndex = -1;
        if (historySequenceCalls.size() > 0) {
            nextCachedMatchResolve();
        }
    }

    /**
     * The first three characters of the network operator code are taken as the country code. Codes
     * shorter than 3 characters, and empty or null codes, give null.
     */
    private String getNetworkCountryCode() {
        String networkOperator = ((TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE))
                .getNetworkOperator();
        if (networkOperator != null && networkOperator.compareTo("") != 0 && networkOperator.length() >= 3) {
            return networkOperator.substring(0, 3);
        }
        return null;
    }

    /**
     * Also records the full SIM operator code in StateRegister under "Phone"/"Operator" each time
     * it is called, then returns its first three characters, or null when the code is too short.
     */
    private String getSimCountryCode() {
        String simOperator = ((TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        StateRegister.instance.Set("Phone", "Operator", simOperator);
        if (simOperator != null && simOperator.compareTo("") != 0 && simOperator.length() >= 3) {
            return simOperator.substring(0, 3);
        }
        return null;
    }

    /**
     * Returns the part after the three-character country code. It needs at least four characters,
     * so "123" gives null, while "12345" gives "45".
     */
    private String getSimOperatorCode() {
        String simOperator = ((TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        if (simOperator != null && simOperator.compareTo("") != 0 && simOperator.length() > 3) {
            return simOperator.substring(3, simOperator.length());
        }
        return null;
    }

    /**
     * A custom type uses the row's own label column when that column exists. Any other type uses
     * the provider's label for the type code. If reading fails, the localized "unspecified" text
     * fetched first is returned.
     */
    private String getPhoneTypeLabel(Cursor cursor) {
        String label = context.getResources().getString(solredor.Frynga.R.string.CManagedContactQueryNew_UNSPECIFIED);
        try {
            ContactProvider provider = ContactProvider.getInstance();
            int typeIndex = cursor.getColumnIndex(provider.getTypeColumn());
            int labelIndex = cursor.getColumnIndex(provider.getLabelColumn());
            int type = cursor.getInt(typeIndex);
            label = provider.isCustomType(type) && labelIndex >= 0 ? cursor.getString(labelIndex)
                    : provider.getTypeLabel(type, context);
        } catch (Throwable e) {
            CLock.getInstance().myLock();
            try {
                DebugLog.trace(this, "%s", e);
            } finally {
                CLock.getInstance().myUnlock();
            }
            Logger.warning("MobileVoip", "", e);
        }
        return label;
    }

    public SmsStorage getSmsStorage() {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] getSmsStorage()");
        return smsStorage;
    }

    /**
     * Must run before register or any contact load, since those use settings, voipContacts and
     * contactEnrichment directly. callControl is accepted but not kept.
     */
    public void setComponents(AppUserControl callControl, AppSettingsStore settings, VoipContacts voipContacts,
            ContactEnrichment contactEnrichment) {
        this.settings = settings;
        this.voipContacts = voipContacts;
        this.contactEnrichment = contactEnrichment;
    }

    /**
     * The storage reports back through INotiboxStorageInsertPushMessageResult, which adds the
     * message to the cached list only on success.
     */
    public void insertPushMessage(NotiboxMessage message) {
        Logger.debug("APPPHONECONTROL",
                "[" + getClass().getName() + "] insertPushMessage() -> message: " + message.toString());
        notiboxStorage.insert(message);
    }

    /**
     * A plain filter also turns extended search off, so the next load uses the selection-based
     * loaders.
     */
    public void setContactFilter(String filter) {
        setContactFilter(filter, false);
    }

    // True unless the number is written internationally with a country code other than the SIM's
    boolean isNationalNumber(String number) {
        // Example with SIM prefix "31": "+31 6 123" becomes "+316123", loses its "+" and starts
        // with "31", so it is national. "0044 20" becomes "4420" after the leading "00" is
        // removed, so it is not national. Numbers with no "00" or "+" start are always national.
        if (number.length() < 2) {
            return true;
        }
        String digits = number.replaceAll(Pattern.compile("[^0-9\\+]").toString(), "");
        if (digits.length() < 2) {
            return true;
        }
        if (digits.substring(0, 2).compareTo("00") != 0 && digits.substring(0, 1).compareTo("+") != 0) {
            return true;
        }
        if (digits.replaceFirst(Pattern.compile("00").toString(), "").replaceFirst(Pattern.compile("\\+").toString(), "")
                .startsWith(getCountryPrefix())) {
            return true;
        }
        return false;
    }

    /**
     * Only stores the values. A reload happens through findContacts, setContactView or a later
     * getContacts.
     */
    public void setContactFilter(String filter, boolean extendedSearch) {
        contactFilter = filter;
        this.extendedSearch = extendedSearch;
    }

    /**
     * Sets the filter of a plain search and reloads the list when it differs from the loaded one;
     * the result is announced like any other contact load.
     */
    public void setSearchText(String text) {
        setContactFilter(text);
        findContacts();
    }

    /**
     * Must be called after setComponents. The order matters: the country prefix reads settings,
     * the throttler timer is recreated before the VoIP listener can post updates, and observers
     * are registered only when the matching permission is granted. The Contacts screen restores
     * its saved view, while the other screens always start in All.
     */
    public void register(Screen screen) {
        this.screen = screen;
        loadCountryPrefix();
        synchronized (contactsLock) {
            // start replaces the timer unconditionally, so posts made after an earlier unregister
            // are accepted again.
            throttler.start();
            this.voipContacts.addListener(this);
        }
        callLogObserver = new CallLogObserver(new Handler());
        contactsObserver = new ContactsObserver(new Handler());
        Context context = this.context;
        if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            this.context.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);
        } else {
            Logger.info("PERMISSION",
                    "[" + getClass().getName()
                    + "] registerContentObserver() -> We've not been granted the READ_CALL_LOG permission");
        }
        if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            ContactProvider.getInstance().registerObserver(contactsObserver);
        } else {
            Logger.info("PERMISSION",
                    "[" + getClass().getName()
                    + "] registerContentObserver() -> We've not been granted the READ_CONTACTS permission");
        }
        if (screen == Screen.Contacts) {
            try {
                AppSettingsStore settings = this.settings;
                PhoneDataSource.ContactView favorites = PhoneDataSource.ContactView.Favorites;
                // The saved name is matched against each view's toString. An unknown or empty
                // value leaves currentContactView unchanged, and the default when nothing is saved
                // is Favorites.
                String view = settings.getGeneralString("contactsView", favorites.toString());
                if (view != null && view.compareTo("") != 0) {
                    PhoneDataSource.ContactView all = PhoneDataSource.ContactView.All;
                    if (view.compareTo(all.toString()) == 0) {
                        currentContactView = all;
                    } else if (view.compareTo(favorites.toString()) == 0) {
                        currentContactView = favorites;
                    } else {
                        PhoneDataSource.ContactView voip = PhoneDataSource.ContactView.Voip;
                        if (view.compareTo(voip.toString()) == 0) {
                            currentContactView = voip;
                        } else {
                            PhoneDataSource.ContactView phone = PhoneDataSource.ContactView.Phone;
                            if (view.compareTo(phone.toString()) == 0) {
                                currentContactView = phone;
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                Logger.warning("mobilevoip", "", e);
            }
        } else {
            currentContactView = PhoneDataSource.ContactView.All;
        }
        contactEnrichment.refresh();
    }

    public Bitmap getContactPhoto(String id) {
        return ContactProvider.getInstance().loadPhoto(id);
    }

    /**
     * Stopping the throttler under contactsLock cancels pending loads. It also makes
     * onVoipContactsChanged and ContactsUpdateTask return early from then on. The current view is
     * saved so register can restore it for the Contacts screen.
     */
    public void unregister() {
        if (callLogObserver != null) {
            context.getContentResolver().unregisterContentObserver(callLogObserver);
        }
        if (contactsObserver != null) {
            context.getContentResolver().unregisterContentObserver(contactsObserver);
        }
        synchronized (contactsLock) {
            throttler.stop();
            settings.setGeneralString("contactsView", currentContactView.toString());
            voipContacts.removeListener(this);
        }
    }

    /**
     * Loads synchronously on the caller's thread, straight from ContactsContract and ignoring the
     * view, the filter and ContactProvider. Contacts come sorted by display name, ignoring case.
     * For each contact a second query fetches only its first phone number, and a contact without a
     * number gets "". On failure an analytics event is tracked, and the contacts gathered so far
     * are returned.
     */
    public ArrayList loadContactsHeadless() {
        ArrayList list = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = this.context;
            if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                Logger.info("PERMISSION",
                        "[" + getClass().getName()
                        + "] loadContactsHeadless() -> We've not been granted the READ_CONTACTS permission");
                return list;
            }
        }
        try {
            ContentResolver contentResolver = this.context.getContentResolver();
            Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null,
                    "display_name COLLATE NOCASE ASC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String[] selectionArgs = {cursor.getString(cursor.getColumnIndex("_id"))};
                        String name = cursor.getString(cursor.getColumnIndex("display_name"));
                        Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                "contact_id = ?", selectionArgs, null);
                        String number = "";
                        if (phoneCursor != null) {
                            if (phoneCursor.moveToFirst()) {
                                String data = phoneCursor.getString(phoneCursor.getColumnIndex("data1"));
                                if (data != null) {
                                    number = data;
                                }
                            }
                            phoneCursor.close();
                        }
                        Contact contact = new Contact();
                        contact.setName(name);
                        contact.addPhoneNumber(number);
                        list.add(contact);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            MobileApplication application = MobileApplication.instance;
            if (application != null) {
                application.getAppHelper()
                        .trackEvent(this.context.getResources().getString(solredor.Frynga.R.string.AnalyticsCategories_Contacts),
                        this.context.getResources()
                        .getString(solredor.Frynga.R.string.AnalyticsEventAction_LoadContactsHeadless), e.getMessage(),
                        1L);
            }
        }
        return list;
    }

    /**
     * In extended mode onlyFavorites is ignored, and the V2 loader also returns nothing for an
     * empty filter.
     */
    public void addPhoneContacts(ArrayList list, String filter, boolean onlyFavorites) {
        if (extendedSearch) {
            loadPhoneContactsV2(list, filter);
        } else {
            loadPhoneContacts(list, filter, onlyFavorites, null, null);
        }
    }

    /**
     * The ids restrict the selection-based load to those contact ids. In extended mode they are
     * ignored.
     */
    public void addPhoneContacts(ArrayList list, String filter, boolean onlyFavorites, String[] ids) {
        if (extendedSearch) {
            loadPhoneContactsV2(list, filter);
        } else {
            loadPhoneContacts(list, filter, onlyFavorites, ids, null);
        }
    }

    /**
     * Error values 0 and 1 send PAYMENT_METHODS_ALLOWED instead of a failure, so receivers read
     * whatever method list is cached. Any other value is forwarded in the "Error" extra.
     */
    @Override
    public void IPaymentAllowedPaymentMethodsFailed(int error) {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + ".IPaymentAllowedPaymentMethodsFailed]");
        if (error != 0 && error != 1) {
            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_FAILED");
            intent.putExtra("Error", error);
            context.sendBroadcast(intent);
        } else {
            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_ALLOWED");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Replaces the cached methods in their given order and stores the currency for
     * getLabelPaymentCurrency before telling receivers to read them.
     */
    @Override
    public void IPaymentAllowedPaymentMethodsResult(PaymentCurrency currency, PaymentAllowedMethod[] methods) {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + ".IPaymentAllowedPaymentMethodsResult]");
        allowedPaymentMethods.clear();
        paymentCurrency = currency;
        for (int index = 0; index < methods.length; index++) {
            allowedPaymentMethods.add(index, methods[index]);
        }
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_ALLOWED");
        context.sendBroadcast(intent);
    }

    @Override
    public void IPaymentCalculatedCostsFailed(int error) {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + ".IPaymentCalculatedCostsFailed]");
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_CALCULATED_COSTS_FAILED");
        intent.putExtra("Error", error);
        context.sendBroadcast(intent);
    }

    /**
     * Each amount is forwarded unchanged as a long extra. Unit conversion is left to the receiver,
     * following the units in the parameter names.
     */
    @Override
    public void IPaymentCalculatedCostsResult(long freeDays, long creditAmountCents, long transCostMilliCents,
            long exclusiveAmount, long vatCostMilliCents, long vatPercentage, long incassoAmount) {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + ".IPaymentCalculatedCostsResult]");
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_CALCULATED_COSTS");
        intent.putExtra("FreeDays", freeDays);
        intent.putExtra("CreditAmountCents", creditAmountCents);
        intent.putExtra("TransCostMilliCents", transCostMilliCents);
        intent.putExtra("ExclusiveAmount", exclusiveAmount);
        intent.putExtra("VatCostMilliCents", vatCostMilliCents);
        intent.putExtra("VatPercentage", vatPercentage);
        intent.putExtra("IncassoAmount", incassoAmount);
        context.sendBroadcast(intent);
    }

    @Override
    public void IPaymentStartPaymentFailed(int error) {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + ".IPaymentStartPaymentFailed]");
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_START_FAILED");
        intent.putExtra("Error", error);
        context.sendBroadcast(intent);
    }

    /**
     * Keeps the URL and parameters for getPaymentRedirectURL and getPaymentRedirectPostData, which
     * the receiver of the broadcast reads back.
     */
    @Override
    public void IPaymentStartPaymentRedirect(String redirectUrl, PaymentRedirectParameter[] parameters) {
        Logger.debug("APPPHONECONTROL",
                "[" + getClass().getName() + ".IPaymentStartPaymentRedirect] sRedirectURL: " + redirectUrl);
        paymentRedirectParameters.clear();
        this.paymentRedirectUrl = redirectUrl;
        for (int index = 0; index < parameters.length; index++) {
            paymentRedirectParameters.add(index, parameters[index]);
            Logger.debug("APPPHONECONTROL",
                    "[" + getClass().getName() + "] parameter[" + index + "]: name: " + parameters[index].m_sName
                    + ", value: " + parameters[index].m_sValue);
        }
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_START_PAYMENT_REDIRECT");
        context.sendBroadcast(intent);
    }

    @Override
    public void IPaymentStartPaymentResult(int status, long paymentId, int error) {
        Logger.debug("APPPHONECONTROL",
                "[" + getClass().getName() + ".IPaymentStartPaymentResult] Status: " + status + ", paymentId: " + paymentId
                + ", eError: " + error);
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_RESULT");
        intent.putExtra("Status", status);
        intent.putExtra("PaymentId", paymentId);
        intent.putExtra("Error", error);
        context.sendBroadcast(intent);
    }

    /**
     * Builds a SQL selection from the filter, favorites flag, ids and number filter, then groups
     * the sorted rows into contacts. Rows sharing a key, the id or the name depending on the
     * provider, become one contact with several numbers. Consecutive equal numbers within a
     * contact are skipped.
     */
    public void loadPhoneContacts(ArrayList list, String filter, boolean onlyFavorites, String[] ids, String numberFilter) {
        CLock.getInstance().myLock();
        try {
            DebugLog.trace(this, "loadPhoneContacts > filter=%s, onlyFavorites=%s, ids=%s", filter, onlyFavorites, ids);
        } finally {
            CLock.getInstance().myUnlock();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = this.context;
            if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                Logger.info("PERMISSION",
                        "[" + getClass().getName() + " - " + screen.toString()
                        + "] loadPhoneContacts() -> We've not been granted the READ_CONTACTS permission");
                return;
            }
        }
        ContactProvider provider = ContactProvider.getInstance();
        // Single quotes are doubled for the SQL literal. Example: filter "O'Br" gives "<name> like
        // '%O''Br%'  and ".
        String nameSelection = filter != null && filter.compareTo("") != 0
                ? provider.getNameColumn() + " like '%" + filter.replace("'", "''") + "%'  and " : "";
        String numberSelection = numberFilter != null && !numberFilter.contentEquals("")
                ? provider.getNumberColumn() + " like '%" + numberFilter.replace("'", "''") + "%' and " : "";
        String favoritesSelection = onlyFavorites ? provider.getStarredColumn() + " = 1 and " : "";
        // Example with filter "an", favorites only and no number filter: "<name> != '' and <name>
        // like '%an%'  and <starred> = 1 and <number> != '' ". Rows with an empty name or number
        // are always excluded.
        String selection = provider.getNameColumn() + " != '' and " + nameSelection + favoritesSelection + numberSelection
                + provider.getNumberColumn() + " != '' ";
        // The ids are inserted without quotes. Example: {"12", "15"} appends " and <id> in (12,
        // 15)".
        if (ids != null) {
            String idSelection = " and " + provider.getIdColumn() + " in (";
            boolean first = true;
            for (String id : ids) {
                if (!first) {
                    idSelection = idSelection + ", ";
                }
                idSelection = idSelection + id;
                first = false;
            }
            String closedIdSelection = idSelection + ")";
            selection = selection + closedIdSelection;
        }
        String[] projection = {provider.getIdColumn(), provider.getNameColumn(), provider.getNumberColumn(),
            provider.getTypeColumn(), provider.getLabelColumn()};
        Cursor cursor = null;
        try {
            if (this.context != null) {
                // Sorting by name and then number keeps rows of one contact together and puts
                // equal numbers next to each other. Both the grouping and the duplicate check
                // below depend on that.
                String sortOrder = provider.getNameColumn() + "," + provider.getNumberColumn() + " ASC";
                cursor = this.context.getContentResolver().query(provider.getContentUri(), projection, selection, null,
                        sortOrder);
            } else {
                cursor = null;
            }
            if (cursor != null && cursor.getCount() > 0) {
                Contact contact = null;
                String lastKey = null;
                String lastNumber = null;
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex(provider.getNameColumn()));
                    String id = cursor.getString(cursor.getColumnIndex(provider.getIdColumn()));
                    String type = getPhoneTypeLabel(cursor);
                    String key;
                    if (provider.isGroupedById()) {
                        key = id;
                    } else {
                        key = name;
                    }
                    // Rows are sorted, so a new key starts a new contact
                    if (lastKey == null || key.compareTo(lastKey) != 0) {
                        if (contact != null) {
                            contact.setSource(Contact.ContactType.Phone);
                            addContact(list, contact);
                        }
                        contact = new Contact();
                        contact.setName(name);
                        contact.setId(id);
                        contact.setFavorite(onlyFavorites);
                        lastNumber = null;
                        lastKey = key;
                    }
                    String number = cursor.getString(cursor.getColumnIndex(provider.getNumberColumn())).replace("-", " ");
                    // Only the previous number of the same contact is compared, ignoring spaces,
                    // so duplicates are dropped only when they are adjacent.
                    if (lastNumber != null && !isDifferentNumber(lastNumber, number)) {
                        continue;
                    }
                    if (contact != null) {
                        // The national flag is overwritten for each number added, so it ends up
                        // reflecting the last number kept for the contact.
                        contact.setNational(isNationalNumber(number));
                        contact.addNumber(number, type);
                    }
                    lastNumber = number;
                }
                // The loop adds a contact only when the next key starts, so the final contact has
                // to be added here.
                if (contact != null) {
                    contact.setSource(Contact.ContactType.Phone);
                    addContact(list, contact);
                }
            }
        } catch (Throwable e) {
            CLock.getInstance().myLock();
            try {
                DebugLog.trace(this, "%s", e);
            } finally {
                CLock.getInstance().myUnlock();
            }
            Logger.warning("MobileVoip", "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    void addVoipContacts(ArrayList list, String filter, boolean onlyFavorites) {
        if (extendedSearch) {
            loadVoipContactsV2(list, filter);
        } else {
            loadVoipContacts(list, filter, onlyFavorites, null);
        }
    }

    /**
     * Fetches messages for the signed-in user. The result replaces the cached list in
     * INotiboxStorageFetchPushMessagesResult.
     */
    public void requestPushMessages() {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] requestPushMessages() ");
        notiboxStorage.fetch(UserAccount.getInstance().GetCurrentUserName());
    }

    /**
     * Always calls cacheContacts, so even an unchanged view reloads when nothing is cached or the
     * filter object changed.
     */
    public void setContactView(PhoneDataSource.ContactView view) {
        Logger.debug("APPPHONECONTROL",
                "[" + getClass().getName() + "] setContactView() -> mCurrentContactView: " + this.currentContactView.toString()
                + ", contactView: " + view.toString());
        if (view != this.currentContactView) {
            this.currentContactView = view;
        }
        cacheContacts(view);
    }

    /**
     * Sets countryPrefix to the dial code of the settings country whose code equals the SIM
     * country id. When no country matches, it becomes "". Example: SIM id 528 and a country with
     * code 528 and dial code "31" give "31".
     */
    void loadCountryPrefix() {
        int countryId = getSimCountryId();
        if (countryId == -1) {
            countryPrefix = "";
        }
        for (AppSettingsStore.Country country : (List<AppSettingsStore.Country>) settings.getCountries()) {
            if (country.code == countryId) {
                countryPrefix = country.dialCode;
                break;
            }
            countryPrefix = "";
        }
    }

    public void setKeypadSearch(boolean keypadSearch) {
        this.keypadSearch = keypadSearch;
    }

    public boolean hasContacts() {
        return contacts != null;
    }

    /**
     * The deletion runs asynchronously and reports through onCallsDeleted, which forces a fresh
     * call-log resolve.
     */
    public void deleteCallLog(String number, Date from, Date to) {
        CallLogManager.INSTANCE.deleteCallLogAsync(this, number, from, to);
    }

    /**
     * The server-side outbox status is updated before the local copy is updated.
     */
    public void updatePushMessage(NotiboxMessage message, IUserAccount.OutboxStatus status) {
        Logger.debug("APPPHONECONTROL",
                "[" + getClass().getName() + "] updatePushMessage() -> message: " + message.toString());
        UserAccount.getInstance()
                .updateOutboxStatus(message.m_MessageSatusID, message.m_MessageStatusCreatedTimestamp, status);
        notiboxStorage.update(message, status);
    }

    /**
     * The local copy is removed first, then the server is told that the status is Removed.
     */
    public void deletePushMessage(NotiboxMessage message) {
        Logger.debug("APPPHONECONTROL",
                "[" + getClass().getName() + "] deletePushMessage() -> message id: " + message.m_MessageSatusID);
        notiboxStorage.delete(message);
        UserAccount.getInstance()
                .updateOutboxStatus(message.m_MessageSatusID, message.m_MessageStatusCreatedTimestamp,
                IUserAccount.OutboxStatus.Removed);
    }

    /**
     * The number is passed as the tag, so onSmsDeleted can report which conversation changed.
     */
    public void deleteSms(PhoneNormalizer number) {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] deleteSms() -> bnr: " + number.getNumber());
        smsStorage.deleteSmsByNumber(number, number);
    }

    public void deleteSms(PhoneNormalizer number, long id) {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] deleteSms() -> bnr: " + number.getNumber());
        smsStorage.deleteSmsById(number, id);
    }

    /**
     * Replaces the reference to the SMS list rather than copying into it.
     */
    @Override
    public void onFetchSmsResult(Object tag, ArrayList list) {
        Logger.debug("APPPHONECONTROL",
                "[" + getClass().getName() + "] onFetchSmsResult() -> sendBroadcast: <BROADCASTID_SMS_LOADED>");
        synchronized (smsLoadLock) {}
        smsList = list;
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
        this.context.sendBroadcast(intent);
    }

    /**
     * Reloads only when the filter string object differs from the loaded one. The current view is
     * not compared here.
     */
    public void findContacts() {
        Logger.debug("APPPHONECONTROL",
                "[" + getClass().getName() + "] findContacts() -> mCurrentContactView: " + currentContactView
                + ", mLoadedContactView: " + loadedContactView);
        if (loadedFilter != contactFilter) {
            CLock.getInstance().myLock();
            try {
                DebugLog.trace(this, "AppPhoneDataControl - findContacts()");
            } finally {
                CLock.getInstance().myUnlock();
            }
            scheduleLoadContacts();
        }
    }

    /**
     * Changes arriving after unregister are ignored. Otherwise a debounced VoIP update is queued.
     */
    @Override
    public void onVoipContactsChanged(VoipContacts contacts) {
        synchronized (contactsLock) {
            if (throttler.isStopped()) {
                return;
            }
        }
        scheduleVoipContactsUpdate();
    }

    /**
     * A count of zero shows a toast built from a resource string, passing 1 and 17 as the other
     * arguments. A positive count refreshes the conversations, which leads to the SMS broadcasts.
     */
    @Override
    public void onSmsDeleted(Object tag, int deleted) {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] onSmsDeleted() -> deleted: " + deleted);
        if (deleted > 0) {
            RefreshSmsHistory();
            onSmsChanged((PhoneNormalizer) tag);
        } else {
            application.userAccountListener.showToast(
                    this.context.getResources().getString(solredor.Frynga.R.string.LayoutHistoryDetailsSMS_Remove_UseDefaultApp),
                    1, 17);
        }
    }

    /**
     * Returns the live list, which later fetch results clear and replace.
     */
    public ArrayList getAllCachedPushMessages() {
        Logger.debug("APPPHONECONTROL",
                "[" + getClass().getName() + "] getAllCachedPushMessages() -> size: " + pushMessages.size());
        return pushMessages;
    }

    /**
     * Rebuilds the raw list and the sequences under callLogLock. The state is set to Resolved
     * first, so callers blocked on the lock see the new data. Example: calls to numbers A, A, B, A
     * give the sequences A (count 2), B and A, because only consecutive equal numbers are merged.
     */
    @Override
    public void onCallsResolved(CallLogManager.CallsResolveRequest request, CallLogManager.CallEntry[] calls) {
        synchronized (callLogLock) {
            CLock.getInstance().myLock();
            try {
                Object[] args = new Object[2];
                args[0] = screen.name();
                args[1] = calls == null ? 0 : calls.length;
                DebugLog.trace(this, "(%s) CallLogResolved - calls.size=%d", args);
            } finally {
                CLock.getInstance().myUnlock();
            }
            callLogEntries.clear();
            this.historySequenceCalls.clear();
            callLogResolveState = PhoneDataSource.CallLogResolveState.Resolved;
            if (calls != null) {
                String lastNumber = null;
                for (int index = 0; index < calls.length; index++) {
                    CallLogManager.CallEntry call = calls[index];
                    callLogEntries.add(call);
                    String number = call.number;
                    String callName = call.name;
                    String name;
                    if (callName != null && callName.length() != 0) {
                        name = call.name;
                    } else {
                        name = call.number;
                    }
                    // An empty name, "-1" or "-2" is shown as "Private" with an empty number.
                    // Grouping still compares the raw call.number, so consecutive such calls with
                    // the same raw value merge.
                    if (name.length() == 0 || name.contentEquals("-1") || name.contentEquals("-2")) {
                        name = "Private";
                        number = "";
                    }
                    // Consecutive calls with the same number are grouped into one sequence
                    if (lastNumber != null && lastNumber.compareTo(call.number) == 0) {
                        ArrayList sequences = this.historySequenceCalls;
                        PhoneDataSource.CallSequence sequence =
                                (PhoneDataSource.CallSequence) sequences.get(sequences.size() - 1);
                        // Each merged call overwrites startDate, so the sequence keeps the
                        // calendar value of the last call added to it. types records each call's
                        // type under its position, counted from 2 upward.
                        sequence.startDate = call.calendar;
                        int count = ++sequence.count;
                        sequence.types.put(count, call.type);
                    } else {
                        PhoneDataSource.CallSequence sequence =
                                new PhoneDataSource.CallSequence(name, number, call.calendar, call.type, call.duration);
                        this.historySequenceCalls.add(sequence);
                        lastNumber = call.number;
                    }
                }
            }
            // The match chain starts while callLogLock is still held. resolveContactMatch takes
            // the same lock again, which Java's reentrant monitors allow.
            startCachedMatchResolve();
        }
        Logger.debug("APPPHONECRTL",
                "[CallLogResolved] Sending BROADCASTID_CALL_LOG_CHANGED -> Calls: " + (calls == null ? 0 : calls.length));
        // Sent once the sequences exist and before any names are matched. nextCachedMatchResolve
        // sends a second broadcast when the names are in place.
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED");
        context.sendBroadcast(intent);
    }

    public ArrayList getAllowedPaymentsMethods() {
        Logger.debug("APPPHONECONTROL",
                "[" + getClass().getName() + ".getAllowedPaymentsMethods] -> size: " + allowedPaymentMethods.size());
        return allowedPaymentMethods;
    }

    @Override
    public void insertSms(SmsStorage.SmsMessage sms) {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] insertSms() -> sms: " + sms.toString());
        smsStorage.insertSms(sms, sms);
    }

    /**
     * Runs a synchronous load limited to this id and returns the contact only when exactly one
     * results. In extended mode the empty filter yields none, so the result is null.
     */
    public Contact getPhoneContactById(String id) {
        ArrayList list = new ArrayList<>();
        addPhoneContacts(list, "", false, new String[]{id});
        if (list.size() == 1) {
            return (Contact) list.get(0);
        }
        return null;
    }

    /**
     * The message is taken off the pending list in every case. On success it receives its id, the
     * conversations refresh, and a result update queued before the id existed is sent on through
     * updateSmsResult.
     */
    @Override
    public void onSmsInserted(Object tag, boolean success, long id) {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] onSmsInserted() -> success: " + success);
        synchronized (smsStorage) {
            SmsStorage.SmsMessage sms = (SmsStorage.SmsMessage) tag;
            boolean pending = pendingSmsUpdates.remove(sms);
            if (success) {
                sms.id = (int) id;
                RefreshSmsHistory();
                onSmsChanged(sms.phoneNumber);
            }
            if (pending) {
                updateSmsResult(sms);
            }
        }
    }

    /**
     * Loads all phone and VoIP contacts synchronously and scans phone contacts before VoIP ones.
     * The first name equal to the given name, ignoring case, is returned.
     */
    public Contact findContactByName(String name) {
        ArrayList list = new ArrayList<>();
        ArrayList phoneList = new ArrayList<>();
        ArrayList voipList = new ArrayList<>();
        addPhoneContacts(phoneList, "", false);
        addVoipContacts(voipList, "", false);
        list.addAll(phoneList);
        list.addAll(voipList);
        // The first case-insensitive name match wins.
        if (list.size() > 0) {
            for (Contact contact : (ArrayList<Contact>) list) {
                if (contact.getName().compareToIgnoreCase(name) == 0) {
                    return contact;
                }
            }
        }
        return null;
    }

    /**
     * A non-numeric or missing SIM country code gives -1.
     */
    @Override
    public int getMobileCountryCodeSim() {
        try {
            if (getSimCountryCode() != null) {
                return Integer.parseInt(getSimCountryCode());
            }
        } catch (Throwable e) {}
        return -1;
    }

    /**
     * Example: "+31 (6) 12" is compared as "+31612". Both sides keep only digits, '+' and ','.
     * VoIP contacts are searched for every application type except the one named in the check, and
     * the list is sorted by Contact's natural order first, so the first match in that order is
     * returned.
     */
    public Contact findContactByNumber(String number) {
        // Keeps digits, '+' and ',' for comparison.
        String digits = number.replaceAll("[^0-9,+]", "");
        ArrayList list = new ArrayList<>();
        ArrayList phoneList = new ArrayList<>();
        ArrayList voipList = new ArrayList<>();
        addPhoneContacts(phoneList, "", false);
        list.addAll(phoneList);
        if (application.getApplicationType() != IConfigurationStorage.ApplicationType.Callmi) {
            addVoipContacts(voipList, "", false);
            list.addAll(voipList);
        }
        Collections.sort(list);
        if (list.size() > 0) {
            for (Contact contact : (ArrayList<Contact>) list) {
                for (String contactNumber : (ArrayList<String>) contact.getNumbers()) {
                    if (contactNumber.replaceAll("[^0-9,+]", "").compareToIgnoreCase(digits) == 0) {
                        return contact;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The previous list is cleared before being replaced, which also empties any reference to it
     * handed out earlier by getAllCachedPushMessages.
     */
    @Override
    public void INotiboxStorageFetchPushMessagesResult(ArrayList messages) {
        synchronized (pushMessagesLock) {
            pushMessages.clear();
            pushMessages = messages;
            Logger.debug("APPPHONECONTROL",
                    "[" + getClass().getName() + "] INotiboxStorageFetchPushMessagesResult() -> success, total: "
                    + pushMessages.size() + " messages stored");
            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PUSH_MESSAGES_LOADED");
            context.sendBroadcast(intent);
        }
    }

    public PhoneDataSource.ContactView getContactView() {
        return currentContactView;
    }

    @Override
    public void INotiboxStorageDeletePushMessageResult(int result) {
        synchronized (pushMessagesLock) {
            Logger.debug("APPPHONECONTROL",
                    "[" + getClass().getName() + "] INotiboxStorageDeletePushMessageResult() -> success: " + result);
            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PUSH_MESSAGE_REMOVED");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Returns null and schedules a load only when the view changed and either nothing is cached or
     * the filter object changed. In every other case the cached array, possibly null, is returned
     * at once, even if it belongs to another view.
     */
    public Contact[] getContacts() {
        Logger.debug("APPPHONECONTROL",
                "[" + getClass().getName() + "] getContacts() -> mCurrentContactView: " + currentContactView
                + ", mLoadedContactView: " + loadedContactView);
        if (loadedContactView != currentContactView && (contacts == null || loadedFilter != contactFilter)) {
            CLock.getInstance().myLock();
            try {
                DebugLog.trace(this, "AppPhoneDataControl - getContacts()");
            } finally {
                CLock.getInstance().myUnlock();
            }
            scheduleLoadContacts();
            return null;
        }
        return contacts;
    }

    /**
     * Successful inserts are appended to the cached list without any broadcast being sent.
     */
    @Override
    public void INotiboxStorageInsertPushMessageResult(NotiboxMessage message, boolean success) {
        synchronized (pushMessagesLock) {
            Logger.debug("APPPHONECONTROL",
                    "[" + getClass().getName() + "] INotiboxStorageInsertPushMessageResult() -> success: " + success);
            if (success) {
                pushMessages.add(message);
            }
        }
    }

    public ArrayList getSmsThreads() {
        return smsThreads;
    }

    /**
     * force resets any state to Idle, so the next request starts a new resolve even while one is
     * in flight. Without force only a Resolving state is reset, and a Resolved result is kept.
     */
    @Override
    public void InitCallLogState(boolean force) {
        if (force) {
            Logger.debug("AppPhoneData", "[InitCallLogState] -> Force mCallLogResolveState to Idle.");
            callLogResolveState = PhoneDataSource.CallLogResolveState.Idle;
            return;
        }
        if (callLogResolveState == PhoneDataSource.CallLogResolveState.Resolving) {
            callLogResolveState = PhoneDataSource.CallLogResolveState.Idle;
        }
    }

    public Contact[] getForcedContacts() {
        Logger.debug("APPPHONECONTROL",
                "[" + getClass().getName() + "] getForcedContacts() -> mCurrentContactView: " + currentContactView
                + ", mLoadedContactView: " + loadedContactView);
        Contact[] contacts = this.contacts;
        // Like getContacts, but ignores the view: the cache built for the same filter object is
        // returned, also when that load found nothing (null).
        if (loadedContactView != null && loadedFilter == contactFilter) {
            return contacts;
        }
        CLock.getInstance().myLock();
        try {
            DebugLog.trace(this, "AppPhoneDataControl - getForcedContacts()");
        } finally {
            CLock.getInstance().myUnlock();
        }
        scheduleLoadContacts();
        return null;
    }

    /**
     * Reads and clears the stored local access number. When one was set, it adds a call-log entry
     * for it with the current time and type value 2.
     */
    @Override
    public void UpdateLocalAccessCall() {
        LocalAccessCall localAccessCall = getRunningLocalAccessNumber();
        if (localAccessCall != null) {
            String number = localAccessCall.getNumber();
            String name = localAccessCall.getName();
            if (number != null && !number.isEmpty()) {
                Logger.debug("LOCALACCESS",
                        "UpdateLocalAccessCall() -> insert entry to CallLog, number: " + number + ", name: " + name);
                CallLogManager.INSTANCE.insertCallLog(new Date(), 2, application.getProjectId(), number, name, null, null);
            }
        }
    }

    public PaymentCurrency getLabelPaymentCurrency() {
        Logger.debug("APPPHONECONTROL",
                "[" + getClass().getName() + ".getLabelPaymentCurrency] -> currency: "
                + (paymentCurrency != null ? paymentCurrency.m_sDescription : null));
        return paymentCurrency;
    }

    @Override
    public void updateSmsResult(SmsStorage.SmsMessage sms) {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] updateSmsResult() -> sms id: " + sms.id);
        // Locking smsStorage serializes this method with onSmsInserted. An update is
        // then either queued before the insert result arrives or applied after the id is set, and
        // is not lost in between.
        synchronized (smsStorage) {
            // Not stored yet: the update is applied once the insert result arrives
            if (sms.id < 0) {
                pendingSmsUpdates.add(sms);
            } else {
                // Only the result field is written back for a message that already has an id.
                smsStorage.updateSms(sms, sms, new SmsStorage.SmsField[]{SmsStorage.SmsField.result});
            }
        }
    }

    /**
     * The state is forced to Idle so RefreshCallLog starts a new resolve even if an older one has
     * not finished.
     */
    @Override
    public void onCallsDeleted(CallLogManager.CallLogDeleteRequest request, int deleted) {
        CLock.getInstance().myLock();
        try {
            DebugLog.trace(this, "Deleted %d records from callog", deleted);
        } finally {
            CLock.getInstance().myUnlock();
        }
        InitCallLogState(true);
        RefreshCallLog();
    }

    /**
     * Returns the network country code as an int, or -1 when there is no network operator or the
     * code is not numeric.
     */
    public int getMobileCountryCodeOperator() {
        try {
            if (getNetworkCountryCode() != null) {
                return Integer.parseInt(getNetworkCountryCode());
            }
        } catch (Throwable e) {
            Logger.error("mobilevoip", "getMobileCountryCodeOperator", e);
        }
        return -1;
    }

    /**
     * Caches only the first match. The chain advances only for the number it is waiting on, so
     * results of other requests, such as avatar lookups, never move it forward. A result with no
     * matches still advances the chain.
     */
    @Override
    public void onContactMatchResolved(VoipContacts.MatchRequest request, VoipContacts.ContactMatch[] matches) {
        synchronized (callLogLock) {
            if (matches != null && matches.length > 0) {
                contactMatches.put(request.getNumber(), matches[0]);
            }
            if (request.getNumber() != null) {
                if (request.getNumber().contentEquals(avatarNumber)) {
                    Intent intent = new Intent("solredor.MobileVoip.BroadCastId.AVATAR_LOADED");
                    this.context.sendBroadcast(intent);
                }
                if (currentMatchNumber != null && request.getNumber().contentEquals(currentMatchNumber)) {
                    nextCachedMatchResolve();
                }
            }
        }
    }

    @Override
    public void INotiboxStorageUpdatePushMessageResult(boolean success) {
        synchronized (pushMessagesLock) {
            Logger.debug("APPPHONECONTROL",
                    "[" + getClass().getName() + "] INotiboxStorageUpdatePushMessageResult() -> success: " + success);
        }
    }

    @Override
    public void onSmsUpdated(Object tag, boolean success) {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] onSmsUpdated() -> success: " + success);
        if (success) {
            RefreshSmsHistory();
            SmsStorage.SmsMessage sms = (SmsStorage.SmsMessage) tag;
            if (sms != null && !sms.phoneNumber.isEmpty()) {
                onSmsChanged(sms.phoneNumber);
            }
        }
    }

    /**
     * The prefix is loaded lazily on the first call if register has not loaded it yet.
     */
    String getCountryPrefix() {
        if (countryPrefix == null) {
            loadCountryPrefix();
        }
        return countryPrefix;
    }

    /**
     * Returns the network code after the country code as an int, or -1 when it is missing or not
     * numeric.
     */
    @Override
    public int getMobileOperatorCode() {
        try {
            String operatorCode = getSimOperatorCode();
            if (operatorCode != null) {
                return Integer.parseInt(operatorCode);
            }
        } catch (Throwable e) {
            Logger.error("mobilevoip", "getMobileOperatorCode", e);
        }
        return -1;
    }

    /**
     * Passes the signed-in user's name, or "" when forCurrentUser is false. The count arrives in
     * INotiboxStorageNrOfUnreadPushMessagesResult.
     */
    public void getNrOfUnreadPushMessages(boolean forCurrentUser) {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] getNrOfUnreadPushMessages()");
        String userName = forCurrentUser ? UserAccount.getInstance().GetCurrentUserName() : "";
        notiboxStorage.countUnread(userName);
    }

    /**
     * The checks run in order. With no network country code the result is no_mobile_network.
     * Differing SIM and network country codes give roaming; for example SIM 204 and network 262
     * are roaming, and so is an unreadable SIM code (-1) with a valid network code. Only after
     * that is the operator code checked.
     */
    @Override
    public PhoneDataSource.RoamingState getRoamingState() {
        if (getMobileCountryCodeOperator() == -1) {
            return PhoneDataSource.RoamingState.no_mobile_network;
        }
        if (getMobileCountryCodeSim() != getMobileCountryCodeOperator()) {
            return PhoneDataSource.RoamingState.roaming;
        }
        if (getMobileOperatorCode() == -1) {
            return PhoneDataSource.RoamingState.no_valid_Operator;
        }
        return PhoneDataSource.RoamingState.not_roaming;
    }

    /**
     * Builds a form body from the stored redirect parameters. Values are URL-encoded as UTF-8 and
     * names are used as they are. Example: "amount" = "10 EUR" and "lang" = "en" give
     * "amount=10+EUR&lang=en".
     */
    public String getPaymentRedirectPostData() {
        StringBuilder builder = new StringBuilder(350);
        ArrayList list = new ArrayList<>();
        try {
            for (PaymentRedirectParameter parameter : (ArrayList<PaymentRedirectParameter>) paymentRedirectParameters) {
                list.add(String.format(Locale.US, "%s=%s", parameter.m_sName,
                        URLEncoder.encode(parameter.m_sValue, "utf-8")));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Boolean first = Boolean.TRUE;
        for (String pair : (ArrayList<String>) list) {
            if (first) {
                first = Boolean.FALSE;
            } else {
                builder.append("&");
            }
            builder.append(pair);
        }
        Logger.debug("APPPHONECONTROL",
                "[" + getClass().getName() + ".getPaymentRedirectPostData] -> parameters: " + builder.toString());
        return builder.toString();
    }

    /**
     * The badge is updated on the UI thread of MainActivity. When that activity does not exist,
     * the count is only logged.
     */
    @Override
    public void INotiboxStorageNrOfUnreadPushMessagesResult(int count) {
        synchronized (pushMessagesLock) {
            Logger.debug("APPPHONECONTROL",
                    "[" + getClass().getName() + "] INotiboxStorageNrOfUnreadPushMessagesResult() -> success, total: "
                    + count);
            Activity activity = MainActivity.instance;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug("APPPHONECONTROL",
                                "[INotiboxStorageNrOfUnreadPushMessagesResult] Update the Badge -> count: " + count);
                        MainActivity.instance.updateBadgeCount(count);
                    }
                });
            }
        }
    }

    public String getPaymentRedirectURL() {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + ".getPaymentRedirectURL] -> url: " + paymentRedirectUrl);
        return paymentRedirectUrl;
    }

    /**
     * Reads the cache without requesting a lookup, so it returns null for numbers not yet matched.
     */
    public VoipContacts.ContactMatch getCachedMatch(String number) {
        synchronized (callLogLock) {
            return (VoipContacts.ContactMatch) contactMatches.get(number);
        }
    }

    /**
     * Looks up the SIM's two-letter country code in the settings' country table. It returns -1
     * when there is no SIM code, no match, or any failure.
     */
    public int getSimCountryId() {
        try {
            String simCountryIso = ((TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE))
                    .getSimCountryIso();
            if (simCountryIso != null && !simCountryIso.contentEquals("")) {
                AppSettingsStore.Country country = settings.getCountryByTwoCharCode(simCountryIso);
                if (country != null) {
                    return country.code;
                }
            }
        } catch (Throwable e) {}
        return -1;
    }

    /**
     * Returns null and starts a resolve when the state is Idle, and returns null while a resolve
     * is in flight. The caller waits for CALL_LOG_CHANGED and asks again. A missing permission is
     * only logged. Once resolved, the raw calls belonging to a sequence's name and number are
     * collected in call-log order.
     */
    public ArrayList GetHistoryCalls(String name, String number) {
        Context context = this.context;
        if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED) {
            Logger.info("PERMISSION",
                    "[" + getClass().getName()
                    + "] GetHistoryCalls() -> We've not been granted the READ_CALL_LOG permission");
        }
        ArrayList list;
        synchronized (callLogLock) {
            CLock.getInstance().myLock();
            try {
                DebugLog.trace(this, "GetHistoryCalls - name=%s, mCallLogResolveState=%s", name, callLogResolveState.toString());
            } finally {
                CLock.getInstance().myUnlock();
            }
            switch (callLogResolveState) {
                case Idle:
                    CallLogManager.INSTANCE.resolveCallsAsync(this, 50);
                    callLogResolveState = PhoneDataSource.CallLogResolveState.Resolving;
                    // falls through: no result until the call log is resolved
                default:
                    list = null;
                    break;
                case Resolved:
                    list = new ArrayList<>();
                    for (CallLogManager.CallEntry call : (ArrayList<CallLogManager.CallEntry>) callLogEntries) {
                        String callName = call.name;
                        // When the call's name equals the given name, the call is kept only if its
                        // number equals too. No other rule is tried for that call.
                        if (callName != null && name != null && callName.compareTo(name) == 0) {
                            String callNumber = call.number;
                            if (callNumber != null && number != null && callNumber.compareTo(number) == 0) {
                                list.add(call);
                            }
                            continue;
                        }
                        String callNumber = call.number;
                        // A sequence named after its number passes that number as the name, so a
                        // call whose number equals the name belongs to it.
                        if (callNumber != null && name != null && callNumber.compareTo(name) == 0) {
                            list.add(call);
                            continue;
                        }
                        // "Private" collects calls whose name is null, empty, "-1" or "-2" and
                        // whose number is null, empty, "-1" or "-2", which are the cases
                        // onCallsResolved labels "Private".
                        if (name != null && name.compareTo("Private") == 0) {
                            String privateName = call.name;
                            if (privateName == null || privateName.length() == 0 || privateName.contentEquals("-1")
                                    || privateName.contentEquals("-2")) {
                                String privateNumber = call.number;
                                if (privateNumber == null || privateNumber.length() == 0) {
                                    list.add(call);
                                    continue;
                                }
                                if (privateNumber.contentEquals("-1") || privateNumber.contentEquals("-2")) {
                                    list.add(call);
                                    continue;
                                }
                            }
                        }
                        if (number != null) {
                            String otherNumber = call.number;
                            if (otherNumber != null && otherNumber.compareTo(number) == 0) {
                                list.add(call);
                            }
                        }
                    }
                    break;
            }
        }
        return list;
    }

    /**
     * Follows the same state rules as GetHistoryCalls: null until resolved, with the first Idle
     * request starting the resolve.
     */
    public ArrayList getHistorySequenceCalls() {
        ArrayList list;
        synchronized (callLogLock) {
            CLock.getInstance().myLock();
            try {
                DebugLog.trace(this, "GetHistorySequenceCalls - [%s] mCallLogResolveState=%s", screen.name(),
                        callLogResolveState.toString());
            } finally {
                CLock.getInstance().myUnlock();
            }
            // Returns a shallow copy of the sequence list, so callers can iterate it while
            // onCallsResolved clears and refills the original.
            switch (callLogResolveState) {
                case Idle:
                    callLogResolveState = PhoneDataSource.CallLogResolveState.Resolving;
                    CallLogManager.INSTANCE.resolveCallsAsync(this, 50);
                    // falls through: no result until the call log is resolved
                default:
                    list = null;
                    break;
                case Resolved:
                    list = (ArrayList) historySequenceCalls.clone();
                    break;
            }
        }
        return list;
    }

    /**
     * Reads the number and name saved in the preferences of the current activity, or of the last
     * one if there is none. Both values are then overwritten with "", so each saved call is
     * reported only once. Without an activity it returns null. Otherwise it returns an object
     * whose fields may be null or empty.
     */
    public LocalAccessCall getRunningLocalAccessNumber() {
        Activity activity = BaseActivity.current;
        if (activity == null) {
            activity = BaseActivity.lastActivity;
        }
        Logger.debug("LOCALACCESS", "getRunningLocalAccessNumber() -> activity: " + activity);
        LocalAccessCall localAccessCall = null;
        if (activity != null) {
            SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                localAccessCall = new LocalAccessCall(preferences.getString("ActiveLocalAccessNumber", null),
                        preferences.getString("ActiveLocalAccessName", null));
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("ActiveLocalAccessNumber", "");
                editor.putString("ActiveLocalAccessName", "");
                editor.commit();
            }
        }
        return localAccessCall;
    }

    /**
     * Numbers shorter than 3 characters return null without a request. Otherwise a lookup is
     * started and the cached match, which may be absent or older, is returned right away. The
     * fresh result arrives in onContactMatchResolved.
     */
    public VoipContacts.ContactMatch resolveContactMatch(String number) {
        if (number != null && number.length() < 3) {
            return null;
        }
        synchronized (callLogLock) {
            avatarNumber = number;
            ContactMatchService.INSTANCE.findMatchesAsync(this, number);
            return (VoipContacts.ContactMatch) contactMatches.get(number);
        }
    }

    /**
     * Returns conversations the manager already holds, or null when it holds none. When its
     * callback fires, smsThreads is replaced and SMSBNR_LOADED is sent.
     */
    public ArrayList getSmsConversation(ArrayList numbers) {
        Logger.debug("APPPHONEDATACTRL",
                "[" + getClass().getName() + "] getSmsConversation() -> call mSmsThreads.GetConversations (3)");
        ArrayList conversations = smsThreadStorage.getConversationsFor(null, new ConversationManager.ConversationCallback() {
            @Override
            public void onConversationsReady(Object tag, boolean success, ArrayList list) {
                Logger.debug("APPPHONEDATACTRL",
                        "[" + getClass().getName()
                        + "] OnSmsThreadsResolved() -> sendBroadcast [BROADCASTID_SMSBNR_LOADED]");
                PhoneDataController.this.smsThreads = list;
                Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
                PhoneDataController.this.context.sendBroadcast(intent);
            }
        }, numbers);
        if (conversations != null && conversations.size() > 0) {
            return conversations;
        }
        return null;
    }

    /**
     * Only Idle and Resolved start a new resolve. A refresh while Resolving is dropped, which is
     * why the observer and onCallsDeleted force the state to Idle first.
     */
    public void RefreshCallLog() {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] RefreshCallLog()");
        Context context = this.context;
        if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED) {
            Logger.info("PERMISSION",
                    "[" + getClass().getName()
                    + "] RefreshCallLog() -> We've not been granted the READ_CALL_LOG permission");
        }
        synchronized (callLogLock) {
            Logger.debug("APPPHONECONTROL", "RefreshCallLog - mCallLogResolveState= " + callLogResolveState);
            switch (callLogResolveState) {
                case Idle:
                    CallLogManager.INSTANCE.resolveCallsAsync(this, 50);
                    callLogResolveState = PhoneDataSource.CallLogResolveState.Resolving;
                    break;
                case Resolved:
                    CallLogManager.INSTANCE.resolveCallsAsync(this, 50);
                    callLogResolveState = PhoneDataSource.CallLogResolveState.Resolving;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns what the manager gives back at once. When its callback fires, smsThreads is replaced
     * and SMS_LOADED is sent.
     */
    public ArrayList getSmsConversations() {
        Logger.debug("APPPHONEDATACTRL",
                "[" + getClass().getName() + "] getSmsConversations() -> call mSmsThreads.GetConversations (1)");
        return smsThreadStorage.getConversations(null, new ConversationManager.ConversationCallback() {
            @Override
            public void onConversationsReady(Object tag, boolean success, ArrayList list) {
                Logger.debug("APPPHONEDATACTRL",
                        "[" + getClass().getName()
                        + "] OnSmsThreadsResolved() -> sendBroadcast [BROADCASTID_SMS_LOADED]");
                PhoneDataController.this.smsThreads = list;
                Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMS_LOADED");
                PhoneDataController.this.context.sendBroadcast(intent);
            }
        });
    }

    /**
     * After the refresh both the conversation list broadcast and the per-number broadcast are
     * sent, so both SMS views reload.
     */
    public void RefreshSmsHistory() {
        Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] RefreshSmsHistory()");
        smsThreadStorage.refreshConversations(null, new ConversationManager.ConversationCallback() {
            @Override
            public void onConversationsReady(Object tag, boolean success, ArrayList list) {
                Logger.debug("APPPHONECONTROL",
                        "[" + getClass().getName() + "] RefreshSmsHistory() -> result: " + success
                        + ", sendBroadcast: <BROADCASTID_SMS_LOADED / BROADCASTID_SMSBNR_LOADED>, received: "
                        + list.size() + " messages");
                PhoneDataController.this.smsThreads = list;
                Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMS_LOADED");
                Intent numbersIntent = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
                PhoneDataController.this.context.sendBroadcast(intent);
                PhoneDataController.this.context.sendBroadcast(numbersIntent);
            }
        });
    }

    /**
     * Merges the messages of the conversations for these numbers into a TreeMap keyed by date, in
     * ascending order. With a date, only messages at or after it are kept through tailMap.
     * Messages with equal dates stay in conversation order. Null or empty numbers, or no cached
     * conversations, give null.
     */
    public ArrayList getSmsHistory(Date date, ArrayList numbers) {
        if (numbers != null && numbers.size() != 0) {
            Logger.debug("APPPHONECONTROL",
                    new StringBuilder().append("[").append(getClass().getName())
                    .append("] getSmsHistory() -> using date: ").append(date != null ? date.toString() : "?")
                    .append(", nr(s): ").append(numbers.size()).append(" -> getSmsConversation()").toString());
            ArrayList conversations = getSmsConversation(numbers);
            TreeMap messagesByDate = new TreeMap<>();
            if (conversations != null && conversations.size() > 0) {
                Iterator iterator = conversations.iterator();
                while (iterator.hasNext()) {
                    for (SmsStorage.SmsMessage sms : (ArrayList<SmsStorage.SmsMessage>) ((ConversationManager.Conversation) iterator.next())
                            .getMessages()) {
                        ArrayList sameDate = (ArrayList) messagesByDate.get(sms.date);
                        if (sameDate == null) {
                            sameDate = new ArrayList<>();
                            messagesByDate.put(sms.date, sameDate);
                        }
                        sameDate.add(sms);
                    }
                }
                ArrayList result = new ArrayList<>();
                Iterator dateIterator =
                        (date == null ? messagesByDate.values() : messagesByDate.tailMap(date).values()).iterator();
                while (dateIterator.hasNext()) {
                    for (SmsStorage.SmsMessage sms : (ArrayList<SmsStorage.SmsMessage>) dateIterator.next()) {
                        result.add(sms);
                    }
                }
                return result;
            }
        }
        return null;
    }

    /**
     * Screen the controller is registered for. It selects which broadcast a finished contact load
     * sends.
     */
    public enum Screen {
        Unknown,
        Dialer,
        Contacts,
        Messages
    }

    // Runs posted tasks after a delay; a newer post with the same group id replaces a waiting one
    private static class TaskThrottler {
        /**
         * Maps each group id to its waiting task. Access is synchronized on the map itself, both
         * here and in GroupTask.
         */
        private final HashMap tasks = new HashMap<>();
        private Timer timer = new Timer();

        public boolean isStopped() {
            return timer == null;
        }

        /**
         * Cancels a waiting task of the same group and schedules the new one, so a burst of posts
         * runs once after the last post's delay.
         */
        public void post(String groupId, Runnable runnable, long delay) {
            CLock.getInstance().myLock();
            try {
                DebugLog.trace(this, "post - groupId=%s,temperTime=%d", groupId, delay);
            } finally {
                CLock.getInstance().myUnlock();
            }
            synchronized (tasks) {
                TimerTask task = (TimerTask) tasks.get(groupId);
                if (task != null) {
                    CLock.getInstance().myLock();
                    try {
                        DebugLog.trace(this, "Cancel last waiting task %s for groupId=%s", task, groupId);
                    } finally {
                        CLock.getInstance().myUnlock();
                    }
                    // cancel fails when the task has already started. Since a finished GroupTask
                    // removes itself from the map, an entry that cannot be cancelled is one still
                    // running. The new post is then dropped, and changes made meanwhile wait for
                    // the next post.
                    if (!task.cancel()) {
                        CLock.getInstance().myLock();
                        try {
                            DebugLog.trace(this, "Task with groupId=%s is running NOW so forget this post", task, groupId);
                        } finally {
                            CLock.getInstance().myUnlock();
                        }
                        return;
                    }
                    Timer currentTimer = timer;
                    if (currentTimer != null) {
                        // Removes cancelled tasks from the timer queue so they do not pile up
                        // during fast bursts of posts.
                        currentTimer.purge();
                    }
                }
                GroupTask groupTask = new GroupTask(runnable, groupId);
                CLock.getInstance().myLock();
                try {
                    DebugLog.trace(this, "Schedule new task %s for groupId=%s, throttleTime=%dms", groupTask, groupId, delay);
                } finally {
                    CLock.getInstance().myUnlock();
                }
                Timer currentTimer = timer;
                // After stop() the timer is null, so the task is neither stored in the map nor
                // scheduled. Only start() creates a new Timer.
                if (currentTimer != null) {
                    tasks.put(groupId, groupTask);
                    currentTimer.schedule(groupTask, delay);
                } else {
                    tasks.remove(groupId);
                }
            }
        }

        /**
         * Each call creates a new Timer with its own background thread.
         */
        public void start() {
            timer = new Timer();
        }

        /**
         * Cancelling the timer discards every scheduled task. Afterwards isStopped reports true
         * and post schedules nothing until start.
         */
        public void stop() {
            Timer currentTimer = timer;
            if (currentTimer != null) {
                currentTimer.cancel();
                timer.purge();
                timer = null;
            }
        }

        /**
         * Runs on the Timer's background thread, so loadContacts and ContactsUpdateTask run off
         * the main thread. The group entry is removed only after the runnable returns.
         */
        private class GroupTask extends TimerTask {
            private Runnable runnable;
            private String groupId;

            public GroupTask(Runnable runnable, String groupId) {
                this.runnable = runnable;
                this.groupId = groupId;
            }

            @Override
            public void run() {
                runnable.run();
                synchronized (TaskThrottler.this.tasks) {
                    TaskThrottler.this.tasks.remove(groupId);
                }
            }
        }
    }

    /**
     * Ignores changes reported as its own. For any other change it forces the state to Idle,
     * records a pending local access call, and then refreshes, so a resolve in flight does not
     * swallow the change.
     */
    private class CallLogObserver extends ContentObserver {
        public CallLogObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (!selfChange) {
                PhoneDataController.this.InitCallLogState(true);
                PhoneDataController.this.UpdateLocalAccessCall();
                Logger.debug("APPPHONECONTROL", "[" + getClass().getName() + "] onChange() -> RefreshCallLog()");
                PhoneDataController.this.RefreshCallLog();
            }
        }
    }

    /**
     * Every contact change, including ones reported as its own, queues a debounced 2 s
     * phone-contact update.
     */
    private class ContactsObserver extends ContentObserver {
        public ContactsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            PhoneDataController.this.schedulePhoneContactsUpdate();
        }
    }

    /**
     * Number and name read from activity preferences by getRunningLocalAccessNumber.
     */
    private class LocalAccessCall {
        String number;
        String name;

        public LocalAccessCall(String number, String name) {
            this.number = number;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getNumber() {
            return number;
        }
    }

    /**
     * Drops the cache and schedules a reload when the All view is shown or the shown view equals
     * this task's view. Tasks for the All view also refresh contact enrichment. It does nothing
     * once the throttler has been stopped.
     */
    private class ContactsUpdateTask implements Runnable {
        private PhoneDataSource.ContactView view;

        public ContactsUpdateTask(PhoneDataSource.ContactView view) {
            this.view = view;
        }

        @Override
        public void run() {
            synchronized (PhoneDataController.this.contactsLock) {
                if (PhoneDataController.this.throttler.isStopped()) {
                    return;
                }
            }
            PhoneDataSource.ContactView current = PhoneDataController.this.currentContactView;
            PhoneDataSource.ContactView all = PhoneDataSource.ContactView.All;
            if (current == all || PhoneDataController.this.currentContactView == view) {
                // Clearing the cache makes getContacts and cacheContacts see no contacts until the
                // scheduled load finishes.
                PhoneDataController.this.contacts = null;
                CLock.getInstance().myLock();
                try {
                    DebugLog.trace(this, "AppPhoneDataControl - %s -> run()", PhoneDataController.this.screen.toString());
                } finally {
                    CLock.getInstance().myUnlock();
                }
                PhoneDataController.this.scheduleLoadContacts();
            }
            if (view == all) {
                PhoneDataController.this.contactEnrichment.refresh();
            }
        }
    }
}
