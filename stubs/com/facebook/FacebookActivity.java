// Stand-in for the Facebook SDK's com.facebook.FacebookActivity (the sign-in screen); answers at once, compile and test use only.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    /** Result extra holding the signed-in Facebook user id. */
    public static final String EXTRA_USER_ID = "user_id";

    private static String nextUserId = "100000000000001";
    private static boolean nextCancel = false;

    /** Test hook: the user id the next sign-in answers with. */
    public static synchronized void setNextUser(String userId) {
        nextUserId = userId;
        nextCancel = false;
    }

    /** Test hook: whether the next sign-in is cancelled by the user. */
    public static synchronized void setNextCancel(boolean cancel) {
        nextCancel = cancel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No sign-in screen: finishes at once with the preset user id or a cancel, unlike the
        // SDK's interactive login.
        synchronized (FacebookActivity.class) {
            if (nextCancel) {
                setResult(RESULT_CANCELED);
            } else {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_USER_ID, nextUserId));
            }
        }
        finish();
    }
}
