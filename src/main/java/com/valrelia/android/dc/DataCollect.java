/*
 * A lazily created singleton holds the collector and the start of the open foreground period,
 * which all lifecycle calls share. dCInit must run first; until then every call returns early.
 * appOnline opens a period only when none is open, and appOffline or appDestroy close it through
 * endOnline.
 */
package com.valrelia.android.dc;

import android.app.Activity;
import android.os.SystemClock;

import com.valrelia.android.api.CollectApi;
import com.valrelia.android.dc.domain.model.DataParamsModel;
import com.valrelia.android.model.AppInfo;
import com.valrelia.android.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * App-lifecycle analytics for the logged-in user, sent as CollectApi track events: app_online when
 * the game comes to the foreground, app_offline (with the foreground seconds) when it goes to the
 * background, app_destroy when it ends. Nothing is sent before dCInit (no user yet).
 */
public class DataCollect {
    private static final String TAG = "DataCollect";
    private static DataCollect instance;

    private DataParamsModel paramsModel;
    private CollectApi collectApi;
    // Start of the current foreground period, 0 while in the background.
    private long onlineSince;

    private DataCollect() {
    }

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized DataCollect getInstance() {
        if (instance == null) {
            instance = new DataCollect();
        }
        return instance;
    }

    /**
     * Called after login with the logged-in uid. The game is in the foreground at that point, so
     * the online period starts here.
     */
    public void dCInit(Activity activity, DataParamsModel model) {
        LogUtils.d(TAG, "dCInit " + model);
        paramsModel = model;
        collectApi = new CollectApi(activity, model.getServer_id(), model.getMerchant_id(), model.getApp_id(),
                model.getUid(), AppInfo.sdkLogType, AppInfo.versionName, AppInfo.distributor, AppInfo.platformType);
        // Reset so the appOnline call below starts a fresh period; a period still open from before
        // is dropped without an offline event.
        onlineSince = 0;
        appOnline(activity);
    }

    public void appOnline(Activity activity) {
        // A second appOnline while a period is open is ignored, so the earlier start time is kept.
        if (collectApi == null || onlineSince != 0) {
            return;
        }
        // elapsedRealtime keeps counting during sleep and ignores wall-clock changes; it is not 0
        // after boot, so 0 can mark "no period".
        onlineSince = SystemClock.elapsedRealtime();
        collectApi.trackEvent("app_online", eventParams());
    }

    public void appOffline(Activity activity) {
        if (collectApi == null) {
            return;
        }
        collectApi.trackEvent("app_offline", endOnline());
    }

    public void appDestroy(Activity activity) {
        if (collectApi == null) {
            return;
        }
        // Right after appOffline no period is open, so app_destroy then reports online_time 0.
        collectApi.trackEvent("app_destroy", endOnline());
    }

    // Event params with the foreground seconds of the period that ends now.
    private Map<String, Object> endOnline() {
        Map<String, Object> params = eventParams();
        long seconds = 0;
        if (onlineSince != 0) {
            // Example: online at 100000 ms and offline at 163500 ms gives 63500 / 1000 = 63
            // seconds; the fraction is dropped.
            seconds = (SystemClock.elapsedRealtime() - onlineSince) / 1000;
            onlineSince = 0;
        }
        params.put("online_time", seconds);
        return params;
    }

    private Map<String, Object> eventParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        // Every event carries the uid given to dCInit.
        params.put("uid", paramsModel.getUid());
        return params;
    }
}
