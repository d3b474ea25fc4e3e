/*
 * Runs a WebView sign-in against the Apple ID authorization page and hands the outcome back to the
 * activity that started it. onCreate builds the login URL from two string resources, wires the
 * back button, configures the WebView, attaches a progress client and a navigation client, then
 * loads the URL. The navigation client checks every URL for one that starts with the configured
 * redirect. On a match it pulls code and id_token out of it, sets the activity result and
 * finishes. Portrait orientation is requested again on every resume.
 */
package com.valrelia.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelia.android.ValreLia;
import com.valrelia.android.utils.DialogUtils;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.ResourceIds.AnimIds;
import com.valrelia.android.utils.ResourceIds.DrawableIds;
import com.valrelia.android.utils.ResourceIds.IdRes;
import com.valrelia.android.utils.ResourceIds.LayoutIds;
import com.valrelia.android.utils.ResourceIds.StringIds;

public class CalravikAppleLoginActivity extends Activity {

    private final String TAG = CalravikAppleLoginActivity.class.getSimpleName();

    private ImageButton backButton;
    private TextView titleView;
    private LinearLayout progressLayout;
    private WebView webView;
    private Animation loadingAnimation;

    private String clientId;
    /**
     * Also serves as the prefix that shouldOverrideUrlLoading matches to recognise the callback.
     */
    private String redirectUrl;
    /**
     * Template with two %s slots filled in onCreate, client id first and redirect second; the
     * field is then overwritten with the formatted URL, so formatting must happen only once per
     * instance.
     */
    private String loginUrl = "https://appleid.apple.com/auth/authorize?client_id=%s&redirect_uri=%s&response_type=code id_token";

    private Context context;

    private void setPortraitOrientation() {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    //配置WebView默认属性
    private void configureWebView() {

        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);

        // Zoom follows screen density: low gives CLOSE, medium MEDIUM and high FAR, while any
        // other density, such as an xhdpi screen, keeps the MEDIUM default. Font size is 20 on low
        // and medium screens and 16 on all others, so an xhdpi screen gets MEDIUM zoom with font
        // size 16.
        int density = getResources().getDisplayMetrics().densityDpi;
        WebSettings.ZoomDensity defaultZoomDensity = ZoomDensity.MEDIUM;

        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                defaultZoomDensity = ZoomDensity.CLOSE;
                break;


            case DisplayMetrics.DENSITY_MEDIUM:
                defaultZoomDensity = ZoomDensity.MEDIUM;
                break;

            case DisplayMetrics.DENSITY_HIGH:
                defaultZoomDensity = ZoomDensity.FAR;
                break;
        }

        settings.setDefaultZoom(defaultZoomDensity);
        settings.setDefaultFontSize(density == DisplayMetrics.DENSITY_LOW || density == DisplayMetrics.DENSITY_MEDIUM ? 20 : 16);
        settings.setDomStorageEnabled(true);
        settings.setPluginState(PluginState.OFF);
        settings.setDefaultTextEncodingName("utf-8");

        webView.setLongClickable(true);
        webView.setScrollbarFadingEnabled(true);
        webView.setDrawingCacheEnabled(true);
        webView.requestFocus();
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setHorizontalScrollBarEnabled(false);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ValreLia sdk = ValreLia.getInstance();
        // Without the SDK singleton the activity closes before any layout or result is set, so the
        // caller receives the default RESULT_CANCELED.
        if (sdk == null) {
            this.finish();
            return;
        }

        setContentView(LayoutIds.calravik_webview);

        // A zero id means the string resource was not resolved; failing here stops getString from
        // being called with an invalid id.
        if (StringIds.apple_login_client_id == 0 || StringIds.apple_login_redirect_url == 0) {
            throw new IllegalArgumentException("apple_login_client_id or apple_login_redirect_url isn't configured");
        }

        clientId = getString(StringIds.apple_login_client_id);
        redirectUrl = getString(StringIds.apple_login_redirect_url);

        // Both values are inserted as they are, without URL encoding.
        loginUrl = String.format(loginUrl, clientId, redirectUrl);
        LogUtils.i(TAG, "apple_login_url:" + loginUrl);

        context = this;
//webView的代码处理
        webView = (WebView) this.findViewById(IdRes.web_view);
        titleView = (TextView) this.findViewById(IdRes.title_text);
        backButton = (ImageButton) this.findViewById(IdRes.back_button);
        progressLayout = (LinearLayout) this.findViewById(IdRes.progress_layout);

        loadingAnimation = AnimationUtils.loadAnimation(context,
                AnimIds.loading);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back through the WebView history first; only when there is none does it
                // close, leaving the result unset and therefore canceled.
                if (!webView.canGoBack()) {
                    finish();
                } else {
                    webView.goBack();
                }


            }
        });

        configureWebView();

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // setProgress takes a 0 to 10000 scale, so page progress is multiplied by 100,
                // e.g. 45 becomes 4500. The spinner is hidden and the page title shown only at
                // 100; every lower update shows the spinner and restarts its animation.
                setProgress(newProgress * 100);
                if (newProgress == 100) {
                    progressLayout.setVisibility(View.GONE);
                    titleView.setText(webView.getTitle());
                } else {
                    progressLayout.setVisibility(View.VISIBLE);
                    progressLayout.startAnimation(loadingAnimation);
                }
            }


        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {

                String title = getResources().getString(StringIds.web_error_title);
                // The dialog is skipped while the activity is finishing so it is not attached to a
                // window being torn down.
                if (!isFinishing()) {
                    DialogUtils.showAlertDialog((Activity) context, title,
                            description, DrawableIds.dialogIcon);
                }
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith(redirectUrl)) {
                    LogUtils.i(TAG, "apple_callback_url received");

                    // The parameters may arrive in the fragment; turning '#code=' into '?code='
                    // lets getQueryParameter read them, e.g. '<redirect>#code=A&id_token=B' yields
                    // code A and id_token B.
                    Uri uri = Uri.parse(url.replace("#code=", "?code="));
                    String id_token = uri.getQueryParameter("id_token");
                    String code = uri.getQueryParameter("code");

                    // Only whether each value is present is logged, never the values themselves.
                    LogUtils.i(TAG, "id_token received:" + !TextUtils.isEmpty(id_token));
                    LogUtils.i(TAG, "code received:" + !TextUtils.isEmpty(code));

                    // Both extras are put even when null; the result is OK if either one is
                    // non-empty and canceled if both are missing or empty.
                    int resCode = RESULT_CANCELED;
                    Intent intent = new Intent();
                    intent.putExtra("code", code);
                    intent.putExtra("id_token", id_token);

                    if (!TextUtils.isEmpty(id_token) || !TextUtils.isEmpty(code)) {
                        resCode = RESULT_OK;
                    }

                    setResult(resCode, intent);
                    finish();

                    return true;
                }
                // Any other URL is loaded in this same WebView, and returning true tells it the
                // app has handled the navigation.
                view.loadUrl(url);
                return true;

            }
        });
        webView.loadUrl(loginUrl);

    }

    @Override
    protected void onDestroy() {
        DialogUtils.dismissProgress();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume, so the portrait lock holds after returning from another
        // screen.
        setPortraitOrientation();
    }

}
