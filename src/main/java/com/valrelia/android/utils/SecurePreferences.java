/*
 * Wraps a private SharedPreferences file so each value is written as Base64 of a fresh random IV
 * followed by AES cipher text, and read back by splitting those bytes apart again. The constructor
 * opens the file and builds the key once. getString and put both check those two fields before
 * using them. Both also pass the caller's entry name through storedKey, so a value is found only
 * when it is read and written under the same mapped name.
 */
package com.valrelia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values are AES-encrypted (AES/CBC/PKCS5Padding, random IV stored in front
 * of the cipher text) with a key derived from secureKey (SHA-256). With encryptKeys the entry names
 * are stored as their HMAC-SHA256 too. The constructor never throws; if the store cannot be set up,
 * reads give null and writes are dropped.
 */
public class SecurePreferences {

    /**
     * Encryption and decryption must use this same string, or entries already stored cannot be
     * read back.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * AES block size in bytes. The CBC IV has this length, and getString takes exactly the first
     * 16 decoded bytes as the IV and the rest as cipher text.
     */
    private static final int IV_LENGTH = 16;

    private SharedPreferences preferences;
    private SecretKeySpec keySpec;
    private final boolean encryptKeys;
    /**
     * One generator serves every put call and gives each write its own IV, so storing the same
     * value twice yields different stored text.
     */
    private final SecureRandom random = new SecureRandom();

    public SecurePreferences(Context context, String name, String secureKey, boolean encryptKeys) {
        this.encryptKeys = encryptKeys;
        try {
            preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            // SHA-256 always yields 32 bytes, so the AES key is 256 bits whatever the length of
            // secureKey.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((secureKey == null ? "" : secureKey).getBytes("UTF-8"));
            keySpec = new SecretKeySpec(digest, "AES");
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
    }

    /** The stored value, or null when absent or unreadable. */
    public String getString(String key) {
        // Either field stays null when the constructor caught an exception, so every read then
        // gives null instead of throwing.
        if (preferences == null || keySpec == null || key == null) {
            return null;
        }
        String stored = preferences.getString(storedKey(key), null);
        if (stored == null) {
            return null;
        }
        try {
            // The layout put writes is bytes 0 to 15 for the IV and the rest for cipher text. An
            // entry that fails to decode or decrypt lands in the catch below and gives null.
            byte[] all = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(all, 0, IV_LENGTH));
            return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), "UTF-8");
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
            return null;
        }
    }

    /** Stores value encrypted; a null value removes the entry. */
    public void put(String key, String value) {
        if (preferences == null || keySpec == null || key == null) {
            return;
        }
        if (value == null) {
            // commit writes synchronously, and its boolean result is not checked.
            preferences.edit().remove(storedKey(key)).commit();
            return;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
            // Example: a 5-byte UTF-8 value pads to one 16-byte block, so all is 32 bytes and the
            // stored Base64 string is 44 characters.
            byte[] all = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, all, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, all, IV_LENGTH, encrypted.length);
            preferences.edit().putString(storedKey(key), Base64.encodeToString(all, Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
    }

    /**
     * Removes every entry in the file, including any entry not written through this class.
     */
    public void clear() {
        if (preferences != null) {
            preferences.edit().clear().commit();
        }
    }

    /**
     * With encryptKeys, the stored name is the URL-safe Base64 of an HMAC-SHA256 over the UTF-8
     * name, keyed with the same 32 AES key bytes. The mapping is deterministic, so one name always
     * reaches the same entry. Both callers check keySpec for null before calling this.
     */
    private String storedKey(String key) {
        if (!encryptKeys) {
            return key;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(keySpec.getEncoded(), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(key.getBytes("UTF-8")), Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
            return key;
        }
    }
}
