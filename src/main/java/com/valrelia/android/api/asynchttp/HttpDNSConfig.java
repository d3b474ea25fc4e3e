/*
 * Static factories that turn a URL, and for POST a param map, into Apache HttpClient request
 * objects executed by HttpManager.
 */
package com.valrelia.android.api.asynchttp;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the requests for a URL. No HTTP DNS cache is kept (HostConfig ignores config_dns), so the
 * host of the URL is resolved the ordinary way.
 */
public class HttpDNSConfig {

	/**
	 * The URL is used as given; any query string must already be encoded by the caller.
	 */
	public static HttpGet queryCacheGet(String url) {
		return new HttpGet(url);
	}

	/**
	 * POST with the params as a UTF-8 form body.
	 */
	public static HttpPost queryCachePost(String url, Map<String, String> params) {
		HttpPost post = new HttpPost(url);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// One form field per map entry, in the map's iteration order.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		post.setEntity(new UrlEncodedFormEntity(pairs, Consts.UTF_8));
		return post;
	}
}
