/*
 * Parses one purchase's JSON once, in the constructor, into fields that are read through getters.
 * The raw JSON and the signature are kept as given so they can be sent on for verification.
 * PurchaseStore stores its serialized form.
 */
package com.valrelia.android.pay.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One Google Play in-app purchase, parsed from INAPP_PURCHASE_DATA. Serializable so that
 * PurchaseStore can keep it until the server has it.
 */
public class Purchase implements Serializable {
	/**
	 * Fixed at 1 so stored purchases still deserialize.
	 */
	private static final long serialVersionUID = 1L;

	String mExtraTag;
	String mItemType;
	/**
	 * These start empty rather than null, so the getters return "" when no JSON was given.
	 */
	String mOrderId = "";
	String mPackageName = "";
	String mSku = "";
	long mPurchaseTime;
	int mPurchaseState;
	String mDeveloperPayload = "";
	String mToken = "";
	String mOriginalJson;
	String mSignature;

	public Purchase(String extraTag, String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mExtraTag = extraTag;
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// A cancelled buy flow brings no purchase data; the fields then stay empty.
		if (TextUtils.isEmpty(jsonPurchaseInfo)) {
			return;
		}
		// Malformed JSON throws JSONException out of the constructor; missing keys do not.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// optString gives "" for a missing key and optLong or optInt give 0, so absent values look
		// empty or zero.
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		// Takes "token" when present, otherwise "purchaseToken", otherwise "".
		mToken = o.optString("token", o.optString("purchaseToken"));
	}

	public String getExtraTag() {
		return mExtraTag;
	}

	public String getItemType() {
		return mItemType;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		// Shows only the type and the raw JSON, not the signature.
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
