/*
 * Keeps an ID in a private SharedPreferences entry "secure_key". getOrCreateId returns the
 * in-memory value, else the stored one, else the system "android_id" setting, else a random UUID,
 * and saves whichever of the last two it picks. getInstance hands out one shared instance, created
 * on first call with double-checked locking. The no-argument constructor leaves prefs and
 * appContext null, so methods that read prefs then throw NullPointerException.
 */
package com.valrelia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.util.UUID;

public class IdPreferences {

    private static IdPreferences instance;

    public SharedPreferences prefs;

    private Context appContext;

    public IdPreferences(Context context) {
        // The application context is kept so the shared instance does not hold on to the caller,
        // which may be an Activity.
        this.appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(new String(
                Base64.decode("", Base64.DEFAULT)), Context.MODE_PRIVATE);
    }

    public IdPreferences(){

    }

    /**
     * The context only matters on the first call; later calls return the existing instance.
     */
    public static IdPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (IdPreferences.class) {
                if (instance == null) {
                    instance = new IdPreferences(context);
                }
            }
        }
        return instance;
    }

    private String cachedId;

    public String getAndroidId() {
        String androidId = "";
        try {
            // Returns null when the lookup throws, which getOrCreateId treats like an empty value.
            androidId = Settings.System.getString(appContext.getContentResolver(), "android_id");
        }catch (Exception ignored){
            return null;
        }

        return androidId;
    }

    public void saveSecureKey(String secureKey) {
        // commit writes synchronously before returning.
        prefs.edit().putString("secure_key", secureKey).commit();
    }

    public String getOrCreateId() {

        if (!TextUtils.isEmpty(cachedId)) {
            return cachedId;
        }

        cachedId = loadSecureKey();

        if (!TextUtils.isEmpty(cachedId)) {
            return cachedId;
        }

        cachedId = getAndroidId();
        if (!TextUtils.isEmpty(cachedId)) {
            saveSecureKey(cachedId);
            return cachedId;
        }

        cachedId = UUID.randomUUID().toString();
        if (!TextUtils.isEmpty(cachedId)) {

            saveSecureKey(cachedId);
            return cachedId;
        }
        return null;
    }

    public String loadSecureKey() {

        return prefs.getString("secure_key", "");
    }

    public void clearSecureKey() {
        // An empty cache makes the next getOrCreateId run the whole lookup chain again, starting
        // from the now-empty storage.
        cachedId = "";
        prefs.edit().remove("secure_key").commit();
    }
}
