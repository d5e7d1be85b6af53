/*
 * Stores and reads the app's configuration through several named preference stores: general
 * settings, phone-specific settings, user overrides, the account, proxy addresses, and one store
 * per name for well-known address lists. Interface methods fill result objects supplied by the
 * caller. When given a non-empty key, they encrypt or decrypt with it, so a value must be read
 * with the same key it was written with. The constructor opens every store and builds the country
 * list and code map once under a global lock, and later lookups use those cached collections.
 * Device identity is worked out once and cached, falling back from the telephony id to the Android
 * ID and then to a persisted random UUID.
 */
package app.common;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Localization.CountryList;
import GarleLin.Localization.Localization;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.UUID;

import shared.MobileVoip.MobileApplication;

import logging.DebugLog;
import logging.Logger;
import app.calllog.PreferenceFactory;
import app.calllog.PreferenceStore;

public class AppConfigStorage implements AppSettingsStore {

    /**
     * Looked up lazily by IConfigurationStorageGetUniqueNr and reused on later calls.
     */
    private TelephonyManager telephonyManager = null;
    /**
     * Cached device identity; once non-null it is returned by every later
     * IConfigurationStorageGetUniqueNr call without checking permissions or settings again.
     */
    private String singleDeviceId = null;
    private final int typeNone;
    private final int typeOne;
    private final int typeTwo;
    private Context context;

    private IConfigurationStorage.ApplicationType applicationType;
    private IConfigurationStorage.Platform platform;
    private String applicationName;
    private PreferenceStore generalPrefs;
    private PreferenceStore phonePrefs;
    private PreferenceStore userOverridePrefs;
    private PreferenceStore accountPrefs;
    private PreferenceStore proxyPrefs;

    /**
     * Filled once by the constructor and sorted by Country's natural ordering; getCountries hands
     * out this same list object.
     */
    private List countries = null;
    /**
     * Maps numeric ISO country codes, as boxed Integers, to the same Country objects held in
     * countries, so both views share entries.
     */
    private HashMap countriesByCode = null;

    private String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Each name opens its own store under one shared file name, so every well-known address list
     * is kept apart from the others; the same name must be used to store and to load.
     */
    private PreferenceStore wellKnownPrefs(String key) {
        return PreferenceFactory.open("MobileVoipWellKnowns", key, this.context);
    }

