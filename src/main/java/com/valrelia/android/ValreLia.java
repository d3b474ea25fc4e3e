/*
 * Keeps one process-wide SDK instance, built by initialize(), and runs each account and payment
 * call on a new background thread that calls the caller's listener from that thread. The
 * constructor loads configuration and the dynamic SDK, starts background setup, and resends stored
 * purchases and Google pay records. Most network calls share one shape: a null or empty reply, or
 * a JSON failure, gives onError 2001 with defaultErrorMsg; result 1 gives onSuccess; any other
 * result gives onFailed with the server's error_code and error_msg. When offline, register and pay
 * post an error dialog through the handler, which ends in error 2002.
 */
package com.valrelia.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.valrelia.android.activity.CustomServiceCenterActivity;
import com.valrelia.android.api.CollectApi;
import com.valrelia.android.api.GooglePayTask;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.api.PurchaseReportThread;
import com.valrelia.android.api.SdkInitializer;
import com.valrelia.android.callbacklistener.AccountCallBackListener;
import com.valrelia.android.callbacklistener.CallbackListener;
import com.valrelia.android.callbacklistener.ExitCallbackListener;
import com.valrelia.android.callbacklistener.HistoryOrderCallbackListener;
import com.valrelia.android.callbacklistener.ValreLiaError;
import com.valrelia.android.callbacklistener.OrderCallbackListener;
import com.valrelia.android.dynamic.IConstant;
import com.valrelia.android.dynamic.IValreLia;
import com.valrelia.android.helper.SdkActivityHelper;
import com.valrelia.android.model.AppInfo;
import com.valrelia.android.model.AppsFlyerListener;
import com.valrelia.android.model.LoginPreference;
import com.valrelia.android.model.TouristLoginPreference;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.pay.model.GooglePayInfo;
import com.valrelia.android.pay.model.GooglePayInfoStore;
import com.valrelia.android.pay.model.Purchase;
import com.valrelia.android.pay.model.PurchaseStore;
import com.valrelia.android.task.QueryHistoryTask;
import com.valrelia.android.utils.AgreementUtils;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.ResourceIds;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK对外接口
 * 1、初始化sdk {@link #initialize(boolean, Activity, String, String, String, String, Handler)} </br>
 * 2、登录sdk {@link #login(CallbackListener)} </br>
 * 3、退出sdk {@link #exit(ExitCallbackListener)} </br>
 * 4、取得用户信息 {@link #getUserInfo(CallbackListener)} </br>
 * 5、取得用户登陆与否 {@link #isLogin(CallbackListener)} </br>
 * 6、用户登出 {@link #logout(CallbackListener)} </br>
 * 7、注册帐号 {@link #register(CallbackListener)} </br>
 */
public class ValreLia implements IValreLia{
	/**
	 * Set only by the first initialize() call and not cleared in this class, so getInstance()
	 * returns null until then.
	 */
	private static ValreLia instance;
	public AccountCallBackListener mAccountCallBack;
	private Handler handler;
	Activity context;
	/**
	 * The message for every 2001 error, including those from CreateOrderThread; read from
	 * resources near the end of the constructor.
	 */
	String defaultErrorMsg;
	JSONObject response;
	String responseJson;
	private ValreLia(boolean debug, Activity context, String merchantId, String appId, String serverId, String appKey, Handler handler) {
		// The dynamic SDK is loaded before SdkLoader.constants and SdkLoader.utils are read below.
		AgreementUtils.init(context);
		SdkLoader.loadDynamicSdk(context);
		IConstant constants = SdkLoader.constants;
		AppInfo.init(context, merchantId, appId, serverId, appKey, constants.getSDK_NAME(), constants.getSDK_Version(),
				constants.isGoogleSDK(), constants.getVersion());
		this.context = context;
		// With no handler passed, new Handler() binds to the constructing thread's looper, so
		// initialize() must then run on a looper thread such as the main thread, or Android
		// throws.
		this.handler = (handler == null ? new Handler() : handler);
		// This connectivity check only logs; setup continues either way.
		if (SdkLoader.utils.isConnectingToInternet(this.context)) {
			LogUtils.d("已連接網路");
		} else {
			LogUtils.d("未連接網路");
		}

		LogUtils.d("debug:" + this + " BSGame");
		// The local host config must be loaded before the background fetches pick their hosts.
		SdkInitializer.init(context);
		SdkActivityHelper helper = new SdkActivityHelper(this.context);
		// These background jobs are started and not awaited, so the constructor returns before
		// they finish.
		helper.initInBackground();
		helper.loadInBackground();
		helper.fetchSettings();
		defaultErrorMsg = this.context.getResources().getString(ResourceIds.StringIds.default_error);
		// Runs last, after defaultErrorMsg and the background setup have started, so resends can
		// overlap with that setup.
		resendPurchases();
		resendGooglePayInfo();
	}

	/**
	 * Starts one GooglePayTask per stored record, all at once and not awaited; a null list resends
	 * nothing.
	 */
	private void resendGooglePayInfo(){
		List<GooglePayInfo> payInfos = new GooglePayInfoStore(context).getAll();
		if (payInfos != null) {
			Iterator<GooglePayInfo> ite = payInfos.iterator();
			while (ite.hasNext()) {
				GooglePayInfo info = ite.next();
				GooglePayTask task = new GooglePayTask(this.context, info);
				task.start();
			}
		}
	}

	/**
	 * Reads the appsflyer_dev_key manifest meta-data into AppInfo.appsFlyerDevKey. When it is empty,
	 * AppsFlyer is not started and trackEvent() returns early. Any Throwable, including a missing
	 * meta-data bundle, is logged and not rethrown, so initialization continues.
	 */
	public static void appsflyerInit(Activity mContext) {
		try {
			ApplicationInfo appInfo = mContext.getPackageManager().
					getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			AppInfo.appsFlyerDevKey = appInfo.metaData.getString("appsflyer_dev_key");
			LogUtils.d("AppsFlyer","key:"+AppInfo.appsFlyerDevKey);
			if (TextUtils.isEmpty(AppInfo.appsFlyerDevKey)) {
				return;
			}
			AppsFlyerListener conversionListener = new AppsFlyerListener();
			AppsFlyerLib.getInstance().setCustomerUserId(AppInfo.udid);
			//传入 AppsFlyer dev key
			AppsFlyerLib.getInstance().init(AppInfo.appsFlyerDevKey, conversionListener, mContext.getApplicationContext());

			//传入 当前活动的实例 application instance
			AppsFlyerLib.getInstance().startTracking(mContext.getApplication());

		} catch (Throwable e) {
			LogUtils.printThrowableStackTrace(e);
		}
	}

	/**
	 * Starts one PurchaseReportThread for each Purchase left in PurchaseStore, all at once and not
	 * awaited; a null list resends nothing.
	 */
	private void resendPurchases() {
		List<Purchase> purchases = new PurchaseStore(context).getAll();
		if(purchases != null) {
			Iterator<Purchase> ite = purchases.iterator();
			while(ite.hasNext()) {
				Purchase p = ite.next();
				PurchaseReportThread reportThread = new PurchaseReportThread(context, p);
				reportThread.start();
			}
		}
	}

	/**
	 * 初始化Facebook SDK
	 */
	public static boolean facebookInit(Activity mContext){
		try {
			// Initializes only when not yet initialized, so a repeat call does nothing. After a
			// logged Exception, the return value reports whether the SDK ended up initialized.
			if (!FacebookSdk.isInitialized()){
				FacebookSdk.sdkInitialize(mContext.getApplicationContext());
				AppEventsLogger.activateApp(mContext);
			}

		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		return FacebookSdk.isInitialized();
	}


	/**
	 * 取得KomoeSdk 实例
	 */
	public static ValreLia getInstance() {
		return instance;
	}

	/**
	 * 遊戲sdk初始化
	 * @param context activity context
	 */
	public static ValreLia initialize(boolean debug, Activity context, String merchantId, String appId, String serverId, String appKey, Handler handler) {
		// Only the first call builds the instance; later calls return it and ignore every
		// argument, including a different Activity. ResourceIds is set up before the constructor,
		// which reads ResourceIds.StringIds.default_error.
		if (instance == null) {
			ResourceIds.init(context.getApplicationContext());
			instance = new ValreLia(debug, context, merchantId, appId, serverId, appKey, handler);
			ValreLiaExceptionCode.init();
			ErrorCodeMap.populate();
			facebookInit(context);
			appsflyerInit(context);
		}

		return instance;
	}

	public String SdkVersion(){
		return SdkLoader.constants.getSDK_Version();
	}

	/**
	 * Can be called from any thread: the dialog is built inside the posted task on the handler's
	 * thread. The caller learns the outcome only through listener.onError.
	 */
	protected void showErrorDialog(CallbackListener listener) {
		ShowErrorDialogTask task = new ShowErrorDialogTask(this, listener);
		handler.post(task);
	}

	public void loadCustomerServicePage() {
		// Does nothing before initialize().
		if(getInstance() == null)return;

		CustomServiceCenterActivity.goCustomerServiceWebActivity(context);
	}

	@Override
	public void pay(String uid, String username, String role,
			String zoneId, int money, int gameMoney,
			String outTradeNo, String itemName, String itemDesc,
			String orderSign, String productId, String notifyUrl ,
			String extensionInfo, OrderCallbackListener payEventListener) {
		/**
		 * 上报用户开始支付
		 */
		CollectApi collectApi = new CollectApi(this.context, AppInfo.serverId, AppInfo.merchantId, AppInfo.appId,
				String.valueOf(uid), AppInfo.sdkLogType, AppInfo.versionName, AppInfo.distributor,AppInfo.platformType);
		// The start of payment is reported before the appChannel check, so a call rejected with
		// 8001 is still reported.
		collectApi.reportPay(0,String.valueOf(money),  username,  role,  String.valueOf(gameMoney), outTradeNo,
				"",  "", itemName,  9000,  "user_start_pay",
				-9999, "",  "google");
		// In this class only notifyZone sets appChannel, and only while a user or tourist is
		// logged in; until then pay fails with 8001 and no order thread starts.
		if(TextUtils.isEmpty(AppInfo.appChannel)){
			payEventListener.onError(outTradeNo, new ValreLiaError(8001, context.getResources().getString(ResourceIds.StringIds.pay_zone_required)));
		} else {
			// The order runs on its own thread; pay returns at once and the listener is called
			// later from that thread.
			new CreateOrderThread(this, uid, username, role, zoneId, money, gameMoney, outTradeNo, itemName, itemDesc, orderSign, productId, notifyUrl, extensionInfo,payEventListener).start();
		}
	}

	@Override
	public void register(CallbackListener listener) {
		// Unlike login and the other account calls, register checks connectivity first and shows
		// the error dialog when offline.
		new Thread() {
			@Override
			public void run() {
				if(SdkLoader.utils.isConnectingToInternet(context)) {
					SdkActivityHelper helper = new SdkActivityHelper(context);
					String responseJson = helper.openRegister();
					try {
						if (responseJson != null && !responseJson.equalsIgnoreCase("")) {
							JSONObject response = new JSONObject(responseJson);
							if (1 == response.getInt("result")) {
								Bundle result = new Bundle();
								// The whole raw reply string is returned under "result", not as
								// separate fields.
								result.putString("result", responseJson);
								listener.onSuccess(result);
								return;
							}

							listener.onFailed(new ValreLiaError(response.getInt("error_code"), response.getString("error_msg")));
							return;
						}
					} catch (JSONException e) {
						LogUtils.printExceptionStackTrace(e);
					}
					listener.onError(new ValreLiaError(2001, defaultErrorMsg));
				}  else {
					showErrorDialog(listener);
				}
			}

		}.start();
	}

	@Override
	public void createRole(String gameRoleId, String gameRoleName) {
		// Fire-and-forget: no listener, so the caller gets no outcome.
		new CreateRoleThread(this, gameRoleId, gameRoleName).start();
	}

	@Override
	public void login(CallbackListener listener) {
		// No connectivity check here, so offline behaviour depends only on the reply the helper
		// returns. Catching Exception rather than JSONException turns any runtime failure in
		// parsing or in onSuccess into the 2001 error too.
		new Thread() {
			@Override
			public void run() {
				SdkActivityHelper helper = new SdkActivityHelper(context);
				String responseJson = helper.openNotice();
				LogUtils.e("login_response received");
				try {
					if (responseJson != null && !responseJson.equalsIgnoreCase("")) {
						JSONObject response = new JSONObject(responseJson);
						if (1 == response.getInt("result")) {
							Bundle result = new Bundle();
							result.putInt("result", 1);
							// optString yields an empty string for a missing key, so absent fields
							// do not fail the login.
							result.putString("uid", response.optString("uid"));
							result.putString("username", response.optString("username"));
							result.putString("nickname", response.optString("nickname"));
							result.putString("access_token", response.optString("access_token"));
							result.putString("expire_times", response.optString("expire_times"));
							result.putString("refresh_token", response.optString("refresh_token"));
							listener.onSuccess(result);
							return;
						}

						listener.onFailed(new ValreLiaError(response.getInt("error_code"), response.getString("error_msg")));
						return;
					}
				} catch (Exception e) {
					LogUtils.printExceptionStackTrace(e);
				}
				listener.onError(new ValreLiaError(2001, defaultErrorMsg));
			}
		}.start();
	}

	@Override
	@Deprecated
	public void exit(ExitCallbackListener listener) {
		// Only a reply with result 1 calls onExit. Any other result, an empty reply or an
		// exception ends with no callback at all.
		new Thread() {
			@Override
			public void run() {
				SdkActivityHelper helper = new SdkActivityHelper(context);
				String responseJson = helper.exitGame();
				try {
					if (responseJson != null && !responseJson.equalsIgnoreCase("")) {
						JSONObject response = new JSONObject(responseJson);
						if (1 == response.getInt("result")) {
							listener.onExit();
							return;
						}
					}
				} catch (Exception e) {
					LogUtils.printExceptionStackTrace(e);
				}
			}
		}.start();
	}

	@Override
	public void getUserInfo(CallbackListener listener) {
		new Thread() {
			@Override
			public void run() {
				SdkActivityHelper helper = new SdkActivityHelper(context);
				String responseJson = helper.getUserInfo();
				try {
					if (responseJson != null && !responseJson.equalsIgnoreCase("")) {
						JSONObject response = new JSONObject(responseJson);
						if (1 == response.getInt("result")) {
							Bundle result = new Bundle();
							result.putInt("result", 1);
							// As in login, missing fields become empty strings rather than errors.
							result.putString("uid", response.optString("uid"));
							result.putString("username", response.optString("username"));
							result.putString("access_token", response.optString("access_token"));
							result.putString("expire_times", response.optString("expire_times"));
							result.putString("refresh_token", response.optString("refresh_token"));
							result.putString("last_login_time", response.optString("last_login_time"));
							result.putString("s_avatar", response.optString("s_avatar"));
							result.putString("avatar", response.optString("avatar"));
							listener.onSuccess(result);
							return;
						}

						listener.onFailed(new ValreLiaError(response.getInt("error_code"), response.getString("error_msg")));
						return;
					}
				} catch (JSONException e) {
					LogUtils.printExceptionStackTrace(e);
				}
				listener.onError(new ValreLiaError(2001, defaultErrorMsg));
			}
		}.start();
	}

	@Override
	public void isLogin(CallbackListener listener) {
		new Thread() {
			@Override
			public void run() {
				SdkActivityHelper helper = new SdkActivityHelper(context);
				String responseJson = helper.getLoginStatus();
				try {
					if (responseJson != null && !responseJson.equalsIgnoreCase("")) {
						JSONObject response = new JSONObject(responseJson);
						if (1 == response.getInt("result")) {
							Bundle result = new Bundle();
							result.putInt("result", 1);
							// getBoolean throws JSONException when "logined" is missing or not a
							// boolean, so a result-1 reply without it ends in error 2001 instead
							// of onSuccess.
							result.putBoolean("logined", response.getBoolean("logined"));
							listener.onSuccess(result);
							return;
						}

						listener.onFailed(new ValreLiaError(response.getInt("error_code"), response.getString("error_msg")));
						return;
					}
				} catch (JSONException e) {
					LogUtils.printExceptionStackTrace(e);
				}
				listener.onError(new ValreLiaError(2001, defaultErrorMsg));
			}
		}.start();
	}

	@Override
	public void logout(CallbackListener listener) {
		new Thread() {
			@Override
			public void run() {
				SdkActivityHelper helper = new SdkActivityHelper(context);
				String responseJson = helper.logout();
				try {
					if (responseJson != null && !responseJson.equalsIgnoreCase("")) {
						JSONObject response = new JSONObject(responseJson);
						if (1 == response.getInt("result")) {
							Bundle result = new Bundle();
							result.putInt("result", 1);
							// The tips text comes from local resources, not from the server reply.
							result.putString("tips", context.getResources().getString(ResourceIds.StringIds.logout_tips));
							listener.onSuccess(result);
							return;
						}

						listener.onFailed(new ValreLiaError(response.getInt("error_code"), response.getString("error_msg")));
						return;
					}
				} catch (Exception e) {
					LogUtils.printExceptionStackTrace(e);
				}
				listener.onError(new ValreLiaError(2001, defaultErrorMsg));
			}
		}.start();
	}

	/**
	 * 上报事件
	 */
	public void notifyZone(final String appName, final String sdkChannel, final String deviceImei, final String appChannel) {
		// Does nothing when neither a regular nor a tourist login exists, and a regular login
		// takes precedence. AppInfo fields are overwritten only when one of them is logged in.
		// Only ValreLiaExceptionCode is caught.
		new Thread() {
			@Override
			public void run() {
				try {
					String uid=null;
					String access_token=null;
					boolean touristLogined = SdkLoader.utils.checkIsTouristLogined(context);
					if (SdkLoader.utils.checkIsLogined(context)) {
						AppInfo.serverId = appName;
						AppInfo.sdkChannel = sdkChannel;
						AppInfo.appChannel = appChannel;
						AppInfo.deviceImei = deviceImei;
						LoginPreference loginPref = new LoginPreference(context);
						UserParcelable user = loginPref.getUser();
						uid = String.valueOf(user.uid);
						access_token = user.access_token;
					} else if (!touristLogined) {
						return;
					} else {
						AppInfo.serverId = appName;
						AppInfo.sdkChannel = sdkChannel;
						AppInfo.appChannel = appChannel;
						AppInfo.deviceImei = deviceImei;
						TouristLoginPreference loginPref = new TouristLoginPreference(context);
						TouristUserParceable touristUserParceable = loginPref.getTourist();
						uid = String.valueOf(touristUserParceable.uid);
						access_token = touristUserParceable.access_token;
					}
					// Reached only after one branch has set uid and access_token; the report uses
					// the method arguments, not the AppInfo copies.
					SdkLoader.authApi.reportEvent(context, uid, access_token, appName, sdkChannel, deviceImei, appChannel);
				} catch(ValreLiaExceptionCode e) {
					LogUtils.printExceptionStackTrace(e);
				}
			}
		}.start();
	}

	@Override
	public void setAccountListener(AccountCallBackListener listener){
		// Replaces any earlier listener; only one is kept.
		mAccountCallBack = listener;
	}

	public void queryHistoryOrders(long start_time, long end_time, int page_size, String next_page_token,
								   HistoryOrderCallbackListener listener){
		// Returns silently before initialize(). With a null token, nextPageToken is left out of
		// the bundle.
		if(getInstance() == null) return;
		Bundle bundle = new Bundle();
		bundle.putLong("startTime", start_time);
		bundle.putLong("endTime", end_time);
		bundle.putInt("pageSize", page_size);
		if(next_page_token != null)
			bundle.putString("nextPageToken", next_page_token);

		// Runs on SdkLoader.executor instead of AsyncTask's default executor.
		new QueryHistoryTask(context, listener, bundle).executeOnExecutor(SdkLoader.executor, new String[0]);
	}

	public void trackEvent(Context mContext, String eventName, Map<String, Object> eventParams){
		// Tied to appsflyerInit: with no dev key, both the AppsFlyer event and the CollectApi
		// report are skipped.
		if (TextUtils.isEmpty(AppInfo.appsFlyerDevKey)) {
			return;
		}
		try {
			// If AppsFlyer throws, the CollectApi report below is skipped as well; the Throwable
			// is only logged.
			AppsFlyerLib.getInstance().trackEvent(mContext.getApplicationContext(), eventName, eventParams);
			new CollectApi(context).trackEvent(eventName,eventParams);
		} catch (Throwable e) {
			e.printStackTrace();
			LogUtils.printThrowableStackTrace(e);

		}
	}

	public Activity getContext() {
		return context;
	}
}
