/*
 * Lets callers run any pay type through the same PayProvider call.
 */
package com.valrelia.android.pay.impl;

import com.valrelia.android.pay.interfaces.PayCallback;
import com.valrelia.android.pay.interfaces.PayProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Fallback for a pay type without a provider: answers "not supported" at once.
 */
public class DefaultPayment implements PayProvider {
	public DefaultPayment() {
	}

	@Override
	public void pay(List<String> params, PayCallback callback) {
		// Ignores params and answers at once: an empty result list, status 3 with code 1003, net
		// code -9999 and an empty net message.
		callback.onCallBack(new ArrayList<String>(), 3, 1003, "pay_type_not_supported", -9999, "", "default");
	}
}
