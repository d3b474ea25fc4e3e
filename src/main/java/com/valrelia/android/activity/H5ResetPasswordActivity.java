/*
 * Shows a password-reset web page in a WebView and, when the flow ends, can reopen the account
 * login screen with the carried credentials. onCreate reads the caller pid and credentials from
 * the extras, configures the view through setupWebView, and takes the page address from
 * ResetPwPreference with a built-in fallback. It then wraps the view in a WebProxy that has a
 * script bridge. A load error swaps the page for an error view with retry and back, and both the
 * back button and onFinishAll end the screen.
 */
package com.valrelia.android.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valrelia.android.ValreLia;
import com.valrelia.android.helper.SdkActivityHelper;
import com.valrelia.android.model.ResetPwPreference;
import com.valrelia.android.utils.ResourceIds;
import com.valrelia.android.web.JavaScriptBridge;
import com.valrelia.android.web.WebProxy;

/**
 * The web page is set up only when the "intent" extra equals "resetPwd"; otherwise webProxy stays
 * null, which is why onDestroy and onBackPressed check it.
 */
public class H5ResetPasswordActivity extends BaseActivity {
	private WebView webView;
	private WebProxy webProxy;
	private Button retryButton;
	private View errorView, titleBar;
	private ImageButton backButton;
	private TextView titleText;
	/**
	 * Only passed on to openLoginWithAccount in onFinishAll. They stay null when the extras lack
	 * them.
	 */
	private int callingPid;
	private String username,password;

	@SuppressWarnings("deprecation")
	private void setupWebView() {
		// 获取当前页面的配置信息
		WebSettings webSettings = webView.getSettings();

		// 是否支持js，默认false
		webSettings.setJavaScriptEnabled(true);

		// 是否自动加载图片，默认true
		webSettings.setLoadsImagesAutomatically(true);

		// 允许JS自动打开窗口
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		// 设置页面不支持缩放
		webSettings.setSupportZoom(false);

		// 设置页面的分辨率
		int dpi = getResources().getDisplayMetrics().densityDpi;
		// MEDIUM is the fallback for densities not listed, such as 320 or 480 dpi. Only low
		// density maps to CLOSE and high density to FAR.
		WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
		switch (dpi) {
		case DisplayMetrics.DENSITY_LOW:
			zoomDensity = WebSettings.ZoomDensity.CLOSE;
			break;

		case DisplayMetrics.DENSITY_MEDIUM:
			zoomDensity = WebSettings.ZoomDensity.MEDIUM;
			break;

		case DisplayMetrics.DENSITY_HIGH:
			zoomDensity = WebSettings.ZoomDensity.FAR;
			break;
		}

		// 关闭内置缩放控件
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDefaultZoom(zoomDensity);

		// 设置页面字体显示大小
		int fontSize = 16;
		// Low and medium densities get 20. High density and any unlisted density keep 16, so 480
		// dpi gives 16.
		switch (dpi) {
		case DisplayMetrics.DENSITY_LOW:
			fontSize = 20;
			break;

		case DisplayMetrics.DENSITY_MEDIUM:
			fontSize = 20;
			break;

		case DisplayMetrics.DENSITY_HIGH:
			fontSize = 16;
			break;
		}
		webSettings.setDefaultFontSize(fontSize);

		webSettings.setSupportMultipleWindows(false);

		// 使用WideViewport
		webSettings.setUseWideViewPort(true);

		// 加载页面至概览模式
		webSettings.setLoadWithOverviewMode(true);

		// 是否启用数据库存储
		webSettings.setDatabaseEnabled(true);

		// 是否启用Html5本地存储
		webSettings.setDomStorageEnabled(true);

		// 不允许加载本地文件
		webSettings.setAllowFileAccess(false);

		// These two file-URL settings exist only from API 16, so older devices skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowFileAccessFromFileURLs(false);
			webSettings.setAllowUniversalAccessFromFileURLs(false);
		}

		// 关闭插件支持
		webSettings.setPluginState(WebSettings.PluginState.OFF);
		webSettings.setDefaultTextEncodingName("UTF-8");

