/*
 * Runs one of two jobs, chosen by whether info is set. One is a google_pay report through
 * GooglePayRequest on the shared params; the other is a re-upload of a stored GooglePayInfo
 * through SdkLoader.authApi. Each constructor nulls the other job's fields, so run() must branch
 * on info before touching api. Being a Thread subclass, it can be started directly or handed to an
 * executor as a Runnable.
 */
package com.valrelia.android.api;

import android.content.Context;

import com.valrelia.android.SdkLoader;
import com.valrelia.android.pay.model.GooglePayInfo;
import com.valrelia.android.pay.model.GooglePayInfoStore;
import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Holds one google pay report. It has no bsTradeNo field, so bs_trade_no is set only if an earlier
 * report left it. Built with (Context, GooglePayInfo), it instead uploads a stored price info again
 * and archives it once the server took it.
 */
public class GooglePayTask extends Thread {

	final CollectApi api;
	final String rechargeOrderNo;
	final String googleOrderNo;
	final int code;
	final String message;
	final int originCode;
	final String originMessage;
	final String payType;
	final Context context;
	final GooglePayInfo info;
	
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
		this.context = null;
		this.info = null;
	}

	/**
	 * info must be non-null because its recharge order number is read here. api stays null, so
	 * this task must never take the report path.
	 */
	public GooglePayTask(Context context, GooglePayInfo info) {
		this.api = null;
		this.rechargeOrderNo = info.getRechargeOrderNo();
		this.googleOrderNo = null;
		this.code = 0;
		this.message = null;
		this.originCode = 0;
		this.originMessage = null;
		this.payType = null;
		this.context = context;
		this.info = info;
	}

	@Override
	public void run() {
		// The upload path ends here and never caches params, because api is null for it.
		if (info != null) {
			uploadPayInfo();
			return;
		}
		ApiRequest<Void> request = new GooglePayRequest(this);
		
		try {
			// On failure, api.params is cached. It holds the google_pay fields if doRequest had
			// already put them.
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

	private void uploadPayInfo() {
		try {
			// archivePayInfo runs only when checkPaySupport returns true. A false result or any of
			// the three exceptions leaves the info unarchived.
			boolean uploaded = SdkLoader.authApi.checkPaySupport(context, info.getRechargeOrderNo(), info.getUid(),
					info.getPrice(), info.getPriceCurrencyCode());
			if (uploaded) {
				new GooglePayInfoStore(context).archivePayInfo(info);
			}
		} catch (ValreLiaExceptionCode e) {
			LogUtils.printExceptionStackTrace(e);
		} catch (HttpException e) {
			LogUtils.printExceptionStackTrace(e);
		} catch (IOException e) {
			LogUtils.printExceptionStackTrace(e);
		}
	}
}
