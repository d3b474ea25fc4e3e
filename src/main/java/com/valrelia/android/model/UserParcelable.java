/*
 * Serializable record of one account: identity, credentials, tokens, avatar links, expiry times
 * and login flags. UserinfoPreference keeps maps of these and fills the token, expiry and avatar
 * fields from a ValreLiaAuth. clone gives a separate object with every field assigned.
 */
package com.valrelia.android.model;

import java.io.Serializable;

public class UserParcelable implements Serializable {
    /**
     * A fixed serialVersionUID keeps users already stored in serialized form readable; changing it
     * makes Java deserialization reject them with InvalidClassException.
     */
    private static final long serialVersionUID = -4631826264873064818L;
    public String uid;
    public String username;
    public String password;
    public String nickname;
    public String original_password;
    public String access_token;
    public String avatar;
    public String s_avatar; // small avatar
    public String refresh_token;
    public String third_accessKey;
    public String activation;
    public long last_login_time;
    public long expire_in;
    public long long_expire_in;
    public boolean is_fast_reg;
    public boolean is_original_password;
    public int platform;
    public String remember_passwrod;

    @Override
    public UserParcelable clone() {
        UserParcelable u = new UserParcelable();
        u.uid = uid;
        u.username = username;
        u.password = password;
        u.nickname = nickname;
        u.original_password = original_password;
        u.access_token = access_token;
        u.avatar = avatar;
        u.s_avatar = s_avatar;
        u.refresh_token = refresh_token;
        u.third_accessKey = third_accessKey;
        u.activation = activation;
        u.last_login_time = last_login_time;
        u.expire_in = expire_in;
        u.long_expire_in = long_expire_in;
        u.is_fast_reg = is_fast_reg;
        u.is_original_password = is_original_password;
        u.remember_passwrod = remember_passwrod;
        u.platform = platform;

        return u;
    }

    @Override
    public String toString() {
        // long_expire_in and remember_passwrod do not appear in this text; a new field must be
        // added here by hand.
        return "UserParcelable [uid=" + uid + ", username=" + username + ", password=" + password + ", nickname="
                + nickname + ", original_password=" + original_password + ", access_token=" + access_token
                + ", avatar=" + avatar + ", s_avatar=" + s_avatar + ", refresh_token=" + refresh_token
                + ", third_accessKey=" + third_accessKey + ", activation=" + activation + ", last_login_time="
                + last_login_time + ", expire_in=" + expire_in + ", is_fast_reg=" + is_fast_reg
                + ", is_original_password=" + is_original_password + ", platform=" + platform + "]";
    }
}
