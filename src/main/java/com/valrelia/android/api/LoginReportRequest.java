package com.valrelia.android.api;

import android.net.Uri;

import com.valrelia.android.api.asynchttp.HttpDNSConfig;
import com.valrelia.android.api.asynchttp.HttpManager;

import org.apache.http.client.methods.HttpGet;

/**
 * Sends the login action through the task's CollectApi, writing into its shared params.
 */
class LoginReportRequest extends ApiRequest<Void> {

	final LoginReportTask task;

	LoginReportRequest(LoginReportTask loginReportTask) {
		this.task = loginReportTask;
	}

	@Override
	public Void doRequest(String hostname) {
		Uri.Builder httpBuilder = Uri.parse(hostname + "/")
				.buildUpon();
		// res, code, actionname and login_type stay in the shared map, so later reports from the
		// same instance still carry them. A message left by a login message report is dropped, or
		// this report would go out as one.
		task.api.params.remove("message");
		task.api.params.put("res", task.res + "");
		task.api.params.put("code", task.code + "");
		task.api.params.put("actionname", "login");

		task.api.params.put("login_type",
				String.valueOf(task.loginType));

		CollectApi.appendParams(task.api.params, httpBuilder);
		HttpGet get = HttpDNSConfig.queryCacheGet(httpBuilder.build().toString() + "&");
		get.addHeader("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF-8");
		HttpManager.executeForString(task.api.context, get);
		return null;
	}
}
