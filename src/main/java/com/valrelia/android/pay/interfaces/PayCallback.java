/*
 * The single callback through which every payment provider reports its result.
 */
package com.valrelia.android.pay.interfaces;

import java.util.List;

/**
 * Outcome of one payment. status: 0 success, 1 user cancel, 2 failure, 3 billing not supported,
 * 4 item already owned, 5 JSON error, 6 exception or delivery failed, 7 store launch failed.
 * payType is the provider name ("google").
 */
public interface PayCallback {
	/**
	 * In the shown providers the SDK code is 1000 plus status: 1000 for 0, 1003 for 3 and 1006 for
	 * 6. statusCodeNet is -9999 when no server code was obtained.
	 */
	void onCallBack(List<String> payResult, int status, int statusCodeSDK, String statusCodeSDKMsg, int statusCodeNet, String statusCodeNetMsg, String payType);
}
