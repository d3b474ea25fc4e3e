/*
 * Carries the arguments of one bind report from CollectApi.reportBind to BindRequest and runs it
 * on the shared single-thread executor under the gameInfoc_login key. If ApiRequest.request throws
 * any of its three exceptions, the stack trace is logged and the shared params are cached. At that
 * point the map holds whatever fields the request had already put.
 */
package com.valrelia.android.api;

import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

class BindTask implements Runnable {

	final CollectApi api;
	final int res;
	final int code;
	
	final int bindType;
	final String account;
	BindTask(CollectApi api, int res, int code, int bindType, String account) {
		this.api = api;
		this.res = res;
		this.code = code;
		
		this.bindType = bindType;
		this.account = account;
	}
	@Override
	public void run() {
		ApiRequest<Void> request = new BindRequest(this);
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
