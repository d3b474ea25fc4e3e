/*
 * Base TaskCallBackListener that callers use as is or extend. The stored context decides whether a
 * progress dialog can be shown.
 */
package com.valrelia.android.callbacklistener;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.valrelia.android.utils.DialogUtils;
import com.valrelia.android.utils.ResourceIds;
import com.valrelia.android.utils.ToastUtils;

/**
 * Default task listener: a progress dialog while the task runs, a toast of "message" on failure.
 */
public class SimpleTaskCallBackListener implements TaskCallBackListener {
    protected Context context;

    public SimpleTaskCallBackListener(Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {
        // DialogUtils.showProgress needs an Activity.
        if (context instanceof Activity) {
            DialogUtils.showProgress(context, null, ResourceIds.StringIds.progressMessage, true, false);
        }
    }

    @Override
    public void onFinish() {
        // Dismisses even when no dialog was shown for a non-Activity context.
        DialogUtils.dismissProgress();
    }

    /**
     * Success does nothing here; subclasses override it to use the result.
     */
    @Override
    public void onSuccess(Bundle result) {
    }

    @Override
    public void onFailed(Bundle result) {
        // Shows the "message" string of the failure bundle.
        ToastUtils.show(context, result.getString("message"));
    }
}
