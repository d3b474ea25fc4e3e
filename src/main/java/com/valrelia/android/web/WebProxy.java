/*
 * Wraps one WebView and its host activity, built through Builder. Builder records the start URL
 * and bridge name and ties a JavaScriptBridge to the activity. The host then calls load, setBlank
 * and show as the page loads or fails, and routes back presses to onBackPressed. It calls
 * onDestroy last, after which the WebView must not be used.
 */
package com.valrelia.android.web;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valrelia.android.activity.H5ResetPasswordActivity;

/**
 * Drives the reset-password WebView: loading, blanking on error, back navigation and clean-up.
 */
public class WebProxy {

    private final Activity activity;
    private final WebView webView;
    private final String url;
    /**
     * Kept so onDestroy removes the same interface that was added. It is null when none was added.
     */
    private final String bridgeName;

    private WebProxy(Builder builder) {
        this.activity = builder.activity;
        this.webView = builder.webView;
        this.url = builder.url;
        this.bridgeName = builder.bridgeName;
    }

    public void load() {
        load(url);
    }

    public void load(String url) {
        // A null URL is ignored, so load() without a prior loadWith does nothing.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    /** Clears the page after a load error (the error view covers it). */
    public void setBlank() {
        // Loading stops first, so the failing request cannot replace about:blank. INVISIBLE hides
        // the view but keeps its layout space.
        webView.stopLoading();
        webView.loadUrl("about:blank");
        webView.setVisibility(View.INVISIBLE);
    }

    public void show() {
        webView.setVisibility(View.VISIBLE);
    }

    /** Steps back in the page history; with none (or on the error view) the flow ends. */
    public void onBackPressed(boolean errorViewShowing) {
        // While the error view shows, page history is skipped and back leaves at once.
        if (!errorViewShowing && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        // The reset activity ends through onFinishAll, the same call the bridge makes. Any other
        // host is simply finished.
        if (activity instanceof H5ResetPasswordActivity) {
            ((H5ResetPasswordActivity) activity).onFinishAll();
        } else {
            activity.finish();
        }
    }

    public void onDestroy() {
        if (bridgeName != null) {
            webView.removeJavascriptInterface(bridgeName);
        }
        webView.stopLoading();
        // The WebView is detached from its parent before destroy().
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
    }

    public static class Builder {
        private final Activity activity;
        private final WebView webView;
        private String url;
        private String bridgeName;

        public Builder(Activity activity, WebView webView) {
            this.activity = activity;
            this.webView = webView;
        }

        public Builder loadWith(String url) {
            this.url = url;
            return this;
        }

        public Builder addJavascriptInterface(Object bridge, String name) {
            // The bridge is linked to the activity only when both have the expected types. If
            // several interfaces are added, only the last name is kept for removal.
            if (bridge instanceof JavaScriptBridge && activity instanceof H5ResetPasswordActivity) {
                ((JavaScriptBridge) bridge).setActivity((H5ResetPasswordActivity) activity);
            }
            webView.addJavascriptInterface(bridge, name);
            this.bridgeName = name;
            return this;
        }

        public WebProxy build() {
            return new WebProxy(this);
        }
    }
}
