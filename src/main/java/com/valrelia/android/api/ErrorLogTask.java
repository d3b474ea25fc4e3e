/*
 * Runs one ErrorLogRequest on the shared executor. Any of the three request exceptions caches the
 * shared params without logging a stack trace, unlike the other tasks.
 */
package com.valrelia.android.api;

import java.io.IOException;

import org.apache.http.HttpException;

class ErrorLogTask implements Runnable {
    
	final CollectApi api;
	final String errorLog;
	
	ErrorLogTask(CollectApi api, String errorLog) {
		this.api = api;
		this.errorLog = errorLog;
	}
	
	@Override
	public void run() {
		ApiRequest<Void> request = new ErrorLogRequest(this);
		
		try {
			request.request(0, CollectApi.serverConfig.getGameInfocList(), "gameInfoc_errorLog", 0);
		} catch (ValreLiaExceptionCode | HttpException | IOException e) {
			api.cacheParams(api.context, api.params);
		}
	}

}
