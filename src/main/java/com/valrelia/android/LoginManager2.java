package com.valrelia.android;

import android.content.Context;
import android.text.TextUtils;

import com.valrelia.android.login.LoginManager;
import com.valrelia.android.model.LoginPreference;
import com.valrelia.android.model.UserParcelable;

/**
 * Login checks for the pay and collect code (delegates to login.LoginManager), plus the one-time
 * migration of a user stored key by key in the login store.
 */
public class LoginManager2 {

    public static boolean checkIsLogined(Context context) {
        return LoginManager.checkIsLogined(context);
    }

    public static boolean checkIsTouristLogined(Context context) {
        return LoginManager.checkIsTouristLogined(context);
    }

    /**
     * Builds the user from the legacy per-key entries of the login store, or null when no legacy
     * "uid" is stored.
     */
    public static UserParcelable getUserParcelable(Context context) {
        LoginPreference preference = new LoginPreference(context);
        String uid = preference.getString("uid");
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        UserParcelable user = new UserParcelable();
        user.uid = uid;
        user.username = preference.getString("username");
        user.password = preference.getString("password");
        user.nickname = preference.getString("nickname");
        user.access_token = preference.getString("access_token");
        user.refresh_token = preference.getString("refresh_token");
        user.avatar = preference.getString("avatar");
        user.s_avatar = preference.getString("s_avatar");
        user.expire_in = toLong(preference.getString("expire_in"));
        user.long_expire_in = toLong(preference.getString("long_expire_in"));
        user.last_login_time = toLong(preference.getString("last_login_time"));
        return user;
    }

    private static long toLong(String value) {
        try {
            return TextUtils.isEmpty(value) ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
