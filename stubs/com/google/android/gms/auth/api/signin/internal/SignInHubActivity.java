// Stand-in for Google Play services' sign-in screen (SignInHubActivity); answers at once, compile and test use only.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {

    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_SERVER_AUTH_CODE = "server_auth_code";

    /** Status code of a sign-in the user cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private static String nextId = "100000000000000000001";
    private static boolean nextCancel = false;

    /** Test hook: the Google account id the next sign-in answers with. */
    public static synchronized void setNextUser(String id) {
        nextId = id;
        nextCancel = false;
    }

    /** Test hook: whether the next sign-in is cancelled by the user. */
    public static synchronized void setNextCancel(boolean cancel) {
        nextCancel = cancel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes at once with the preset account or a cancel; the real screen lets the user pick
        // an account.
        Intent result = new Intent();
        synchronized (SignInHubActivity.class) {
            if (nextCancel) {
                result.putExtra(EXTRA_STATUS, SIGN_IN_CANCELLED);
                setResult(RESULT_CANCELED, result);
            } else {
                result.putExtra(EXTRA_STATUS, 0);
                result.putExtra(EXTRA_ID, nextId);
                // A server auth code only when the options asked for one; format the server stand-in (stubs/server) reads.
                if (getIntent().getStringExtra(EXTRA_SERVER_CLIENT_ID) != null) {
                    result.putExtra(EXTRA_SERVER_AUTH_CODE, "gcode-" + nextId);
                }
                setResult(RESULT_OK, result);
            }
        }
        finish();
    }
}
