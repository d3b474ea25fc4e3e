/*
 * Serializable record of one purchase, pairing a recharge order number with its total fee as
 * strings. AppsFlyerPurchasePreference stores lists of these and matches entries only by
 * rechargeOrderNo, so that field must be set before saving.
 */
package com.valrelia.android.model;

import java.io.Serializable;

public class AppsFlyerPurchase implements Serializable {
    private String totalFee;
    private String rechargeOrderNo;

    public String getRechargeOrderNo() {
        return rechargeOrderNo;
    }

    public String getTotalFee() {
        return totalFee;
    }

    public void setRechargeOrderNo(String rechargeOrderNo) {
        this.rechargeOrderNo = rechargeOrderNo;
    }

    public void setTotalFee(String totalFee) {
        this.totalFee = totalFee;
    }

    @Override
    public String toString() {
        return "AppsFlyerPurchase{" +
                "totalFee='" + totalFee + '\'' +
                ", rechargeOrderNo='" + rechargeOrderNo + '\'' +
                '}';
    }
}
