/*
 * Carries one config result report from CollectApi.reportConfig to CommonConfigRequest and runs it
 * on the shared executor under the gameInfoc_login key. When ApiRequest.request throws any of its
 * three exceptions, the stack trace is logged and the shared params are cached.
 */
package com.valrelia.android.api;

import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

class CommonConfigTask implements Runnable {

	final CollectApi api;
	final int res;
	final int code;
	final String message;
	final int configType;
	
	CommonConfigTask(CollectApi api, int res, int code, String message, int type) {
		this.api = api;
		this.res = res;
		this.code = code;
		this.message = message;
		// type is stored as configType, which CommonConfigRequest compares with 1.
		this.configType = type;
	}
	@Override
	public void run() {
		ApiRequest<Void> request = new CommonConfigRequest(this);
		try {
			request.request(0, CollectApi.serverConfig.getGameInfocList(), "gameInfoc_login", 0);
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
