/*
 * Carries the res, code and login type of one login report from CollectApi.reportLogin to
 * LoginReportRequest and runs it on the shared executor under the gameInfoc_login key. When
 * request throws, the stack trace is logged and the shared params are cached, holding the login
 * fields if the request had put them.
 */
package com.valrelia.android.api;

import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

class LoginReportTask implements Runnable {

	final CollectApi api;

	final int res;
	final int code;

	final int loginType;

	LoginReportTask(CollectApi api, int res, int code, int loginType) {
		this.api = api;
		this.res = res;
		this.code = code;

		this.loginType = loginType;

	}

	@Override
	public void run() {
		ApiRequest<Void> request = new LoginReportRequest(this);

		try {
			request.request(0, CollectApi.serverConfig.getGameInfocList(),
					"gameInfoc_login", 0);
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
