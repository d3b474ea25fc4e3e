/*
 * Builds a small JSON object describing the device for reports: the SIM operator mapped to a
 * carrier label, plus the model and OS release from Build.
 */
package com.valrelia.android.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

/**
 * Device facts for the collect reports: operator ("ProvidersName ", key with a trailing space as
 * read by CollectApi), model and release.
 */
public class DeviceInfo {

    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public JSONObject load() {
        JSONObject json = new JSONObject();
        try {
            // Any exception stops the filling, and the object is returned with whatever keys were
            // already put.
            json.put("ProvidersName ", getProvidersName());
            // Null build values become empty strings so that each key is present.
            json.put("model", Build.MODEL == null ? "" : Build.MODEL);
            json.put("release", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return json;
    }

    // From the SIM operator (MCC+MNC): 46000/46002/46007 mobile, 46001 unicom, 46003 telecom.
    private String getProvidersName() {
        String operator = null;
        // Reading the operator may throw or find no telephony service; both cases leave operator
        // null.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                operator = tm.getSimOperator();
            }
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        if (operator == null) {
            // Null maps to UNKNOWN; an empty string or any unlisted prefix also reaches the final
            // return.
            return "UNKNOWN";
        }
        // startsWith compares only the leading digits, so longer operator strings that begin with
        // these codes still match.
        if (operator.startsWith("46000") || operator.startsWith("46002") || operator.startsWith("46007")) {
            return "CHINA_MOBILE";
        } else if (operator.startsWith("46001")) {
            return "CHINA_UNICOM";
        } else if (operator.startsWith("46003")) {
            return "CHINA_TELCOM";
        }
        return "UNKNOWN";
    }
}
