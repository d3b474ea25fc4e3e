/*
 * Reuses VerifyPurchaseTask's background verification, but when it finishes it only reports and
 * stores the outcome.
 */
package com.valrelia.android.pay.impl;

import com.valrelia.android.pay.model.Purchase;

/**
 * Verifies an owned, unconsumed purchase found by queryOwnedPurchases. No callback: the caller has
 * already answered (or answers) the payment itself.
 */
class QueryPurchaseTask extends VerifyPurchaseTask {

	QueryPurchaseTask(GooglePay googlePay, Purchase purchase) {
		super(googlePay, purchase);
	}

	@Override
	protected void onPostExecute(Boolean verified) {
		// Unlike the parent, it neither dismisses the progress dialog nor calls the payment
		// callback.
		report(verified);
	}
}
