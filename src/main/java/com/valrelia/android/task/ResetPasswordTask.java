/*
 * Resets a phone account's password using the Bundle's tel, country_id, reset_pwd and captcha.
 */
package com.valrelia.android.task;

import android.content.Context;
import android.os.Bundle;

import com.valrelia.android.SdkLoader;
import com.valrelia.android.callbacklistener.TaskCallBackListener;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Sets a new password for the phone account, checked with the SMS code.
 */
public class ResetPasswordTask extends SdkTask {

    public ResetPasswordTask(Context context, TaskCallBackListener listener, Bundle data) {
        super(context, listener, data);
    }

    @Override
    void run(Bundle result) throws HttpException, IOException {
        // Puts nothing into result, so success reaches the listener as an empty Bundle; the new
        // password is read from reset_pwd, not password.
        SdkLoader.authApi.resetPassword(context, data.getString("tel"), data.getString("country_id"),
                data.getString("reset_pwd"), data.getString("captcha"));
    }
}
