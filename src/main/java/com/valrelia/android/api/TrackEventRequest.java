/*
 * Sends a track_event report. It puts the event type, the text of the event params and actionname
 * into the shared params map, sends the whole map as a GET query and ignores the response.
 * event_type and event_params stay in the map for later reports.
 */
package com.valrelia.android.api;

import android.net.Uri;

import com.valrelia.android.api.asynchttp.HttpDNSConfig;
import com.valrelia.android.api.asynchttp.HttpManager;
import com.valrelia.android.utils.LogUtils;

import org.apache.http.client.methods.HttpGet;

class TrackEventRequest extends ApiRequest<Void> {
	
	final TrackEventTask task;
	
	TrackEventRequest(TrackEventTask task) {
		this.task = task;
	}

	@Override
	public Void doRequest(String hostname) {
		Uri.Builder httpBuilder = Uri.parse(hostname + "/").buildUpon();
		task.api.params.put("event_type", task.eventType);
		// eventParams must be non-null because toString() is called on it. The map's own text form
		// is sent, not JSON.
		task.api.params.put("event_params", task.eventParams.toString());
		task.api.params.put("actionname", "track_event");
		
		LogUtils.d("params:"+task.api.params.toString());
		CollectApi.appendParams(task.api.params, httpBuilder);
		HttpGet get = HttpDNSConfig.queryCacheGet(httpBuilder.build().toString() + "&");
		get.addHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
	    HttpManager.executeForString(task.api.context, get);
		return null;
	}
}