		// 设置长按事件支持，默认为true
		webView.setLongClickable(true);
		// 滚动条相关
		webView.setScrollbarFadingEnabled(true);
		webView.setDrawingCacheEnabled(true);
		webView.requestFocus();
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		// 缓存控制
		webSettings.setAppCacheEnabled(false);
		// The page is never served from cache, and clearing it drops anything stored earlier, so
		// each load fetches from the network.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.clearCache(true);

		// 移除searchBoxJavaBridge_等接口
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.removeJavascriptInterface("accessibility");
			webView.removeJavascriptInterface("accessibilityTraversal");
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
		}

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}
		});

		// Any load error goes to showError with the address that failed, so retry can reload that
		// same address.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
				showError(failingUrl);
			}
		});
	}

	/**
	 * Blanks the page, shows the error view and the back button, and hides the title. Listeners
	 * are set again on every error, replacing earlier ones, so retry always reloads the latest
	 * failing address.
	 */
	private void showError(final String failingUrl) {
		webProxy.setBlank();
		errorView.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.VISIBLE);
		titleText.setVisibility(View.GONE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFinishAll();
			}
		});

		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errorView.setVisibility(View.GONE);
				webProxy.show();
				webProxy.load(failingUrl);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Without the resetPwd request there is no page, and back just closes the screen. Otherwise
		// it tells the proxy whether the error view is showing so back can be handled differently
		// there.
		if (webProxy == null) {
			super.onBackPressed();
			return;
		}
		webProxy.onBackPressed(errorView.getVisibility() == View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(ValreLia.getInstance() == null){
			finish();
			return;
		}
		setContentView(ResourceIds.LayoutIds.h5ResetPassword);

		retryButton = (Button) findViewById(ResourceIds.IdRes.retryButton);
		errorView = findViewById(ResourceIds.IdRes.errorView);
		findViewById(ResourceIds.IdRes.errorContent);

		titleBar = findViewById(ResourceIds.IdRes.titleBar);
		backButton = (ImageButton) titleBar.findViewById(ResourceIds.IdRes.titleBack);
		titleText = (TextView) titleBar.findViewById(ResourceIds.IdRes.titleText);
		// Without extras nothing is loaded and webProxy stays null.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			callingPid = extras.getInt("CallingPid");
			username = extras.getString("username");
			password = extras.getString("password");
			String url;
			if (TextUtils.equals(extras.getString("intent"), "resetPwd")) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				// Remote content debugging is turned on only on API 19 and later, and only in
				// debuggable builds.
				if(Build.VERSION.SDK_INT >= 19 && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
					WebView.setWebContentsDebuggingEnabled(true);
				}
				webView = (WebView) findViewById(ResourceIds.IdRes.webView);
				setupWebView();
				ResetPwPreference resetPwPreference = new ResetPwPreference(this);
				url = resetPwPreference.getUrl();
				// An empty stored address falls back to the built-in reset page.
				if(TextUtils.isEmpty(url)) {
					url = "https://www.vendor.example/sdk/retrieve/";
				}
				// Page script reaches the native side under the name "CalravikJsbrige", so it must
				// match what the page calls.
				webProxy = new WebProxy.Builder(this, webView).loadWith(url).addJavascriptInterface(new JavaScriptBridge(), "CalravikJsbrige").build();
				webProxy.load();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null unless the resetPwd page was set up.
		if (webProxy != null) {
			webProxy.onDestroy();
		}
	}

	/**
	 * Public and wrapped in runOnUiThread, so it can be called from a thread other than the main
	 * one. The reopen flag defaults to true when the extra is missing. The screen closes either
	 * way, using the SDK's enter and exit animations.
	 */
	public void onFinishAll() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = getIntent();
				boolean reopenLogin = intent.getBooleanExtra("reset_finish_to_login", true);
				if(reopenLogin) {
					new SdkActivityHelper(H5ResetPasswordActivity.this).openLoginWithAccount(callingPid, username, password, false);
				}
				finish();
				overridePendingTransition(ResourceIds.AnimIds.enter, ResourceIds.AnimIds.exit);
			}
		});
	}
}
