/*
 * Gives each preference subclass two SecurePreferences stores behind string accessors. The
 * constructor builds the subclass store named by prefsName and the shared "calravik_access_token"
 * store. getString, putString and clearPrefs use the first store; the access-token methods use the
 * second.
 */
package com.valrelia.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.valrelia.android.utils.IdPreferences;
import com.valrelia.android.utils.SecurePreferences;

/**
 * Base for preference stores. prefs is a per-subclass SecurePreferences built with the device id;
 * accessTokenPrefs is the shared "calravik_access_token" store built with this package name.
 */
public abstract class BasePreferences {

    private SecurePreferences prefs;
    private SecurePreferences accessTokenPrefs;
    private String packageName;

    public BasePreferences(Context context, String prefsName, boolean useNamedSync) {
        Context appContext = context.getApplicationContext();
        // packageName is an instance field, so it is empty at every construction and always gets
        // this class's package name. That name is then passed as the third argument of the shared
        // store.
        if (TextUtils.isEmpty(packageName)) {
            packageName = BasePreferences.class.getPackage().getName();
        }
        // Any exception while the stores are built is dropped, and a store that was not built
        // stays null.
        try {
            // Uses AppInfo.deviceId when init has set it. Otherwise it fetches the id from
            // IdPreferences and writes it back to AppInfo, so later stores get the same value.
            String deviceId = AppInfo.deviceId;
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = IdPreferences.getInstance(appContext).getOrCreateId();
                AppInfo.deviceId = deviceId;
            }
            prefs = new SecurePreferences(appContext, prefsName, deviceId, useNamedSync);
            if (accessTokenPrefs == null) {
                accessTokenPrefs = new SecurePreferences(appContext, "calravik_access_token", packageName, true);
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    public String getString(String key) {
        return prefs.getString(key);
    }

    public void clearPrefs() {
        prefs.clear();
    }

    public void putString(String key, String value) {
        prefs.put(key, value);
    }

    public String getAccessToken(String key) {
        return accessTokenPrefs.getString(key);
    }

    public void clearAccessTokenPrefs() {
        accessTokenPrefs.clear();
    }

    public void putAccessToken(String key, String value) {
        accessTokenPrefs.put(key, value);
    }
}
