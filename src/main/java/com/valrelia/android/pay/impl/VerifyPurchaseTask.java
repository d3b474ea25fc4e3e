/*
 * Checks one purchase with the server on a background thread. Then, on the main thread, it reports
 * the outcome, archives or keeps the purchase through GooglePay and answers GooglePay's callback.
 * doInBackground records any error in errorCode and errorMessage, and the later steps pass these
 * on. AsyncTask makes sure they are set before onPostExecute reads them.
 */
package com.valrelia.android.pay.impl;

import android.os.AsyncTask;

import com.valrelia.android.SdkLoader;
import com.valrelia.android.api.CollectApi;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.helper.PayHelper;
import com.valrelia.android.model.AppsFlyerPurchase;
import com.valrelia.android.pay.model.Purchase;
import com.valrelia.android.utils.DialogUtils;
import com.valrelia.android.utils.LogUtils;

/**
 * Sends a paid purchase (JSON and signature) to the server, which checks it before it credits the
 * order. Verified: the purchase is archived and the payment succeeds. Otherwise the purchase stays
 * stored for the resend and the payment fails with status 6 (delivery failed).
 */
class VerifyPurchaseTask extends AsyncTask<Void, Void, Boolean> {
	final GooglePay googlePay;
	final Purchase purchase;
	/**
	 * Stays -9999 when the failure is not a ValreLiaExceptionCode or when the server simply
	 * returns false.
	 */
	int errorCode = -9999;
	String errorMessage = "";

	VerifyPurchaseTask(GooglePay googlePay, Purchase purchase) {
		this.googlePay = googlePay;
		this.purchase = purchase;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			return SdkLoader.authApi.verifyPurchase(googlePay.mContext, purchase.getDeveloperPayload(), purchase.getOrderId(),
					purchase.getOriginalJson(), purchase.getSignature(), purchase.getToken());
		} catch (ValreLiaExceptionCode e) {
			LogUtils.printExceptionStackTrace(e);
			errorCode = e.mCode;
			errorMessage = e.getMessage();
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
			errorMessage = e.getMessage();
		}
		// Every thrown failure ends here as false.
		return false;
	}

	/** Reports the verification outcome; true when the server accepted the purchase. */
	boolean report(Boolean verified) {
		// A null result counts as a failure.
		boolean ok = verified != null && verified;
		// Success is reported as 2000 with net code 0 and an empty message; failure is reported as
		// 2001 with the stored error code and message.
		new CollectApi(googlePay.mContext).reportGooglePayVerify(purchase.getDeveloperPayload(), purchase.getOrderId(),
				String.valueOf(purchase.getPurchaseTime()), purchase.getPurchaseState(),
				ok ? 2000 : 2001, ok ? "google_pay_verify_succeed" : "google_pay_verify_failed",
				ok ? 0 : errorCode, ok ? "" : errorMessage, "google");
		if (ok) {
			googlePay.archivePurchase(purchase);
		} else {
			googlePay.savePurchaseForResend(purchase);
		}
		return ok;
	}

	@Override
	protected void onPostExecute(Boolean verified) {
		boolean ok = report(verified);
		DialogUtils.dismissProgress();
		if (ok) {
			AppsFlyerPurchase appsFlyerPurchase = googlePay.findAppsFlyerPurchase(purchase.getDeveloperPayload());
			if (appsFlyerPurchase != null) {
				PayHelper.trackPurchase(googlePay.mContext, appsFlyerPurchase.getTotalFee(), "CNY");
			}
			// resultList belongs to GooglePay and is shared across tasks, so it collects the order
			// ids of every success answered through it.
			googlePay.resultList.add(purchase.getOrderId());
			googlePay.callback.onCallBack(googlePay.resultList, 0, 1000, "google_pay_succeed", 0, "", "google");
		} else {
			// The failure callback passes resultList unchanged, with status 6 and code 1006.
			googlePay.callback.onCallBack(googlePay.resultList, 6, 1006, "google_pay_verify_failed", errorCode, errorMessage, "google");
		}
	}
}
