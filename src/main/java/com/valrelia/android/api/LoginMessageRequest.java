/*
 * Sends a login report that includes a message. res, code, message, actionname=login and
 * login_type go into the shared params map, and the whole map goes out as a GET query whose
 * response is ignored. The message stays in the map until LoginReportRequest removes it or another
 * report overwrites it.
 */
package com.valrelia.android.api;

import android.net.Uri;

import com.valrelia.android.api.asynchttp.HttpDNSConfig;
import com.valrelia.android.api.asynchttp.HttpManager;

import org.apache.http.client.methods.HttpGet;

class LoginMessageRequest extends ApiRequest<Void> {

	final LoginMessageTask task;
	LoginMessageRequest(LoginMessageTask loginMessageTask) {
		this.task = loginMessageTask;
	}

	@Override
	public Void doRequest(String hostname) {
		Uri.Builder httpBuilder = Uri.parse(hostname + "/").buildUpon();
		task.api.params.put("res", task.res + "");
		task.api.params.put("code", task.code + "");
		task.api.params.put("message", task.message);
		task.api.params.put("actionname", "login");
		task.api.params.put("login_type", String.valueOf(task.loginType));
		CollectApi.appendParams(task.api.params, httpBuilder);
		HttpGet get = HttpDNSConfig.queryCacheGet(httpBuilder.build().toString() + "&");
		get.addHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
	    HttpManager.executeForString(task.api.context, get);
		return null;
	}
}
