/*
 * Starts the SDK's payment screens and reports purchases to analytics. requestPay packs the game's
 * order fields and app configuration from AppInfo into a bundle and launches ForeignPayActivity
 * through SdkActivityHelper.startActivityForPid. It then blocks the calling thread on the per-pid
 * lock in SdkActivityHelper.waitLocks and returns the string that SdkActivityHelper.results holds
 * for that pid. The static openers return at once, and trackPurchase sends a purchase event to
 * AppsFlyer and the collect API when payment reporting is on.
 */
package com.valrelia.android.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.valrelia.android.activity.ForeignPayActivity;
import com.valrelia.android.activity.TouristActivity;
import com.valrelia.android.api.CollectApi;
import com.valrelia.android.api.HostConfig;
import com.valrelia.android.model.AppInfo;
import com.valrelia.android.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class PayHelper {

	private Activity activity;
	/**
	 * Busy flag for requestPay, true from the busy check until the call returns; a second call on
	 * this instance in that window gets "have runing".
	 */
	private boolean running = false;
	/**
	 * Reused by every requestPay call; each call writes the same keys, so each intent carries the
	 * latest request.
	 */
	private Bundle requestBundle;

    public PayHelper(Activity activity) {  
    	this.activity = activity;
    }

	public static void openForeignPay(Activity activity, Bundle bundle) {
		Intent intent = new Intent(activity, ForeignPayActivity.class);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}

	public static void trackPurchase(Context ctx, String money, String currency) {
		// Nothing is reported unless payment reporting is enabled in the host config and an
		// AppsFlyer dev key is set.
		if (HostConfig.getInstance().isPayReportEnabled() && !TextUtils.isEmpty(AppInfo.appsFlyerDevKey)) {
			// Any failure, including a money string that parseLong rejects, is logged and
			// swallowed, so neither tracker gets the event.
			try {
				// money is in cents; format it as a decimal revenue value
				long moneyLong = Long.parseLong(money);
				// Whole units, then the tens and units digits of the cents one at a time, so the
				// fraction keeps its leading zero: 1234 gives "12.34", 1205 gives "12.05" and 500
				// gives "5.00".
				String revenueStr = moneyLong / 100 + "." + moneyLong % 100 / 10 + moneyLong % 100 % 10;
				// Whole amounts drop the zero fraction: "5.00" becomes "5", while "12.50" stays as
				// is.
				if (revenueStr.endsWith(".00")) {
					revenueStr = revenueStr.substring(0, revenueStr.length() - 3);
				}

				Map<String, Object> data = new HashMap<>();
				data.put("af_revenue", revenueStr);
				data.put("af_currency", "CNY");
				// The same event name and data map go to AppsFlyer and then to the SDK's own
				// collect API.
				AppsFlyerLib.getInstance().trackEvent(FacebookSdk.getApplicationContext(), "af_purchase", data);
				new CollectApi(ctx).trackEvent("af_purchase", data);
			} catch (Throwable e) {
				LogUtils.printThrowableStackTrace(e);
			}
		}
	}

    public static void openTouristPay(Activity activity, Bundle bundle) {  
    	Intent intent = new Intent(activity, TouristActivity.class);
    	// Writes into the caller's bundle, so the caller's object also carries intent "touristpay"
    	// afterwards.
    	bundle.putString("intent", "touristpay");
    	intent.putExtras(bundle);
    	activity.startActivity(intent);
    }

    
    public String requestPay(String uid, String username, String role,
			String zone_id, int money, int game_money,
			String out_trade_no, String item_name, String item_desc,
			String orderSign, String productId, String notify_url, String extension_info) {
    	PayRequest payRequest = new PayRequest();
    	payRequest.uid = uid;
    	payRequest.username = username;
		payRequest.role = role;
		payRequest.channel_id = AppInfo.distributor;
		payRequest.game_id = AppInfo.appId;
		payRequest.game_money = game_money;
		payRequest.merchant_id = AppInfo.merchantId;
		payRequest.money = money;
		payRequest.timestemp = HostConfig.currentTimeOffset();
		payRequest.out_trade_no = out_trade_no;
		payRequest.item_name = item_name;
		payRequest.item_desc = item_desc;
		payRequest.version = AppInfo.versionName;
		payRequest.zone_id = zone_id;
		payRequest.orderSign = orderSign;
		payRequest.productId = productId;
		payRequest.notifyUrl = notify_url;
		payRequest.extension_info = extension_info;
	
		// The request object above is built before this check, so a busy call discards it.
		if (this.running) {
			return "have runing";
		} else {
			this.running = true;
		}
		
		final int pid = Binder.getCallingPid();
		Integer pidInteger = Integer.valueOf(pid);
		// One lock per calling pid; the Integer pid is itself the monitor, and an existing entry
		// is reused.
		if (!SdkActivityHelper.waitLocks.containsKey(pidInteger)) {
			SdkActivityHelper.waitLocks.put(pidInteger, pidInteger);
		}
		
    	if(this.requestBundle == null) this.requestBundle = new Bundle();
    	try {
			requestBundle.putInt("CallingPid", pid);
			requestBundle.putString("appId", AppInfo.appId);
			requestBundle.putString("merchantId", AppInfo.merchantId);
			requestBundle.putString("serverId", AppInfo.serverId);
			requestBundle.putString("key", AppInfo.deviceId);
			requestBundle.putString("channel", AppInfo.distributor);
			requestBundle.putString("appKey", AppInfo.appKey);
			requestBundle.putParcelable("request", payRequest);
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
    	
		// startActivityForPid writes CallingPid into the same bundle again before starting the
		// screen.
		SdkActivityHelper.startActivityForPid(this.activity, ForeignPayActivity.class, pid, requestBundle);

		try {
			// Blocks this thread until other code calls notify on the same Integer; wait needs its
			// monitor held, hence the synchronized block.
			synchronized (SdkActivityHelper.waitLocks.get(pidInteger)) {
				SdkActivityHelper.waitLocks.get(pidInteger).wait();
				SdkActivityHelper.waitLocks.remove(pidInteger);
			}
			// A missing result becomes "", otherwise the stored object's toString is returned.
			Object outObject = SdkActivityHelper.results.get(pidInteger);
			if (outObject != null) {
				this.running = false;
				return outObject.toString();
			} else {
				this.running = false;
				return "";
			}
		} catch (InterruptedException e) {
			LogUtils.printExceptionStackTrace(e);
		}
    	// Reached only when the wait is interrupted.
    	this.running = false;
    	return "localInterruptedException";
    }
}
