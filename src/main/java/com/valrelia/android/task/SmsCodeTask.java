/*
 * Requests an SMS code for a phone number, passing along the Bundle's image captcha and
 * captcha_token.
 */
package com.valrelia.android.task;

import android.content.Context;
import android.os.Bundle;

import com.valrelia.android.SdkLoader;
import com.valrelia.android.callbacklistener.TaskCallBackListener;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Sends an SMS code to tel; e_code -105 asks for the image captcha first.
 */
public class SmsCodeTask extends SdkTask {

    public SmsCodeTask(Context context, TaskCallBackListener listener, Bundle data) {
        super(context, listener, data);
    }

    @Override
    void run(Bundle result) throws HttpException, IOException {
        // The fourth argument is always the empty string. Success yields an empty result Bundle,
        // and a server refusal arrives through SdkTask's e_code.
        SdkLoader.authApi.sendSmsCode(context, data.getString("tel"), data.getString("country_id"),
                data.getString("captcha"), "", data.getString("captcha_token"));
    }
}
