/*
 * Sends a query_orders report for a QueryOrdersTask. It writes the time range, paging values,
 * login type, res, code and message into the shared params map, sends the whole map as a GET query
 * and drops the response, so no orders are parsed. The paging keys stay in the map for later
 * reports.
 */
package com.valrelia.android.api;

import android.net.Uri;

import com.valrelia.android.api.asynchttp.HttpDNSConfig;
import com.valrelia.android.api.asynchttp.HttpManager;
import com.valrelia.android.utils.LogUtils;

import org.apache.http.client.methods.HttpGet;

class QueryOrdersRequest extends ApiRequest<Void> {
	final QueryOrdersTask task;

	QueryOrdersRequest(QueryOrdersTask queryOrdersTask) {
	   this.task = queryOrdersTask;
	}

	@Override
	public Void doRequest(String hostname) {
		Uri.Builder httpBuilder = Uri.parse(hostname + "/")
				.buildUpon();
		// longs and ints become decimal text; for example, a startTime of 1000 gives
		// start_time=1000. nextPageToken and message are put as given, so a null stays a null
		// value.
		task.api.params.put("start_time", task.startTime + "");
		task.api.params.put("end_time", task.endTime + "");
		task.api.params.put("max_results", task.maxResults + "");
		task.api.params.put("next_page_token", task.nextPageToken);
		task.api.params.put("login_type", String.valueOf(task.loginType));
		task.api.params.put("res", String.valueOf(task.res));
		task.api.params.put("code", String.valueOf(task.code));
		task.api.params.put("message", task.message);
		task.api.params.put("actionname", "query_orders");
		LogUtils.d("params:" + task.api.params.toString());
		CollectApi.appendParams(task.api.params, httpBuilder);
		HttpGet get = HttpDNSConfig.queryCacheGet(httpBuilder.build().toString() + "&");
		get.addHeader("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF-8");
		HttpManager.executeForString(task.api.context, get);
		return null;
	}
}
