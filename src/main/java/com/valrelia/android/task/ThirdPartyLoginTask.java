/*
 * Signs in through a third-party account using the Bundle's channel credentials, and returns the
 * resulting session as a Parcelable under "auth".
 */
package com.valrelia.android.task;

import android.content.Context;
import android.os.Bundle;

import com.valrelia.android.SdkLoader;
import com.valrelia.android.callbacklistener.TaskCallBackListener;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Third-party login (1 Google, 2 Facebook, 4 Apple); "auth" is the session.
 */
public class ThirdPartyLoginTask extends SdkTask {

    public ThirdPartyLoginTask(Context context, TaskCallBackListener listener, Bundle data) {
        super(context, listener, data);
    }

    @Override
    void run(Bundle result) throws HttpException, IOException {
        // Bundle.getInt gives 0 for a missing channel_type or apple_type, and missing strings
        // arrive as null, so callers only need to set the keys their channel uses.
        result.putParcelable("auth", SdkLoader.authApi.loginThird(context, data.getString("channel_user_id"),
                data.getString("access_key"), data.getString("google_code"), data.getInt("channel_type"),
                data.getString("refresh_token"), data.getString("apple_auth_code"), data.getInt("apple_type")));
    }
}
