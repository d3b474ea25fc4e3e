/*
 * Plain mutable holder filled by setters, then passed to DataCollect.dCInit. dCInit reads all four
 * fields to build its CollectApi and uses uid in every event. Fields that are never set stay null.
 */
package com.valrelia.android.dc.domain.model;

/**
 * Identifies the game and the logged-in user for DataCollect.
 */
public class DataParamsModel {
    private String app_id;
    private String merchant_id;
    private String server_id;
    private String uid;

    public String getApp_id() {
        return app_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public String getMerchant_id() {
        return merchant_id;
    }

    public void setMerchant_id(String merchant_id) {
        this.merchant_id = merchant_id;
    }

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "DataParamsModel [app_id=" + app_id + ", merchant_id=" + merchant_id + ", server_id=" + server_id
                + ", uid=" + uid + "]";
    }
}
