/*
 * Fetches one page of the current account's order history on a background thread and reports the
 * outcome to both CollectApi and the listener. doInBackground first picks the credentials, trying
 * a full login before a guest login. It then reads the query from the Bundle, calls
 * SdkLoader.authApi.fetchOrder, and records either the page or an error in fields. onPostExecute
 * reads those fields on the UI thread and makes exactly one listener call: a page means onSuccess,
 * a null page with networkError set means onError, and any other null means onFailed.
 */
package com.valrelia.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valrelia.android.SdkLoader;
import com.valrelia.android.api.CollectApi;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.callbacklistener.HistoryOrderCallbackListener;
import com.valrelia.android.callbacklistener.ValreLiaError;
import com.valrelia.android.model.AppInfo;
import com.valrelia.android.model.LoginPreference;
import com.valrelia.android.model.ProductInfo;
import com.valrelia.android.model.TouristLoginPreference;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * One page of the order history of the logged-in account (or guest): startTime, endTime (ms),
 * pageSize and an optional nextPageToken. Answers onSuccess(orders json, next page token),
 * onFailed (server answer or not logged in) or onError (network).
 */
public class QueryHistoryTask extends AsyncTask<String, Void, ProductInfo> {

    final Context context;
    final HistoryOrderCallbackListener listener;
    final Bundle data;
    private ValreLiaError error;
    /**
     * Set only by the network catch; it is what separates onError from onFailed when
     * doInBackground returns null.
     */
    private boolean networkError;

    public QueryHistoryTask(Context context, HistoryOrderCallbackListener listener, Bundle data) {
        this.context = context;
        this.listener = listener;
        this.data = data;
    }

    @Override
    protected ProductInfo doInBackground(String... params) {
        String uid;
        String accessKey;
        // Stays 0 for a guest, because only the full-login branch reads a platform; every
        // CollectApi report receives this value.
        int loginType = 0;
        if (SdkLoader.utils.checkIsLogined(context)) {
            UserParcelable user = new LoginPreference(context).getUser();
            uid = user.uid;
            accessKey = user.access_token;
            loginType = user.platform;
        } else if (SdkLoader.utils.checkIsTouristLogined(context)) {
            TouristUserParceable tourist = new TouristLoginPreference(context).getTourist();
            uid = String.valueOf(tourist.uid);
            accessKey = tourist.access_token;
        } else {
            // Neither login state holds, so this fails with -101 before any request; CollectApi
            // gets no report and onPostExecute calls onFailed.
            error = new ValreLiaError(-101, ValreLiaExceptionCode.getErrorMessage(-101));
            return null;
        }
        long startTime = data.getLong("startTime");
        long endTime = data.getLong("endTime");
        int pageSize = data.getInt("pageSize");
        // A missing token defaults to the empty string, and the numeric keys above read as 0 when
        // they are absent.
        String pageToken = data.getString("nextPageToken", "");
        CollectApi collectApi = new CollectApi(context, uid);
        try {
            ProductInfo page = SdkLoader.authApi.fetchOrder(context, uid, accessKey, AppInfo.serverId, "",
                    startTime, endTime, pageSize, pageToken);
            // Reported only after fetchOrder returns, with 0 and code 0; each failure path reports
            // 1 together with its own code instead.
            collectApi.queryOrders(0, 0, loginType, "", startTime, endTime, pageSize, pageToken);
            return page;
        } catch (ValreLiaExceptionCode e) {
            LogUtils.printExceptionStackTrace(e);
            // Code -1 keeps the exception's own text, and any other code is replaced by the text
            // registered for it, so -101 gives getErrorMessage(-101). CollectApi still receives
            // the raw message.
            String message = e.mCode == -1 ? e.getMessage() : ValreLiaExceptionCode.getErrorMessage(e.mCode);
            error = new ValreLiaError(e.mCode, message);
            collectApi.queryOrders(1, e.mCode, loginType, e.getMessage(), startTime, endTime, pageSize, pageToken);
        } catch (HttpException | IOException e) {
            LogUtils.printExceptionStackTrace(e);
            networkError = true;
            // Every network failure shares code 2002 and carries the exception text.
            error = new ValreLiaError(2002, e.getMessage());
            collectApi.queryOrders(1, 2002, loginType, e.getMessage(), startTime, endTime, pageSize, pageToken);
        }
        return null;
    }

    @Override
    protected void onPostExecute(ProductInfo page) {
        if (page != null) {
            // The listener receives the two ProductInfo values as they stand: getProductName
            // first, then getProductId.
            listener.onSuccess(page.getProductName(), page.getProductId());
        } else if (networkError) {
            listener.onError(error);
        } else {
            listener.onFailed(error);
        }
    }
}
