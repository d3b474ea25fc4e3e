// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInAccount; compile and test use only.
package com.google.android.gms.auth.api.signin;

/**
 * Only id and auth code; no email, even when requested.
 */
public class GoogleSignInAccount {

    private final String id;
    private final String serverAuthCode;

    GoogleSignInAccount(String id, String serverAuthCode) {
        this.id = id;
        this.serverAuthCode = serverAuthCode;
    }

    public String getId() {
        return id;
    }

    /** Null unless the options asked for a server auth code. */
    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
