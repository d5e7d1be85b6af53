package app.calllog;

import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import logging.Logger;

/**
 * A preference store over SharedPreferences. Every value is kept as text, so a setting stored as
 * a number can be read as text and the other way round. Values written with a key are encrypted
 * with AES under that key and can only be read back with the same key.
 */
public class PreferenceStore {

    private final SharedPreferences preferences;

    PreferenceStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    /**
     * Returns null when the key is absent.
     */
    public String getString(String key) {
        // A value stored under the key as another type than text makes SharedPreferences throw
        // ClassCastException.
        return preferences.getString(key, null);
    }

    public int getInt(String key, int defaultValue) {
        // Absent text or text that is not a whole number gives the default; spaces around the
        // digits are allowed.
        return toInt(getString(key), defaultValue);
    }

    public String getDecryptedString(byte[] encryptionKey, String key) {
        return decrypt(encryptionKey, getString(key));
    }

    /**
     * apply writes to disk in the background, but the value can be read back at once; null removes
     * the key.
     */
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        putString(key, Integer.toString(value));
    }

    public void putEncryptedString(byte[] encryptionKey, String key, String value) {
        putString(key, encrypt(encryptionKey, value));
    }

    public Map getAll() {
        // A copy, so changes to the map do not reach the store.
        return new HashMap<>(preferences.getAll());
    }

    /**
     * Returns a cursor on the first record of the store.
     */
    public EntryCursor entries() {
        return new EntryCursor();
    }

    /**
     * Walks the numbered records of a store, each a group of named fields.
     */
    public class EntryCursor {

        private int index = 0;

        private String field(String name) {
            // Field "number" of record 2 is stored under the key "2_number".
            return index + "_" + name;
        }

        /**
         * Removes every record and moves back to the first.
         */
        public void clear() {
            // Clears the whole store, including keys that are not part of any record.
            preferences.edit().clear().apply();
            index = 0;
        }

        public boolean has(String name) {
            // Checks the field of the current record only.
            return contains(field(name));
        }

        public int getInt(String name) {
            // A missing or non-numeric field reads as 0.
            return PreferenceStore.this.getInt(field(name), 0);
        }

        public String getString(String name) {
            return PreferenceStore.this.getString(field(name));
        }

        public int getDecryptedInt(byte[] encryptionKey, String name) {
            // A missing field or one that cannot be decrypted reads as 0.
            return toInt(getDecryptedString(encryptionKey, name), 0);
        }

        public String getDecryptedString(byte[] encryptionKey, String name) {
            return PreferenceStore.this.getDecryptedString(encryptionKey, field(name));
        }

        public void next() {
            index++;
        }

        public void putInt(String name, int value) {
            PreferenceStore.this.putInt(field(name), value);
        }

        public void putString(String name, String value) {
            PreferenceStore.this.putString(field(name), value);
        }

        public void putEncryptedInt(byte[] encryptionKey, String name, int value) {
            // The number is encrypted as its decimal text.
            putEncryptedString(encryptionKey, name, Integer.toString(value));
        }

        public void putEncryptedString(byte[] encryptionKey, String name, String value) {
            PreferenceStore.this.putEncryptedString(encryptionKey, field(name), value);
        }
    }

    private static int toInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static SecretKeySpec secretKey(byte[] encryptionKey) throws GeneralSecurityException {
        // Any key length works: the first 16 bytes of its SHA-256 digest form an AES-128 key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(encryptionKey);
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    /**
     * The text is stored as Base64 of a random IV followed by the AES/CBC cipher text.
     */
    private static String encrypt(byte[] encryptionKey, String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] iv = new byte[16];
            // A new random IV per write, so one value stored twice gives different text.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(encryptionKey), new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] stored = new byte[iv.length + data.length];
            System.arraycopy(iv, 0, stored, 0, iv.length);
            System.arraycopy(data, 0, stored, iv.length, data.length);
            // NO_WRAP gives one line without breaks; decrypt decodes with the same flag.
            return Base64.encodeToString(stored, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Logger.error("PREFERENCES", "Could not encrypt value", e);
            // Null is then stored, which removes the key.
            return null;
        }
    }

    /**
     * Returns null when nothing is stored or the key does not match the one it was stored with.
     */
    private static String decrypt(byte[] encryptionKey, String stored) {
        if (stored == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            // The first 16 bytes are the IV; anything not longer holds no cipher text.
            if (bytes.length <= 16) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey(encryptionKey), new IvParameterSpec(bytes, 0, 16));
            byte[] data = cipher.doFinal(bytes, 16, bytes.length - 16);
            return new String(data, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Logger.warn("PREFERENCES", "Could not decrypt value: " + e.getMessage());
            return null;
        }
    }
}
