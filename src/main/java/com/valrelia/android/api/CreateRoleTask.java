/*
 * Queued by CollectApi.createRole on its one-thread executor, so its writes to the shared params
 * never interleave with other reports. CreateRoleRequest reads roleId and roleName from these
 * fields and sends them along with whatever params already holds.
 */
package com.valrelia.android.api;

import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Runs a create role report under gameInfoc_create_role. Failures cache the shared params of api.
 */
class CreateRoleTask implements Runnable {

	final CollectApi api;
	final String roleId;
	final String roleName;

    /**
     * Takes roleId before roleName, the reverse of CollectApi.createRole, which swaps them when it
     * builds this task.
     */
    CreateRoleTask(CollectApi api, String roleId, String roleName) {
		this.api = api;
		this.roleId = roleId;
		this.roleName = roleName;
	}

	@Override
	public void run() {
		ApiRequest<Void> request = new CreateRoleRequest(this);
		try {
			request.request(0, CollectApi.serverConfig.getGameInfocList(), "gameInfoc_create_role", 0);
		} catch (ValreLiaExceptionCode e) {
			LogUtils.printExceptionStackTrace(e);
			api.cacheParams(api.context, api.params);
		} catch (HttpException e) {
			LogUtils.printExceptionStackTrace(e);
			api.cacheParams(api.context, api.params);
		} catch (IOException e) {
			LogUtils.printExceptionStackTrace(e);
			api.cacheParams(api.context, api.params);
		}
	}
}
