/*
 * Runs one in-app purchase for a calling process identified by the "CallingPid" extra. onCreate
 * copies the request and app settings from the intent extras and checks that the stored login uid
 * matches the request uid. ensureLogin then calls prepareAndPay, which picks credentials, builds a
 * pay provider and submits the order on a background executor. The server's trade number and
 * response go to the provider, whose status callback ends in onSuccess or onFailure. Each of these
 * exits writes a JSON result into SdkActivityHelper.results under callingPid, then finishPayment
 * wakes whoever waits on that pid's lock.
 */
package com.valrelia.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.valrelia.android.ValreLia;
import com.valrelia.android.SdkLoader;
import com.valrelia.android.api.CollectApi;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.helper.PayRequest;
import com.valrelia.android.helper.PayHelper;
import com.valrelia.android.helper.SdkActivityHelper;
import com.valrelia.android.login.LoginManager;
import com.valrelia.android.model.AppInfo;
import com.valrelia.android.model.LoginPreference;
import com.valrelia.android.model.TouristLoginPreference;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.pay.impl.DefaultPayment;
import com.valrelia.android.pay.impl.GooglePay;
import com.valrelia.android.pay.interfaces.PayCallback;
import com.valrelia.android.pay.interfaces.PayProvider;
import com.valrelia.android.utils.DialogUtils;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.ResourceIds;
import com.valrelia.android.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ForeignPayActivity extends Activity {
    public static final int RQF_CODE = 128;
    public static final int RQF_LOGIN = 2;
    public static final int RQF_PAY = 1;
    /**
     * Key into both SdkActivityHelper.results and SdkActivityHelper.waitLocks. It is read from the
     * extras in onCreate, and every result this activity writes is stored under it.
     */
    private int callingPid;
    private String channel = "";
    private String localUid = "";
    private String merchantId = "";
    /**
     * Kept as text because it is sent to the order request, passed to the provider and reported.
     * It stays "0" if onCreate fails before copying payRequest.money.
     */
    private String money = "0";
    private String notifyUrl = "";
    private String orderSign = "";
    /**
     * Caller's own order number, echoed back in the success JSON next to bsTradeNo.
     */
    private String outTradeNo;
    private String productId = "";
    private String sdkLogType = "";
    private String uid = "";
    private String version = "";
    private CollectApi reporter;
    private Bundle extras;
    private String itemName = "";

    private LinearLayout loadingLayout;




    private String platformType = "";


    private String role = "";
    private String username = "";
    private String serverId = "";
    /**
     * Both are filled only after a successful order request: bsTradeNo from element 0 of the
     * server result and payResponse from element 1. On paths that fail earlier they are still null
     * when reported.
     */
    private String bsTradeNo;
    private String payResponse;
    private String appId = "";
    private String gameMoney = "0";
    private PayRequest payRequest;
    /**
     * Assigned to this in onCreate. prepareAndPay and failAfterDelay read it, so neither may run
     * before that assignment.
     */
    private Context context;
    private String accessToken = "";
    /**
     * Set by finishPayment and by the tourist redirect. onDestroy treats false as a user cancel
     * and writes a cancellation result.
     */
    private boolean finished = false;
    /**
     * Created during field initialisation, so it is bound to the looper of the thread that builds
     * the activity. The background task posts its UI work here.
     */
    private Handler mainHandler = new Handler();






    private PayProvider payHandler;
    /**
     * Nothing in this class changes it, so createPayment always builds a GooglePay here.
     */
    private int payType = 0;
    /**
     * Type 0 gives a GooglePay bound to this activity, so it can start activities and get their
     * results. Any other value gives a DefaultPayment.
     */
    private PayProvider createPayment(int type) {
        if (type == 0) {
            return new GooglePay(this);
        }
        return new DefaultPayment();
    }

    /**
     * Sends the order to the server off the main thread. On success onPostExecute hands the reply
     * to startPayment. On failure a runnable is posted to the main thread that either switches to
     * tourist pay or records error 2001.
     */
    private void submitOrder(){
        final AsyncTask<String, String, String[]> submitOrderTask = new AsyncTask<String, String, String[]>() {
            // Evaluated when the task object is built, on the calling thread. It is true only for
            // a tourist session with no account login.
            boolean isTourist = !LoginManager.checkIsLogined(ForeignPayActivity.this)
                    && LoginManager.checkIsTouristLogined(ForeignPayActivity.this);
            // Holds the caught code so the failure runnable can append it to its toast.
            int errorCode = 0 ;
            @Override
            protected String[] doInBackground(String... params) {
                try {
                    // Uses the fields filled by onCreate and prepareAndPay, so prepareAndPay must
                    // have run first. A normal reply is a two-element array.
                    return SdkLoader.ApiClient.requestOrder(
                            ForeignPayActivity.this,
                            uid,
                            localUid,
                            accessToken,
                            username,
                            role,
                            appId,
                            serverId,
                            channel,
                            merchantId,
                            money,
                            gameMoney,
                            outTradeNo,
                            itemName,
                            payRequest.item_desc,
                            orderSign,
                            productId,
                            notifyUrl,
                            payRequest.extension_info,
                            "google"
                    );
                } catch (final ValreLiaExceptionCode e) {
                    DialogUtils.dismissProgress();
                    LogUtils.printExceptionStackTrace(e);
                    errorCode = e.mCode;

                    String resultFail = "{result:-1,error_code:" + e.mCode + ",error_msg:" + e.getMessage() + "}";
                    Runnable runnable;

                    // Code -15 routes the purchase to tourist pay, passing the original extras.
                    // Setting finished before finish() stops onDestroy from storing a cancellation
                    // result for this pid.
                    if (e.mCode == -15) {
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                if(!isTourist) {
                                    CollectApi helper = new CollectApi(ForeignPayActivity.this);
                                    helper.reportCheck("1","1", "0","doPaySubmit", "resTourist");
                                }
                                PayHelper.openTouristPay(ForeignPayActivity.this, extras);
                                finished = true;
                                ForeignPayActivity.this.finish();
                            }
                        };
                    } else {
                        // Any other code stores a fixed error 2001 result, releases the waiting
                        // caller, and shows a toast with the caught code appended. For example,
                        // code 500 gives the order-error text followed by "500".
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                if(isTourist) {
                                    CollectApi helper = new CollectApi(ForeignPayActivity.this);
                                    helper.reportCheck("1","0", "1","doPaySubmit", "resTourist");
                                }
                                String errorMsg = ForeignPayActivity.this.getResources().getString(ResourceIds.StringIds.orderFailed);
                                String resultFailed = "{\"result\":-1,\"error_code\":2001,\"error_msg\":\"" + errorMsg + "\"}";
                                SdkActivityHelper.results.put(callingPid, resultFailed);
                                ForeignPayActivity.this.finishPayment();
                                ToastUtils.show(ForeignPayActivity.this, ForeignPayActivity.this.getString(ResourceIds.StringIds.orderErrorCode)+errorCode);
                            }
                        };
                    }
                    // doInBackground runs on the executor thread, so the dialog, toast and finish
                    // work is moved to the main thread through mainHandler.
                    mainHandler.post(runnable);

                }
                // A null return makes onPostExecute skip startPayment, so a failure never reaches
                // the provider.
                return null;
            }

            @Override
            protected void onPostExecute(String[] result) {
                DialogUtils.dismissProgress();
                // Fewer than two elements only dismisses the dialog. The activity then stays open
                // until it is destroyed, and onDestroy stores a cancellation result.
                if(result != null && result.length >= 2){
                    LogUtils.e("ForeignPayActivity", "onPostExecute: arg0-->" + result[0]);
                    LogUtils.e("ForeignPayActivity", "onPostExecute: arg1-->" + result[1]);
                    bsTradeNo = result[0];
                    payResponse = result[1];
                    // The provider gets these four values by position: response, product, local
                    // uid, amount. Changing the order changes what pay sees in each slot.
                    List<String> data = new ArrayList<>();
                    data.add(payResponse);
                    data.add(productId);
                    data.add(localUid);
                    data.add(money);
                    startPayment(data);
                }
            }
        };

        // Runs on the SDK's shared executor rather than AsyncTask's default one. The task takes no
        // parameters.
        submitOrderTask.executeOnExecutor(SdkLoader.executor, new String[0]);
    }

    /**
     * Maps the provider's status to an outcome. Status 0 succeeds and 1 is a cancel. Statuses 3, 4
     * and 7 show a specific toast and fail two seconds later. Statuses 2, 5, 6 and any unknown
     * value fail at once with the generic pay-failed text.
     */
    private void startPayment(List<String> data){
        payHandler.pay(data, new PayCallback() {

            @Override
            public void onCallBack(List<String> payResult, int status, int statusCodeSDK, String statusCodeSDKMsg, int statusCodeNet, String statusCodeNetMsg, String productId) {
                        if(status == 0) {
                            LogUtils.e("ForeignPayActivity", "onCallBack: 支付完成");
                            onSuccess(statusCodeSDK, statusCodeSDKMsg, statusCodeNet, statusCodeNetMsg, productId);
                        }else if(status == 1){
                            LogUtils.e("ForeignPayActivity", "onCallBack: 支付取消");
                            onFailure(getString(ResourceIds.StringIds.payCancelled), statusCodeSDK, statusCodeSDKMsg, statusCodeNet, statusCodeNetMsg, productId);
                        }else if(status == 4){
                            LogUtils.e("ForeignPayActivity", "onCallBack: 支付失敗，此商品已擁有");
                            failAfterDelay(ResourceIds.StringIds.itemAlreadyOwned, ResourceIds.StringIds.payFailed, statusCodeSDK, statusCodeSDKMsg, statusCodeNet, statusCodeNetMsg, productId);
                        }else if(status == 2) {
                            LogUtils.e("ForeignPayActivity", "onCallBack: 支付失敗");
                            onFailure(getString(ResourceIds.StringIds.payFailed), statusCodeSDK, statusCodeSDKMsg, statusCodeNet, statusCodeNetMsg, productId);
                        }else if(status == 3){
                            LogUtils.e("ForeignPayActivity", "onCallBack: 支付失敗，不支持google pay");
                            failAfterDelay(ResourceIds.StringIds.googlePayNotSupported, ResourceIds.StringIds.payFailed, statusCodeSDK, statusCodeSDKMsg, statusCodeNet, statusCodeNetMsg, productId);
                        }else if(status == 5){
                            LogUtils.e("ForeignPayActivity", "onCallBack: 支付失敗，json解析發生錯誤");
                            onFailure(getString(ResourceIds.StringIds.payFailed), statusCodeSDK, statusCodeSDKMsg, statusCodeNet, statusCodeNetMsg, productId);
                        }else if(status == 6){
                            LogUtils.e("ForeignPayActivity", "onCallBack: 支付失敗，发货失敗");
                            onFailure(getString(ResourceIds.StringIds.payFailed), statusCodeSDK, statusCodeSDKMsg, statusCodeNet, statusCodeNetMsg, productId);
                        }else if(status == 7){
                            LogUtils.e("ForeignPayActivity", "onCallBack: 支付失敗，谷歌商店啟動失敗");
                            failAfterDelay(ResourceIds.StringIds.storeLaunchFailed, ResourceIds.StringIds.payFailed, statusCodeSDK, statusCodeSDKMsg, statusCodeNet, statusCodeNetMsg, productId);
                        } else {
                            String errorMsg = getString(ResourceIds.StringIds.payFailed);
                            LogUtils.e("ForeignPayActivity", "onCallBack: 支付失敗");
                            onFailure(errorMsg, statusCodeSDK, statusCodeSDKMsg, statusCodeNet, statusCodeNetMsg, productId);
                        }
            }

        });
    }

    /**
     * Shows the toast while the activity is still open, then calls onFailure on the main looper
     * after 2000 ms. The failure result and report therefore come two seconds after the status
     * arrives.
     */
    private void failAfterDelay(int toastResId, final int failureResId, final int statusCodeSDK, final String statusCodeSDKMsg, final int statusCodeNet, final String statusCodeNetMsg, final String productId) {
        ToastUtils.show(context, toastResId);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                onFailure(getString(failureResId), statusCodeSDK, statusCodeSDKMsg, statusCodeNet, statusCodeNetMsg, productId);
            }
        }, 2000L);
    }

    /**
     * Either kind of session, account or tourist, is enough to continue. Otherwise a dialog is
     * shown whose only button stores error 3001 and ends the activity.
     */
    private void ensureLogin(){
        if (LoginManager.checkIsLogined(this) || LoginManager.checkIsTouristLogined(this)) {
            prepareAndPay();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(ResourceIds.DrawableIds.dialogIcon);
            builder.setTitle(ResourceIds.StringIds.loginRequiredTitle);
            builder.setMessage(ResourceIds.StringIds.loginRequiredMessage);
            // Not cancelable, so back cannot close the dialog without a result being written.
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    String result = "{\"result\":-1,\"error_code\":3001,\"error_msg\":\"" + getResources().getString(ResourceIds.StringIds.notLoggedIn) + "\"}";
                    SdkActivityHelper.results.put(ForeignPayActivity.this.callingPid, result);
                    ForeignPayActivity.this.finishPayment();
                }
            });
            builder.show();
        }
    }
    /**
     * An account login wins over a tourist login when both exist. localUid starts as the request
     * uid and is replaced by the stored uid when one is present. For example, request uid 42 and a
     * stored account uid "57" give localUid "57". The access token is taken from the same stored
     * user.
     */
    private void prepareAndPay(){
        boolean authLoggedIn = LoginManager.checkIsLogined(context);
        boolean guestLoggedIn = LoginManager.checkIsTouristLogined(context);
        //记住登录的uid 和 access_token
        if(authLoggedIn){
            localUid = String.valueOf(payRequest.uid);
            LoginPreference loginPreference = new LoginPreference(ForeignPayActivity.this);
            UserParcelable reqUser = loginPreference.getUser();
            if (reqUser != null && !TextUtils.equals("0",reqUser.uid)) {
                localUid = String.valueOf(reqUser.uid);
            }
            accessToken = reqUser.access_token;
        }else if(guestLoggedIn){
            localUid = String.valueOf(payRequest.uid);
            TouristLoginPreference loginPreference = new TouristLoginPreference(ForeignPayActivity.this);
            TouristUserParceable touristUser = loginPreference.getTourist();
            if (touristUser != null && touristUser.uid != 0) {
                localUid = String.valueOf(touristUser.uid);
            }
            accessToken = touristUser.access_token;
        }
        // Created before submitOrder so that onActivityResult and finishPayment can reach the
        // provider once the order is placed.
        payHandler = createPayment(payType);
        submitOrder();
    }
     /**
      * Disconnects a GooglePay provider, then wakes every thread waiting on the lock stored for
      * callingPid, which then reads the result written just before. If no lock exists for the pid,
      * synchronizing on null throws, and the catch logs it so the activity still finishes.
      */
     protected void finishPayment(){
         if(payHandler instanceof GooglePay)
         ((GooglePay) payHandler).disconnect();
         Integer lock = SdkActivityHelper.waitLocks.get(callingPid);
         try {
             synchronized (lock) {
                 lock.notifyAll();
             }
         } catch (Exception e) {
             LogUtils.printExceptionStackTrace(e);
         }
         payHandler = null;
         finished = true;
         finish();
     }
    /**
     * The purchase flow GooglePay starts reports back through this callback, so it is forwarded.
     * Other provider types ignore results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(payHandler instanceof GooglePay)
            ((GooglePay) payHandler).handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes at once when the SDK instance is absent, before any layout or extras are read.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(ValreLia.getInstance() == null) {
            finish();
            return;
        }
        setContentView(ResourceIds.LayoutIds.foreignPay);
        loadingLayout = (LinearLayout)findViewById(ResourceIds.IdRes.loadingLayout);
        // The inline loading view stays hidden. A progress dialog is shown instead and dismissed
        // once the order request ends.
        loadingLayout.setVisibility(View.GONE);

        Intent intent = getIntent();
        extras = intent.getExtras();
        callingPid = extras.getInt("CallingPid");
        LogUtils.d("callingpid:"+callingPid);
        DialogUtils.showProgress(this, null, ResourceIds.StringIds.loading, true, false);
        context = this;
        try {
            // These AppInfo fields are static and shared, so each payment overwrites the app
            // settings any other SDK code reads from them.
            AppInfo.appId = extras.getString("appId");
            AppInfo.distributor = extras.getString("channel");
            AppInfo.serverId = extras.getString("serverId");
            AppInfo.merchantId = extras.getString("merchantId");
            AppInfo.deviceId = extras.getString("key");
            AppInfo.appKey = extras.getString("appKey");

            // Clears any result left under this pid by an earlier run, so the waiting caller
            // cannot read a stale one.
            SdkActivityHelper.results.remove(callingPid);

            payRequest = extras.getParcelable("request");
            outTradeNo = payRequest.out_trade_no;
            serverId = extras.getString("serverId");
            merchantId = extras.getString("merchantId");
            appId = extras.getString("appId");
            uid = String.valueOf(payRequest.uid);
            version = payRequest.version;
            channel = extras.getString("channel");
            platformType = AppInfo.platformType;
            sdkLogType = AppInfo.sdkLogType;
            money = String.valueOf(payRequest.money);
            username = payRequest.username;
            role = payRequest.role;
            gameMoney = String.valueOf(payRequest.game_money);
            itemName = payRequest.item_name;
            orderSign = payRequest.orderSign;
            productId = payRequest.productId;
            notifyUrl = payRequest.notifyUrl;
            reporter = new CollectApi(this, serverId, merchantId, appId, uid, sdkLogType, version, channel,platformType);
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        final TouristLoginPreference touristPreferences;
        String followUid;
        // Finds the uid of the stored session, checking the tourist login first. Here that is the
        // reverse of prepareAndPay's order. The uid is empty when no usable one is stored.
        if (LoginManager.checkIsTouristLogined(context)) {
            touristPreferences = new TouristLoginPreference(context);
            TouristUserParceable touristUser = touristPreferences.getTourist();
            if(touristUser != null && touristUser.uid != 0) {
                followUid = String.valueOf(touristUser.uid);
            } else {
                followUid = "";
            }
        }else{
            LoginPreference reqHead = new LoginPreference(context);
            UserParcelable reqUser = reqHead.getUser();
            if (reqUser != null && !"0".equals(reqUser.uid)) {
                followUid = reqUser.uid;
            } else {
                followUid = "";
            }
        }

        // Continues when no stored uid exists or it equals the request uid. For example, a request
        // uid of 42 with stored "42" goes to ensureLogin, while stored "57" fails with code 7005.
        if(TextUtils.isEmpty(followUid) || TextUtils.equals(followUid, String.valueOf(payRequest.uid))) {
             ensureLogin();
        }else{
            String submitErrorMsg = "訂單失敗，請清除背景程式及遊戲緩存後，重啟遊戲重試。";
            ToastUtils.show(this, submitErrorMsg);
            // The same fixed message is both toasted and put into the result JSON. "google" is
            // passed in the productId slot of the report.
            onFailure(submitErrorMsg, 7005, "pay uid is different to localUid", -9999, "", "google");
        }
    }

    @Override
    protected void onDestroy() {
        // Reached without a recorded outcome, for example when the user leaves. It stores a cancel
        // result with error 1000 and releases the waiting caller.
        if(!finished){
            String errorMsg = getString(ResourceIds.StringIds.payCancelled);
            SdkActivityHelper.results.put(callingPid, "{\"result\":-1,\"error_code\":1000,\"error_msg\":\"" + errorMsg + "\"}");

            finishPayment();
        }
        super.onDestroy();
    }
    /**
     * Stores result 1 with both trade numbers, reports status 0 with the provider's codes, then
     * finishes.
     */
    public boolean onSuccess(int statusCodeSDK, String statusCodeSDKMsg, int statusCodeNet, String statusCodeNetMsg, String productId) {
        SdkActivityHelper.results.put(callingPid, "{\"result\":1,\"out_trade_no\":\"" + outTradeNo + "\",\"bs_trade_no\":\"" + bsTradeNo + "\"}");
        reporter.reportPay(0, money, username, role, gameMoney, outTradeNo, bsTradeNo, payResponse, itemName, statusCodeSDK, statusCodeSDKMsg, statusCodeNet, statusCodeNetMsg, productId);
        finishPayment();
        return true;
    }

    /**
     * Every failure path through here stores error 1000 with errorMsg inserted as is, whatever the
     * provider status. It reports status 1, then finishes.
     */
    public boolean onFailure(String errorMsg, int statusCodeSDK, String statusCodeSDKMsg, int statusCodeNet, String statusCodeNetMsg, String productId) {
        SdkActivityHelper.results.put(callingPid, "{\"result\":-1,\"error_code\":1000,\"error_msg\":\"" + errorMsg + "\"}");
        reporter.reportPay(1, money, username, role, gameMoney, outTradeNo, bsTradeNo, payResponse, itemName, statusCodeSDK, statusCodeSDKMsg, statusCodeNet, statusCodeNetMsg, productId);
        finishPayment();
        return true;
    }
}
