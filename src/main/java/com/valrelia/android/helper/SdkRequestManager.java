/*
 * Offers one method per account or session operation. Each method packs its arguments into a fresh
 * Bundle under the string keys the matching task expects, then starts that task on
 * SdkLoader.executor. The Context stored through setContext is shared by every task started
 * afterwards, so setContext must run before any start method. Each call creates a new task object,
 * and the listener is handed straight to it.
 */
package com.valrelia.android.helper;

import android.content.Context;
import android.os.Bundle;

import com.valrelia.android.SdkLoader;
import com.valrelia.android.callbacklistener.TaskCallBackListener;
import com.valrelia.android.task.ActivateTask;
import com.valrelia.android.task.ThirdPartyLoginTask;
import com.valrelia.android.task.BindAccountTask;
import com.valrelia.android.task.BindPhoneTask;
import com.valrelia.android.task.BindThirdPartyTask;
import com.valrelia.android.task.InitTask;
import com.valrelia.android.task.LoginTask;
import com.valrelia.android.task.RegisterTask;
import com.valrelia.android.task.ResetPasswordTask;
import com.valrelia.android.task.SmsCodeTask;

public class SdkRequestManager {

    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static SdkRequestManager instance;

    private SdkRequestManager() {

    }

    private Context context;

    /**
     * The outer check skips locking once the instance exists. The inner check, under the class
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static SdkRequestManager getInstance() {

        if (instance == null) {
            synchronized (SdkRequestManager.class) {
                if (instance == null) {
                    instance = new SdkRequestManager();
                }
            }
        }

        return instance;
    }

    /**
     * Replaces the context used by all later tasks. Returning the instance lets callers chain
     * getInstance().setContext(ctx).startInitTask(listener).
     */
    public SdkRequestManager setContext(Context context) {

        synchronized (SdkRequestManager.class) {
            this.context = context;
        }

        return instance;
    }

    /**
     * Sends an empty Bundle, so InitTask gets only the context and listener. Like every method
     * here, it runs on SdkLoader.executor with an empty String array as the task parameters.
     */
    public void startInitTask(TaskCallBackListener listener) {
        Bundle mData = new Bundle();
        InitTask task = new InitTask(context, listener, mData);
        task.executeOnExecutor(SdkLoader.executor, new String[0]);
    }

    public void activate(String token, String activation, TaskCallBackListener listener) {
        Bundle mData = new Bundle();
        // The token goes under access_token, while the other methods use access_key for their key
        // argument.
        mData.putString("access_token", token);
        mData.putString("activation", activation);
        ActivateTask task = new ActivateTask(context, listener, mData);
        task.executeOnExecutor(SdkLoader.executor, new String[0]);
    }

    /**
     * Builds the same four keys as bindAccount. The two methods differ only in which task receives
     * the Bundle.
     */
    public void login(String name, String pwd, String uid, String accessKey, TaskCallBackListener listener) {
        Bundle mData = new Bundle();
        mData.putString("username", name);
        mData.putString("pwd", pwd);
        mData.putString("uid", uid);
        mData.putString("access_key", accessKey);
        LoginTask task = new LoginTask(context, listener, mData);
        task.executeOnExecutor(SdkLoader.executor, new String[0]);
    }

    /**
     * The Bundle keys are the names the task reads: touristToken is stored as tour_access_key, and the
     * Google token as google_code.
     */
    public void bindThirdParty(String touristToken, String accessKey, String googleCode, String refresh_token, int channelType, TaskCallBackListener listener) {
        Bundle mData = new Bundle();
        mData.putString("access_key", accessKey);
        mData.putString("tour_access_key", touristToken);
        mData.putString("google_code", googleCode);
        // channel_type is stored with putInt, so the task must read it with getInt. Reading it as
        // a String would return null.
        mData.putInt("channel_type", channelType);
        mData.putString("refresh_token", refresh_token);
        BindThirdPartyTask task = new BindThirdPartyTask(context, listener, mData);
        task.executeOnExecutor(SdkLoader.executor, new String[0]);
    }

    /**
     * Keys follow what ThirdPartyLoginTask reads. The googleCode value is stored under google_code, and
     * the two ints go in with putInt.
     */
    public void loginThirdParty(String channelUserId, String accessKey, String googleCode, String refresh_token, int channelType, String apple_auth_code, int apple_type, TaskCallBackListener listener) {
        Bundle mData = new Bundle();
        mData.putString("channel_user_id", channelUserId);
        mData.putString("access_key", accessKey);
        mData.putString("google_code", googleCode);
        mData.putInt("channel_type", channelType);
        mData.putString("refresh_token", refresh_token);
        // The Apple values are always put, even when the caller passes null or the Google fields
        // are the ones in use.
        mData.putString("apple_auth_code", apple_auth_code);
        mData.putInt("apple_type", apple_type);

        ThirdPartyLoginTask task = new ThirdPartyLoginTask(context, listener, mData);
        task.executeOnExecutor(SdkLoader.executor, new String[0]);
    }

    public void resetPassword(String phone, String code, String area, String password, TaskCallBackListener listener) {
        Bundle mData = new Bundle();
        // The phone number goes under tel, the area under country_id and the code under captcha.
        // Registration, phone binding and SMS sending use the same key names.
        mData.putString("tel", phone);
        mData.putString("country_id", area);
        mData.putString("reset_pwd", password);
        mData.putString("captcha", code);
        ResetPasswordTask task = new ResetPasswordTask(context, listener, mData);
        task.executeOnExecutor(SdkLoader.executor, new String[0]);
    }

    public void register(String mobile, String area, String name, String code, String password, TaskCallBackListener listener) {
        Bundle mData = new Bundle();
        mData.putString("tel", mobile);
        mData.putString("country_id", area);
        mData.putString("nickname", name);
        mData.putString("captcha", code);
        mData.putString("password", password);
        RegisterTask task = new RegisterTask(context, listener, mData);
        task.executeOnExecutor(SdkLoader.executor, new String[0]);
    }

    public void bindAccount(String name, String pwd, String uid, String accessKey, TaskCallBackListener listener) {
        Bundle mData = new Bundle();
        mData.putString("username", name);
        mData.putString("pwd", pwd);
        mData.putString("uid", uid);
        mData.putString("access_key", accessKey);
        BindAccountTask task = new BindAccountTask(context, listener, mData);
        task.executeOnExecutor(SdkLoader.executor, new String[0]);
    }

    public void bindPhone(String phone, String area, String code, String accessKey, String pwd, TaskCallBackListener listener) {
        Bundle mData = new Bundle();
        mData.putString("tel", phone);
        mData.putString("country_id", area);
        mData.putString("captcha", code);
        mData.putString("access_key", accessKey);
        mData.putString("pwd", pwd);
        BindPhoneTask task = new BindPhoneTask(context, listener, mData);
        task.executeOnExecutor(SdkLoader.executor, new String[0]);
    }

    /**
     * Sends an SMS code to phone; captcha is the image captcha text (may be empty).
     */
    public void sendSmsCode(String phone, String captcha, String area, String captchaToken, TaskCallBackListener listener) {
        Bundle mData = new Bundle();
        mData.putString("tel", phone);
        mData.putString("captcha", captcha);
        mData.putString("country_id", area);
        // Sent next to captcha, apparently so the server can match the captcha answer to the
        // challenge it issued.
        mData.putString("captcha_token", captchaToken);
        SmsCodeTask task = new SmsCodeTask(context, listener, mData);
        task.executeOnExecutor(SdkLoader.executor, new String[0]);
    }

}
