/*
 * Sends the bind-phone request with values from data and puts the returned object under "auth".
 */
package com.valrelia.android.task;

import android.content.Context;
import android.os.Bundle;

import com.valrelia.android.SdkLoader;
import com.valrelia.android.callbacklistener.TaskCallBackListener;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Gives the guest of access_key a phone login and password; "auth" carries the uid.
 */
public class BindPhoneTask extends SdkTask {

    public BindPhoneTask(Context context, TaskCallBackListener listener, Bundle data) {
        super(context, listener, data);
    }

    @Override
    void run(Bundle result) throws HttpException, IOException {
        // Reads tel, country_id, captcha, access_key and pwd; a missing key passes null. If the
        // call throws, nothing is put into the result.
        result.putParcelable("auth", SdkLoader.authApi.bindPhone(context, data.getString("tel"),
                data.getString("country_id"), data.getString("captcha"), data.getString("access_key"),
                data.getString("pwd")));
    }
}
