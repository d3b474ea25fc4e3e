// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInOptions; compile and test use only.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions {

    /**
     * Holds no scopes, whereas the real DEFAULT_SIGN_IN requests id and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<Scope>(), null, false);

    final List<Scope> scopes;
    /** The server's client id when a server auth code was requested, else null. */
    final String serverClientId;
    final boolean requestEmail;

    GoogleSignInOptions(List<Scope> scopes, String serverClientId, boolean requestEmail) {
        this.scopes = scopes;
        this.serverClientId = serverClientId;
        this.requestEmail = requestEmail;
    }

    public static final class Builder {
        private final List<Scope> scopes;
        private String serverClientId;
        private boolean requestEmail;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<Scope>(options.scopes);
            serverClientId = options.serverClientId;
            requestEmail = options.requestEmail;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            // No check that the id is non-empty, which the real builder enforces.
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, serverClientId, requestEmail);
        }
    }
}
