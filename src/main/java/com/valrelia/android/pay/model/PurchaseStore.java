/*
 * Persists purchases that are not yet confirmed as one serialized list under a single preference
 * key. Each write deserializes the whole list, changes it and writes it back. Locking on the class
 * object keeps calls from different instances from overwriting each other. Entries are matched by
 * same(), which prefers the token to the order id. Both writers ignore a null purchase.
 */
package com.valrelia.android.pay.model;

import android.content.Context;
import android.text.TextUtils;

import com.valrelia.android.model.BasePreferences;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.SerializeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the Google purchases that the server has not confirmed yet, as one serialized list under a
 * single key. Every read-modify-write holds the class lock.
 */
public class PurchaseStore extends BasePreferences {
    public PurchaseStore(Context context) {
        super(context, "google_purchase", false);
    }

    private static final String KEY_PURCHASES = "google_purchase_list";

    /**
     * Same purchase: same token, or same order id when a token is missing.
     */
    private static boolean same(Purchase a, Purchase b) {
        // When either purchase has a token, the tokens decide: a with "t1" and b with "" do not
        // match, even with equal order ids. Order ids are compared only when both tokens are
        // empty, so two purchases with empty tokens and empty order ids match.
        if (!TextUtils.isEmpty(a.getToken()) || !TextUtils.isEmpty(b.getToken())) {
            return TextUtils.equals(a.getToken(), b.getToken());
        }
        return TextUtils.equals(a.getOrderId(), b.getOrderId());
    }

    /**
     * Adds the purchase as pending unless it is already stored.
     */
    public void savePurchase(Purchase purchase) {
        // Locks the class rather than the instance, because each caller may build its own store
        // over the same data.
        synchronized (PurchaseStore.class) {
            if (purchase != null) {
                LogUtils.e("PurchaseStore", "savePurchase: -->" + purchase.getDeveloperPayload());
                // Null when nothing is stored yet; an empty list is created in that case.
                List<Purchase> allCache = SerializeUtils.deserialize(getString(KEY_PURCHASES));
                if (allCache == null) {
                    allCache = new ArrayList<>();
                }
                // A duplicate keeps the stored copy, and nothing is written.
                for (Purchase cache : allCache) {
                    if (same(cache, purchase)) {
                        return;
                    }
                }
                allCache.add(purchase);
                putString(KEY_PURCHASES, SerializeUtils.serialize(allCache));
            }
        }
    }

    /**
     * The server has the purchase: removes it from the pending list.
     */
    public void archivePurchase(Purchase purchase) {
        synchronized (PurchaseStore.class) {
            if (purchase != null) {
                LogUtils.e("PurchaseStore", "archivePurchase: -->" + purchase.getDeveloperPayload());
                List<Purchase> allCache = SerializeUtils.deserialize(getString(KEY_PURCHASES));
                // When nothing is stored there is nothing to remove, and nothing is written.
                if (allCache != null) {
                    for (int i = 0; i < allCache.size(); i++) {
                        if (same(allCache.get(i), purchase)) {
                            // Removes only the first match and then stops, so the loop index is
                            // never used after a shift.
                            allCache.remove(i);
                            break;
                        }
                    }
                    putString(KEY_PURCHASES, SerializeUtils.serialize(allCache));
                }
            }
        }
    }

    /**
     * The pending purchases, or null when none were ever stored.
     */
    public List<Purchase> getAll() {
        synchronized (PurchaseStore.class) {
            // May return null as well as an empty list, so callers must check for both.
            return SerializeUtils.deserialize(getString(KEY_PURCHASES));
        }
    }
}
