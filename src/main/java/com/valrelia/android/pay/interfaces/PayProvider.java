/*
 * Starts one payment from positional params and reports how it ended through the callback.
 */
package com.valrelia.android.pay.interfaces;

import java.util.List;

/**
 * params is positional: [0] rechargeOrderNo (developer payload), [1] productId, [2] uid, [3] totalFee.
 */
public interface PayProvider {
	void pay(List<String> params, PayCallback callback);
}
