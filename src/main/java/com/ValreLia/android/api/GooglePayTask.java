package com.valrelia.android.api;

import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Holds one google pay report. It has no bsTradeNo field, so bs_trade_no is set only if an earlier
 * report left it.
 */
class GooglePayTask implements Runnable {

	final CollectApi api;
	final String rechargeOrderNo;
	final String googleOrderNo;
	final int code;
	final String message;
	final int originCode;
	final String originMessage;
	final String payType;
	
	GooglePayTask(CollectApi api, String rechargeOrderNo, String googleOrderNo,
            int code, String message, int originCode,
            String originMessage, String payType) {
		this.api = api;
		this.rechargeOrderNo = rechargeOrderNo;
		this.googleOrderNo = googleOrderNo;
		this.code = code;
		this.message = message;
		this.originCode = originCode;
		this.originMessage = originMessage;
		this.payType = payType;
	}

	@Override
	public void run() {
		ApiRequest<Void> request = new GooglePayRequest(this);
		
		try {
			// Sent under the gameInfoc_pay tag; every failure caches the shared params.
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
