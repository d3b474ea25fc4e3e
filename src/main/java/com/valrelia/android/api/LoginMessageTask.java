/*
 * Carries one login message report from CollectApi.reportLoginMessage to LoginMessageRequest and
 * runs it on the shared executor under the gameInfoc_login key. When request throws, the stack
 * trace is logged and the shared params are cached.
 */
package com.valrelia.android.api;

import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

class LoginMessageTask implements Runnable {

	final CollectApi api;
	final int res;
	final int code;
	final int loginType;
	final String message;
	/**
	 * The constructor takes message before loginType. CollectApi passes its loginMessage argument
	 * into message.
	 */
	LoginMessageTask(CollectApi api, int res, int code, String message, int loginType) {
		this.api = api;
		this.res = res;
		this.code = code;
		this.message = message;
		this.loginType = loginType;
	}
	@Override
	public void run() {
		ApiRequest<Void> request = new LoginMessageRequest(this);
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
