/*
 * Drives Facebook login and tourist binding through the Facebook SDK. initialize runs lazily, once
 * per handler: it starts the SDK and registers one callback manager for login and one for binding
 * on the shared LoginManager. A click passes the confirmation and agreement checks (permission
 * code 2213), then opens the Facebook login screen. Its result must be forwarded through
 * onActivityResult, where isLogin picks which manager receives it and so which callback runs. A
 * login success sends the Facebook user id and token to the server as platform 2, while binding
 * sends the saved tourist token together with the Facebook token.
 */
package com.valrelia.android.login.loginImp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.valrelia.android.SdkLoader;
import com.valrelia.android.callbacklistener.SimpleTaskCallBackListener;
import com.valrelia.android.login.LoginDispatcher.LoginListener;
import com.valrelia.android.model.TouristLoginPreference;
import com.valrelia.android.utils.AgreementUtils;
import com.valrelia.android.utils.DialogUtils;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.ResourceIds;
import com.valrelia.android.utils.ToastUtils;
import com.valrelia.android.widget.ConfirmDialog;

import java.util.Arrays;

public class FacebookLoginHandler {

    /**
     * Guards initialize so the callbacks are registered only once per handler.
     */
    private boolean isInitialized = false;

    private LoginListener listener;

    private Activity activity;

    //facebook登录
    private CallbackManager fbCallbackManagerLogin;

    //facebook绑定游客账号
    private CallbackManager fbCallbackManagerBind;

    public FacebookLoginHandler(Activity activity, LoginListener listener) {
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * 获取Facebook的token
     */
    private void launchFacebookLogin() {
        // Initializing first ensures the callbacks exist before the login screen can return a
        // result.
        initialize(activity);
        listener.doBeforeLogin();
        // Asks only for the public profile and email read permissions.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(new String[]{"public_profile", "email"}));
    }

    /**
     * 检查协议
     */
    private void checkAndLogin() {
        int flag = AgreementUtils.checkAgreement(activity);
        // Flag 1 needs the permission step, 0 logs in directly, and any other value does nothing.
        if (flag == 1) {
            requestPermission(2213);
        } else if (flag == 0) {
            launchFacebookLogin();
        }
    }

    /**
     * 登出Facebook
     */
    public void logout() {
        // The SDK must be started before the current token can be read.
        initialize(activity);
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || token.isExpired()) {
            return;  //facebook未登录过
        }
        LoginManager.getInstance().logOut(); // 退出
    }

    /**
     * 请求权限
     * requestCode 请求码
     */
    public void requestPermission(final int requestCode) {
        // This is public, unlike the Google and Apple versions, but it follows the same path. A
        // granted permission logs in at once; otherwise the answer comes back as 2213.
        boolean isOk = AgreementUtils.checkPermission(activity, requestCode);
        if (isOk) {
            launchFacebookLogin();
        } else {
            AgreementUtils.requestPermission(activity, requestCode);
        }
    }

    /**
     * 初始化Facebook,注册各种回调函数
     */
    public void initialize(Activity targetActivity) {
        if (isInitialized) {
            return;
        }
        // The SDK is started only when it is not running yet in the process.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(targetActivity.getApplicationContext());
        }
        // Two managers let one LoginManager serve two flows. Whichever manager receives the result
        // decides whether the login callback or the bind callback below runs.
        this.fbCallbackManagerLogin = CallbackManager.Factory.create();
        this.fbCallbackManagerBind = CallbackManager.Factory.create();
        /**
         * 登录
         */
        LoginManager.getInstance().registerCallback(fbCallbackManagerLogin, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (loginResult != null) {
                    // The user id and token go first, with platform 2. The progress dialog is
                    // closed on either outcome before the listener runs.
                    SdkLoader.sdkHelper.loginThirdParty(loginResult.getAccessToken().getUserId(),
                            loginResult.getAccessToken().getToken(), "", "", 2, "", 2, new SimpleTaskCallBackListener(activity) {
                                @Override
                                public void onFailed(Bundle bundle) {
                                    DialogUtils.dismissProgress();
                                    listener.doAfterLoginFail(bundle, 2);
                                }

                                @Override
                                public void onSuccess(Bundle bundle) {
                                    DialogUtils.dismissProgress();
                                    listener.doAfterLoginSuccess(bundle, 2);
                                }
                            });

                } else {
                    // A null result only shows a failure toast; the listener is not told.
                    ToastUtils.show(activity, activity.getString(ResourceIds.StringIds.facebookLoginFailed));
                }
            }

