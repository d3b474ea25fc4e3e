/*
 * A serializable bean for one order's Google price, stored and removed by GooglePayInfoStore,
 * which matches entries by rechargeOrderNo.
 */
package com.valrelia.android.pay.model;

import java.io.Serializable;

/**
 * The Google Play price of one order (price in micros), kept until it is uploaded.
 */
public class GooglePayInfo implements Serializable {
	/**
	 * Fixed at 1; changing it makes lists that are already stored fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String uid;
	/**
	 * The identity of an entry: the store keeps at most one info for each value.
	 */
	private String rechargeOrderNo;
	/**
	 * Kept as a string, so this class does no number conversion or rounding.
	 */
	private String price;
	private String priceCurrencyCode;

	public GooglePayInfo() {
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getRechargeOrderNo() {
		return rechargeOrderNo;
	}

	public void setRechargeOrderNo(String rechargeOrderNo) {
		this.rechargeOrderNo = rechargeOrderNo;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}

	public void setPriceCurrencyCode(String priceCurrencyCode) {
		this.priceCurrencyCode = priceCurrencyCode;
	}

	@Override
	public String toString() {
		return "GooglePayInfo{uid='" + uid + "', rechargeOrderNo='" + rechargeOrderNo + "', price='" + price
				+ "', priceCurrencyCode='" + priceCurrencyCode + "'}";
	}
}
