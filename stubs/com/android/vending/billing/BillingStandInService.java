// Stand-in for the Play Store billing service (action com.android.vending.billing.InAppBillingService.BIND), in memory.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Answers unpaid by default: the buy screen comes back as the player's cancel (RESPONSE_CODE 1, no
 * purchase). After setPaid(true) every buy intent carries a new owned purchase, which stays owned
 * until consumePurchase is called with its token. The signature is the Base64 (NO_WRAP) SHA-256 of
 * the purchase JSON.
 */
public class BillingStandInService extends Service {
	public static final long PRICE_AMOUNT_MICROS = 990000L;
	public static final String PRICE_CURRENCY_CODE = "USD";

	private static boolean paid = false;
	// owned, unconsumed purchases: {purchaseJson, signature, token, sku}
	private static final List<String[]> owned = new ArrayList<String[]>();
	private static Intent lastBuyIntent;
	private static int requestCode = 0;

	public static synchronized void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/** Back to unpaid, nothing owned. */
	public static synchronized void reset() {
		paid = false;
		owned.clear();
		lastBuyIntent = null;
	}

	/** The intent behind the last BUY_INTENT (it starts BillingStandInActivity). */
	public static synchronized Intent getLastBuyIntent() {
		return lastBuyIntent;
	}

	/** Adds an owned, unconsumed purchase and returns its JSON. */
	public static synchronized String addOwnedPurchase(String packageName, String sku, String developerPayload) {
		try {
			JSONObject json = new JSONObject();
			json.put("orderId", "GPA.STANDIN-" + System.currentTimeMillis() + "-" + owned.size());
			json.put("packageName", packageName);
			json.put("productId", sku);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseState", 0);
			json.put("developerPayload", developerPayload);
			json.put("purchaseToken", UUID.randomUUID().toString());
			String data = json.toString();
			owned.add(new String[]{data, sign(data), json.getString("purchaseToken"), sku});
			return data;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public static String sign(String purchaseJson) {
		try {
			// A bare SHA-256 hash, not an RSA signature under the app's Play key as the real
			// service sends, so RSA verification rejects it.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(purchaseJson.getBytes("UTF-8"));
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle result = new Bundle();
			ArrayList<String> details = new ArrayList<String>();
			// Every SKU asked for gets the same $0.99 price, known or not; the real service leaves
			// unknown SKUs out.
			ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
			if (skus != null) {
				for (String sku : skus) {
					try {
						JSONObject json = new JSONObject();
						json.put("productId", sku);
						json.put("type", type);
						json.put("price", "$0.99");
						json.put("price_amount_micros", PRICE_AMOUNT_MICROS);
						json.put("price_currency_code", PRICE_CURRENCY_CODE);
						details.add(json.toString());
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
				}
			}
			result.putInt("RESPONSE_CODE", 0);
			result.putStringArrayList("DETAILS_LIST", details);
			return result;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Intent intent = new Intent(BillingStandInService.this, BillingStandInActivity.class);
			int code;
			synchronized (BillingStandInService.class) {
				// No ITEM_ALREADY_OWNED (7) check: a SKU still owned is bought again, where the
				// real service refuses.
				if (paid) {
					String data = addOwnedPurchase(packageName, sku, developerPayload);
					intent.putExtra("RESPONSE_CODE", 0);
					intent.putExtra("INAPP_PURCHASE_DATA", data);
					intent.putExtra("INAPP_DATA_SIGNATURE", sign(data));
				} else {
					intent.putExtra("RESPONSE_CODE", 1);
				}
				lastBuyIntent = intent;
				code = ++requestCode;
			}
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingStandInService.this, code, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			return result;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> skus = new ArrayList<String>();
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			synchronized (BillingStandInService.class) {
				// Type and continuation token are ignored; all owned purchases come back in one
				// page.
				for (String[] p : owned) {
					data.add(p[0]);
					signatures.add(p[1]);
					skus.add(p[3]);
				}
			}
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return result;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (BillingStandInService.class) {
				for (int i = 0; i < owned.size(); i++) {
					if (owned.get(i)[2].equals(purchaseToken)) {
						owned.remove(i);
						return 0;
					}
				}
			}
			// BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED
			return 8;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
