// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInClient; compile and test use only.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /** An intent for the sign-in screen; start it for result and pass the result to getSignedInAccountFromIntent. */
    public Intent getSignInIntent() {
        Intent intent = new Intent(context, SignInHubActivity.class);
        // Only the server client id reaches the screen; scopes and email requests are dropped.
        intent.putExtra(SignInHubActivity.EXTRA_SERVER_CLIENT_ID, options.serverClientId);
        return intent;
    }

    /** No session is kept by the stand-in, so signing out completes at once. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
