/*
 * Keeps contacts in arrival order and change listeners in a list without duplicates. Each contact
 * reported through onVoipClientContact is appended, and every listener is then called with this
 * registry, while clear empties the contacts without telling anyone.
 */
package app.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

import shared.MobileVoip.MobileApplication;

/**
 * Collects the VoIP contacts that the engine reports and tells every registered listener each
 * time a contact is added.
 */
public class SettingChangeRegistry implements VoipContacts {
    private PhoneDataSource.ContactView scope;
    private Context context;
    private ArrayList entries;
    private ArrayList listeners;

    private void notifyListeners() {
        // Listeners are called in registration order, on the same thread that reported the
        // contact.
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((VoipContacts.ChangeListener) it.next()).onVoipContactsChanged(this);
        }
    }

    @Override
    public void addListener(VoipContacts.ChangeListener settingsListener) {
        // A listener that is already registered is ignored, so it is called once per change.
        if (!this.listeners.contains(settingsListener)) {
            this.listeners.add(settingsListener);
        }
    }

    @Override
    public void clear() {
        // No listener is notified, so listeners learn of the empty state only when the next
        // contact is added.
        this.entries.clear();
    }

    @Override
    public VoipContacts.VoipContact[] getContacts() {
        // Copies into a new array, so contacts added later do not appear in an array already
        // returned.
        VoipContacts.VoipContact[] settingEntryArr = new VoipContacts.VoipContact[this.entries.size()];
        this.entries.toArray(settingEntryArr);
        return settingEntryArr;
    }

    @Override
    public void removeListener(VoipContacts.ChangeListener settingsListener) {
        this.listeners.remove(settingsListener);
    }

    public SettingChangeRegistry(Context context, MobileApplication mobileApplication) {
        this.entries = new ArrayList();
        this.listeners = new ArrayList();
        this.scope = PhoneDataSource.ContactView.All;
        this.context = context;
    }

    @Override
    public void onVoipClientContact(String contactId, String displayName, String userName, String provider, int numberCount, String[] numbers, int[] numberTypes) {
        // Listeners are told after the entry is stored, so getContacts already includes it during
        // the callback.
        this.entries.add(new VoipContacts.VoipContact(contactId, displayName, userName, provider, numberCount, numbers, numberTypes));
        notifyListeners();
    }
}
