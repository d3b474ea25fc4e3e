/*
 * Sends an error_log report. It puts the error text and actionname into the shared params map,
 * appends the whole map as query parameters and issues a GET whose response is ignored. error_log
 * stays in the map, so later reports from the same instance carry it too.
 */
package com.valrelia.android.api;

import android.net.Uri;

import com.valrelia.android.api.asynchttp.HttpDNSConfig;
import com.valrelia.android.api.asynchttp.HttpManager;

import org.apache.http.client.methods.HttpGet;

class ErrorLogRequest extends ApiRequest<Void> {
	
	final ErrorLogTask task;
	
	ErrorLogRequest(ErrorLogTask task) {
		this.task = task;
	}

	@Override
	public Void doRequest(String hostname) {
		Uri.Builder httpBuilder = Uri.parse(hostname + "/").buildUpon();
		task.api.params.put("error_log", task.errorLog);
		task.api.params.put("actionname", "error_log");
		CollectApi.appendParams(task.api.params, httpBuilder);
		HttpGet get = HttpDNSConfig.queryCacheGet(httpBuilder.build().toString() + "&");
		get.addHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
	    HttpManager.executeForString(task.api.context, get);
		return null;
	}

}
