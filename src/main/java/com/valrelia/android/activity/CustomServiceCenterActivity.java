/*
 * Shows a web service-center page with the player's login data in its query string and lets that
 * page upload an image picked on the device. onCreate binds views, configures the WebView,
 * installs a JavaScript bridge and clients, then loads the URL from buildServiceUrl. A picked
 * image is resolved to a file path in onActivityResult, uploaded on a worker thread, and the
 * outcome is posted to resultHandler, which calls window.handleAnd in the page on the main thread.
 * Links to other hosts leave the WebView for an external viewer.
 */
package com.valrelia.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelia.android.ValreLia;
import com.valrelia.android.SdkLoader;
import com.valrelia.android.helper.SdkActivityHelper;
import com.valrelia.android.model.AppInfo;
import com.valrelia.android.model.LoginPreference;
import com.valrelia.android.model.TouristLoginPreference;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.model.WebJsBridge;
import com.valrelia.android.utils.AgreementUtils;
import com.valrelia.android.utils.DialogUtils;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.ResourceIds;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 	自定義帳號服務中心
 */
public class CustomServiceCenterActivity extends Activity {
	
	private Animation loadingAnim;
	private Context context;
	private WebView webView;
	private TextView titleView;
	private ImageButton backButton;
	private LinearLayout progressLayout;
	/**
	 * onActivityResult handles only results carrying this request code.
	 */
	public static final int CHOOSE_IMAGE = 1001;

	
	//回傳給JS端識別用
	private final static int UPLOAD_IMAGE_SUCCESS = 2001;
	private final static int UPLOAD_IMAGE_FAILED = 2002;
	private final static int USER_CANCEL = 2003;
	private final static int PERMISSION_DENIAL = 2004;
	
