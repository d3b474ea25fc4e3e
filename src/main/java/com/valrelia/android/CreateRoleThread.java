/*
 * Sends the create-role report on its own thread, so the caller never waits on the network. The id
 * and name are fixed at construction and passed to createRole name first. Any result or failure
 * stays on this thread.
 */
package com.valrelia.android;

import com.valrelia.android.api.CollectApi;
import com.valrelia.android.utils.LogUtils;

/**
 * Sends the create_role report (role id and name) off the caller's thread. No callback.
 */
class CreateRoleThread extends Thread {
	final ValreLia sdk;
	final String gameRoleId;
	final String gameRoleName;

	CreateRoleThread(ValreLia sdk, String gameRoleId, String gameRoleName) {
		this.sdk = sdk;
		this.gameRoleId = gameRoleId;
		this.gameRoleName = gameRoleName;
	}

	public void run() {
		LogUtils.d("create role " + gameRoleId + " " + gameRoleName);
		new CollectApi(sdk.context).createRole(gameRoleName, gameRoleId);
	}
}
