package app.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

import shared.MobileVoip.MobileApplication;

/**
 * Collects setting entries and tells every registered listener each time an entry is added.
 */
public class SettingChangeRegistry implements SettingsListenerHub {
    private ListenerScope scope;
    private Context context;
    private ArrayList entries;
    private ArrayList listeners;

    private void notifyListeners() {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((SettingsListener) it.next()).b(this);
        }
    }

    @Override
    public void addListener(SettingsListener settingsListener) {
        // A listener is never added twice, so each one gets one callback per new entry.
        if (!this.listeners.contains(settingsListener)) {
            this.listeners.add(settingsListener);
        }
    }

    @Override
    public void clearEntries() {
        this.entries.clear();
    }

    @Override
    public SettingEntry[] getEntries() {
        // A copy is returned, so changes to the array leave the registry unchanged.
        SettingEntry[] settingEntryArr = new SettingEntry[this.entries.size()];
        this.entries.toArray(settingEntryArr);
        return settingEntryArr;
    }

    @Override
    public void removeListener(SettingsListener settingsListener) {
        this.listeners.remove(settingsListener);
    }

    public SettingChangeRegistry(Context context, MobileApplication mobileApplication) {
        this.entries = new ArrayList();
        this.listeners = new ArrayList();
        this.scope = ListenerScope.All;
        this.context = context;
    }

    @Override
    public void addEntry(String str, String str2, String str3, String str4, int i, String[] strArr, int[] iArr) {
        // Listeners are told after the entry is stored, so getEntries already includes it during
        // the callback.
        this.entries.add(new SettingEntry(str, str2, str3, str4, i, strArr, iArr));
        notifyListeners();
    }
}
