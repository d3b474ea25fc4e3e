/*
 * Runs one verification of a saved purchase through SdkLoader.authApi on its own thread. A report
 * to CollectApi always follows, whatever the outcome.
 */
package com.valrelia.android.api;

import android.content.Context;

import com.valrelia.android.SdkLoader;
import com.valrelia.android.pay.model.Purchase;
import com.valrelia.android.pay.model.PurchaseStore;
import com.valrelia.android.utils.LogUtils;

/**
 * Sends a stored purchase to the pay server again for verification. Verified: it is archived;
 * otherwise it stays stored for the next resend. The outcome is reported like VerifyPurchaseTask's.
 */
public class PurchaseReportThread extends Thread {

	final Context context;
	final Purchase purchase;

	public PurchaseReportThread(Context context, Purchase purchase) {
		this.context = context;
		this.purchase = purchase;
	}

	@Override
	public void run() {
		boolean verified = false;
		// Stays -9999 when verification fails without a ValreLiaExceptionCode: another exception,
		// or verifyPurchase returning false.
		int errorCode = -9999;
		String errorMessage = "";
		try {
			verified = SdkLoader.authApi.verifyPurchase(context, purchase.getDeveloperPayload(), purchase.getOrderId(),
					purchase.getOriginalJson(), purchase.getSignature(), purchase.getToken());
		} catch (ValreLiaExceptionCode e) {
			LogUtils.printExceptionStackTrace(e);
			errorCode = e.mCode;
			errorMessage = e.getMessage();
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
			errorMessage = e.getMessage();
		}
		// Success sends 2000, code 0 and an empty message. Failure sends 2001 with the caught code
		// and message; after a false return with no exception that is -9999 and "".
		new CollectApi(context).reportGooglePayVerify(purchase.getDeveloperPayload(), purchase.getOrderId(),
				String.valueOf(purchase.getPurchaseTime()), purchase.getPurchaseState(),
				verified ? 2000 : 2001, verified ? "google_pay_verify_succeed" : "google_pay_verify_failed",
				verified ? 0 : errorCode, verified ? "" : errorMessage, "google");
		// Archiving happens only after the report, and only for a verified purchase.
		if (verified) {
			new PurchaseStore(context).archivePurchase(purchase);
		}
	}
}
