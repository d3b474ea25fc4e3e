/*
 * Persists one logged-in user, serialized to a string under the "user" key of the "login" store;
 * AppInfo.syncUserParcelable fills it during init, and getUser reads it back.
 */
package com.valrelia.android.model;

import android.content.Context;

import com.valrelia.android.utils.SerializeUtils;

public class LoginPreference extends BasePreferences {

    public LoginPreference(Context context) {
        super(context, "login", false);
    }

    private static final String LOGIN_USER = "user";

    public void saveUser(UserParcelable user) {
        String cacheString = SerializeUtils.serialize(user);
        // Overwrites any earlier user, so only the latest one is kept.
        putString(LOGIN_USER, cacheString);
    }

    /**
     * Never returns null; when nothing can be deserialized, a blank UserParcelable is returned.
     */
    public UserParcelable getUser() {
        String user = getString(LOGIN_USER);
        UserParcelable result = SerializeUtils.deserialize(user);
        return result != null ? result : new UserParcelable();
    }
}
