/*
 * Sets up the shared SDK services and tries to swap three of them for classes from a bundled jar.
 * loadDynamicSdk first installs built-in defaults, then copies the DExt.jar asset into app storage
 * and loads replacements through a DexClassLoader; the rest of the SDK reaches these through the
 * public static fields. ApiClient is a thin static front over whichever authApi ended up
 * installed.
 */
package com.valrelia.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.valrelia.android.api.AuthClient;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.api.ValreLiaApi;
import com.valrelia.android.dynamic.IConstant;
import com.valrelia.android.dynamic.IUtils;
import com.valrelia.android.helper.SdkRequestManager;
import com.valrelia.android.helper.SessionManager;
import com.valrelia.android.model.Notice;
import com.valrelia.android.utils.AgreementUtils;
import com.valrelia.android.utils.FileUtils;
import com.valrelia.android.utils.LogUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SdkLoader {

	/**
	 * Shared by all activities; these stay null until loadDynamicSdk runs, so it must be called
	 * before any screen uses them.
	 */
	public static SessionManager sessionManager;
	public static SdkRequestManager sdkHelper;
	public static ExecutorService executor;
	public static ValreLiaApi authApi;	
	public static IUtils utils;
	public static IConstant constants;
	
	public static void loadDynamicSdk(Activity activity){
		
		// Defaults go in before any file work so the fields are usable even when the jar copy or
		// class loading below fails.
		constants = new DefaultConstant();
		utils = new AgreementUtils();
		authApi= new AuthClient();

		sessionManager = SessionManager.getInstance().init(activity);
		sdkHelper = SdkRequestManager.getInstance().setContext(activity);
		// Five threads run the AsyncTasks that BaseActivity starts with executeOnExecutor.
		executor = Executors.newFixedThreadPool(5);

		String jar_dir = activity.getFilesDir().getAbsolutePath() + "/jars/" + activity.getPackageName();
		String jar_path = jar_dir + "/DExt.jar";
		InputStream is = null;
		try {
			File file = new File(jar_path);
			is = activity.getResources().getAssets().open("DExt.jar");
			if (file.exists()) {
				file.delete(); // always replace jar file
			}
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			// Right after the delete the file is new, so the asset is copied in 1024-byte chunks;
			// if createNewFile returns false nothing is copied.
			if (file.createNewFile()) {
				byte[] buffer = new byte[1024];
				int length = 0;
				FileOutputStream fos = new FileOutputStream(file);
				while ((length = is.read(buffer)) != -1) {
					fos.write(buffer, 0, length);
				}
				fos.close();

			}

		} catch (IOException e) {
			// Returning here keeps the defaults set above.
			LogUtils.d("load dynamic fail, jar file not exist or other io exception");
			return;
		} finally {
			FileUtils.closeQuietly(is);
		}
		
		// The class loader writes its optimized output into this directory, which is deleted and
		// recreated on each call.
		String cacheDir = activity.getCacheDir().getAbsolutePath() + "/sdkCache";
		File file = new File(cacheDir);
		if(file.exists()){
			file.delete();
		}
		file.mkdirs();

		// The activity's class loader is the parent, so the loaded classes share the interface
		// types used in the casts below.
		DexClassLoader classLoader = new DexClassLoader(jar_path, cacheDir, null, activity.getClassLoader());
		try {
			// Replacements happen one at a time: if the utils class is missing, constants already
			// holds the jar's class while utils and authApi keep their defaults.
			Class<?> constantsClass = classLoader.loadClass("com.valrelia.android.DConstant");
			constants = (IConstant) constantsClass.newInstance();
			Class<?> utilsClass = classLoader.loadClass("com.valrelia.android.utils.DUtils");
			utils = (IUtils)utilsClass.newInstance();
			Class<?> authApiClass = classLoader.loadClass("com.valrelia.android.api.DBSGameSdkAuthApi");
			authApi = (ValreLiaApi)authApiClass.newInstance();
		} catch (ClassNotFoundException e) {
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		}
	}

	/**
	 * Static shortcuts to authApi for the activities.
	 */
	public static class ApiClient {

		/** Asks for the registration SMS code of phone. */
		public static void register(Context context, String phone, String countryId, String captcha, String code) {
			// Uses the same sendSmsCode call as requestVerifyCode, but with the captcha third, an
			// empty fifth argument and code last.
			authApi.sendSmsCode(context, phone, countryId, captcha, "", code);
		}

		/** Creates the order; returns {order_no, recharge_order_no}. */
		public static String[] requestOrder(Context context, String uid, String localUid, String accessToken,
				String username, String role, String appId, String serverId, String channel, String merchantId,
				String money, String gameMoney, String outTradeNo, String itemName, String itemDesc,
				String orderSign, String productId, String notifyUrl, String extensionInfo, String payType) {
			return authApi.fetchPayConfig(context, uid, localUid, accessToken, username, role, appId, serverId,
					channel, merchantId, money, gameMoney, outTradeNo, itemName, itemDesc, orderSign, productId,
					notifyUrl, extensionInfo, payType);
		}

		public static void requestVerifyCode(Context context, String account, String areaCode, String type,
				String extra) {
			// Sends an empty captcha; type and extra fill the last two slots.
			authApi.sendSmsCode(context, account, areaCode, "", type, extra);
		}

		/**
		 * Exceptions from loadCaptcha reach the caller unchanged.
		 */
		public static Bitmap loadImage(Context context, String url) throws ValreLiaExceptionCode {
			return authApi.loadCaptcha(context, url);
		}

		public static Notice getNotice(Context context) {
			return authApi.fetchNotice(context);
		}
	}
}
