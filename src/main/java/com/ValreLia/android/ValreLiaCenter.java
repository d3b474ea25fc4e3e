/*
 * Links Unity calls to the ValreLia game SDK and sends each result back through ValreLiaCallBack
 * as a typed JSON message. init builds one shared state with the credentials, a preferences file
 * and the SDK handle, which is created on the main thread. login, checkLogin, logout, getUserInfo,
 * register and pay each pass the SDK a listener whose success, failure and error outcomes become
 * callbacks. Login, logout and register also rewrite the stored user preferences. A main-thread
 * Handler shows debug toasts, and the AF helpers build event maps for the SDK's trackEvent.
 */
package com.ValreLia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.valrelia.android.ValreLia;
import com.valrelia.android.callbacklistener.AccountCallBackListener;
import com.valrelia.android.callbacklistener.CallbackListener;
import com.valrelia.android.callbacklistener.ValreLiaError;
import com.valrelia.android.callbacklistener.OrderCallbackListener;
import com.valrelia.android.dc.DataCollect;
import com.valrelia.android.dc.domain.model.DataParamsModel;
import com.valrelia.android.utils.LogUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static facade over one ValreLia instance. init must run first, since only login checks for a
 * missing instance.
 */
public class ValreLiaCenter {
    /**
     * Replaced on every init call, so all static methods act on the instance built last.
     */
    private static ValreLiaCenter sharedInstance;

    /**
     * Gates showToast and is taken from init's argument.
     */
    private boolean debug = true;
    private String merchant_id;
    private String app_id;
    private String server_id;
    private String app_key;
    private ValreLia gameSdk;

    public static String temp = "temp_sdfsdfsdf";
    /**
     * The private "demouser" preferences file, opened in init from Unity's current activity. After
     * a login it holds username, uid and nickname.
     */
    private SharedPreferences preferences;

    /**
     * Built on the main thread by initHandler. It is handed to the SDK at initialize and used by
     * showToast and makeToast.
     */
    private Handler mHandler;

