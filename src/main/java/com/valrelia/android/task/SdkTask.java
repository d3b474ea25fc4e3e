/*
 * Base for the single-request SDK tasks: a subclass only implements run, and this class wraps it
 * in the onStart, then onSuccess or onFailed, then onFinish sequence. Exceptions from run become
 * an error Bundle instead of escaping.
 */
package com.valrelia.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.callbacklistener.TaskCallBackListener;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.ResourceIds.StringIds;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * One SdkRequestManager call: runs a SdkLoader.authApi call off the UI thread and answers the
 * listener. Success: the task's result keys; failure: "e_code" and "message".
 */
abstract class SdkTask extends AsyncTask<String, Void, Bundle> {

    final Context context;
    final TaskCallBackListener listener;
    final Bundle data;
    /**
     * True only when run returned without throwing; onPostExecute branches on this flag rather
     * than on the Bundle's contents, so an empty result still counts as success.
     */
    private boolean success;

    SdkTask(Context context, TaskCallBackListener listener, Bundle data) {
        this.context = context;
        this.listener = listener;
        this.data = data;
    }

    /**
     * The server call; puts its result into result.
     */
    abstract void run(Bundle result) throws HttpException, IOException;

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so onStart always comes before the result
        // callbacks.
        listener.onStart();
    }

    @Override
    protected Bundle doInBackground(String... params) {
        Bundle result = new Bundle();
        try {
            run(result);
            success = true;
        } catch (ValreLiaExceptionCode e) {
            LogUtils.printExceptionStackTrace(e);
            result.putInt("e_code", e.mCode);
            // the server's message (an SDK error made from its code alone carries its text)
            result.putString("message", e.getMessage());
        } catch (HttpException | IOException e) {
            LogUtils.printExceptionStackTrace(e);
            // Network failures use e_code -1 with a localized text, which needs ResourceIds.init
            // to have filled StringIds.networkError.
            result.putInt("e_code", -1);
            result.putString("message", context.getString(StringIds.networkError));
        }
        return result;
    }

    @Override
    protected void onPostExecute(Bundle result) {
        if (success) {
            listener.onSuccess(result);
        } else {
            listener.onFailed(result);
        }
        // Called after either outcome, so a listener can put its cleanup here once.
        listener.onFinish();
    }
}
