/*
 * Builds one Google, one Facebook and one Apple handler that share the same activity and listener,
 * then routes calls to them. Sign-out is routed by platform code and button binding by channel
 * code. Activity results go to each handler in turn until one claims the request code. The host
 * activity must forward its onActivityResult here so that the handlers' flows can finish.
 */
package com.valrelia.android.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.valrelia.android.login.loginImp.AppleLoginHandler;
import com.valrelia.android.login.loginImp.FacebookLoginHandler;
import com.valrelia.android.login.loginImp.GoogleLoginHandler;
import com.valrelia.android.model.LoginPreference;

public class LoginDispatcher
{
    private GoogleLoginHandler googleHandler;

    private FacebookLoginHandler facebookHandler;

    private AppleLoginHandler appleHandler;

    /**
     * 构造调度器
     */
    public LoginDispatcher(Activity activity, LoginListener listener) {
        this.googleHandler = new GoogleLoginHandler(activity, listener);
        this.facebookHandler = new FacebookLoginHandler(activity, listener);
        this.appleHandler = new AppleLoginHandler(activity, listener);
    }


    /**
     * 按渠道注销登录（1: Google, 2: Facebook, 4: Apple）
     */
    public void signOut(int type) {
        // Codes other than 1, 2 and 4 are ignored.
        if (type == 1) {
            this.googleHandler.signOut();
        } else if (type == 2) {
            this.facebookHandler.logout();
        } else if (type == 4) {
            this.appleHandler.logout();
        }
    }

    /**
     * 按已保存用户的渠道注销登录
     */
    public void signOutSavedUser(FragmentActivity activity) {
        // Reads the platform code stored by SessionManager for the saved user, so it uses the same
        // 1/2/4 code set as signOut.
        int type = new LoginPreference(activity).getUser().platform;
        if (type == 1) {
            this.googleHandler.signOut();
        } else if (type == 2) {
            this.facebookHandler.logout();
        } else if (type == 4) {
            this.appleHandler.logout();
        }
    }

    /**
     * 绑定登录按钮
     * @param isNeedConfirm 是否需要二次确认
     * @param channelType 登录渠道（0: Facebook, 1: Google, 2: Apple）
     * @param loginbutton 登录点击事件按钮
     */
    public void bindLoginButton(boolean isNeedConfirm, int channelType, View loginbutton){
        // This uses a different numbering from the platform codes. Here 2 means Apple, while in
        // signOut 2 means Facebook.
        if (channelType == 0) {
            this.facebookHandler.bindLoginButton(isNeedConfirm, loginbutton);
        } else if (channelType == 1) {
            this.googleHandler.bindLoginButton(isNeedConfirm, loginbutton);
        } else if (channelType == 2) {
            this.appleHandler.bindLoginButton(isNeedConfirm, loginbutton);
        }

    }

    /**
     * The order matters. Google claims 10086 and 2212; Facebook claims only 2213 but hands any
     * other code to its callback manager and returns false; Apple claims 10010 and 2215. For
     * example, with 10010 after an Apple login, Google returns false, Facebook forwards the code
     * and returns false, then Apple handles it and true comes back. isLogin chooses login or
     * tourist binding in Google and Facebook; in Apple, false means the result is claimed but not
     * sent.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data, boolean isLogin) {
        if (this.googleHandler.onActivityResult(requestCode, resultCode, data, isLogin)) {
            return true;
        }
        if (this.facebookHandler.onActivityResult(requestCode, resultCode, data, isLogin)) {
            return true;
        }
        if(this.appleHandler.onActivityResult(requestCode, resultCode, data, isLogin)){
            return true;
        }
        return false;
    }

    /**
     * type is the platform code the handler reports: 1 for Google, 2 for Facebook and 4 for Apple.
     */
    public interface LoginListener{
        /** 登录开始前 */
        void doBeforeLogin();

        /** 登录成功之后 */
        void doAfterLoginSuccess(Bundle params, int type);

        /** 登录失败之后 */
        void doAfterLoginFail(Bundle params, int type);

    }
}
