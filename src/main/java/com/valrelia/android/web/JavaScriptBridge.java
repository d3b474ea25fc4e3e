/*
 * Gives the page three callable methods that all end the reset flow the same way. Each one does
 * nothing while no activity has been set.
 */
package com.valrelia.android.web;

import android.webkit.JavascriptInterface;

import com.valrelia.android.activity.H5ResetPasswordActivity;

/**
 * Methods the reset-password page calls (as "CalravikJsbrige", like model.WebJsBridge). Each ends
 * the flow through H5ResetPasswordActivity.onFinishAll, which may be called off the UI thread.
 * The host activity is set by WebProxy.Builder.
 */
public class JavaScriptBridge {

    /**
     * Stays null until setActivity runs. finishAll checks it, so early page calls are ignored.
     */
    private H5ResetPasswordActivity activity;

    public JavaScriptBridge() {
    }

    void setActivity(H5ResetPasswordActivity activity) {
        this.activity = activity;
    }

    /** The page finished (password reset). */
    @JavascriptInterface
    public void finish() {
        finishAll();
    }

    @JavascriptInterface
    public void goBackNative() {
        finishAll();
    }

    @JavascriptInterface
    public void closeWeb() {
        finishAll();
    }

    private void finishAll() {
        if (activity != null) {
            activity.onFinishAll();
        }
    }
}