    @Override
    public void setGeneralString(String key, String value) {
        DebugLog.enter();
        try {
            // A missing store turns the write into a silent no-op rather than an error.
            if (this.generalPrefs != null) {
                this.generalPrefs.putString(key, value);
            }
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public synchronized List getCountries() {
        return this.countries;
    }

    @Override
    public String getGeneralString(String key, String defaultValue) {
        if (this.generalPrefs != null) {
            // A null from the store falls back to defaultValue, so callers only see null if they
            // pass null as the default.
            String value = this.generalPrefs.getString(key);
            return value == null ? defaultValue : value;
        }
        return defaultValue;
    }

    @Override 
    public boolean getGeneralBool(String key, boolean defaultValue) {
        if (this.generalPrefs != null) {
            // Booleans are kept as ints: 1 is true, 0 is false, and -1 marks an absent key. A
            // stored 1 gives true, a stored 0 gives false, and a missing key gives defaultValue;
            // any other stored number, such as 2, also reads as false.
            int stored = this.generalPrefs.getInt(key, -1);
            return stored == -1 ? defaultValue : stored == 1;
        }
        return defaultValue;
    }

    @Override
    public String IConfigurationStorageGetAppLanguage() {
        // Read from the app's string resources, so the code follows the resource set Android picks
        // for the current configuration.
        return this.context.getResources().getString(R.string.ISOLanguageCode);
    }

    @Override
    public void IConfigurationStorageGetApplicationInfo(IConfigurationStorage.CApplicationInfo applicationInfo) {
        applicationInfo.eApplicationType = this.applicationType;
        applicationInfo.ePlatform = this.platform;
        applicationInfo.sApplicationName = this.applicationName;

        // Fallback version 1.0 with build 0, kept if the package lookup fails before any field is
        // set.
        applicationInfo.iBuild = 0;
        applicationInfo.iMinor = 0;
        applicationInfo.iMajor = 1;

        try {
            // The package versionCode is the build number unless the version name supplies a third
            // number, which then overwrites it.
            applicationInfo.iBuild = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
            String versionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
            // version name is read as major.minor.build (separated by '.' or '-')
            StringTokenizer stringTokenizer = new StringTokenizer(versionName, ".-");
            // The token index picks the field: 0 is major, 1 is minor and 2 is build; tokens after
            // the third are counted but ignored. For example, "3.12-450" sets major 3, minor 12
            // and build 450, while "3.12" keeps versionCode as the build. A non-numeric token ends
            // parsing and keeps the fields set so far, so "3.x" gives major 3 and minor 0.
            int i = 0;
            while (stringTokenizer.hasMoreTokens()) {
                if (i == 0) {
                    applicationInfo.iMajor = Integer.parseInt(stringTokenizer.nextToken());
                } else if (i == 1) {
                    applicationInfo.iMinor = Integer.parseInt(stringTokenizer.nextToken());
                } else if (i == 2) {
                    applicationInfo.iBuild = Integer.parseInt(stringTokenizer.nextToken());
                }
                i++;
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NumberFormatException e2) {
        }
    }

    @Override
    public String IConfigurationStorageGetDeviceInfoProximitySensorName() {
        // Uses the application-wide context rather than the stored one; a device without a
        // proximity sensor yields an empty string, not null.
        Sensor defaultSensor = ((SensorManager) MobileApplication.instance.getApplicationContext().getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_PROXIMITY);
        return defaultSensor != null ? defaultSensor.getName() : "";
    }

    @Override
    public String IConfigurationStorageGetImeiNumber() {
        DebugLog.enter();
        try {
            // Stays empty only when no context is available.
            String deviceId = "";
            if (this.context != null) {
                TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
                int sdkInt = Build.VERSION.SDK_INT;
                // Runtime permission checks exist only from Android M on; when the permission is
                // denied, the fixed string "0" is returned instead of an id.
                if (sdkInt >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                    Logger.warn("PERMISSION", "[" + getClass().getName() + "] IConfigurationStorageGetImeiNumber() -> We've not been granted the READ_PHONE_STATE permission");
                    return "0";
                } else if (sdkInt < Build.VERSION_CODES.O) {
                    deviceId = telephonyManager.getDeviceId();
                } else {
                    deviceId = Settings.System.getString(this.context.getContentResolver(), "android_id");
                }
            }
            Logger.debug("APPCONFIGCTRL", "[IConfigurationStorageGetImeiNumber], deviceId: " + deviceId);
            return deviceId;
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public int IConfigurationStorageGetMsTimestamp() {
        // Casting epoch milliseconds to int keeps only the low 32 bits, so the result wraps about
        // every 49.7 days and can be negative.
        return (int) new Date().getTime();
    }

    @Override
    public String IConfigurationStorageGetOsLanguage() {
        try {
            Resources resources = this.context.getApplicationContext().getResources();
            // From Android N on, this picks the first user-preferred locale that the app's assets
            // support; earlier versions use the single configured locale.
            Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? resources.getConfiguration().getLocales().getFirstMatch(resources.getAssets().getLocales()) : resources.getConfiguration().locale;
            // Gives the three-letter ISO 639-2 code, for example "deu" for German.
            return locale.getISO3Language();
        } catch (Exception e) {
            // Any failure, such as a locale without a three-letter code, falls back to English.
            return "eng";
        }
    }

    @Override
    public String IConfigurationStorageGetProjectId() {
        // Read from resources on every call; nothing is cached.
        String string = this.context.getResources().getString(R.string.project_id);
        Logger.debug("APPCONFIGCTRL", "[IConfigurationStorageGetProjectId], project_id: " + string);
        return string;
    }

    @Override
    public boolean IConfigurationStorageGetUniqueNr(IConfigurationStorage.CUniqueNr cUniqueNr) {
        Context context;
        String deviceId = null;
        int sdkInt = Build.VERSION.SDK_INT;
        boolean permissionGranted = true;
        // The permission check runs only from Android M on and only when a context exists;
        // otherwise permission is assumed granted.
        if (sdkInt >= Build.VERSION_CODES.M && (context = this.context) != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
            Logger.warn("PERMISSION", "[" + getClass().getName() + "] IConfigurationStorageGetUniqueNr() -> We've not been granted the READ_PHONE_STATE permission");
            permissionGranted = false;
        }
        // Resolution runs only until an identity is found, and the result is then cached for the
        // life of this object.
        if (this.singleDeviceId == null) {
            if (permissionGranted) {
                // Any failure while getting the telephony id is logged and treated as no id, so
                // the Android ID fallback still runs.
                try {
                    if (this.telephonyManager == null && this.context != null) {
                        this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
                    }
                    if (this.telephonyManager != null) {
                        // From Android O on, the telephony id is not read, so resolution goes
                        // straight to the Android ID.
                        if (sdkInt < Build.VERSION_CODES.O) {
                            deviceId = this.telephonyManager.getDeviceId();
                        } else {
                            deviceId = null;
                        }
                    }
                } catch (Throwable t) {
                    Logger.error("MobileVoip", "", t);
                }
            }
            if (deviceId != null) {
                this.singleDeviceId = deviceId;
            } else {
                // The second choice is the secure Android ID, used whenever the telephony id is
                // null, including when permission was denied.
                this.singleDeviceId = Settings.Secure.getString(this.context.getContentResolver(), "android_id");
            }
            // fall back to a generated UUID that is persisted with the account
            if (this.singleDeviceId == null) {
                // Reusing a UUID already saved in the account store keeps the identity the same
                // across restarts.
                if (this.accountPrefs.contains("UUID")) {
                    this.singleDeviceId = this.accountPrefs.getString("UUID");
                } else {
                    try {
                        this.singleDeviceId = generateUuid();
                        this.accountPrefs.putString("UUID", this.singleDeviceId);
                    } catch (Throwable t2) {
                        Logger.error("MobileVoip", "", t2);
                        // Only a failure to generate or store the UUID returns false; cUniqueNr is
                        // left untouched and the cache stays null, so the next call tries again.
                        return false;
                    }
                }
            }
        }
        cUniqueNr.sNumber = this.singleDeviceId;
        DebugLog.d(this, "IConfigurationStorageGetUniqueNr - cUniqueNr.sNumber=%s", cUniqueNr.sNumber);
        return true;
    }

    @Override
    public boolean IConfigurationStorageGetUserAccount(byte[] encryptionKey, IConfigurationStorage.CAccount cAccount) {
        DebugLog.enter();
        try {
            // With no stored user name there is no account, so the result object is left untouched
            // and false is returned.
            if (!this.accountPrefs.contains("usr")) {
                return false;
            }
            // The password defaults to empty, so an account saved without a password still reads
            // back a non-null value.
            cAccount.sPassword = "";
            // A null or empty key reads plain values; any other key must match the one passed to
            // IConfigurationStorageStoreUserAccount, which chose plain or encrypted storage by the
            // same test.
            if (encryptionKey == null || encryptionKey.length == 0) {
                cAccount.sUserName = this.accountPrefs.getString("usr");
                if (this.accountPrefs.contains("pwd")) {
                    cAccount.sPassword = this.accountPrefs.getString("pwd");
                }
            } else {
                cAccount.sUserName = this.accountPrefs.getDecryptedString(encryptionKey, "usr");
                if (this.accountPrefs.contains("pwd")) {
                    cAccount.sPassword = this.accountPrefs.getDecryptedString(encryptionKey, "pwd");
                }
            }
            return true;
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] encryptionKey, List list) {
        DebugLog.d(this, "IConfigurationStorageLoadProxyIpAddressArray");
        // The cursor walks the entries in stored order, and the loop ends at the first entry
        // missing any of the three fields.
        PreferenceStore.EntryCursor cursor = this.proxyPrefs.entries();
        while (cursor.has("prt") && cursor.has("ip") && cursor.has("ssl")) {
            IConfigurationStorage.CProxyAddress cProxyAddress = new IConfigurationStorage.CProxyAddress();
            // An empty key means the values were stored unencrypted; the key must match the one
            // given to IConfigurationStorageStoreProxyIpAddressArray.
            if(encryptionKey.length == 0) {
                cProxyAddress.iPortNr = cursor.getInt("prt");
                cProxyAddress.sIpAddress = cursor.getString("ip");
                cProxyAddress.sSslServiceName = cursor.getString("ssl");
            } else {
                cProxyAddress.iPortNr = cursor.getDecryptedInt(encryptionKey, "prt");
                cProxyAddress.sIpAddress = cursor.getDecryptedString(encryptionKey, "ip");
                cProxyAddress.sSslServiceName = cursor.getDecryptedString(encryptionKey, "ssl");
            }
            // Loaded entries are appended, so anything already in list stays ahead of them.
            list.add(cProxyAddress);
            cursor.next();
        }
        // Reports success even when no entry was read.
        return true;
    }

    @Override
    public boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] encryptionKey, String name, List list) {
        DebugLog.d(this, "IConfigurationStorageLoadWellKnownIpAddressArray");
        // Walks the entries the same way as the proxy load, but each entry needs only a port and
        // an address, and the entries come from the store opened for this name.
        PreferenceStore.EntryCursor cursor = wellKnownPrefs(name).entries();
        while (cursor.has("prt") && cursor.has("ip")) {
            IConfigurationStorage.CWellKnownAddress cWellKnownAddress = new IConfigurationStorage.CWellKnownAddress();
            if(encryptionKey.length == 0) {
                cWellKnownAddress.iPortNr = cursor.getInt("prt");
                cWellKnownAddress.sIpAddress = cursor.getString("ip");
            } else {
                cWellKnownAddress.iPortNr = cursor.getDecryptedInt(encryptionKey, "prt");
                cWellKnownAddress.sIpAddress = cursor.getDecryptedString(encryptionKey, "ip");
            }
            list.add(cWellKnownAddress);
            cursor.next();
        }
        return true;
    }

    @Override
    public boolean IConfigurationStorageSettingGet(byte[] encryptionKey, IConfigurationStorage.CSetting cSetting) {
        boolean found;
        DebugLog.d(this, "IConfigurationStorageSettingGet - cSetting.sKey=%s", cSetting.sKey);
        // The general store is searched first, so when both stores hold the key, the general value
        // wins.
        if (this.generalPrefs.contains(cSetting.sKey)) {
            found = true;
            if(encryptionKey.length == 0) {
                cSetting.sValue = this.generalPrefs.getString(cSetting.sKey);
            } else {
                cSetting.sValue = this.generalPrefs.getDecryptedString(encryptionKey, cSetting.sKey);
            }
        } else if (this.phonePrefs.contains(cSetting.sKey)) {
            found = true;
            if(encryptionKey.length == 0) {
                cSetting.sValue = this.phonePrefs.getString(cSetting.sKey);
            } else {
                cSetting.sValue = this.phonePrefs.getDecryptedString(encryptionKey, cSetting.sKey);
            }
        } else {
            found = false;
        }
        // Only null becomes empty: when neither store has the key, sValue keeps whatever the
        // caller left in it, and the false result is the signal.
        if (cSetting.sValue == null) {
            cSetting.sValue = "";
        }
        return found;
    }

    @Override
    public void IConfigurationStorageSettingSet(byte[] encryptionKey, IConfigurationStorage.CSetting cSetting) {
        DebugLog.d(this, "IConfigurationStorageSettingSet - cSetting.sKey='%s', cSetting.sValue='%s'", cSetting.sKey, cSetting.sValue);
        if(encryptionKey.length == 0) {
            // Writes go only to the general store, so a value set here hides a phone-specific
            // value with the same key on the next get.
            this.generalPrefs.putString(cSetting.sKey, cSetting.sValue);
        } else {
            this.generalPrefs.putEncryptedString(encryptionKey, cSetting.sKey, cSetting.sValue);
        }
    }

    @Override
    public void IConfigurationStorageStoreClientSettings(String[] names, int[] settingType, String[] values) {
        DebugLog.enter();
        try {
            if (this.phonePrefs != null) {
                // Each setting is converted on its own, so one bad entry does not stop the rest;
                // names, settingType and values are read in parallel by index.
                for (int i = 0; i < names.length; i++) {
                    try {
                        // 0 = boolean, 1 = integer, 2 = string
                        switch (settingType[i]) {
                            case 0:
                                // Booleans are stored as 1 or 0; Boolean.parseBoolean gives true
                                // only for "true" in any letter case, so "yes" or "1" is stored as
                                // 0.
                                this.phonePrefs.putInt(names[i], Boolean.parseBoolean(values[i]) ? 1 : 0);
                                break;
                            case 1:
                                // A non-numeric value throws here; the catch below logs it and the
                                // loop moves on to the next setting.
                                this.phonePrefs.putInt(names[i], Integer.parseInt(values[i]));
                                break;
                            case 2:
                                this.phonePrefs.putString(names[i], values[i]);
                                break;
                            default:
                                DebugLog.d(this, "Could not determine type for setting: %s (Value %s)", names[i], values[i]);
                                break;
                        }
                    } catch (Exception e) {
                        DebugLog.d(this, "Could not convert type for setting: %s (Value %s)", names[i], values[i]);
                    }
                }
            }
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public void IConfigurationStorageStoreProxyIpAddressArray(byte[] encryptionKey, IConfigurationStorage.CProxyAddress[] proxyAddresses) {
        DebugLog.d(this, "IConfigurationStorageStoreProxyIpAddressArray");
        PreferenceStore.EntryCursor cursor = this.proxyPrefs.entries();
        // Old entries are cleared first, so a shorter new array does not leave earlier addresses
        // behind for the load loop to read.
        cursor.clear();
        for (IConfigurationStorage.CProxyAddress cProxyAddress : proxyAddresses) {
            if(encryptionKey.length == 0) {
                cursor.putInt("prt", cProxyAddress.iPortNr);
                cursor.putString("ip", cProxyAddress.sIpAddress);
                cursor.putString("ssl", cProxyAddress.sSslServiceName);
            } else {
                cursor.putEncryptedInt(encryptionKey, "prt", cProxyAddress.iPortNr);
                cursor.putEncryptedString(encryptionKey, "ip", cProxyAddress.sIpAddress);
                cursor.putEncryptedString(encryptionKey, "ssl", cProxyAddress.sSslServiceName);
            }
            // Advancing after each write puts the next address in a new entry, in the order the
            // load loop reads them.
            cursor.next();
        }
    }

    @Override
    public boolean IConfigurationStorageStoreUserAccount(byte[] encryptionKey, IConfigurationStorage.CAccount cAccount) {
        DebugLog.enter();
        try {
            // The password is masked in the log; only the user name is written out.
            DebugLog.d(this, "cAccount.sUserName=%s, cAccount.sPassword=%s", cAccount.sUserName, "***");
            // Both fields are overwritten together, so a new user name is never paired with an
            // earlier password.
            if(encryptionKey.length == 0) {
                this.accountPrefs.putString("usr", cAccount.sUserName);
                this.accountPrefs.putString("pwd", cAccount.sPassword);
            } else {
                this.accountPrefs.putEncryptedString(encryptionKey, "usr", cAccount.sUserName);
                this.accountPrefs.putEncryptedString(encryptionKey, "pwd", cAccount.sPassword);
            }
            return true;
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] encryptionKey, String name, IConfigurationStorage.CWellKnownAddress[] wellKnownAddresses) {
        DebugLog.d(this, "IConfigurationStorageStoreWellKnownIpAddressArray");
        // Only the store for this name is cleared; other named address lists stay as they were.
        PreferenceStore.EntryCursor cursor = wellKnownPrefs(name).entries();
        cursor.clear();
        for (IConfigurationStorage.CWellKnownAddress cWellKnownAddress : wellKnownAddresses) {
            if(encryptionKey.length == 0) {
                cursor.putInt("prt", cWellKnownAddress.iPortNr);
                cursor.putString("ip", cWellKnownAddress.sIpAddress);
            } else {
                cursor.putEncryptedInt(encryptionKey, "prt", cWellKnownAddress.iPortNr);
                cursor.putEncryptedString(encryptionKey, "ip", cWellKnownAddress.sIpAddress);
            }
            cursor.next();
        }
    }

    @Override
    public Country getCountryByTwoCharCode(String twoCharCode) {
        // The two-letter code is first turned into the numeric ISO code that keys the map; an
        // unknown code gives null.
        return (Country) this.countriesByCode.get(toIsoCode(twoCharCode));
    }

    public Map getPhoneSettings() {
        PreferenceStore preferenceStore = this.phonePrefs;
        if (preferenceStore != null) {
            // Returns null, not an empty map, when the store is absent.
            return preferenceStore.getAll();
        }
        return null;
    }

    public Map getUserOverrides() {
        PreferenceStore preferenceStore = this.userOverridePrefs;
        if (preferenceStore != null) {
            return preferenceStore.getAll();
        }
        return null;
    }

    public Map getAllSettings() {
        // A TreeMap keeps the merged dump sorted by key, and each store's prefix keeps equal keys
        // from different stores apart, for example "PhoneSpecific_x" and "ConfigGeneral_x".
        TreeMap treeMap = new TreeMap();
        if (this.phonePrefs != null) {
            for (Map.Entry entry : (Set<Map.Entry>) this.phonePrefs.getAll().entrySet()) {
                treeMap.put("PhoneSpecific_" + ((String) entry.getKey()), entry.getValue());
            }
        }
        if (this.userOverridePrefs != null) {
            for (Map.Entry entry : (Set<Map.Entry>) this.userOverridePrefs.getAll().entrySet()) {
                treeMap.put("PhoneUserOverride_" + ((String) entry.getKey()), entry.getValue());
            }
        }
        if (this.generalPrefs != null) {
            for (Map.Entry entry : (Set<Map.Entry>) this.generalPrefs.getAll().entrySet()) {
                treeMap.put("ConfigGeneral_" + ((String) entry.getKey()), entry.getValue());
            }
        }
        if (this.accountPrefs != null) {
            for (Map.Entry entry : (Set<Map.Entry>) this.accountPrefs.getAll().entrySet()) {
                treeMap.put("UserAccount_" + ((String) entry.getKey()), entry.getValue());
            }
        }
        if (this.proxyPrefs != null) {
            for (Map.Entry entry : (Set<Map.Entry>) this.proxyPrefs.getAll().entrySet()) {
                treeMap.put("ProxyAddresses_" + ((String) entry.getKey()), entry.getValue());
            }
        }
        // Preferences private to the current activity are included, falling back to the last
        // activity shown; with neither, this section is skipped.
        Activity activity = BaseActivity.current;
        if (activity == null) {
            activity = BaseActivity.lastActivity;
        }
        if (activity != null) {
            for (Map.Entry<String, ?> entry : activity.getPreferences(Context.MODE_PRIVATE).getAll().entrySet()) {
                treeMap.put("SharedPref_" + ((String) entry.getKey()), entry.getValue());
            }
        }
        if (this.context != null) {
            for (Map.Entry<String, ?> entry : this.context.getSharedPreferences("dycolo", Context.MODE_PRIVATE).getAll().entrySet()) {
                treeMap.put("DycoloPreferences_" + ((String) entry.getKey()), entry.getValue());
            }
        }
        Logger.debug("STOREDSET", "allSettings: [" + treeMap.size() + "] " + treeMap.toString());
        return treeMap;
    }

    public int getGeneralInt(String key, int defaultValue) {
        return this.generalPrefs != null ? this.generalPrefs.getInt(key, defaultValue) : defaultValue;
    }

    public int toIsoCode(String twoCharCode) {
        // Converts through the shared localization singleton; the result is the key type used by
        // countriesByCode.
        return Localization.getInstance().TwoCharCodeToIso(twoCharCode);
    }

    @Override 
    public Country getCountryByIso(int isoCode) {
        // Returns null for a code the constructor did not load.
        return (Country) this.countriesByCode.get(isoCode);
    }

    public int getPhoneInt(String key, int defaultValue) {
        return this.phonePrefs != null ? this.phonePrefs.getInt(key, defaultValue) : defaultValue;
    }

    public int getOverrideInt(String key, int defaultValue) {
        DebugLog.enter();
        try {
            return this.userOverridePrefs != null ? this.userOverridePrefs.getInt(key, defaultValue) : defaultValue;
        } finally {
            DebugLog.leave();
        }
    }

    public String toTwoCharCode(int isoCode) {
        // The inverse of toIsoCode, done by the same localization singleton.
        return Localization.getInstance().IsoToTwoCharCode(isoCode);
    }

    public void setObserver(AccountView appUserControlItf) {
    }

    /**
     * Clears the highest values recorded in the general settings (keys starting with "Highest"),
     * so the next diagnose report starts counting afresh.
     */
    public void resetHighestValues() {
        if (this.generalPrefs != null) {
            // The key match is case-sensitive, and each matching key is given a null string value.
            for (Object key : this.generalPrefs.getAll().keySet()) {
                if (((String) key).startsWith("Highest")) {
                    this.generalPrefs.putString((String) key, null);
                }
            }
        }
    }

    public void setGeneralInt(String key, int value) {
        if (this.generalPrefs != null) {
            this.generalPrefs.putInt(key, value);
        }
    }

    public void setPhoneInt(String key, int value) {
        DebugLog.enter();
        try {
            if (this.phonePrefs != null) {
                DebugLog.print("Saving NEW PhoneSpecific Setting -> Key: " + key + " value: " + value);
                this.phonePrefs.putInt(key, value);
            }
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public void setPhoneString(String key, String value) {
        DebugLog.enter();
        try {
            if (this.phonePrefs != null) {
                DebugLog.print("Saving NEW PhoneSpecific Setting -> Key: " + key + " value: " + value);
                this.phonePrefs.putString(key, value);
            }
        } finally {
            DebugLog.leave();
        }
    }

    public void setOverrideInt(String key, int value) {
        DebugLog.enter();
        try {
            if (this.userOverridePrefs != null) {
                this.userOverridePrefs.putInt(key, value);
            }
        } finally {
            DebugLog.leave();
        }
    }

    @Override
    public void setGeneralBool(String key, boolean value) {
        if (this.generalPrefs != null) {
            // Stored as 1 or 0, so getGeneralBool can tell it apart from the -1 absent marker.
            this.generalPrefs.putInt(key, value ? 1 : 0);
        }
    }

    public AppConfigStorage(Context context, IConfigurationStorage.ApplicationType applicationType, IConfigurationStorage.Platform platform, String applicationName) {
        this.typeNone = 0;
        this.typeOne = 1;
        this.typeTwo = 2;
        this.countries = null;
        this.countriesByCode = null;
        this.context = context;
        this.applicationType = applicationType;
        this.platform = platform;
        this.applicationName = applicationName;

        // Each store is opened under its own fixed name, so keys of one kind never collide with
        // keys of another.
        this.accountPrefs = PreferenceFactory.open("MobileVoipAccount", context);
        this.proxyPrefs = PreferenceFactory.open("MobileVoipProxies", this.context);
        this.generalPrefs = PreferenceFactory.open("MobileVoipVCCB", this.context);
        this.phonePrefs = PreferenceFactory.open("PhoneSpecificSettings", this.context);
        this.userOverridePrefs = PreferenceFactory.open("PhoneUserOverrideSettings", this.context);
        this.countries = new ArrayList();
        this.countriesByCode = new HashMap();
        // The count and the three arrays are read under one global lock, so they come from the
        // same snapshot and stay index-aligned.
        CLock.getInstance().myLock();
        int countryCount = CountryList.getInstance().GetCountryCount();
        int[] countryCodes = CountryList.getInstance().GetCountryCodes();
        String[] countryPrefixes = CountryList.getInstance().GetCountryPrefixes();
        String[] countryNames = CountryList.getInstance().GetCountryNames();
        CLock.getInstance().myUnlock();

        // Entry i of the names, codes and prefixes describes one country, and the same Country
        // object goes into both the list and the map.
        for (int i = 0; i < countryCount; i++) {
            Country countryEntry = new Country(countryNames[i], countryCodes[i], countryPrefixes[i]);
            this.countries.add(countryEntry);
            this.countriesByCode.put(countryCodes[i], countryEntry);
        }
        // Only the list is sorted, using Country's natural ordering; the map needs no order.
        Collections.sort(this.countries);
    }
}
