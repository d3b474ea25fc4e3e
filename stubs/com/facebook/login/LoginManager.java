// Stand-in for the Facebook SDK's com.facebook.login.LoginManager (sign-in through FacebookActivity); compile and test use only.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {

    /** Request code of the sign-in activity, the same as the real SDK's. */
    public static final int LOGIN_REQUEST_CODE = 64206;

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    /** Starts the sign-in screen; its result must be passed to a CallbackManager's onActivityResult. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Permissions are ignored and the token carries none.
        Intent intent = new Intent(activity, FacebookActivity.class);
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        // Only the access token is cleared; the SDK also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                    return true;
                }
                String userId = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_USER_ID);
                if (resultCode != Activity.RESULT_OK || userId == null) {
                    callback.onError(new FacebookException("Unexpected sign-in result: " + resultCode));
                    return true;
                }
                // Token format the server stand-in (stubs/server) reads.
                AccessToken token = new AccessToken("fbtoken-" + userId, userId);
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
                return true;
            }
        });
    }
}
