/*
 * Runs the activation call and puts the result into the task's result bundle under "auth".
 */
package com.valrelia.android.task;

import android.content.Context;
import android.os.Bundle;

import com.valrelia.android.SdkLoader;
import com.valrelia.android.api.ValreLiaAuth;
import com.valrelia.android.callbacklistener.TaskCallBackListener;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Activates the account of access_token with the SMS code; "auth" carries activated.
 */
public class ActivateTask extends SdkTask {

    public ActivateTask(Context context, TaskCallBackListener listener, Bundle data) {
        super(context, listener, data);
    }

    @Override
    void run(Bundle result) throws HttpException, IOException {
        ValreLiaAuth auth = new ValreLiaAuth();
        // The access token from data becomes the auth's key, so the result names the account it
        // activated.
        auth.accessKey = data.getString("access_token");
        // If verifyCode throws, run exits before putParcelable, so no "auth" is put into the
        // result.
        auth.activated = SdkLoader.authApi.verifyCode(context, auth.accessKey, data.getString("activation"));
        result.putParcelable("auth", auth);
    }
}