    /**
     * The no-argument Handler binds to the calling thread's Looper, and init calls this only on
     * the main thread. Messages whose what equals OK are shown as short toasts over Unity's
     * current activity.
     */
    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == OK) {
                    String message = ((String) msg.obj);
                    Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Stores the settings at once, then starts the SDK either directly when already on the main
     * thread or by posting to the main looper. From another thread, gameSdk therefore stays null
     * until the posted task runs. The result is reported as Init, with 10010 on success or 10012
     * when initialize returns null.
     */
    public static void init(final boolean debug, final String merchant_id, final String app_id, final String server_id, final String app_key) {
        sharedInstance = new ValreLiaCenter();
        // UnityPlayer.currentActivity must be set before init, both for this preferences file and
        // for the SDK.
        sharedInstance.preferences = UnityPlayer.currentActivity.getSharedPreferences("demouser", Context.MODE_PRIVATE);
        sharedInstance.merchant_id = merchant_id;
        sharedInstance.app_id = app_id;
        sharedInstance.server_id = server_id;
        sharedInstance.app_key = app_key;
        sharedInstance.debug = debug;
        // Sends AccountInvalid with the success code when the SDK flags the account. It is
        // attached only if initialize returned an SDK.
        final AccountCallBackListener accountListener = new AccountCallBackListener() {
            @Override
            public void onAccountInvalid() {
                ValreLiaCallBack.callback(ValreLiaCallBack.CALLBACKTYPE_AccountInvalid,ValreLiaCallBack.StatusCode_Success,"account is invalid");
            }
        };
        // myLooper is null on a thread without a looper, so that case also takes the posted
        // branch.
        if (Looper.myLooper() != null && Looper.myLooper().equals(Looper.getMainLooper())) {
            LogUtils.d("call gamesdk init in main looper");
            sharedInstance.initHandler();
            sharedInstance.gameSdk = ValreLia.initialize(debug, UnityPlayer.currentActivity,
                    merchant_id, app_id, server_id, app_key, sharedInstance.mHandler);
            if(sharedInstance.gameSdk!=null){
                sharedInstance.gameSdk.setAccountListener(accountListener);
                // On this branch the Init callback is sent synchronously, so Unity can receive it
                // before init returns.
                ValreLiaCallBack.callback(ValreLiaCallBack.CALLBACKTYPE_Init,ValreLiaCallBack.StatusCode_Success,"init gamesdk success");
            }else{
                ValreLiaCallBack.callback(ValreLiaCallBack.CALLBACKTYPE_Init,10012,"init gamesdk failed");
            }
        } else {
            LogUtils.d("call gamesdk init in background looper");
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sharedInstance.initHandler();
                    // The posted task reads sharedInstance when it runs, so if init is called
                    // again before then, it uses the newer instance's fields. debug still comes
                    // from this call's parameter.
                    sharedInstance.gameSdk = ValreLia.initialize(debug, UnityPlayer.currentActivity,
                            sharedInstance.merchant_id, sharedInstance.app_id, sharedInstance.server_id, sharedInstance.app_key, sharedInstance.mHandler);
                    if(sharedInstance.gameSdk!=null){
                        sharedInstance.gameSdk.setAccountListener(accountListener);
                        ValreLiaCallBack.callback(ValreLiaCallBack.CALLBACKTYPE_Init,ValreLiaCallBack.StatusCode_Success,"init gamesdk success");
                    }else{
                        ValreLiaCallBack.callback(ValreLiaCallBack.CALLBACKTYPE_Init,10012,"init gamesdk failed");
                    }
                }
            });
        }
    }

    public static void login() {
        LogUtils.d("ValreLiaCenter: login");
        // login is the only entry point that reports a missing instance or SDK (init not called,
        // failed, or still posted to the main thread), with code -1, instead of throwing.
        if (sharedInstance == null || sharedInstance.gameSdk == null) {
            ValreLiaCallBack.callback(ValreLiaCallBack.CALLBACKTYPE_Login,-1,"ValreLiaCenter is null");
            return;
        }

        sharedInstance.gameSdk.login(new CallbackListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                LogUtils.d("onSuccess");
                // Each field is read with getString, so a value stored in the bundle under another
                // type comes back null.
                String uid = bundle.getString("uid");
                String username = bundle.getString("username");
                String accessToken = bundle.getString("access_token");
                String expiretimes = bundle.getString("expire_times");
                String refreshToken = bundle.getString("refresh_token");
                String nickname = bundle.getString("nickname");
                // A missing nickname becomes an empty string, both in the JSON sent to Unity and
                // in the stored preferences.
                if (nickname == null) {
                    nickname = "";
                }
                // DataCollect is initialized on every successful login with this uid and the ids
                // from init. BaseActivity's online and offline reports go to the same singleton.
                DataParamsModel dataParamsModel = new DataParamsModel();
                dataParamsModel.setApp_id(sharedInstance.app_id);
                dataParamsModel.setMerchant_id(sharedInstance.merchant_id);
                dataParamsModel.setServer_id(sharedInstance.server_id);
                dataParamsModel.setUid(uid);
                DataCollect.getInstance().dCInit(UnityPlayer.currentActivity, dataParamsModel);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("uid", uid);
                    jsonObject.put("username", username);
                    jsonObject.put("access_token", accessToken);
                    jsonObject.put("expire_times", expiretimes);
                    jsonObject.put("refresh_token", refreshToken);
                    jsonObject.put("nickname", nickname);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Clears every stored key before writing the new user's three values, so keys from
                // an earlier user don't remain. Each commit writes synchronously on the calling
                // thread.
                sharedInstance.preferences.edit().clear().commit();
                sharedInstance.preferences.edit().putString("username", username).commit();
                sharedInstance.preferences.edit().putString("uid", uid).commit();
                sharedInstance.preferences.edit().putString("nickname", nickname).commit();
                // Data is the JSON text as a String, so Unity gets it nested as an escaped string,
                // e.g. {"callbackType":"Login","code":10010,"data":"{\"uid\":…}"}.
                ValreLiaCallBack.callback(ValreLiaCallBack.CALLBACKTYPE_Login,ValreLiaCallBack.StatusCode_Success,jsonObject.toString());
            }

            @Override
            public void onFailed(ValreLiaError error) {
                // Failure and error are reported alike: the SDK's own error code takes the place
                // of 10010 and the error message becomes the data.
                ValreLiaCallBack.callback(ValreLiaCallBack.CALLBACKTYPE_Login,error.getErrorCode(),error.getErrorMessage());
                LogUtils.d("onFailed\n" + "ErrorCode : " + error.getErrorCode() + "\n" + "ErrorMessage : " + error.getErrorMessage());
            }

            @Override
            public void onError(ValreLiaError error) {
                ValreLiaCallBack.callback(ValreLiaCallBack.CALLBACKTYPE_Login,error.getErrorCode(),error.getErrorMessage());
                LogUtils.d("onError\n" + "ErrorCode : " + error.getErrorCode() + "\n" + "ErrorMessage : " + error.getErrorMessage());
            }
        });
    }

    /**
     * Needs a finished init, because sharedInstance and gameSdk are used here without the check
     * that login makes.
     */
    public static void checkLogin() {
        sharedInstance.gameSdk.isLogin(new CallbackListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                LogUtils.d("onSuccess");
                // A missing logined key reads as false. The value goes out as a JSON boolean, e.g.
                // {"callbackType":"IsLogin","code":10010,"data":true}.
                Boolean islogined = bundle.getBoolean("logined", false);
                ValreLiaCallBack.callback(ValreLiaCallBack.CALLBACKTYPE_IsLogin,ValreLiaCallBack.StatusCode_Success,islogined);
            }

            @Override
            public void onFailed(ValreLiaError error) {
                ValreLiaCallBack.callback(ValreLiaCallBack.CALLBACKTYPE_IsLogin,error.getErrorCode(),error.getErrorMessage());
                LogUtils.d("onFailed\n" + "ErrorCode : " + error.getErrorCode() + "\n" + "ErrorMessage : " + error.getErrorMessage());
            }

            @Override
            public void onError(ValreLiaError error) {
                ValreLiaCallBack.callback(ValreLiaCallBack.CALLBACKTYPE_IsLogin,error.getErrorCode(),error.getErrorMessage());
                LogUtils.d("onError\n" + "ErrorCode : " + error.getErrorCode() + "\n" + "ErrorMessage : " + error.getErrorMessage());
            }
        });
    }

    /**
     * Stored user data is cleared only on success. On failure or error the preferences stay
     * unchanged.
     */
    public static void logout() {
        sharedInstance.gameSdk.logout(new CallbackListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                LogUtils.d("onSuccess");
                String tips = bundle.getString("tips");
                sharedInstance.preferences.edit().clear().commit();
                ValreLiaCallBack.callback(ValreLiaCallBack.CALLBACKTYPE_Logout,ValreLiaCallBack.StatusCode_Success,tips);
            }

            @Override
            public void onFailed(ValreLiaError error) {
                LogUtils.d("onFailed\n" + "ErrorCode : " + error.getErrorCode() + "\n" + "ErrorMessage : " + error.getErrorMessage());
                ValreLiaCallBack.callback(ValreLiaCallBack.CALLBACKTYPE_Logout,error.getErrorCode(),error.getErrorMessage());
            }

            @Override
            public void onError(ValreLiaError error) {
                LogUtils.d("onError\n" + "ErrorCode : " + error.getErrorCode() + "\n" + "ErrorMessage : " + error.getErrorMessage());
                ValreLiaCallBack.callback(ValreLiaCallBack.CALLBACKTYPE_Logout,error.getErrorCode(),error.getErrorMessage());
            }
        });
    }

    /**
     * Sends user info without touching preferences. Compared with login's payload it has no
     * nickname, renames last_login_time to lastLoginTime and adds avatar and s_avatar.
     */
    public static void getUserInfo() {
        sharedInstance.gameSdk.getUserInfo(new CallbackListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                String uid = bundle.getString("uid");
                String username = bundle.getString("username");
                String access_token = bundle.getString("access_token");
                String expireTime = bundle.getString("expire_times");
                String refresh_token = bundle.getString("refresh_token");
                String last_login_time = bundle.getString("last_login_time");
                String avatar = bundle.getString("avatar");
                String s_avatar = bundle.getString("s_avatar");

                LogUtils.d("onSuccess\n" +
                        "uid: " + uid +
                        " username: " + username +
                        " access_token: " + access_token +
                        " expire_times: " + expireTime +
                        " refresh_token: " + refresh_token +
                        " lastLoginTime: " + last_login_time);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("uid", uid);
                    jsonObject.put("username", username);
                    jsonObject.put("access_token", access_token);
                    jsonObject.put("expire_times", expireTime);
                    jsonObject.put("refresh_token", refresh_token);
                    jsonObject.put("lastLoginTime", last_login_time);
                    jsonObject.put("avatar", avatar);
                    jsonObject.put("s_avatar", s_avatar);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ValreLiaCallBack.callback(ValreLiaCallBack.CALLBACKTYPE_GetUserInfo,ValreLiaCallBack.StatusCode_Success,jsonObject.toString());
            }

            @Override
            public void onFailed(ValreLiaError error) {
                LogUtils.d("onFailed\n" + "ErrorCode : " + error.getErrorCode() + "\n" + "ErrorMessage : " + error.getErrorMessage());
                ValreLiaCallBack.callback(ValreLiaCallBack.CALLBACKTYPE_GetUserInfo,error.getErrorCode(),error.getErrorMessage());
            }

            @Override
            public void onError(ValreLiaError error) {
                LogUtils.d("onError\n" + "ErrorCode : " + error.getErrorCode() + "\n" + "ErrorMessage : " + error.getErrorMessage());
                ValreLiaCallBack.callback(ValreLiaCallBack.CALLBACKTYPE_GetUserInfo,error.getErrorCode(),error.getErrorMessage());
            }
        });
    }

    /**
     * A successful registration clears the stored user data and passes on the SDK's result string;
     * nothing new is stored.
     */
    public static void register() {
        sharedInstance.gameSdk.register(new CallbackListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                LogUtils.d("onSuccess");
                sharedInstance.preferences.edit().clear().commit();
                String result = bundle.getString("result");
                ValreLiaCallBack.callback(ValreLiaCallBack.CALLBACKTYPE_Register,ValreLiaCallBack.StatusCode_Success,result);
            }

            @Override
            public void onFailed(ValreLiaError error) {
                LogUtils.d("onFailed\n" + "ErrorCode : " + error.getErrorCode() + "\n" + "ErrorMessage : " + error.getErrorMessage());
                ValreLiaCallBack.callback(ValreLiaCallBack.CALLBACKTYPE_Register,error.getErrorCode(),error.getErrorMessage());
            }

            @Override
            public void onError(ValreLiaError error) {
                LogUtils.d("onError\n" + "ErrorCode : " + error.getErrorCode() + "\n" + "ErrorMessage : " + error.getErrorMessage());
                ValreLiaCallBack.callback(ValreLiaCallBack.CALLBACKTYPE_Register,error.getErrorCode(),error.getErrorMessage());
            }
        });
    }

    /**
     * notifyZone and createRole go straight to the SDK and report nothing back to Unity.
     */
    public static void notifyZone(String zoneId, String zoneName, String zoneState, String extraData) {
        sharedInstance.gameSdk.notifyZone(zoneId, zoneName, zoneState, extraData);
    }

    public static void createRole(String role_id, String role_name) {
        sharedInstance.gameSdk.createRole(role_id, role_name);
    }

    /**
     * Passes every order field unchanged. Results come back as Pay callbacks whose data is JSON
     * text. It holds out_trade_no plus bs_trade_no on success, or plus message under the SDK error
     * code on failure and error.
     */
    public static void pay(String uid, String role_id, String role_name, String server_id, int pay_type, int quanty,
                           String product_id, String product_name, String product_per_price,
                           String total_price, String currency, String extra_info, String callback) {
        sharedInstance.gameSdk.pay(uid, role_id, role_name, server_id, pay_type, quanty,
                product_id, product_name,
                product_per_price, total_price,
                currency,
                extra_info, callback,
                new OrderCallbackListener(){
                    @Override
                    public void onSuccess(String outTradeNo,String bsTradeNo) {
                        LogUtils.d("onSuccess");
                        JSONObject jsonObj = new JSONObject();
                        try{
                            jsonObj.put("bs_trade_no", bsTradeNo);
                            jsonObj.put("out_trade_no",  outTradeNo);
                            // The callback sits inside the try, so if building the JSON throws,
                            // Unity gets no Pay result and only the trace is printed.
                            ValreLiaCallBack.callback(ValreLiaCallBack.CALLBACKTYPE_Pay,ValreLiaCallBack.StatusCode_Success,jsonObj.toString());
                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                        LogUtils.d("pay success " + outTradeNo + bsTradeNo);
                    }
                    @Override
                    public void onFailed(String outTradeNo, ValreLiaError error) {
                        JSONObject jsonObj = new JSONObject();
                        try{
                            jsonObj.put("message", error.getErrorMessage());
                            jsonObj.put("out_trade_no",  outTradeNo);
                            ValreLiaCallBack.callback(ValreLiaCallBack.CALLBACKTYPE_Pay,error.getErrorCode(),jsonObj.toString());
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        LogUtils.d("onFailed\n" + "ErrorCode : " + error.getErrorCode() + "\n" + "ErrorMessage : " + error.getErrorMessage());
                    }
                    @Override
                    public void onError(String outTradeNo,ValreLiaError error) {
                        JSONObject jsonObj = new JSONObject();
                        try{
                            jsonObj.put("message", error.getErrorMessage());
                            jsonObj.put("out_trade_no",  outTradeNo);
                            ValreLiaCallBack.callback(ValreLiaCallBack.CALLBACKTYPE_Pay,error.getErrorCode(),jsonObj.toString());
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        LogUtils.d("onError\n" + "ErrorCode : " + error.getErrorCode() + "\n" + "ErrorMessage : " + error.getErrorMessage());
                    }
                });
    }


    /**
     * The only what value handleMessage acts on; other values are ignored.
     */
    public static final int OK = 1;

    /**
     * Does nothing when init's debug flag is false. Otherwise it sends the text to mHandler, which
     * shows it on the main thread, so this may be called from any thread once init has built the
     * handler.
     */
    public static void showToast(String message) {
        if (! sharedInstance.debug) return;
        Message msg = new Message();
        msg.what = OK;
        msg.obj = message; //可以是基本类型，可以是对象，可以是List、map等
        sharedInstance.mHandler.sendMessage(msg);
    }

    private void makeToast (String message){
        Message msg = new Message();
        msg.what = OK;
        msg.obj = message; //可以是基本类型，可以是对象，可以是List、map等
        mHandler.sendMessage(msg);
    }


    // 購買事件
    public static void AFEventPay(String contentId, String contentType, int revenue) {
        // Sends af_purchase with content id, content type, integer revenue and a fixed TWD
        // currency. For example, revenue 300 goes out as af_revenue=300, af_currency=TWD. The
        // check here covers only Unity's activity.
        if (UnityPlayer.currentActivity == null) return;

        Map<String, Object> eventValues = new HashMap<String, Object>();

        // 加入事件所需參數（必填 unique ID 例如: 成就 ID、商品 ID、會員 ID），透過Key Value 方式置入參數
        eventValues.put("af_content_id", contentId);
        // 加入事件類別參數(String)
        eventValues.put("af_content_type", contentType);
        // 加入收益參數(int)
        eventValues.put("af_revenue", revenue);
        // 加入貨幣參數(String)
        eventValues.put("af_currency", "TWD");

        trackEvent(UnityPlayer.currentActivity, "af_purchase", eventValues);
    }

    // 登入事件
    public static void AFEventLogin() {
        // Login, tutorial and registration events send an empty map, so only the event name
        // reaches the SDK.
        if (UnityPlayer.currentActivity == null) return;
        Map<String, Object> eventValues = new HashMap<String, Object>();
        trackEvent(UnityPlayer.currentActivity, "af_login", eventValues);
    }


    //新手教學事件
    public static void AFEventTutorial() {
        if (UnityPlayer.currentActivity == null) return;
        Map<String, Object> eventValues = new HashMap<String, Object>();
        trackEvent(UnityPlayer.currentActivity, "af_tutorial_completion", eventValues);
    }

    // 註冊事件
    public static void AFEventRegister() {
        if (UnityPlayer.currentActivity == null) return;
        Map<String, Object> eventValues = new HashMap<String, Object>();
        trackEvent(UnityPlayer.currentActivity, "af_complete_registration", eventValues);
    }

    // 玩家等級提升事件
    public static void AFEventLevelUp(int level) {
        if (UnityPlayer.currentActivity == null) return;
        Map<String, Object> eventValues = new HashMap<String, Object>();
        // The level is the only value, boxed as an Integer under af_level.
        eventValues.put("af_level",  level);
        trackEvent(UnityPlayer.currentActivity, "af_level_achieved", eventValues);
    }

    /**
     * Passes the event straight to the SDK with the given context. The AF helpers always pass
     * Unity's current activity.
     */
    public static void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        sharedInstance.gameSdk.trackEvent(context,eventName,eventValues);
    }

}
