/*
 * Implements IUtils by forwarding login and logout to LoginManager and password checks to
 * Validator, and keeps the license state in one private SharedPreferences file. openAgreement and
 * updateClause store what the server sends, and acceptLicense records a type as accepted against
 * the current agreement URL. checkPermission compares the two, so storing a different URL
 * invalidates every earlier acceptance. A static application context set by init serves calls made
 * without a context.
 */
package com.valrelia.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.valrelia.android.activity.LicenseAgreementActivity;
import com.valrelia.android.api.CollectApi;
import com.valrelia.android.dynamic.IUtils;
import com.valrelia.android.login.LoginManager;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.validate.Validator;

/**
 * Default IUtils (login state is delegated to login.LoginManager) plus the license/agreement state.
 * License acceptance is stored per request type (2211 tourist, 2212 Google, 2213 Facebook, 2214
 * agreement, 2215 Apple) together with the agreement it was given for, so a new agreement from
 * the server asks again.
 */
public class AgreementUtils implements IUtils {

    private static final String PREFS_NAME = "valrelia_agreement";
    /**
     * Prefix for the per-type keys; for example, type 2212 is stored under accepted_2212.
     */
    private static final String KEY_ACCEPTED = "accepted_";
    private static final String KEY_STATE = "agreement_state";
    private static final String KEY_URL = "agreement_url";
    private static final String KEY_SERVICE_URL = "service_center_url";
    private static final String DEFAULT_AGREEMENT_URL = "https://www.vendor.example/sdk/privacypolicy/";
    private static final String DEFAULT_SERVICE_CENTER_URL = "https://www.vendor.example/sdk/service/";

    /**
     * Application context kept by init; getNetworkType uses it, and so does prefs when it is
     * passed a null context.
     */
    private static Context appContext;

    public static void init(Context context) {
        if (context != null) {
            // Prefers the application context so no Activity is held statically; a null argument
            // leaves the earlier value untouched.
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /** Network code as in CollectApi (1 GPRS, 2 EDGE, 3 3G, 4 WiFi, 5 other); "0" if unknown. */
    public static String getNetworkType() {
        if (appContext == null) {
            // Before init there is no context to query, so the unknown code is returned.
            return "0";
        }
        try {
            return CollectApi.getNetworkType(appContext);
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
            return "0";
        }
    }

    private static SharedPreferences prefs(Context context) {
        // A null context falls back to appContext, so that path requires init to have run first.
        Context ctx = context != null ? context : appContext;
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 1 when a license must be accepted before logging in (the server's agreement state is on), else 0. */
    public static int checkAgreement(Activity activity) {
        // A missing state counts as on, so before the server's first answer every caller must
        // request a license.
        return prefs(activity).getInt(KEY_STATE, 1) != 0 ? 1 : 0;
    }

    /** True when the license of this type was accepted for the agreement now in force. */
    public static boolean checkPermission(Activity activity, int reqCode) {
        SharedPreferences sp = prefs(activity);
        String accepted = sp.getString(KEY_ACCEPTED + reqCode, null);
        // The stored value is the agreement URL that was current at acceptance. Example: a type is
        // accepted under URL A, then openAgreement stores URL B, so this returns false until
        // acceptLicense runs again. If no URL was ever stored, both sides use the default, so an
        // acceptance still matches.
        return accepted != null && accepted.equals(sp.getString(KEY_URL, DEFAULT_AGREEMENT_URL));
    }

    /** Opens the license screen; the answer comes back to onActivityResult under reqCode. */
    public static void requestPermission(Activity activity, int reqCode) {
        Intent intent = new Intent(activity, LicenseAgreementActivity.class);
        // LicenseAgreementActivity reads the type from this extra, and the same code doubles as
        // the request code.
        intent.putExtra("bundle_name_type_to_license", reqCode);
        activity.startActivityForResult(intent, reqCode);
    }

    public static boolean acceptLicense(Context context, int type) {
        SharedPreferences sp = prefs(context);
        // commit writes synchronously and returns whether the write succeeded.
        return sp.edit().putString(KEY_ACCEPTED + type, sp.getString(KEY_URL, DEFAULT_AGREEMENT_URL)).commit();
    }

    /**
     * Puts the server's agreement (state and URL, fetchSwitches [2] and [3]) in force. A URL other
     * than the accepted one makes checkPermission ask again. False when there is no URL to use.
     */
    public static boolean openAgreement(Activity activity, int type, String md5) {
        if (TextUtils.isEmpty(md5)) {
            // An empty value changes nothing, so the previous state, URL and acceptances stay in
            // force.
            return false;
        }
        // The md5 argument is stored as the agreement URL. Type 0 turns checkAgreement off and any
        // other value turns it on.
        return prefs(activity).edit().putInt(KEY_STATE, type).putString(KEY_URL, md5).commit();
    }

    /** Stores fetchSwitches [4], the server's customer_service_center_url. */
    public static void updateClause(Activity activity, String clauseMd5) {
        if (TextUtils.isEmpty(clauseMd5)) {
            // An empty value keeps whatever service-center URL is stored, or the default.
            return;
        }
        prefs(activity).edit().putString(KEY_SERVICE_URL, clauseMd5).commit();
    }

    public static String getAgreementUrl(Context context) {
        return prefs(context).getString(KEY_URL, DEFAULT_AGREEMENT_URL);
    }

    public static String getServiceCenterUrl(Context context) {
        return prefs(context).getString(KEY_SERVICE_URL, DEFAULT_SERVICE_CENTER_URL);
    }

    @Override
    public boolean isConnectingToInternet(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // A missing connectivity service, no active network and any exception all count as
            // offline.
            return info != null && info.isConnected();
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
            return false;
        }
    }

    @Override
    public boolean checkIsLogined(Context context) {
        return LoginManager.checkIsLogined(context);
    }

    @Override
    public boolean checkIsTouristLogined(Context context) {
        return LoginManager.checkIsTouristLogined(context);
    }

    @Override
    public boolean checkIsTouristLogined(TouristUserParceable tourist) {
        return LoginManager.checkIsTouristLogined(tourist);
    }

    @Override
    public boolean checkPassword(String password) {
        return Validator.checkPassword(password);
    }

    @Override
    public int checkLoginedStatus(Context context) {
        return LoginManager.checkLoginedStatus(context);
    }

    @Override
    public int checkTouristLoginedStatus(Context context) {
        return LoginManager.checkTouristLoginedStatus(context);
    }

    @Override
    public int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 11 dp at density 1.5 gives
        // 16.5 + 0.5 = 17.0, so 17 px.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void loginout(Context context) {
        // Clears both sessions, the user first and then the guest.
        LoginManager.loginoutUser(context);
        LoginManager.loginoutTourist(context);
    }

    @Override
    public void loginoutUser(Context context) {
        LoginManager.loginoutUser(context);
    }

    @Override
    public void loginoutTourist(Context context) {
        LoginManager.loginoutTourist(context);
    }
}
