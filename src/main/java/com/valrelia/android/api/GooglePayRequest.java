/*
 * Sends a google_pay report for a GooglePayTask built with the CollectApi constructor. It writes
 * order numbers, codes, messages and pay type into the shared params map, sends the whole map as a
 * GET query and drops the response.
 */
package com.valrelia.android.api;

import android.net.Uri;

import com.valrelia.android.api.asynchttp.HttpDNSConfig;
import com.valrelia.android.api.asynchttp.HttpManager;
import com.valrelia.android.utils.LogUtils;

import org.apache.http.client.methods.HttpGet;

class GooglePayRequest extends ApiRequest<Void> {
	
	final GooglePayTask task;

	GooglePayRequest(GooglePayTask googlePayTask) {
		this.task = googlePayTask;
	}

	@Override
	public Void doRequest(String hostname) {
		Uri.Builder httpBuilder = Uri.parse(hostname + "/").buildUpon();
		// Only rechargeOrderNo turns null into the text null. message and originMessage are put as
		// null, unlike in PayRequest.
		task.api.params.put("recharge_order_no", task.rechargeOrderNo + "");
		// googleOrderNo and payType are put as given, so a null stays a null value in the map.
		task.api.params.put("google_order_no", task.googleOrderNo);
		// Int codes become decimal text; for example, code 0 and originCode 0 go out as code=0 and
		// origin_code=0.
		task.api.params.put("code", task.code + "");
		task.api.params.put("message", task.message);
		task.api.params.put("origin_code", task.originCode + "");
		task.api.params.put("origin_message", task.originMessage);
		task.api.params.put("pay_type", task.payType);
		task.api.params.put("actionname", "google_pay");
		LogUtils.d("params:"+task.api.params.toString());
		CollectApi.appendParams(task.api.params, httpBuilder);
		HttpGet get = HttpDNSConfig.queryCacheGet(httpBuilder.build().toString() + "&");
		get.addHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
	    HttpManager.executeForString(task.api.context, get);
		return null;
	}
}
