/*
 * Runs one login request on a worker task and returns the received object to the listener path
 * through the result Bundle.
 */
package com.valrelia.android.task;

import android.content.Context;
import android.os.Bundle;

import com.valrelia.android.SdkLoader;
import com.valrelia.android.callbacklistener.TaskCallBackListener;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Password login; "auth" is the session.
 */
public class LoginTask extends SdkTask {

    public LoginTask(Context context, TaskCallBackListener listener, Bundle data) {
        super(context, listener, data);
    }

    /**
     * A missing Bundle key passes null to login; if login throws HttpException or IOException,
     * result stays unset and the exception propagates out of run.
     */
    @Override
    void run(Bundle result) throws HttpException, IOException {
        result.putParcelable("auth", SdkLoader.authApi.login(context, data.getString("username"),
                data.getString("pwd"), data.getString("uid"), data.getString("access_key")));
    }
}