	//接收圖片上傳後要返回給JS端的標記
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The success case passes the server response as is; the others send fixed JSON status
			// strings, and an unknown what sends an empty string. The text is placed inside single
			// quotes in a javascript: URL.
			String js = "";
			switch (msg.what) {
			case UPLOAD_IMAGE_SUCCESS:
				js = (String) msg.obj;
				break;
			case USER_CANCEL:
				js = "{\"responseStatus\":\"user_cancel\"}";
				break;
			case UPLOAD_IMAGE_FAILED:
				js = "{\"responseStatus\":\"upload_failed\"}";
				break;
			case PERMISSION_DENIAL:
				js = "{\"responseStatus\":\"permission_denial\"}";
				break;

			default:
				break;
			}
			//唤醒js端的handleAnd方法
			webView.loadUrl("javascript:window.handleAnd('" + js + "')");
		}
	};
	
	/**
	 * 獲取圖片地址
	 */
	private String getFilePathFromIntent(Intent data) {
		// Resolves the picked Uri to a file path through its DATA column. On API 19 and later a
		// media document id such as "image:42" becomes the selection "_id=42" on external images,
		// a downloads id is parsed as a number and appended to the public downloads Uri, and a
		// plain content Uri is queried directly; any other Uri gives null.
		String filePath = null;
		Uri uri = data.getData();
		if (Build.VERSION.SDK_INT >= 19) {
			if (DocumentsContract.isDocumentUri(this, uri)) {
				String docId = DocumentsContract.getDocumentId(uri);
				if ("com.android.providers.media.documents".equals(uri
						.getAuthority())) {
					String id = docId.split(":")[1];
					String selection = MediaStore.Images.Media._ID + "=" + id;
					filePath = queryDataPath(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							selection);
				} else if ("com.android.providers.downloads.documents"
						.equals(uri.getAuthority())) {
					// Long.valueOf throws on a non-numeric id; the outer catch in onActivityResult
					// then logs it and nothing is sent to the page.
					Uri contentUri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"),
							Long.valueOf(docId));
					filePath = queryDataPath(contentUri, null);
				}
			} else if ("content".equals(uri.getScheme())) {
				filePath = queryDataPath(uri, null);
			}
		} else {
			filePath = queryDataPath(uri, null);
		}
		
		return filePath;
	}

	
	/**
	 * Returns the DATA column of the first row, or null when the query gives no cursor or no rows;
	 * the cursor is closed in every case.
	 */
	private String queryDataPath(Uri uri, String selection) {
		String filePath = null;
		Cursor cursor = getContentResolver().query(uri, null, selection, null,
				null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					filePath = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
				}
			} finally {
				cursor.close();
			}
		}
		return filePath;
	}
	
	/**
	 * context must be set here before loadAnimation and before the WebViewClient casts it to
	 * Activity.
	 */
	private void bindViews() {
		context = this;
		webView = (WebView) findViewById(ResourceIds.IdRes.web_view);
		titleView = (TextView) findViewById(ResourceIds.IdRes.title_text);
		backButton = (ImageButton) findViewById(ResourceIds.IdRes.back_button);
		progressLayout = (LinearLayout) findViewById(ResourceIds.IdRes.progress_layout);
		loadingAnim = AnimationUtils.loadAnimation(context, ResourceIds.AnimIds.loading);
	}

	/**
	 * True only for http or https URLs whose host matches, ignoring case, the service-center URL's
	 * host; a mailto: link or a page on another host returns false.
	 */
	private boolean isServiceCenterUrl(String url) {
		Uri target = Uri.parse(url);
		Uri base = Uri.parse(AgreementUtils.getServiceCenterUrl(this));
		String scheme = target.getScheme();
		String host = target.getHost();
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& host != null && host.equalsIgnoreCase(base.getHost());
	}

	/**
	 * Parameters are appended in the map's iteration order, which a HashMap does not fix.
	 */
	private static void appendQueryParams(Map<String, String> params,
			Uri.Builder uriBuilder) {
		for (Map.Entry<String, String> entry : params.entrySet()) {
			uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Builds the start URL from the service-center address plus query parameters: game_id when an
	 * app id is set, login keys only when getLoginStatus reports result 1 and logined true, and
	 * ver in every case.
	 */
	private String buildServiceUrl() {
		UserParcelable user = new LoginPreference(this).getUser();
		TouristUserParceable tourist = new TouristLoginPreference(this).getTourist();
		String token = user.access_token;
		String touristToken = tourist.access_token;
		String appId = AppInfo.appId;
		String serviceUrl = AgreementUtils.getServiceCenterUrl(this);
		
		Map<String, String> textParams = new HashMap<String, String>();
		try {
			if(!TextUtils.isEmpty(appId)){
				textParams.put("game_id", appId);
			}
			String loginState = new SdkActivityHelper(this).getLoginStatus();
			if(loginState !=null && !loginState.equalsIgnoreCase("")){
				try {
					JSONObject statusJson = new JSONObject(loginState);
					int result = statusJson.getInt("result");
					boolean logined = statusJson.getBoolean("logined");
					// A member token wins over a tourist token; a tourist gets channel_type 0 and
					// no refresh_token or apple_type.
					if (1 == result && logined) {
						// 已登入帳號
						if(!TextUtils.isEmpty(token)){
							textParams.put("access_key", token);						
							textParams.put("channel_type", String.valueOf(user.platform));						
							textParams.put("refresh_token", String.valueOf(user.refresh_token));					
							textParams.put("apple_type", "2");
						} else if (!TextUtils.isEmpty(touristToken)) {
							textParams.put("access_key", touristToken);						
							textParams.put("channel_type", "0");						
						}
					}
				} catch (JSONException e) {
					LogUtils.printExceptionStackTrace(e);
				}			
			}
						
		} catch (Exception e) {
			// A failure while reading login state only drops the optional parameters; the URL is
			// still built below.
			LogUtils.printExceptionStackTrace(e);
		
		}
		textParams.put("ver", SdkLoader.constants.getSDK_Version());
		Uri uri = Uri.parse(serviceUrl);
		Uri.Builder uriBuilder = uri.buildUpon();		
		appendQueryParams(textParams, uriBuilder);
		return uriBuilder.build().toString();
	}

	/**
	 * Enables JavaScript and DOM storage and picks zoom and font size by screen density: low maps
	 * to CLOSE, medium to MEDIUM, high to FAR, and any other density keeps MEDIUM; low and medium
	 * get a default font size of 20, all others 16.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebView() {

		WebSettings settings = webView.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		int screenDensity = getResources().getDisplayMetrics().densityDpi;
		WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
		switch (screenDensity) {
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

		settings.setDefaultZoom(zoomDensity);

		int defaultFontSize = 16;
		if(screenDensity == DisplayMetrics.DENSITY_LOW || screenDensity == DisplayMetrics.DENSITY_MEDIUM ){
			//set 20
			defaultFontSize = 20;
		}
		settings.setDefaultFontSize(defaultFontSize);

		settings.setDomStorageEnabled(true);

		settings.setPluginState(WebSettings.PluginState.OFF);
		settings.setDefaultTextEncodingName("utf-8");

		webView.setLongClickable(true);
		webView.setScrollbarFadingEnabled(true);
		webView.setDrawingCacheEnabled(true);
		webView.requestFocus();
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setHorizontalScrollBarEnabled(false);

		// Removes three JavaScript interface names from the WebView; the call is guarded to API 11
		// and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
			webView.removeJavascriptInterface("accessibility");
			webView.removeJavascriptInterface("accessibilityTraversal");
		}
	}

	/**
	 * Wires the back button, the JavaScript bridge and the two clients; it runs before the first
	 * loadUrl so the page loads with them in place.
	 */
	private void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back walks the page history and closes the screen only from the first page.
				if (!webView.canGoBack()) {
					finish();
				} else {
					webView.goBack();
				}
				
			}
		});
		WebJsBridge jsHandler = new WebJsBridge(this);
		jsHandler.setPageFailedListener(new WebJsBridge.PageFailedListener() {
			@Override
			public void onPageFailed() {
			}});
        webView.addJavascriptInterface(jsHandler, "CalravikJsbrige");

		webView.setWebChromeClient(new WebChromeClient() {
	        @Override
			public void onProgressChanged(WebView view, int newProgress) {
	            // Page progress 0 to 100 is scaled to the window progress range 0 to 10000.
	            CustomServiceCenterActivity.this.setProgress(newProgress * 100);
	            // The loading overlay hides at 100 and is shown with its animation restarted on
	            // every lower value.
	            if (newProgress == 100) {
					progressLayout.setVisibility(View.GONE);
				} else {
					progressLayout.setVisibility(View.VISIBLE);
					progressLayout.startAnimation(loadingAnim);
				}
	        }
	        @Override
			public void onReceivedTitle(WebView view, String title) {
	            super.onReceivedTitle(view, title);
				titleView.setText(title);
	        }
	    });
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				 String dialogTitle = getResources().getString(ResourceIds.StringIds.load_error_title);
				if (!isFinishing())
					DialogUtils.showAlertDialog((Activity)context, dialogTitle, description, ResourceIds.DrawableIds.dialogIcon);
				
			} 
			
        	@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Same-host pages load inside this WebView; anything else goes to an ACTION_VIEW
				// intent, and true is returned either way so the WebView never loads it itself.
				// With no app to handle it, the link is only logged.
				if (isServiceCenterUrl(url)) {
					view.loadUrl(url);
					return true;
				}
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					LogUtils.printExceptionStackTrace(e);
				}
	            return true;
			}
			
		});
	}
	
	public static void goCustomerServiceWebActivity(Activity context){
		Intent intent = new Intent(context,CustomServiceCenterActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Handles only CHOOSE_IMAGE results. A cancelled pick or missing Uri reports user_cancel at
	 * once; otherwise the path is resolved here and the upload runs on a new thread, whose outcome
	 * goes through resultHandler so the page callback runs on the main thread.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CHOOSE_IMAGE) {
			try {
				Uri newImageUri = null;
				if (data != null && resultCode==RESULT_OK) {
					//获取图片Uri
					newImageUri = data.getData();
				}
				if(newImageUri == null){
					//获取图片Uri失败
					resultHandler.sendEmptyMessage(USER_CANCEL);
					return;
				}
				
				//通过Uri获取对应文件地址路径
				final String filePath = getFilePathFromIntent(data);
				
				//开启线程执行圖片上傳到服務器的http操作
				new Thread(new Runnable() {
					@Override
					public void run() {
						//图片异步提交到服务端
						String response;
						try {
							// filePath is null when the Uri could not be resolved and is still
							// passed on; any exception from uploadImage is reported as
							// upload_failed.
							response = SdkLoader.authApi.uploadImage(context, filePath, "3");
							//返回给JS端
							resultHandler.sendMessage(resultHandler.obtainMessage(UPLOAD_IMAGE_SUCCESS, response));
						} catch (HttpException e) {
							LogUtils.printExceptionStackTrace(e);
							resultHandler.sendEmptyMessage(UPLOAD_IMAGE_FAILED);
						} catch (Exception e) {
							LogUtils.printExceptionStackTrace(e);
							resultHandler.sendEmptyMessage(UPLOAD_IMAGE_FAILED);
						}
					}
				}).start();
				
			}catch(SecurityException se){
				// A SecurityException from resolving the path is reported to the page as
				// permission_denial; other errors are only logged.
				resultHandler.sendEmptyMessage(PERMISSION_DENIAL);
			}catch (Exception e) {
				LogUtils.printExceptionStackTrace(e);
			}
			return ;
		}
	}
	
	/**
	 * Closes at once when the SDK singleton is absent; otherwise the setup order matters because
	 * configureWebView and bindListeners use the views found by bindViews.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(ValreLia.getInstance()==null){
			finish();
			return;
		}
		
		setContentView(ResourceIds.LayoutIds.custom_service_center);
		bindViews();
		configureWebView();
		bindListeners();
		webView.loadUrl(buildServiceUrl());
	}
	

	@Override
	protected void onDestroy() {
		DialogUtils.dismissProgress();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
