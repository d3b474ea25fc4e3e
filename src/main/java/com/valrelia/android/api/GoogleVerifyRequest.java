/*
 * Sends a google_verify report for a GoogleVerifyTask. It writes the order numbers, purchase time
 * and state, codes, messages and pay type into the shared params map, sends the whole map as a GET
 * query and ignores the response. The fields stay in the map for later reports.
 */
package com.valrelia.android.api;

import android.net.Uri;

import com.valrelia.android.api.asynchttp.HttpDNSConfig;
import com.valrelia.android.api.asynchttp.HttpManager;
import com.valrelia.android.utils.LogUtils;

import org.apache.http.client.methods.HttpGet;

class GoogleVerifyRequest extends ApiRequest<Void> {
	
	final GoogleVerifyTask task;
	
	GoogleVerifyRequest(GoogleVerifyTask googleVerifyTask) {
		this.task = googleVerifyTask;
	}

	@Override
	public Void doRequest(String hostname) {
		Uri.Builder httpBuilder = Uri.parse(hostname + "/").buildUpon();
		task.api.params.put("recharge_order_no", task.rechargeOrderNo + "");
		task.api.params.put("google_order_no", task.googleOrderNo);
		task.api.params.put("google_purchase_time", task.googlePurchaseTime);
		// The purchase state int becomes decimal text, e.g. 0 gives google_purchase_state=0.
		// googlePurchaseTime is already a String and goes out as given.
		task.api.params.put("google_purchase_state", task.googlePurchaseState + "");
		task.api.params.put("code", task.code + "");
		// message and originMessage are put as given, so a null stays a null value, while
		// rechargeOrderNo + "" turns a null into the text null.
		task.api.params.put("message", task.message);
		task.api.params.put("origin_code", task.originCode + "");
		task.api.params.put("origin_message", task.originMessage);
		task.api.params.put("pay_type", task.payType);
		task.api.params.put("actionname", "google_verify");
		LogUtils.d("params:"+task.api.params.toString());
		CollectApi.appendParams(task.api.params, httpBuilder);
		HttpGet get = HttpDNSConfig.queryCacheGet(httpBuilder.build().toString() + "&");
		get.addHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
	    HttpManager.executeForString(task.api.context, get);
		return null;
	}
}
