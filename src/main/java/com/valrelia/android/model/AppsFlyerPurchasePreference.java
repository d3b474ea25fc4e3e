/*
 * Keeps a persistent queue of AppsFlyerPurchase records as one serialized list under a single key
 * of the "appsflyer_purchase" store. Each method reads the whole list, changes it and writes it
 * back. It holds a lock on the class throughout, so two instances in one process cannot interleave
 * and lose an update. Entries are identified only by rechargeOrderNo: savePurchase skips a
 * duplicate, removePurchase drops one match, and popPurchase drops one and returns it.
 */
package com.valrelia.android.model;

import android.content.Context;

import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.SerializeUtils;

import java.util.ArrayList;
import java.util.List;

public class AppsFlyerPurchasePreference extends BasePreferences {
    public AppsFlyerPurchasePreference(Context context) {
        super(context, "appsflyer_purchase", false);
    }

    private static final String KEY_PURCHASE_INFO = "appsflyer_purchase_info";

    /**
     * A null purchase is ignored. If a stored entry already has the same order number, nothing is
     * written and the first saved fee is kept; saving order "A" twice leaves one "A".
     */
    public void savePurchase(AppsFlyerPurchase purchase) {
        synchronized (AppsFlyerPurchasePreference.class) {
            if (purchase != null) {
                LogUtils.e("AppsflyerPurchasePreference", "putPurchaseInfo: -->" + purchase.getRechargeOrderNo());
                String purchaseString = getString(KEY_PURCHASE_INFO);
                // When deserialize returns null, for example because nothing is stored yet, a new
                // empty list is started.
                List<AppsFlyerPurchase> allCache = SerializeUtils.deserialize(purchaseString);
                boolean exist = false;
                if (allCache != null) {
                    for (int i = 0; i < allCache.size(); i++) {
                        AppsFlyerPurchase cache = allCache.get(i);
                        if (cache.getRechargeOrderNo().equals(purchase.getRechargeOrderNo())) {
                            exist = true;
                            break;
                        }
                    }
                } else {
                    allCache = new ArrayList<>();
                }
                if (!exist) {
                    LogUtils.e("AppsflyerPurchasePreference", "putPurchaseInfo: add" + purchase.getRechargeOrderNo());
                    allCache.add(purchase);
                    String cacheString = SerializeUtils.serialize(allCache);
                    putString(KEY_PURCHASE_INFO, cacheString);
                    LogUtils.e("AppsflyerPurchasePreference", "putPurchaseInfo: added" + purchase.getRechargeOrderNo());
                }
            }
        }
    }

    /**
     * Removes only the first entry with the same order number, and rewrites the list even if none
     * matched. When nothing is stored, nothing is written. purchase must be non-null, because its
     * order number is logged first.
     */
    public void removePurchase(AppsFlyerPurchase purchase) {
        synchronized (AppsFlyerPurchasePreference.class) {
            LogUtils.e("AppsflyerPurchasePreference", "removePurchase: -->" + purchase.getRechargeOrderNo());
            String purchaseString = getString(KEY_PURCHASE_INFO);
            List<AppsFlyerPurchase> allCache = SerializeUtils.deserialize(purchaseString);
            if (allCache != null) {
                for (int i = 0; i < allCache.size(); i++) {
                    AppsFlyerPurchase cache = allCache.get(i);
                    if (cache.getRechargeOrderNo().equals(purchase.getRechargeOrderNo())) {
                        allCache.remove(i);
                        break;
                    }
                }
                LogUtils.e("AppsflyerPurchasePreference", "removePurchase-finished: -->");
                String cacheString = SerializeUtils.serialize(allCache);
                putString(KEY_PURCHASE_INFO, cacheString);
            }
        }
    }

    /**
     * Returns the removed entry, or null when no entry matches or nothing is stored.
     */
    public AppsFlyerPurchase popPurchase(String rechargeOrderNo) {
        synchronized (AppsFlyerPurchasePreference.class) {
            AppsFlyerPurchase ret = null;
            String purchaseString = getString(KEY_PURCHASE_INFO);
            List<AppsFlyerPurchase> allCache = SerializeUtils.deserialize(purchaseString);
            if (allCache != null) {
                for (AppsFlyerPurchase cache : allCache) {
                    if (cache.getRechargeOrderNo().equals(rechargeOrderNo)) {
                        // Removing inside the for-each loop works only because the loop breaks
                        // right away; going on would throw ConcurrentModificationException.
                        allCache.remove(cache);
                        ret = cache;
                        break;
                    }
                }
            } else {
                return null;
            }
            // Written back even when no entry matched, which re-serializes the same content.
            String cacheString = SerializeUtils.serialize(allCache);
            putString(KEY_PURCHASE_INFO, cacheString);

            return ret;
        }
    }
}
