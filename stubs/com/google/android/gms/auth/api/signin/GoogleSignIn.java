// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignIn; compile and test use only.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /** Reads the sign-in screen's result: the account, or the failure status (12501 when cancelled). */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(8, ""));   // INTERNAL_ERROR
        }
        int status = data.getIntExtra(SignInHubActivity.EXTRA_STATUS, 8);
        String id = data.getStringExtra(SignInHubActivity.EXTRA_ID);
        if (status != 0 || id == null) {
            return Tasks.forException(new ApiException(status, ""));
        }
        return Tasks.forResult(new GoogleSignInAccount(id, data.getStringExtra(SignInHubActivity.EXTRA_SERVER_AUTH_CODE)));
    }
}
