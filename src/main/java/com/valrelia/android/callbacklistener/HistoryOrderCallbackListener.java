/*
 * Both failure methods receive a ValreLiaError; success gives the orders data and the next page
 * token.
 */
package com.valrelia.android.callbacklistener;

/**
 * Result of a paged order-history query: the signed orders data and the token of the next page.
 */
public interface HistoryOrderCallbackListener {
    void onSuccess(String ordersJson, String nextPageToken);

    void onFailed(ValreLiaError error);

    void onError(ValreLiaError error);
}
