/*
 * Calls the SDK initialization and puts nothing into the result bundle; whatever initialize loads
 * is kept by the call itself.
 */
package com.valrelia.android.task;

import android.content.Context;
import android.os.Bundle;

import com.valrelia.android.SdkLoader;
import com.valrelia.android.callbacklistener.TaskCallBackListener;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Loads the base config (hosts, switches, server time).
 */
public class InitTask extends SdkTask {

    public InitTask(Context context, TaskCallBackListener listener, Bundle data) {
        super(context, listener, data);
    }

    @Override
    void run(Bundle result) throws HttpException, IOException {
        // The checked HttpException or IOException from this call leaves run and goes to SdkTask.
        SdkLoader.authApi.initialize(context);
    }
}
