/*
 * Sends the config result report for a CommonConfigTask. It writes res, code and message into the
 * shared params map, picks the actionname from the config type, sends the whole map as a GET query
 * and ignores the response.
 */
package com.valrelia.android.api;

import android.net.Uri;

import com.valrelia.android.api.asynchttp.HttpDNSConfig;
import com.valrelia.android.api.asynchttp.HttpManager;

import org.apache.http.client.methods.HttpGet;

class CommonConfigRequest extends ApiRequest<Void> {

	final CommonConfigTask task;
	
	CommonConfigRequest(CommonConfigTask commonConfigTask) {
		this.task = commonConfigTask;
	}

	@Override
	public Void doRequest(String hostname) {
		Uri.Builder httpBuilder = Uri.parse(hostname + "/").buildUpon();
		task.api.params.put("res", task.res + "");
		task.api.params.put("code", task.code + "");
		// message is put as given, so a null message stays a null value, while res and code always
		// become decimal text such as 0.
		task.api.params.put("message", task.message);
		// 1 为支付配置，其余均为通用配置
		if (task.configType != 1) {
			task.api.params.put("actionname", "common_config");
		} else {
			task.api.params.put("actionname", "pay_config");
		}
		
        CollectApi.appendParams(task.api.params, httpBuilder);
        HttpGet get = HttpDNSConfig.queryCacheGet(httpBuilder.build().toString() + "&");
		get.addHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
	    HttpManager.executeForString(task.api.context, get);
		return null;
	}
}
