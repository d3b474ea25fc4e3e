/*
 * Holds a product's id and name through plain getters and setters. setCurrency, setRetryCount and
 * setDescription take a value but keep nothing, and no getter exists for those.
 */
package com.valrelia.android.model;

public class ProductInfo {
    private String productId;
    private String productName;

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setCurrency(String currencyStr) {
    }

    public void setRetryCount(int retryCount) {
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setDescription(String description) {
    }
}
