/*
 * Sends a google_pay_upload report carrying order number, price, currency and code. It writes them
 * into the shared params map, sends the whole map as a GET query and ignores the response.
 */
package com.valrelia.android.api;

import android.net.Uri;

import com.valrelia.android.api.asynchttp.HttpDNSConfig;
import com.valrelia.android.api.asynchttp.HttpManager;
import com.valrelia.android.utils.LogUtils;

import org.apache.http.client.methods.HttpGet;

class GooglePayUploadRequest extends ApiRequest<Void> {
	
	final GooglePayUploadTask task;
	
	GooglePayUploadRequest(GooglePayUploadTask googlePayUploadTask) {
		this.task = googlePayUploadTask;
		
	}

	@Override
	public Void doRequest(String hostname) {
		Uri.Builder httpBuilder = Uri.parse(hostname + "/").buildUpon();
		// + "" turns a null order number or code into the text null. googlePrice and
		// googlePriceCurrency are put as given, so a null stays a null value.
		task.api.params.put("recharge_order_no", task.rechargeOrderNo + "");
		task.api.params.put("google_price", task.googlePrice);
		task.api.params.put("google_price_currency", task.googlePriceCurrency);
		task.api.params.put("code", task.code + "");
		task.api.params.put("actionname", "google_pay_upload");
		LogUtils.d("params:"+task.api.params.toString());
		CollectApi.appendParams(task.api.params, httpBuilder);
		HttpGet get = HttpDNSConfig.queryCacheGet(httpBuilder.build().toString() + "&");
		get.addHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
	    HttpManager.executeForString(task.api.context, get);
		return null;
	}
}
