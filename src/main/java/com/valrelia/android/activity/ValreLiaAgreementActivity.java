/*
 * Displays an agreement page in a WebView and closes on request without setting a result; the URL
 * comes from AgreementUtils.getAgreementUrl. onCreate binds the views of the shared WebView layout
 * and configures the WebView. It then attaches a progress client that toggles the spinner and
 * title, and a navigation client that shows load errors and keeps every link inside the same
 * WebView, before loading the URL. Orientation follows AppInfo.screenOrientation and is reapplied
 * on every resume.
 */
package com.valrelia.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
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
import com.valrelia.android.model.AppInfo;
import com.valrelia.android.utils.AgreementUtils;
import com.valrelia.android.utils.DialogUtils;
import com.valrelia.android.utils.ResourceIds.AnimIds;
import com.valrelia.android.utils.ResourceIds.DrawableIds;
import com.valrelia.android.utils.ResourceIds.IdRes;
import com.valrelia.android.utils.ResourceIds.LayoutIds;
import com.valrelia.android.utils.ResourceIds.StringIds;

public class ValreLiaAgreementActivity extends Activity {

    private WebView webView;
    private TextView titleView;
    private ImageButton closeButton;
    private LinearLayout progressLayout;
    private Animation loadingAnimation;
    private Context context;

    /**
     * Landscape and portrait values lock the matching orientation; any other value leaves the
     * requested orientation as it was.
     */
    private void applyOrientation() {
        if (AppInfo.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (AppInfo.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    //配置WebView默认属性
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        // JavaScript is enabled here and again through the settings object below; SuppressLint
        // silences the lint warning for it.
        webView.getSettings().setJavaScriptEnabled(true);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);

        // Same density mapping as the login screen: low gives CLOSE zoom, medium MEDIUM, high FAR
        // and anything else MEDIUM. The default font size is 20 on low and medium screens and 16
        // on the rest.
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
        settings.setDefaultFontSize(
                density == DisplayMetrics.DENSITY_LOW || density == DisplayMetrics.DENSITY_MEDIUM ? 20 : 16);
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ValreLia sdk = ValreLia.getInstance();
        // Without the SDK singleton the activity closes before loading its layout.
        if (sdk == null) {
            this.finish();
            return;
        }
        setContentView(LayoutIds.calravik_webview);

        String agreementUrl = AgreementUtils.getAgreementUrl(this);

        context = this;
        webView = (WebView) this.findViewById(IdRes.web_view);
        titleView = (TextView) this.findViewById(IdRes.title_text);
        // The layout's back button acts as a close button here: a tap always finishes, without
        // stepping back through WebView history.
        closeButton = (ImageButton) this.findViewById(IdRes.back_button);
        progressLayout = (LinearLayout) this.findViewById(IdRes.progress_layout);


        loadingAnimation = AnimationUtils.loadAnimation(context,
                AnimIds.loading);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValreLiaAgreementActivity.this.finish();

            }
        });

        configureWebView();

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // setProgress takes 0 to 10000, hence the factor of 100; the spinner is hidden and
                // the page title shown only once progress reaches 100.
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
                // No dialog is shown while the activity is finishing, so none is attached to a
                // window being torn down.
                if (!isFinishing()) {
                    DialogUtils.showAlertDialog((Activity) context, title,
                            description, DrawableIds.dialogIcon);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Every link is loaded in place and true is returned, so navigation never leaves
                // this WebView for another app.
                view.loadUrl(url);
                return true;

            }
        });
        webView.loadUrl(agreementUrl);

    }

    @Override
    protected void onDestroy() {
        DialogUtils.dismissProgress();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume so the lock follows AppInfo.screenOrientation after returning
        // to this screen.
        applyOrientation();
    }

}
