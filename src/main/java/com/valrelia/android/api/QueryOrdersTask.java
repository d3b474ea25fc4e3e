/*
 * Carries one order query report from CollectApi.queryOrders to QueryOrdersRequest and runs it on
 * the shared executor under the gameInfoc_query_orders key. If request throws, the stack trace is
 * logged and the shared params are cached, holding the query fields only if they were already put.
 */
package com.valrelia.android.api;

import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

class QueryOrdersTask implements Runnable {

	final CollectApi api;

	final long startTime;
	final long endTime;
	final int maxResults;
	final String nextPageToken;

	final int loginType;

	final int res;
	final int code;
	
	final String message;

	/**
	 * The constructor order (times, paging, loginType, res, code, message) differs from
	 * queryOrders, which takes res, code and loginType first.
	 */
	QueryOrdersTask(CollectApi api, long startTime, long endTime, int maxResults,
			            String nextPageToken, int loginType, int res, int code, String message) {
		this.api = api;
		this.startTime = startTime;
		this.endTime = endTime;
		this.maxResults = maxResults;
		this.nextPageToken = nextPageToken;
		this.loginType = loginType;
		this.res = res;
		this.code = code;
		this.message = message;
	}

	@Override
	public void run() {
		ApiRequest<Void> request = new QueryOrdersRequest(this);
		try {
			request.request(0, CollectApi.serverConfig.getGameInfocList(),
					"gameInfoc_query_orders", 0);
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
