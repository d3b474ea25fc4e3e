/*
 * Sends the bind-account request with values from data and puts the returned object under "auth".
 */
package com.valrelia.android.task;

import android.content.Context;
import android.os.Bundle;

import com.valrelia.android.SdkLoader;
import com.valrelia.android.callbacklistener.TaskCallBackListener;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Gives the guest of access_key a user name and password; "auth" is the account.
 */
public class BindAccountTask extends SdkTask {

    public BindAccountTask(Context context, TaskCallBackListener listener, Bundle data) {
        super(context, listener, data);
    }

    @Override
    void run(Bundle result) throws HttpException, IOException {
        // Reads username, pwd, uid and access_key; a missing key passes null to bindAccount. If
        // the call throws, nothing is put into the result.
        result.putParcelable("auth", SdkLoader.authApi.bindAccount(context, data.getString("username"),
                data.getString("pwd"), data.getString("uid"), data.getString("access_key")));
    }
}
