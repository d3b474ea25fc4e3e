/*
 * One shared, pooled HttpClient executes every request. execute() hands back only 2xx responses,
 * which the two public methods read fully into a String or byte array and then close. Non-2xx
 * responses are closed before the error is thrown, so the connection is released on every path.
 */
package com.valrelia.android.api.asynchttp;

import android.content.Context;

import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Runs HTTP requests. HTTP 403 throws HTTPFobiddenException, any other non-2xx status an
 * HttpException and a network failure an IOException; the last two are thrown without being
 * declared, so that callers' catch blocks and ApiRequest's host failover still see them.
 */
public class HttpManager {

	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int SOCKET_TIMEOUT = 20 * 1000;

	/**
	 * Static and shared by all threads. It allows up to 20 connections, 10 per host, and waits up
	 * to 10 s for a pooled connection, 10 s to connect and 20 s between received bytes.
	 */
	private static final CloseableHttpClient client = HttpClients.custom()
			.setDefaultRequestConfig(RequestConfig.custom()
					.setConnectTimeout(CONNECT_TIMEOUT)
					.setConnectionRequestTimeout(CONNECT_TIMEOUT)
					.setSocketTimeout(SOCKET_TIMEOUT)
					.build())
			.setMaxConnTotal(20)
			.setMaxConnPerRoute(10)
			.build();

	/**
	 * Returns the response body decoded as UTF-8 ("" when there is none).
	 */
	public static String executeForString(Context context, HttpUriRequest request) {
		try {
			CloseableHttpResponse response = execute(request);
			try {
				HttpEntity entity = response.getEntity();
				return entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
			} finally {
				// Closing in finally releases the connection even when reading the body throws.
				response.close();
			}
		} catch (IOException e) {
			// The IOException is rethrown unchanged although this method does not declare it.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Returns the raw response body, e.g. an image.
	 */
	public static byte[] executeForBytes(Context context, HttpUriRequest request) {
		try {
			CloseableHttpResponse response = execute(request);
			try {
				HttpEntity entity = response.getEntity();
				// A response without a body gives an empty array, not null.
				return entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
			} finally {
				response.close();
			}
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	private static CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
		LogUtils.d("HttpManager", request.getMethod() + " " + request.getURI());
		CloseableHttpResponse response = client.execute(request);
		int status = response.getStatusLine().getStatusCode();
		if (status >= 200 && status < 300) {
			return response;
		}
		response.close();
		// A runtime exception, so it is thrown directly without sneakyThrow.
		if (status == 403) {
			throw new HTTPFobiddenException("HTTP 403 " + request.getURI());
		}
		throw sneakyThrow(new HttpException("HTTP " + status + " " + request.getURI()));
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