            @Override
            public void onCancel() {
                ToastUtils.show(activity, activity.getString(ResourceIds.StringIds.loginCancelled));

            }

            @Override
            public void onError(FacebookException error) {
                ToastUtils.show(activity, activity.getString(ResourceIds.StringIds.facebookLoginFailed));
                LogUtils.printExceptionStackTrace(error);
                // Ends any current Facebook session so the next attempt starts from a signed-out
                // state.
                logout();  //登出Facebook
            }
        });

        /**
         * 绑定
         */
        LoginManager.getInstance().registerCallback(fbCallbackManagerBind, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (loginResult != null) {
                    // Binding needs the tourist account's access token, saved earlier in the
                    // tourist store.
                    String token = new TouristLoginPreference(activity).getTourist().access_token;
                    // The Facebook token goes in as the second argument with platform 2. As in
                    // login, the outcomes reach the listener as type 2.
                    SdkLoader.sdkHelper.bindThirdParty(token, loginResult.getAccessToken().getToken(), "", "", 2,
                            new SimpleTaskCallBackListener(activity) {
                                @Override
                                public void onFailed(Bundle bundle) {
                                    DialogUtils.dismissProgress();
                                    listener.doAfterLoginFail(bundle, 2);
                                }

                                @Override
                                public void onSuccess(Bundle bundle) {
                                    DialogUtils.dismissProgress();
                                    listener.doAfterLoginSuccess(bundle, 2);
                                }
                            });
                } else {
                    ToastUtils.show(activity, activity.getString(ResourceIds.StringIds.facebookLoginFailed));
                }
            }
            @Override
            public void onCancel() {
                ToastUtils.show(activity, activity.getString(ResourceIds.StringIds.loginCancelled));
            }

            @Override
            public void onError(FacebookException error) {
                ToastUtils.show(activity, activity.getString(ResourceIds.StringIds.facebookLoginFailed));
                LogUtils.printExceptionStackTrace(error);
                logout();  //登出Facebook
            }
        });
        // The flag is set last, so an exception partway through leaves the handler uninitialized
        // and a later call runs the setup again.
        isInitialized = true;
    }

    public void bindLoginButton(final boolean isNeedConfirm,
                                View loginbutton) {
        // Replaces any earlier click listener on the view; a cancelled confirmation starts
        // nothing.
        loginbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNeedConfirm) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(activity, true);
                    confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            checkAndLogin();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    confirmDialog.show();
                    confirmDialog.setMessage(activity.getString(ResourceIds.StringIds.loginConfirmMessage));
                } else {
                    checkAndLogin();
                }
            }
        });
    }


    /**
     * The 2213 permission answer is handled here. Any other result is forwarded to the manager for
     * the current mode, when initialize has created it, and false is returned.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data, boolean isLogin) {
        // Returning false after forwarding lets LoginDispatcher still offer the same code to the
        // Apple handler. For example, 10010 in login mode reaches both the Facebook login manager
        // and the Apple handler.
        if (this.fbCallbackManagerLogin != null && isLogin && requestCode != 2213) {
            this.fbCallbackManagerLogin.onActivityResult(requestCode, resultCode, data);
            return false;
        }
        if (this.fbCallbackManagerBind != null && !isLogin && requestCode != 2213) {
            this.fbCallbackManagerBind.onActivityResult(requestCode, resultCode, data);
            return false;
        }
        // 1202 means granted and 1203 means denied; any other answer is claimed silently.
        if (requestCode == 2213) {
            if (resultCode == 1202) {
                launchFacebookLogin();
            } else if (resultCode == 1203) {
                ToastUtils.show(activity, activity.getString(ResourceIds.StringIds.permissionDenied));
            }
            return true;
        }
        return false;
    }

}
