/*
 * Opens the SDK's account and system screens for a calling process and answers login-state queries
 * as JSON strings. Each opener fills a bundle with app configuration from AppInfo, the calling pid
 * and an "intent" mode key, then starts the matching activity. exitGame, openNotice and
 * openRegister also park the calling thread on a per-pid monitor in waitLocks and return the
 * string found in results once woken; the other openers return at once. The blocking methods and
 * the JSON methods share one running flag per instance, while initInBackground, loadInBackground
 * and fetchSettings do their network work off the calling thread.
 */
package com.valrelia.android.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;

import com.valrelia.android.SdkLoader;
import com.valrelia.android.activity.ExitActivity;
import com.valrelia.android.activity.H5ResetPasswordActivity;
import com.valrelia.android.activity.Login_RegActivity;
import com.valrelia.android.activity.NoticeActivity;
import com.valrelia.android.activity.TouristActivity;
import com.valrelia.android.activity.WelcomeActivity;
import com.valrelia.android.api.CollectApi;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.model.AppInfo;
import com.valrelia.android.model.LoginPreference;
import com.valrelia.android.model.ResetPwPreference;
import com.valrelia.android.model.ResetPwSwitchModel;
import com.valrelia.android.model.TouristLoginPreference;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.utils.AgreementUtils;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.ResourceIds;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpException;
import org.json.JSONObject;

public class SdkActivityHelper {

	private Activity activity;

	// Per calling-pid locks: the caller waits on its lock until the started activity puts a result into results and notifies it.
	public final static HashMap<Integer, Integer> waitLocks = new HashMap<Integer, Integer>();
	/**
	 * Result slot per pid, read once the waiting thread wakes; keys are the same Integer pids as
	 * in waitLocks, and a null value makes the blocking call return "".
	 */
	public final static HashMap<Object, Object> results = new HashMap<Object, Object>();
	/**
	 * Busy flag shared by this instance's blocking and JSON methods: while exitGame, openNotice or
	 * openRegister is waiting, getLoginStatus, logout and getUserInfo on the same instance also
	 * return "is runing".
	 */
	private boolean running = false;
	/**
	 * Used only to report init and load failures from the background tasks.
	 */
	private CollectApi apiClient;
	/**
	 * Reused across calls and never cleared, so keys from an earlier call (username, password,
	 * isSwitchUser, reset_finish_to_login) still ride along in later intents unless overwritten.
	 * openLogin alone starts from a fresh one, so the login screen opens without another call's
	 * account or switch mode.
	 */
	private Bundle requestBundle = null;
	
    public SdkActivityHelper(Activity activity) {  
    	this.activity = activity;
    	apiClient = new CollectApi(this.activity, "");
    }
    
