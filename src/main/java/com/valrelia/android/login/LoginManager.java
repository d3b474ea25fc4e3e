/*
 * Reports whether the stored user or tourist is logged in, and clears their tokens on logout. Both
 * status checks read the record from its preference store and share expiryStatus. expiryStatus
 * ranks a passed refresh expiry above a passed access expiry, so callers get one of the expiry
 * states or not logined. Logout rewrites a record only when it still holds something to drop.
 * getUserParcelable reads the old per-key layout, and toLong turns its stored strings into
 * numbers, with 0 for anything unreadable.
 */
package com.valrelia.android.login;

import android.content.Context;
import android.text.TextUtils;

import com.valrelia.android.api.HostConfig;
import com.valrelia.android.dynamic.IUtils;
import com.valrelia.android.model.LoginPreference;
import com.valrelia.android.model.TouristLoginPreference;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;

/**
 * Login state of the stored user and tourist (the one place for it; AgreementUtils delegates
 * here), plus the one-time migration of a user stored key by key in the login store. Expiry times
 * are absolute, in server-adjusted milliseconds.
 */
public class LoginManager {

    /**
     * True only for STATUS_LOGINED; either expired state counts as not logged in here.
     */
    public static boolean checkIsLogined(Context context) {
        return checkLoginedStatus(context) == IUtils.STATUS_LOGINED;
    }

    public static boolean checkIsTouristLogined(Context context) {
        return checkIsTouristLogined(new TouristLoginPreference(context).getTourist());
    }

    public static boolean checkIsTouristLogined(TouristUserParceable tourist) {
        return checkTouristLoginedStatus(tourist) == IUtils.STATUS_LOGINED;
    }

    public static int checkLoginedStatus(Context context) {
        UserParcelable user = new LoginPreference(context).getUser();
        // An empty access token means not logged in, whatever the expiry fields hold.
        if (TextUtils.isEmpty(user.access_token)) {
            return IUtils.STATUS_NOT_LOGINED;
        }
        return expiryStatus(user.expire_in, user.long_expire_in);
    }

    public static int checkTouristLoginedStatus(Context context) {
        return checkTouristLoginedStatus(new TouristLoginPreference(context).getTourist());
    }

    private static int checkTouristLoginedStatus(TouristUserParceable tourist) {
        // The tourist needs both a token and the is_login flag; a tourist with a token but
        // is_login false counts as not logged in.
        if (tourist == null || TextUtils.isEmpty(tourist.access_token) || !tourist.is_login) {
            return IUtils.STATUS_NOT_LOGINED;
        }
        return expiryStatus(tourist.expire_in, tourist.long_expire_in);
    }

    // long_expire_in 0 means the server gave no refresh expiry.
    private static int expiryStatus(long expireIn, long longExpireIn) {
        long now = HostConfig.currentTimeOffset();
        // The refresh expiry is checked first, so it wins: with now 1000, long_expire_in 900 and
        // expire_in 2000 the result is REFRESH_EXPIRED, even though the access token has not
        // expired.
        if (longExpireIn > 0 && longExpireIn <= now) {
            return IUtils.STATUS_REFRESH_EXPIRED;
        }
        // With now 1000, long_expire_in 0 and expire_in 1000 this returns TOKEN_EXPIRED; an expiry
        // equal to now already counts as expired.
        if (expireIn <= now) {
            return IUtils.STATUS_TOKEN_EXPIRED;
        }
        return IUtils.STATUS_LOGINED;
    }

    /** Drops the user's tokens; username and password stay for the login form. */
    public static void loginoutUser(Context context) {
        LoginPreference preference = new LoginPreference(context);
        UserParcelable user = preference.getUser();
        // Nothing to clear, so the store is not rewritten.
        if (TextUtils.isEmpty(user.access_token) && TextUtils.isEmpty(user.refresh_token)) {
            return;
        }
        user.access_token = null;
        user.refresh_token = null;
        user.expire_in = 0;
        user.long_expire_in = 0;
        preference.saveUser(user);
    }

    /** Drops the tourist's tokens and login flag; uid and nickname stay. */
    public static void loginoutTourist(Context context) {
        TouristLoginPreference preference = new TouristLoginPreference(context);
        TouristUserParceable tourist = preference.getTourist();
        // Unlike the user check, refresh_token is not consulted when deciding whether to skip.
        if (TextUtils.isEmpty(tourist.access_token) && !tourist.is_login) {
            return;
        }
        tourist.access_token = null;
        tourist.refresh_token = null;
        tourist.expire_in = 0;
        tourist.long_expire_in = 0;
        tourist.is_login = false;
        preference.saveTourist(tourist);
    }

    /**
     * Builds the user from the legacy per-key entries of the login store, or null when no legacy
     * "uid" is stored.
     */
    public static UserParcelable getUserParcelable(Context context) {
        LoginPreference preference = new LoginPreference(context);
        // The legacy layout has no single key for the record, so a missing "uid" is the marker
        // that there is nothing to build.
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
            // Null or empty gives 0 and " 42 " gives 42; text that is not a number falls to the
            // catch and also gives 0.
            return TextUtils.isEmpty(value) ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
