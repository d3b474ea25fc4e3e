/*
 * Base for one server call that fails over across a list of hosts. request copies the list under
 * HostConfig's lock, calls execute for each host, and on the first success moves that host to the
 * front of its tag's list, so later calls start there.
 */
package com.valrelia.android.api;

import com.valrelia.android.model.AppInfo;
import com.valrelia.android.utils.LogUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;

import org.apache.http.HttpException;

/**
 * One server call that can be sent to any host of a list. Subclasses override doRequest (or
 * execute, when they need more than one step); request(...) tries the hosts in turn.
 */
abstract class ApiRequest<T> {

	/**
	 * Sends the call to one host.
	 */
	public T doRequest(String host) throws ValreLiaExceptionCode, HttpException, IOException {
		// This is unchecked, so request does not catch it: a subclass that overrides neither
		// method fails on the first host without trying the others.
		throw new UnsupportedOperationException("doRequest is not implemented");
	}

	public T execute(String host) throws ValreLiaExceptionCode, HttpException, IOException {
		return doRequest(host);
	}

	/**
	 * Adds the parameters every call carries.
	 */
	protected void addCommonParams(Map<String, String> params) {
		params.put("timestamp", String.valueOf(HostConfig.currentTimeOffset()));
		params.put("sdk_ver", AppInfo.sdkVersion);
		params.put("udid", AppInfo.udid);
		params.put("platform_type", AppInfo.platformType);
		params.put("version", AppInfo.versionName);
	}

	/**
	 * Tries hosts from index on, in order. The host that answers moves to the front of the tagged
	 * host list. A network failure (IOException, HttpException) goes on to the next host; a server
	 * answer (ValreLiaExceptionCode) is rethrown at once. When every host failed, the whole list is
	 * tried again retry more times, then the last failure is thrown.
	 */
	public T request(int index, LinkedList<String> hosts, String tag, int retry)
			throws ValreLiaExceptionCode, HttpException, IOException {
		HostConfig config = HostConfig.getInstance();
		LinkedList<String> copy;
		// HostConfig reorders its lists under its lock
		synchronized (config.lock) {
			// Iterating a copy keeps the loop stable while the shared list is being reordered.
			copy = new LinkedList<String>(hosts);
		}
		HttpException httpError = null;
		IOException ioError = null;
		for (int i = index; i < copy.size(); i++) {
			String host = copy.get(i);
			try {
				T result = execute(host);
				// A ValreLiaExceptionCode from execute skips both catches, so the host is not
				// moved and no other host is tried.
				config.moveHostToFront(host, tag);
				return result;
			} catch (HttpException e) {
				LogUtils.e("ApiRequest", tag + " failed on " + host + ": " + e.getMessage());
				// Clearing the other kind keeps only the failure of the last host tried.
				httpError = e;
				ioError = null;
			} catch (IOException e) {
				LogUtils.e("ApiRequest", tag + " failed on " + host + ": " + e.getMessage());
				ioError = e;
				httpError = null;
			}
		}
		if (retry > 0) {
			// A retry pass copies the list again and starts at 0, not at index. With hosts [A, B],
			// retry 1 and every send failing, the order is A, B, A, B, and B's exception is
			// thrown.
			return request(0, hosts, tag, retry - 1);
		}
		if (ioError != null) {
			throw ioError;
		}
		if (httpError != null) {
			throw httpError;
		}
		// Reached when there was nothing to try, such as an empty list or an index past its end.
		throw new IOException("no host to send " + tag + " to");
	}
}
