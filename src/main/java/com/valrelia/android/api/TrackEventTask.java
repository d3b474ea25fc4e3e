/*
 * Carries one custom event from CollectApi.trackEvent to TrackEventRequest and runs it on the
 * shared executor under the gameInfoc_track_event key. If request throws, the stack trace is
 * logged and the shared params are cached.
 */
package com.valrelia.android.api;

import com.valrelia.android.utils.LogUtils;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpException;

class TrackEventTask implements Runnable {
    
	final CollectApi api;
	final String eventType; 
	/**
	 * A raw Map, so keys and values of any type reach the request without a type check.
	 */
	final Map eventParams;
	
	TrackEventTask(CollectApi api, String eventType, Map eventParams) {
		this.api = api;
		this.eventType = eventType;
		this.eventParams = eventParams;
	}

	
	@Override
	public void run() {
		ApiRequest<Void> request = new TrackEventRequest(this);
		
		try {
			request.request(0, CollectApi.serverConfig.getGameInfocList(), "gameInfoc_track_event", 0);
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
