package com.valrelia.android;

import android.app.Activity;

import com.valrelia.android.api.AuthClient;
import com.valrelia.android.api.ValreLiaApi;
import com.valrelia.android.dynamic.IConstant;
import com.valrelia.android.dynamic.IUtils;
import com.valrelia.android.helper.SdkRequestManager;
import com.valrelia.android.helper.SessionManager;
import com.valrelia.android.utils.AgreementUtils;
import com.valrelia.android.utils.LogUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SdkLoader {

	public static SessionManager dynamicHelper;
	public static SdkRequestManager sdkHelper;
	public static ExecutorService executor;
	public static ValreLiaApi authApi;	
	public static IUtils utils;
	public static IConstant constants;
	
	public static void loadDynamicSdk(Activity activity){
		
		constants = new DefaultConstant();
		utils = new AgreementUtils();
		authApi= new AuthClient();

		dynamicHelper = SessionManager.getInstance().init(activity);
		sdkHelper = SdkRequestManager.getInstance().setContext(activity);
		executor = Executors.newFixedThreadPool(5);

		String jar_dir = activity.getFilesDir().getAbsolutePath() + "/jars/" + activity.getPackageName();
		String jar_path = jar_dir + "/DExt.jar";
		try {
			File file = new File(jar_path);
			InputStream is = activity.getResources().getAssets().open("DExt.jar");
			if (file.exists()) {
				file.delete(); // always replace jar file
			}
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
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
			LogUtils.d("load dynamic fail, jar file not exist or other io exception");
			return;
		}
		
		String cacheDir = activity.getCacheDir().getAbsolutePath() + "/sdkCache";
		File file = new File(cacheDir);
		if(file.exists()){
			file.delete();
		}
		file.mkdirs();

		DexClassLoader classLoader = new DexClassLoader(jar_path, cacheDir, null, activity.getClassLoader());
		try {
			Class<?> cls = classLoader.loadClass("com.valrelia.android.DConstant");
			constants = (IConstant) cls.newInstance();
			Class<?> cls_api = classLoader.loadClass("com.valrelia.android.utils.DUtils");
			utils = (IUtils)cls_api.newInstance();
			Class<?> auth = classLoader.loadClass("com.valrelia.android.api.DBSGameSdkAuthApi");
			authApi = (ValreLiaApi)auth.newInstance();
		} catch (ClassNotFoundException e) {
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		}
	}
}
