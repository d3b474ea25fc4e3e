/*
 * Carries the fields of one pay report from CollectApi.reportPay to PayRequest and runs it on the
 * shared single-thread executor under the gameInfoc_pay key. The arguments are held as final
 * fields so the request can read them later on the worker thread, after the caller has returned.
 * If ApiRequest.request throws any of its three exceptions, the stack trace is logged and the
 * shared params are cached. At that point they hold whatever fields were already put.
 */
package com.valrelia.android.api;

import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

class PayTask implements Runnable {

	final CollectApi api;
	
	final int res;
	
	final String totalFee;
	final String outTradeNo;
	final String bsTradeNo;
	
	final String rechargeOrderNo;
	final String subject;
	final String gameMoney;
	final int code;
	final String message;
	final int originCode;
	final String originMessage;
	final String payType;
	
	/**
	 * The parameter order differs from reportPay: outTradeNo, bsTradeNo, rechargeOrderNo and
	 * subject come before gameMoney, so a caller passing by position must follow this order.
	 */
	PayTask(CollectApi api, 
	               int res,
	               String totalFee, 
	               String outTradeNo, 
	               String bsTradeNo,
	               String rechargeOrderNo,
	               String subject,
	               String gameMoney,
	               int code,
	               String message,
	               int originCode,
	               String originMessage,
	               String payType
	) {
		this.api = api;
		this.res = res;
		this.totalFee = totalFee;
		this.outTradeNo = outTradeNo;
		this.bsTradeNo = bsTradeNo;
		
		this.rechargeOrderNo = rechargeOrderNo;
		this.subject = subject;
		this.gameMoney = gameMoney;
		this.code = code;
		this.message = message;
		this.originCode = originCode;
		this.originMessage = originMessage;
		this.payType = payType;
	}
	
	@Override
	public void run() {
		ApiRequest<Void> request = new PayRequest(this);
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
