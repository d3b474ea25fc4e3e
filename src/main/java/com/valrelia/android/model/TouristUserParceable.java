/*
 * Stores one tourist's identity, tokens and expiry times as public fields, which LoginManager and
 * the preference store read and write directly.
 */
package com.valrelia.android.model;

import java.io.Serializable;

/**
 * Guest ("tourist") session persisted through Java serialization by TouristLoginPreference.
 * Despite the name it is not a Parcelable; uid is an int here (0 = no tourist).
 */
public class TouristUserParceable implements Serializable {
    private static final long serialVersionUID = 3571941502364419845L;
    public int uid;
    public String nickname;
    public String access_token;
    public String refresh_token;
    public String avatar;
    public String s_avatar; // small avatar
    public String activation;
    /**
     * LoginManager compares this with the server-adjusted clock; logout sets it and long_expire_in
     * back to 0.
     */
    public long expire_in;
    public long long_expire_in;
    public long last_login_time;
    /**
     * Must be true, besides a non-empty access_token, for the tourist to count as logged in.
     */
    public boolean is_login;

    @Override
    public String toString() {
        return "TouristUserParceable [uid=" + uid + ", nickname=" + nickname + ", access_token=" + access_token
                + ", refresh_token=" + refresh_token + ", avatar=" + avatar + ", s_avatar=" + s_avatar
                + ", activation=" + activation + ", expire_in=" + expire_in + ", long_expire_in=" + long_expire_in
                + ", last_login_time=" + last_login_time + ", is_login=" + is_login + "]";
    }
}
