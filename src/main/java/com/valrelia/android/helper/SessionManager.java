/*
 * Keeps one process-wide session object that writes login results into preference stores.
 * saveLoginResult, saveAccount and updateCurrentUser build or patch a UserParcelable and save it
 * to the login store, while refreshUser and refreshSession pass straight through to the user-info
 * store. logout and clearTourist wipe the login store and the tourist store separately. init must
 * run before any other instance method, because every store field stays null until then.
 */
package com.valrelia.android.helper;

import android.content.Context;
import android.text.TextUtils;

import com.valrelia.android.api.HostConfig;
import com.valrelia.android.api.ValreLiaAuth;
import com.valrelia.android.model.LoginPreference;
import com.valrelia.android.model.TouristLoginPreference;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.model.UserinfoPreference;
import com.valrelia.android.model.UsernamePwdPreference;

public class SessionManager
{
    /**
     * Created lazily by getInstance and then shared by every caller.
     */
    private static SessionManager instance;

    private Context context;

    private UserinfoPreference sessionStore;

    private LoginPreference userStore;

    private TouristLoginPreference touristStore;

    /**
     * The null check is made both before and after taking the class lock, so callers racing on
     * first use end up sharing one object.
     */
    public static SessionManager getInstance()
    {
        if (instance == null)
        {
            synchronized (SessionManager.class)
            {
                if (instance == null)
                {
                    instance = new SessionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Can be called again to rebuild all the stores on a new context. It returns the shared
     * instance, which is this object when it was obtained from getInstance.
     */
    public SessionManager init(Context context)
    {
        synchronized (SessionManager.class)
        {
            this.context = context;
            this.userStore = new LoginPreference(this.context);
            this.touristStore = new TouristLoginPreference(this.context);
            new UsernamePwdPreference(this.context);
            this.sessionStore =
                    new UserinfoPreference(this.context);
        }
        return instance;
    }

    public void clearTourist() {
        this.touristStore.clearPrefs();
    }

    /**
     * An empty string in auth leaves the matching user field at its default instead of overwriting
     * it with empty text. The platform code is stored on the user, and
     * LoginDispatcher.signOutSavedUser reads it back later.
     */
    public void saveLoginResult(final ValreLiaAuth auth, int platform)
    {
        final UserParcelable user = new UserParcelable();
        if(!TextUtils.isEmpty(auth.uid)){
            user.uid =  auth.uid;
        }   if(!TextUtils.isEmpty(auth.uname)){
            user.nickname =  auth.uname;
        }
        if(!TextUtils.isEmpty(auth.avatar)){
            user.avatar =  auth.avatar;
        }
        if(!TextUtils.isEmpty(auth.bigAvatar)){
            user.s_avatar =  auth.bigAvatar;
        }

        if(!TextUtils.isEmpty(auth.thirdAccessKey)){
            user.third_accessKey =  auth.thirdAccessKey;
        }
        if(!TextUtils.isEmpty(auth.accessKey)){
            user.access_token =  auth.accessKey;
        }
        user.platform=platform;
        user.last_login_time = HostConfig.currentTimeOffset();
        // When a third-party key is present, it wins over the access key as the refresh token.
        user.refresh_token = TextUtils.isEmpty(user.third_accessKey)?user.access_token:user.third_accessKey;
        // Sets the expiry 180 days ahead: 180 × 24 × 3600 × 1000 = 15,552,000,000 ms. The L suffix
        // keeps the product in long; computed as an int it would overflow.
        user.expire_in = HostConfig.currentTimeOffset() + 180L * 24 * 3600 * 1000;
        user.username = user.nickname;
        this.userStore.saveUser(user);
    }

    /**
     * Unlike saveLoginResult, this stores the typed account as username, stores the password, and
     * takes the expiry values from server strings. A non-numeric expires or longExpires makes
     * Long.valueOf throw NumberFormatException, and then nothing is saved.
     */
    public void saveAccount(final ValreLiaAuth auth,final String account,final String password)
    {
        final UserParcelable user = new UserParcelable();
        if (!TextUtils.isEmpty(auth.uid)) {
            user.uid = auth.uid;
        }
        if(account!=null){
            user.username = account;
        }

        if(auth.uname!=null){
            user.nickname = auth.uname;
        }
        // Both tokens receive the same access key, even when that key is null or empty.
        user.refresh_token =user.access_token = auth.accessKey ;
        if (!TextUtils.isEmpty(auth.expires)) {
            user.expire_in = Long.valueOf(auth.expires);
        }
        if (!TextUtils.isEmpty(auth.longExpires)) {
            user.long_expire_in = Long.valueOf(auth.longExpires);
        }
        // The avatars are copied without the emptiness check used above, so null or empty values
        // are stored as they are.
        user.avatar = auth.avatar;
        user.s_avatar = auth.bigAvatar;
        if (password != null) {
            user.original_password = password;
            user.password = password;
        }
        user.last_login_time = HostConfig.currentTimeOffset();
        this.userStore.saveUser(user);
    }

    public void refreshUser(final UserParcelable user, final ValreLiaAuth auth)
    {
        this.sessionStore.saveUserFromAuth(user, auth);
    }

    /**
     * Clears only the login store; the tourist store is kept until clearTourist is called.
     */
    public void logout()
    {
        this.userStore.clearPrefs();
    }

    public void refreshSession(final UserParcelable user, final ValreLiaAuth auth)
    {
        this.sessionStore.saveUserByName(user, auth);
    }

    /**
     * Patches the saved user instead of replacing it, so username, password and platform survive.
     * refresh_token takes newUser's access token. When auth is null, the nickname and avatars stay
     * as they were saved.
     */
    public void updateCurrentUser(final UserParcelable newUser, ValreLiaAuth auth)
    {
        final UserParcelable currentUser = this.userStore.getUser();
        currentUser.access_token = newUser.access_token;
        currentUser.refresh_token = newUser.access_token;
        currentUser.expire_in = newUser.expire_in;
        currentUser.long_expire_in = newUser.long_expire_in;
        currentUser.last_login_time = HostConfig.currentTimeOffset();

        if (auth != null) {
            currentUser.nickname = auth.uname;
            currentUser.avatar = auth.avatar;
            currentUser.s_avatar = auth.bigAvatar;
        }
        this.userStore.saveUser(currentUser);
    }

}
