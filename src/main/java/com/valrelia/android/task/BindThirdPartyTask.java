/*
 * Sends the third-party bind request with values from data and puts the returned object under
 * "auth".
 */
package com.valrelia.android.task;

import android.content.Context;
import android.os.Bundle;

import com.valrelia.android.SdkLoader;
import com.valrelia.android.callbacklistener.TaskCallBackListener;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Binds a Google (1) or Facebook (2) account to the guest of tour_access_key; "auth" is the bound account.
 */
public class BindThirdPartyTask extends SdkTask {

    public BindThirdPartyTask(Context context, TaskCallBackListener listener, Bundle data) {
        super(context, listener, data);
    }

    @Override
    void run(Bundle result) throws HttpException, IOException {
        // channel_type is read with getInt, so a missing key gives 0, which is neither 1 nor 2. If
        // the call throws, nothing is put into the result.
        result.putParcelable("auth", SdkLoader.authApi.fetchAuthWithCode(context, data.getString("tour_access_key"),
                data.getInt("channel_type"), data.getString("access_key"), data.getString("google_code"),
                data.getString("refresh_token")));
    }
}
