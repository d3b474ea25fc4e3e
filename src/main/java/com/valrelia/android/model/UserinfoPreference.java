/*
 * Caches known users in one serialized UserinfoCache under the "userinfo_cache" key. It has one
 * map keyed by uid and one keyed by username. Each save or remove loads the whole cache with
 * getCache, changes one map and writes the cache back with saveCache.
 */
package com.valrelia.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.valrelia.android.api.HostConfig;
import com.valrelia.android.api.ValreLiaAuth;
import com.valrelia.android.utils.SerializeUtils;

public class UserinfoPreference extends BasePreferences {
    private static final String key = "userinfo_cache";

    public UserinfoPreference(Context context) {
        super(context, "userinfoCache", false);
    }

    /**
     * Copies the auth's access key into both access_token and refresh_token, and its avatar into
     * both avatar fields. It then files the user in the uid map under String.valueOf(user.uid);
     * uid is not taken from auth here, so it must already be set.
     */
    public void saveUserFromAuth(UserParcelable user, ValreLiaAuth auth) {
        user.refresh_token = user.access_token = auth.accessKey;
        if (!TextUtils.isEmpty(auth.expires)) {
            // A non-numeric expires string makes Long.valueOf throw NumberFormatException before
            // anything is saved; the same holds for longExpires.
            user.expire_in = Long.valueOf(auth.expires);
        }
        if (!TextUtils.isEmpty(auth.longExpires)) {
            user.long_expire_in = Long.valueOf(auth.longExpires);
        }
        user.avatar = user.s_avatar = auth.avatar;
        user.last_login_time = HostConfig.currentTimeOffset();
        UserinfoCache cache = getCache();
        cache.mUserinfoUidList.put(String.valueOf(user.uid), user);
        saveCache(cache);
    }

    public void saveCache(UserinfoCache cache) {
        String cacheString = SerializeUtils.serialize(cache);
        putString(key, cacheString);
    }

    public void removeUserByUid(String uid, UserParcelable u) {
        UserinfoCache cache = getCache();
        cache.mUserinfoUidList.remove(uid);
        saveCache(cache);
    }

    /**
     * Works like saveUserFromAuth, but also takes uid from auth and files the user in the username
     * map, keyed by user.username.
     */
    public void saveUserByName(UserParcelable user, ValreLiaAuth auth) {
        user.access_token = user.refresh_token = auth.accessKey;
        user.uid = auth.uid;
        if (!TextUtils.isEmpty(auth.expires)) {
            user.expire_in = Long.valueOf(auth.expires);
        }
        if (!TextUtils.isEmpty(auth.longExpires)) {
            user.long_expire_in = Long.valueOf(auth.longExpires);
        }
        user.avatar = user.s_avatar = auth.avatar;
        user.last_login_time = HostConfig.currentTimeOffset();
        UserinfoCache cache = getCache();
        cache.mUserinfoList.put(user.username, user);
        saveCache(cache);
    }

    public void removeUserByName(String name, UserParcelable u) {
        UserinfoCache cache = getCache();
        // The key removed is u.username, not the name argument.
        cache.mUserinfoList.remove(u.username);
        saveCache(cache);
    }

    public UserinfoCache getCache() {
        String cacheString = getString(key);
        UserinfoCache cache = SerializeUtils.deserialize(cacheString);
        // A missing stored cache yields a new empty UserinfoCache, so callers always get a cache
        // object.
        return cache != null ? cache : new UserinfoCache();
    }
}
