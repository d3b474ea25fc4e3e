/*
 * Records the result of one payment attempt in task.api.params and sends those params as a GET
 * whose query string is built by CollectApi.appendParams. The map belongs to task.api and is
 * changed in place, so every value put here stays in it after the request.
 */
package com.valrelia.android.api;

import android.net.Uri;

import com.valrelia.android.api.asynchttp.HttpDNSConfig;
import com.valrelia.android.api.asynchttp.HttpManager;
import com.valrelia.android.utils.LogUtils;

import org.apache.http.client.methods.HttpGet;

/**
 * Sends the pay action with order numbers, amounts and result codes.
 */
class PayRequest extends ApiRequest<Void> {

	final PayTask task;

	PayRequest(PayTask payTask) {
		this.task = payTask;
	}

	@Override
	public Void doRequest(String hostname) {
		// A trailing slash is added to the host, so the query string follows "/".
		Uri.Builder httpBuilder = Uri.parse(hostname + "/").buildUpon();
		// res, code and originCode are turned into text by concatenating them with "".
		task.api.params.put("res", task.res + "");
		// totalFee and gameMoney are Strings; concatenating them with "" turns null into the text
		// null. message and originMessage become an empty string instead.
		task.api.params.put("total_fee", task.totalFee + "");
		task.api.params.put("out_trade_no", task.outTradeNo);
		
		task.api.params.put("bs_trade_no", task.bsTradeNo);
		task.api.params.put("recharge_order_no", task.rechargeOrderNo);
		task.api.params.put("subject", task.subject);
		task.api.params.put("game_money", task.gameMoney + "");
		task.api.params.put("code", task.code + "");
		String message = task.message;
		// A null message is sent as an empty string rather than being put as null.
		if (message == null) {
			message = "";
		}
		task.api.params.put("message", message);
		task.api.params.put("origin_code", task.originCode + "");
		String originMessage = task.originMessage;
		if (originMessage == null) {
			originMessage = "";
		}
		task.api.params.put("origin_message", originMessage);
		// payType, outTradeNo, bsTradeNo, rechargeOrderNo and subject are put as given, null
		// included.
		task.api.params.put("pay_type", task.payType);
		task.api.params.put("actionname", "pay");
		LogUtils.d("params:"+task.api.params.toString());
		CollectApi.appendParams(task.api.params, httpBuilder);
		HttpGet get = HttpDNSConfig.queryCacheGet(httpBuilder.build().toString() + "&");
		get.addHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
		// The body is read and dropped. Only a thrown error tells the caller the send failed: a
		// 403, another non-2xx status or a network failure.
		HttpManager.executeForString(task.api.context, get);
		return null;
	}
}
