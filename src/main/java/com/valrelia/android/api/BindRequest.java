/*
 * Sends one bind report for a BindTask. It writes the bind fields into the CollectApi's shared
 * params map, encodes the whole map as the query of the host root and issues a GET whose response
 * body is dropped.
 */
package com.valrelia.android.api;

import android.net.Uri;

import com.valrelia.android.api.asynchttp.HttpDNSConfig;
import com.valrelia.android.api.asynchttp.HttpManager;

import org.apache.http.client.methods.HttpGet;

class BindRequest extends ApiRequest<Void> {

	final BindTask task;
	BindRequest(BindTask bindTask) {
		this.task = bindTask;
	}

	@Override
	public Void doRequest(String hostname) {
		Uri.Builder httpBuilder = Uri.parse(hostname + "/").buildUpon();
		task.api.params.put("res", task.res + "");
		task.api.params.put("code", task.code + "");
		task.api.params.put("actionname", "bind");
		task.api.params.put("bind_type", String.valueOf(task.bindType));
		task.api.params.put("account", task.account);
		CollectApi.appendParams(task.api.params, httpBuilder);
		// The URL gets a trailing '&', e.g. host/?res=0&code=1&. All keys written above stay in
		// the shared map, so later reports from the same instance send them too.
		HttpGet get = HttpDNSConfig.queryCacheGet(httpBuilder.build().toString() + "&");
	    get.addHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
	    HttpManager.executeForString(task.api.context, get);
		return null;
	}
}
