/*
 * Registers a phone account from the Bundle's tel, country_id, nickname, password and captcha, and
 * hands the server's answer back under "request".
 */
package com.valrelia.android.task;

import android.content.Context;
import android.os.Bundle;

import com.valrelia.android.SdkLoader;
import com.valrelia.android.callbacklistener.TaskCallBackListener;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Phone registration; "request" is the new uid.
 */
public class RegisterTask extends SdkTask {

    public RegisterTask(Context context, TaskCallBackListener listener, Bundle data) {
        super(context, listener, data);
    }

    @Override
    void run(Bundle result) throws HttpException, IOException {
        // Absent keys reach signRequest as null; if it throws, "request" stays unset and SdkTask
        // reports failure.
        result.putString("request", SdkLoader.authApi.signRequest(context, data.getString("tel"),
                data.getString("country_id"), data.getString("nickname"), data.getString("password"),
                data.getString("captcha")));
    }
}
