/*
 * Sets the static state the api layer reads before any request is made. It then starts a
 * background thread that first resends cached reports and then sends the activation report.
 */
package com.valrelia.android.api;

import android.content.Context;

import com.valrelia.android.utils.FileUtils;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.SerializeUtils;

import java.util.LinkedList;
import java.util.Map;

/**
 * Start-up work of the api layer, run from the SDK constructor.
 */
public class SdkInitializer {

	public static void init(final Context ctx) {
		// The application context is kept, so the static field never holds the caller's Activity.
		final Context context = ctx.getApplicationContext();
		ValreLiaExceptionCode.appContext = context;
		// Local host configs first, so that every request below already uses them
		HostConfig.getInstance().loadLocalConfig(context, 0);
		HostConfig.getInstance().loadLocalConfig(context, 1);
		// Network work runs off the calling thread, so the SDK constructor does not wait for it.
		new Thread() {
			@Override
			public void run() {
				CollectApi collectApi = new CollectApi(context);
				resendCachedParams(context, collectApi);
				collectApi.reportActivate();
			}
		}.start();
	}

	/**
	 * Sends again the reports cached by CollectApi.cacheParams; those that fail again are cached
	 * again by reportParams.
	 */
	@SuppressWarnings("unchecked")
	private static void resendCachedParams(Context context, CollectApi collectApi) {
		String cacheString = FileUtils.readFile(context, "collectApi_params_cache");
		LinkedList<Map<String, String>> cached = (LinkedList<Map<String, String>>) SerializeUtils.deserialize(cacheString);
		if (cached == null || cached.isEmpty()) {
			return;
		}
		// The cache is emptied before resending. Reports that fail again are re-cached by
		// reportParams during the loop, and clearing after the loop would erase them.
		FileUtils.writeFile(context, "collectApi_params_cache", "");
		LogUtils.d("resend cached reports: " + cached.size());
		for (Map<String, String> params : cached) {
			collectApi.reportParams(context, params);
		}
	}
}
