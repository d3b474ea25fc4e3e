/*
 * Carries one price upload from CollectApi.reportGooglePayUpload to GooglePayUploadRequest and
 * runs it on the shared executor under the gameInfoc_pay key, the same key the pay and verify
 * tasks use. If request throws, the stack trace is logged and the shared params are cached.
 */
package com.valrelia.android.api;

import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

class GooglePayUploadTask implements Runnable {

	final CollectApi api;
	final String rechargeOrderNo;
	final String googlePrice;
	final String googlePriceCurrency;
	/**
	 * code is a String here, unlike the int codes of the other tasks, and is sent as given.
	 */
	final String code;
	

	GooglePayUploadTask(CollectApi api, String rechargeOrderNo, String googlePrice, String googlePriceCurrency, String code) {
		this.api = api;
		this.rechargeOrderNo = rechargeOrderNo;
		this.googlePrice = googlePrice;
		this.googlePriceCurrency = googlePriceCurrency;
		this.code = code;
	}

	@Override
	public void run() {
		ApiRequest<Void> request = new GooglePayUploadRequest(this);
		
		try {
			request.request(0, CollectApi.serverConfig.getGameInfocList(), "gameInfoc_pay", 0);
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
