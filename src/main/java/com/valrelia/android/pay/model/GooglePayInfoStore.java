/*
 * Persists pending price infos as one serialized list under a single preference key. Each write
 * deserializes the whole list, changes it and writes it back. Locking on the class object makes
 * calls from different instances run one after the other instead of overwriting each other. Both
 * writers ignore a null info.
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
 * Keeps the Google prices not uploaded yet, as one serialized list under a single key, one entry
 * per rechargeOrderNo. Every read-modify-write holds the class lock.
 */
public class GooglePayInfoStore extends BasePreferences {
    public GooglePayInfoStore(Context context) {
        super(context, "google_pay_info", false);
    }

    private static final String KEY_PAY_INFOS = "google_pay_info_list";

    /**
     * Adds the info as pending unless one with the same order number is already stored.
     */
    public void savePayInfo(GooglePayInfo info) {
        // Locks the class rather than the instance, because each caller may build its own store
        // over the same data.
        synchronized (GooglePayInfoStore.class) {
            if (info != null) {
                LogUtils.e("GooglePayInfoStore", "savePayInfo: -->" + info.getRechargeOrderNo());
                // Null when nothing is stored yet; an empty list is created in that case.
                List<GooglePayInfo> allCache = SerializeUtils.deserialize(getString(KEY_PAY_INFOS));
                if (allCache == null) {
                    allCache = new ArrayList<>();
                }
                // Matches on rechargeOrderNo. A second info for the same order is dropped without
                // any write, so the first price stays.
                for (GooglePayInfo cache : allCache) {
                    if (TextUtils.equals(cache.getRechargeOrderNo(), info.getRechargeOrderNo())) {
                        return;
                    }
                }
                allCache.add(info);
                putString(KEY_PAY_INFOS, SerializeUtils.serialize(allCache));
            }
        }
    }

    /**
     * The info was uploaded: removes it from the pending list.
     */
    public void archivePayInfo(GooglePayInfo info) {
        synchronized (GooglePayInfoStore.class) {
            if (info != null) {
                LogUtils.e("GooglePayInfoStore", "archivePayInfo: -->" + info.getRechargeOrderNo());
                List<GooglePayInfo> allCache = SerializeUtils.deserialize(getString(KEY_PAY_INFOS));
                // When nothing is stored there is nothing to remove, and nothing is written.
                if (allCache != null) {
                    for (int i = 0; i < allCache.size(); i++) {
                        if (TextUtils.equals(allCache.get(i).getRechargeOrderNo(), info.getRechargeOrderNo())) {
                            // Removes only the first match and then stops, so the loop index is
                            // never used after a shift.
                            allCache.remove(i);
                            break;
                        }
                    }
                    putString(KEY_PAY_INFOS, SerializeUtils.serialize(allCache));
                }
            }
        }
    }

    /**
     * The pending infos, or null when none were ever stored.
     */
    public List<GooglePayInfo> getAll() {
        synchronized (GooglePayInfoStore.class) {
            // May return null as well as an empty list, so callers must check for both.
            return SerializeUtils.deserialize(getString(KEY_PAY_INFOS));
        }
    }
}
