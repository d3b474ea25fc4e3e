/*
 * Writes one debug log line, tagged "AppsFlyer" and prefixed with the callback's name, for each
 * attribution and install-conversion callback the SDK delivers.
 */
package com.valrelia.android.model;

import com.appsflyer.AppsFlyerConversionListener;
import com.valrelia.android.utils.LogUtils;

import java.util.Map;

/**
 * Only logs each AppsFlyer attribution and conversion callback. It keeps no state and passes no
 * result on.
 */
public class AppsFlyerListener implements AppsFlyerConversionListener {
    @Override
    public void onAppOpenAttribution(Map<String, String> map) {
        // A null map would throw NullPointerException on toString, whereas a null errorMessage
        // below just logs as "null".
        LogUtils.d("AppsFlyer", "onAppOpenAttribution:" + map.toString());
    }

    @Override
    public void onAttributionFailure(String errorMessage) {
        LogUtils.d("AppsFlyer", "onAttributionFailure:" + errorMessage);
    }

    @Override
    public void onInstallConversionDataLoaded(Map<String, String> map) {
        LogUtils.d("AppsFlyer", "onInstallConversionDataLoaded:" + map.toString());
    }

    @Override
    public void onInstallConversionFailure(String errorMessage) {
        LogUtils.d("AppsFlyer", "onInstallConversionFailure:" + errorMessage);
    }
}