    /**
     * Any CallingPid already in the bundle is overwritten with pid, and a null bundle becomes an
     * empty one, so the started activity always finds the key.
     */
    public static void startActivityForPid(Context context, Class<?> cls, int pid, Bundle bundle) {
		Intent intent = new Intent(context, cls);
		if(bundle == null) bundle = new Bundle();
		bundle.putInt("CallingPid", pid);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
    
    public String getLoginStatus() {
    	if (running) {
			return "is runing";
		} else {
			running = true;
		}
    	
    	JSONObject root;
		try {
			root = new JSONObject();
			// Both checks run first; result is always 1, and logined is "true" when either an
			// account or a tourist is signed in, else "false".
			boolean resLogined = SdkLoader.utils.checkIsLogined(activity);
			boolean resTourist = SdkLoader.utils.checkIsTouristLogined(activity);
			LogUtils.d("resTourist", resTourist+"");			
			if (resLogined) {
				root.put("result", 1);
				root.put("logined", String.valueOf(resLogined));
			} else if(resTourist) {
				root.put("result", 1);
				root.put("logined", String.valueOf(resTourist));
			} else{
				root.put("result", 1);
				root.put("logined", "false");				
			}
		} catch (Exception e) {
			// A failing check is reported as not logged in rather than as an error; only if
			// building that JSON also fails does the caller get the exception message.
			try {
				root = new JSONObject();
				root.put("result", 1);
				root.put("logined", "false");
			} catch (Exception e1) {
				running = false;
				return e1.getMessage();
			}
		}
		running = false;
    	return root.toString();
    	
    }
    
    public void openLogin(int pid) {
    	requestBundle = new Bundle();
    	try {
    		requestBundle.putString("appId", AppInfo.appId);
    		requestBundle.putString("channel", AppInfo.distributor);
    		requestBundle.putString("serverId", AppInfo.serverId);
			requestBundle.putString("merchantId", AppInfo.merchantId);
			requestBundle.putString("key", AppInfo.deviceId);
			requestBundle.putString("appKey", AppInfo.appKey);
			requestBundle.putInt("CallingPid", pid);
			requestBundle.putString("intent", "login");
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		Intent intent = new Intent(activity, Login_RegActivity.class);
		intent.putExtras(requestBundle);
		activity.startActivity(intent);
    }

	public void openTouristBind(final int pid,String touristUserName,String touristPassword) {
		if(requestBundle == null) requestBundle = new Bundle();
		try {
			requestBundle.putString("appId", AppInfo.appId);
			requestBundle.putString("channel", AppInfo.distributor);
			requestBundle.putString("serverId", AppInfo.serverId);
			requestBundle.putString("merchantId", AppInfo.merchantId);
			requestBundle.putString("key", AppInfo.deviceId);
			requestBundle.putString("appKey", AppInfo.appKey);
			requestBundle.putInt("CallingPid", pid);
			requestBundle.putString("intent", "tourist_bind");
			// The tourist's credentials go under the same username and password keys that
			// openLoginWithAccount uses, told apart only by the tourist_bind mode.
			requestBundle.putString("username", touristUserName);
			requestBundle.putString("password", touristPassword);
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		Intent intent = new Intent(activity, Login_RegActivity.class);
		intent.putExtras(requestBundle);
		activity.startActivity(intent);
	}

	public void openResetPassword(final int pid, String username, String phone, boolean resetFinishToLogin) {
		if(requestBundle == null) requestBundle = new Bundle();
		try {
			// No AppInfo keys are put here; the intent carries appId and the rest only if an
			// earlier call on this helper left them in the shared bundle.
			requestBundle.putInt("CallingPid", pid);
			requestBundle.putString("username", username);
			// The phone number travels under the password key.
			requestBundle.putString("password", phone);
			requestBundle.putBoolean("reset_finish_to_login", resetFinishToLogin);
			requestBundle.putString("intent", "resetPwd");
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		Intent intent = new Intent(activity, H5ResetPasswordActivity.class);
		intent.putExtras(requestBundle);
		activity.startActivity(intent);
	}

	public void openSwitchUserLogin(int pid, final boolean isSwitchUser){
		if(requestBundle == null) requestBundle = new Bundle();
		try {
			requestBundle.putString("appId", AppInfo.appId);
			requestBundle.putString("channel", AppInfo.distributor);
			requestBundle.putString("serverId", AppInfo.serverId);
			requestBundle.putString("merchantId", AppInfo.merchantId);
			requestBundle.putString("key", AppInfo.deviceId);
			requestBundle.putString("appKey", AppInfo.appKey);
			requestBundle.putInt("CallingPid", pid);
			requestBundle.putString("intent", "login");
			requestBundle.putBoolean("isSwitchUser", isSwitchUser);
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		Intent intent = new Intent(activity, Login_RegActivity.class);
		intent.putExtras(requestBundle);
		activity.startActivity(intent);
	}

	public void showPrivacyPolicy(String type, String md5) {
		// Integer.valueOf throws NumberFormatException for a null or non-numeric type, before any
		// agreement is opened.
		int agreementType = Integer.valueOf(type);
		boolean open = AgreementUtils.openAgreement(activity, agreementType, md5);
		// When the requested agreement cannot be opened, falls back to type 1 with the fixed
		// privacy-policy URL.
		if (!open) {
			AgreementUtils.openAgreement(activity, 1, "https://www.vendor.example/sdk/privacypolicy/");
		}
	}

	public String exitGame() {
		if (running) {
			return "is runing";
		} else {
			running = true;
		}
    	// Binder.getCallingPid returns this process's own pid outside a binder call, so callers in
    	// this process share one lock entry.
    	final int pid = Binder.getCallingPid();
    	Integer pidInteger = Integer.valueOf(pid);
    	if (!waitLocks.containsKey(pidInteger)) {
			waitLocks.put(pidInteger, pidInteger);
		}
    	
    	
    	if(requestBundle == null) requestBundle = new Bundle();
    	try {
			requestBundle.putInt("CallingPid", pid);
			requestBundle.putString("intent", "gameout");
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		// ExitActivity is started in gameout mode before this thread begins to wait.
		startActivityForPid(activity, ExitActivity.class, pid, requestBundle);
		
		
		try {
			// Waits until something notifies the pid's Integer; the entry is removed after waking,
			// so the next call puts a fresh one.
			synchronized (SdkActivityHelper.waitLocks.get(pidInteger)) {  
				SdkActivityHelper.waitLocks.get(pidInteger).wait();
				SdkActivityHelper.waitLocks.remove(pidInteger);
			}
			// A null result yields ""; an InterruptedException skips this and yields
			// "localInterruptedException".
			Object outObject = results.get(pidInteger);
			if (outObject != null) {
				running = false;
				return outObject.toString();
			} else {
				running = false;
				return "";
			}
		} catch (InterruptedException e) {
			LogUtils.printExceptionStackTrace(e);
		}
		running = false;
        return "localInterruptedException";
    }
    
    public void openTourist(int pid)
    {
    	if(requestBundle == null) requestBundle = new Bundle();
    	try {
    		requestBundle.putString("appId", AppInfo.appId);
    		// The channel goes in with putSerializable here, where the other openers use
    		// putString.
    		requestBundle.putSerializable("channel", AppInfo.distributor);
    		requestBundle.putString("serverId", AppInfo.serverId);
			requestBundle.putString("merchantId", AppInfo.merchantId);
			requestBundle.putString("key", AppInfo.deviceId);
			requestBundle.putString("appKey", AppInfo.appKey);
			requestBundle.putInt("CallingPid", pid);
			requestBundle.putString("intent", "tourist");
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		Intent intent = new Intent(activity, TouristActivity.class);
		intent.putExtras(requestBundle);
		activity.startActivity(intent);
    }
    public void openLoginWithAccount(int pid, String account, String password, boolean isSwitchUser){
    	if(requestBundle == null) requestBundle = new Bundle();
    	try {
    		requestBundle.putString("appId", AppInfo.appId);
    		requestBundle.putString("channel", AppInfo.distributor);
    		requestBundle.putString("serverId", AppInfo.serverId);
			requestBundle.putString("merchantId", AppInfo.merchantId);
			requestBundle.putString("key", AppInfo.deviceId);
			requestBundle.putString("appKey", AppInfo.appKey);
			requestBundle.putInt("CallingPid", pid);
			requestBundle.putString("intent", "login");
			requestBundle.putBoolean("isSwitchUser", isSwitchUser);
    		// Prefills the login screen's account and password; isSwitchUser is written on every
    		// call, so it replaces any value left by openSwitchUserLogin.
    		requestBundle.putString("username", account);
    		requestBundle.putString("password", password);
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		Intent intent = new Intent(activity, Login_RegActivity.class);
		intent.putExtras(requestBundle);
		activity.startActivity(intent);
    }

    public void initInBackground() {
    	final SdkActivityHelper self = this;
		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				try {
					// Runs on SdkLoader.executor; failures are reported with 0 as the second
					// reportConfig argument, where loadInBackground uses 1 for the same codes.
					SdkLoader.authApi.initialize(self.activity);
				} catch (ValreLiaExceptionCode e) {
					// SDK error codes are reported with their own code and looked-up message; HTTP
					// and I/O failures share code 1000 with the exception message.
					self.apiClient.reportConfig(1, 0, e.mCode, ValreLiaExceptionCode.getErrorMessage(e.mCode));
					LogUtils.printExceptionStackTrace(e);
				} catch (HttpException e) {
					self.apiClient.reportConfig(1, 0, 1000, e.getMessage());
					LogUtils.printExceptionStackTrace(e);
				} catch (IOException e) {
					self.apiClient.reportConfig(1, 0, 1000, e.getMessage());
					LogUtils.printExceptionStackTrace(e);
				}
				return null;
			}
			
		}.executeOnExecutor(SdkLoader.executor);
    }

	public void openWelcome(int pid){
		if(requestBundle == null) requestBundle = new Bundle();
		try {
			requestBundle.putString("appId", AppInfo.appId);
			requestBundle.putString("channel", AppInfo.distributor);
			requestBundle.putString("serverId", AppInfo.serverId);
			requestBundle.putString("merchantId", AppInfo.merchantId);
			requestBundle.putString("key", AppInfo.deviceId);
			requestBundle.putString("appKey", AppInfo.appKey);
			requestBundle.putInt("CallingPid", pid);
			requestBundle.putString("intent", "welcome");
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		Intent intent = new Intent(activity, WelcomeActivity.class);
		intent.putExtras(requestBundle);
		activity.startActivity(intent);
	}

	public void loadInBackground() {
		final SdkActivityHelper self = this;
		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {

				try {
					// Same failure reporting as initInBackground, except that the trace is logged
					// first and the second reportConfig argument is 1.
					SdkLoader.authApi.load(self.activity);
				} catch (ValreLiaExceptionCode e) {
					LogUtils.printExceptionStackTrace(e);
					self.apiClient.reportConfig(1, 1, e.mCode, ValreLiaExceptionCode.getErrorMessage(e.mCode));
				} catch (HttpException e) {
					LogUtils.printExceptionStackTrace(e);
					self.apiClient.reportConfig(1, 1, 1000, e.getMessage());
				} catch (IOException e) {
					LogUtils.printExceptionStackTrace(e);
					self.apiClient.reportConfig(1, 1, 1000, e.getMessage());
				}
				return null;
			}

		}.executeOnExecutor(SdkLoader.executor);
	}


	public void fetchSettings() {
		ResetPwPreference preference = new ResetPwPreference(activity);
		ResetPwSwitchModel oldModel = preference.getSwitch();
		// Seeds a default switch with state "1" before the fetch, so a stored switch exists even
		// if the network call fails or returns too few values.
		if (oldModel == null) {
			oldModel = new ResetPwSwitchModel("1", "https://www.vendor.example/sdk/retrieve/");
			preference.saveSwitch(oldModel);
		}
		// The fetch and saves run on a new plain thread, not on SdkLoader.executor.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String[] switchArrays = SdkLoader.authApi.fetchSwitches(activity);
					// Needs at least five values: state, url, agreement type, the md5 argument for
					// showPrivacyPolicy and the clause md5; a null or shorter array changes
					// nothing.
					if (switchArrays != null && switchArrays.length >= 5) {
						ResetPwSwitchModel model = new ResetPwSwitchModel();
						model.state = switchArrays[0];
						model.url = switchArrays[1];

						// Runs on this background thread. Only ValreLiaExceptionCode is caught
						// below, so a bad type ends the thread before the switch and clause are
						// saved.
						showPrivacyPolicy(switchArrays[2], switchArrays[3]);

						ResetPwPreference preference = new ResetPwPreference(activity);
						// Only state "1" with a non-empty url replaces the stored switch; any
						// other state, such as "0", keeps what was stored before.
						if (!model.state.equals("0") && model.state.equals("1") && !TextUtils.isEmpty(model.url)) {
							preference.saveSwitch(model);
						}

						String clauseMd5 = switchArrays[4];
						// The clause update runs whether or not the switch was saved.
						AgreementUtils.updateClause(activity, clauseMd5);
                    }
                } catch (ValreLiaExceptionCode e) {
					LogUtils.printExceptionStackTrace(e);
                }

            }
        }).start();
    }

    public String openNotice() {
    	if (running) {
			return "is runing";
		} else {
			running = true;
		}
    	final int pid = Binder.getCallingPid();
    	Integer pidInteger = Integer.valueOf(pid);
    	if (!waitLocks.containsKey(pidInteger)) {
    		waitLocks.put(pidInteger, pidInteger);
		}
    	if(requestBundle == null) requestBundle = new Bundle();
    	try {
			requestBundle.putString("appId", AppInfo.appId);
			requestBundle.putString("merchantId", AppInfo.merchantId);
			requestBundle.putString("serverId", AppInfo.serverId);
			requestBundle.putString("key", AppInfo.deviceId);
			requestBundle.putString("channel", AppInfo.distributor);
			requestBundle.putString("appKey", AppInfo.appKey);

			requestBundle.putInt("CallingPid", pid);
			requestBundle.putString("intent", "notice");
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		// Same wait-and-return pattern as exitGame, with NoticeActivity in notice mode and the
		// full AppInfo set in the bundle.
		startActivityForPid(activity, NoticeActivity.class, pid, requestBundle);
		try {
			synchronized (SdkActivityHelper.waitLocks.get(pidInteger)) {  
				SdkActivityHelper.waitLocks.get(pidInteger).wait();
				SdkActivityHelper.waitLocks.remove(pidInteger);
			}
			Object outObject = results.get(pidInteger);
			if (outObject != null) {
				running = false;
				return outObject.toString();
			} else {
				running = false;
				return "";
			}
		} catch (InterruptedException e) {
			LogUtils.printExceptionStackTrace(e);
		}
		running = false;
    	 return "localInterruptedException";
    }
    
    public String logout()
    {
    	if (running) {
			return "is runing";
		} else {
			running = true;
		}
    	JSONObject root;
    	try {
			// Both the account and the tourist session are cleared, and loginInfo is emptied only
			// if both calls succeed.
			SdkLoader.utils.loginoutUser(activity);
			SdkLoader.utils.loginoutTourist(activity);
			root = new JSONObject();
	    	// Success puts result as the string "1", failure as the number -1 with error_code
	    	// 3003, so readers see different JSON types for the two cases.
	    	root.put("result", "1");
	    	root.put("tips", activity.getResources().getString(ResourceIds.StringIds.logoutSuccess));
	    	AppInfo.loginInfo="";
	    	LogUtils.e("tag", "logout=" + AppInfo.loginInfo);
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
			try {
				root = new JSONObject();
		    	root.put("result", -1);
		    	root.put("error_msg", activity.getResources().getString(ResourceIds.StringIds.logoutFailed));
		    	root.put("error_code", 3003);
			} catch (Exception e1) {
				running = false;
				return e1.getMessage();
			}
		}
		running = false;
        return root.toString();
    }
    
    public String openRegister() {
    	if (running) {
			return "is runing";
		} else {
			running = true;
		}
    	final int pid = Binder.getCallingPid();
    	Integer pidInteger = Integer.valueOf(pid);
    	if (!waitLocks.containsKey(pidInteger)) {
    		waitLocks.put(pidInteger, pidInteger);
		}
    	if(requestBundle == null) requestBundle = new Bundle();
    	try {
			requestBundle.putString("appId", AppInfo.appId);
			requestBundle.putString("merchantId", AppInfo.merchantId);
			requestBundle.putString("serverId", AppInfo.serverId);
			requestBundle.putString("key", AppInfo.deviceId);
			requestBundle.putString("channel", AppInfo.distributor);
			requestBundle.putString("appKey", AppInfo.appKey);
			requestBundle.putInt("CallingPid", pid);
			requestBundle.putString("intent","register");
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		// Same blocking pattern as exitGame; Login_RegActivity opens in register mode.
		startActivityForPid(activity, Login_RegActivity.class, pid, requestBundle);
		try {
			synchronized (SdkActivityHelper.waitLocks.get(pidInteger)) {
				SdkActivityHelper.waitLocks.get(pidInteger).wait();
				SdkActivityHelper.waitLocks.remove(pidInteger);
			}
			Object outObject = results.get(pidInteger);
			if (outObject != null) {
				running = false;
				return outObject.toString();
			} else {
				running = false;
				return "";
			}
		} catch (InterruptedException e) {
			LogUtils.printExceptionStackTrace(e);
		}
		running = false;
    	return "localInterruptedException";
    }
    
    public String getUserInfo() {

    	if (running) {
			return "is runing";
		} else {
			running = true;
		}

		JSONObject root;
		TouristLoginPreference touristLoginPreference = new TouristLoginPreference(activity);
		try {

			TouristUserParceable loginTouristUser = touristLoginPreference.getTourist();
			// The tourist check comes first: when a tourist and an account are both signed in, the
			// tourist's data is returned, with its nickname as username.
			boolean isTourist = SdkLoader.utils.checkIsTouristLogined(loginTouristUser);
			boolean isLogin = SdkLoader.utils.checkIsLogined(activity);
			if(isTourist){
				root = new JSONObject();
				root.put("result", "1");
				root.put("uid", loginTouristUser.uid);
				root.put("username", loginTouristUser.nickname);
				root.put("access_token", loginTouristUser.access_token);
				root.put("avatar", loginTouristUser.avatar);
				root.put("s_avatar", loginTouristUser.s_avatar);
				root.put("expire_times", loginTouristUser.expire_in);
				root.put("refresh_token", loginTouristUser.refresh_token);
				root.put("last_login_time", loginTouristUser.last_login_time);
			} else if(!isLogin){
				root = new JSONObject();
				root.put("result", -1);
				root.put("error_msg", activity.getResources().getString(ResourceIds.StringIds.notLoggedIn));
				root.put("error_code", 3002);
			} else{
				LoginPreference loginPreference = new LoginPreference(activity);
				// Any exception here, such as a null user from LoginPreference, falls through to
				// the same not-logged-in answer.
				UserParcelable loginUser = loginPreference.getUser();
				root = new JSONObject();
				root.put("result", "1");
				root.put("uid", loginUser.uid);
				root.put("username", loginUser.username);
				root.put("access_token", loginUser.access_token);
				root.put("avatar", loginUser.avatar);
				root.put("s_avatar", loginUser.s_avatar);
				root.put("expire_times", loginUser.expire_in);
				root.put("refresh_token", loginUser.refresh_token);
				root.put("last_login_time", loginUser.last_login_time);
			}
		} catch (Exception e) {
			try {
				root = new JSONObject();
				root.put("result", -1);
				root.put("error_msg", activity.getResources().getString(ResourceIds.StringIds.notLoggedIn));
				root.put("error_code", 3002);
			} catch (Exception e1) {
				running = false;
				return e1.getMessage();
			}
		}
		running = false;
		return root.toString();
		
	}
}
