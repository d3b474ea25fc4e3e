package com.valrelia.android.api;

import android.net.Uri;

import com.valrelia.android.api.asynchttp.HttpDNSConfig;
import com.valrelia.android.api.asynchttp.HttpManager;

import org.apache.http.client.methods.HttpGet;

/**
 * Sends create_role with role_id and role_name. Keys such as res or code left by earlier reports
 * on the same instance are sent too.
 */
class CreateRoleRequest extends ApiRequest<Void> {

	final CreateRoleTask task;
	
	CreateRoleRequest(CreateRoleTask createRoleTask) {
		this.task = createRoleTask;
	}

	@Override
	public Void doRequest(String hostname) {
		Uri.Builder httpBuilder = Uri.parse(hostname + "/").buildUpon();
		task.api.params.put("actionname", "create_role");

		task.api.params.put("role_id", task.roleId);
		task.api.params.put("role_name", task.roleName);

		CollectApi.appendParams(task.api.params, httpBuilder);
		HttpGet get = HttpDNSConfig.queryCacheGet(httpBuilder.build().toString() + "&");
	    get.addHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
	    HttpManager.executeForString(task.api.context, get);
		return null;
	}
}
