/*
 * Carries the arguments of one purchase verification report from CollectApi.reportGooglePayVerify
 * to GoogleVerifyRequest and runs it on the shared single-thread executor. The final fields let
 * the request read them later on the worker thread.
 */
package com.valrelia.android.api;

import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

class GoogleVerifyTask implements Runnable {

	final CollectApi api;
	
	final String rechargeOrderNo;
	final String  googleOrderNo;
	final String  googlePurchaseTime;
	final int googlePurchaseState;
	final int code;
	final String message;
	final int originCode;
	final String originMessage;
	final String payType;
	

	GoogleVerifyTask(CollectApi api, String rechargeOrderNo, String googleOrderNo,
             String googlePurchaseTime,
                     int googlePurchaseState,
                     int code, String message, int originCode,
                     String originMessage, String payType) {
		this.api = api;
		this.rechargeOrderNo = rechargeOrderNo;
		this.googleOrderNo = googleOrderNo;
		this.googlePurchaseTime = googlePurchaseTime;
		this.googlePurchaseState = googlePurchaseState;
		this.code = code;
		this.message = message;
		this.originCode = originCode;
		this.originMessage = originMessage;
		this.payType = payType;
	}

	@Override
	public void run() {
		ApiRequest<Void> request = new GoogleVerifyRequest(this);
		
		try {
			// Shares the gameInfoc_pay key with the pay tasks. On any of the three exceptions, the
			// stack trace is logged and the shared params are cached; they hold the verify fields
			// only if doRequest had already put them.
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
