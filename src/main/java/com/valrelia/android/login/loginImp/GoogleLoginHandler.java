/*
 * Drives Google sign-in and tourist binding with the Google Sign-In client. A click passes the
 * confirmation and agreement checks (permission code 2212), then launchGoogleSignIn checks for
 * Play services, lazily builds the client, shows a progress dialog, waits for any sign-out in
 * flight and starts the sign-in screen under 10086. The result, forwarded through
 * onActivityResult, goes to the login or bind handler according to isLogin. Each sends the
 * account's server auth code to the server as platform 1. signOut works on a background thread, so
 * the two volatile flags are the state it shares with the thread that launches sign-in.
 */
package com.valrelia.android.login.loginImp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.valrelia.android.SdkLoader;
import com.valrelia.android.callbacklistener.SimpleTaskCallBackListener;
import com.valrelia.android.login.LoginDispatcher.LoginListener;
import com.valrelia.android.model.TouristLoginPreference;
import com.valrelia.android.utils.AgreementUtils;
import com.valrelia.android.utils.DialogUtils;
import com.valrelia.android.utils.ResourceIds;
import com.valrelia.android.utils.ToastUtils;
import com.valrelia.android.widget.ConfirmDialog;

public class GoogleLoginHandler {
    /**
     * Stays null until initialize runs; all sign-in and sign-out calls go through it.
     */
    private GoogleSignInClient googleSignInClient;

    /**
     * Written by the sign-out thread and by result handling; volatile so each thread sees the
     * latest value.
     */
    private volatile boolean isGoogleSignedOut = true;

    private boolean isInitialized = false;

    /**
     * Set by signOut before its thread starts and cleared when that thread ends; waitForSignOut
     * polls it.
     */
    private volatile boolean isSigningOut = false;

    private LoginListener listener;

    private Activity activity;

    public GoogleLoginHandler(Activity activity, LoginListener listener) {
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * 请求权限
     * requestCode 请求码
     */
    private void requestPermission(final int requestCode) {
        // When permission is missing, the answer comes back later as request code 2212 with result
        // 1202 or 1203.
        boolean isOk = AgreementUtils.checkPermission(activity, requestCode);
        if (isOk) {
            launchGoogleSignIn();
        } else {
            AgreementUtils.requestPermission(activity, requestCode);
        }
    }

    /**
     * 处理Google绑定的结果
     */
    private void handleBindResult(Task<GoogleSignInAccount> completedTask) {
        // A successful task means Google is signed in again, so both sign-out flags are reset.
        if (completedTask.isSuccessful()) {
            isGoogleSignedOut = false;
            isSigningOut = false;
            try {
                GoogleSignInAccount googleSignInAccount = completedTask.getResult(ApiException.class);
                if (googleSignInAccount != null) {
                    // Binding sends the saved tourist access token with the Google server auth
                    // code and platform 1. The outcomes reach the listener as type 1.
                    String token = new TouristLoginPreference(activity).getTourist().access_token;
                    SdkLoader.sdkHelper.bindThirdParty(token, "", googleSignInAccount.getServerAuthCode(), "",
                            1, new SimpleTaskCallBackListener(activity) {
                                @Override
                                public void onFailed(Bundle bundle) {
                                    listener.doAfterLoginFail(bundle, 1);
                                }

                                @Override
                                public void onSuccess(Bundle bundle) {
                                    listener.doAfterLoginSuccess(bundle, 1);
                                }
                            });
                } else {
                    ToastUtils.show(activity, activity.getString(ResourceIds.StringIds.googleLoginFailed));
                }
            } catch (ApiException e) {
                // An ApiException here is only printed; the listener hears nothing.
                e.printStackTrace();
            }
        } else {
            // getException is read only on the failure branch, where the task carries the error.
            // Its message is appended to the toast.
            DialogUtils.dismissProgress();
            ToastUtils.show(activity, activity.getString(ResourceIds.StringIds.googleLoginFailed) +
                    "（" + completedTask.getException().getMessage() + "）");
        }
    }

    /**
     * 调起Google登录
     */
    private void launchGoogleSignIn() {
        // may not have the Google service
        // 检查系统是否有谷歌服务
        int ret = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        // ret is a ConnectionResult code, and it is shown in the toast when it is not SUCCESS.
        if (ret == ConnectionResult.SUCCESS) {
            initialize(activity); // Google登录前先初始化一下
            listener.doBeforeLogin();
            // Posting to the UI thread lets the dialog be shown even when this method runs on
            // another thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.showProgress(activity, null,
                            ResourceIds.StringIds.loggingIn, true, false);
                }
            });
            // Blocks the calling thread for up to 3 s, so the sign-in screen does not open while a
            // signOut thread is still clearing the previous account.
            waitForSignOut();  //等待注销完成
            Intent signInIntent = this.googleSignInClient.getSignInIntent();    // 调起Google登录应用程序
            // 10086 must match the code checked in onActivityResult.
            activity.startActivityForResult(signInIntent, 10086);
        } else {
            ToastUtils.show(activity, activity.getString(ResourceIds.StringIds.googleServiceUnavailable) +
                    "（" + ret + "）"); //系统不支持Google服务
        }
    }

    /**
     * 处理Google登录的结果
     */
    private void handleLoginResult(Task<GoogleSignInAccount> completedTask) {
        if (completedTask.isSuccessful()) {
            isGoogleSignedOut = false;
            isSigningOut = false;
            try {
                GoogleSignInAccount googleSignInAccount = completedTask.getResult(ApiException.class);
                if (googleSignInAccount != null) {
                    // Login sends the Google account id and server auth code as platform 1. This
                    // branch does not close the progress dialog itself.
                    SdkLoader.sdkHelper.loginThirdParty(googleSignInAccount.getId(), "", googleSignInAccount.getServerAuthCode(), "",
                            1, "", 2, new SimpleTaskCallBackListener(activity) {
                                @Override
                                public void onFailed(Bundle bundle) {
                                    listener.doAfterLoginFail(bundle, 1);
                                }

                                @Override
                                public void onSuccess(Bundle bundle) {
                                    listener.doAfterLoginSuccess(bundle, 1);
                                }

                            });
                } else {
                    ToastUtils.show(activity, activity.getString(ResourceIds.StringIds.googleLoginFailed));
                }
            } catch (ApiException e) {
                e.printStackTrace();
            }
        } else {
            DialogUtils.dismissProgress();
            ToastUtils.show(activity, activity.getString(ResourceIds.StringIds.googleLoginFailed) +
                    "（" + completedTask.getException().getMessage() + "）");
        }
    }

    /**
     * 检查协议
     */
    private void checkAndLogin() {
        int flag = AgreementUtils.checkAgreement(activity);
        // Flag 1 needs the permission step, 0 signs in directly, and any other value does nothing.
        if (flag == 1) {
            requestPermission(2212);
        } else if (flag == 0) {
            launchGoogleSignIn();
        }
    }

    /**
     * 等待注销
     */
    private void waitForSignOut() {
        // Polls every 200 ms. For example, if the sign-out thread finishes at 450 ms, the checks
        // at 0, 200 and 400 ms still see it running, and the loop exits at the 600 ms check. If it
        // never finishes, the loop gives up once 3000 ms have elapsed.
        final int SIGN_OUT_WAITING_TIME = 3000; // ms
        long startTime = System.currentTimeMillis();
        long elapsedTime = 0;
        while (isSigningOut && elapsedTime < SIGN_OUT_WAITING_TIME) {
            SystemClock.sleep(200);
            elapsedTime = System.currentTimeMillis() - startTime;
        }
    }

    /**
     * 注销Google登录
     */
    public void signOut() {
        // Set on the calling thread before the worker starts, so a sign-in launched right
        // afterwards already sees it and waits.
        isSigningOut = true;
        final Thread doSignOut = new Thread() {
            @Override
            public void run() {
                // This runs initialize off the UI thread, which is why initialize is synchronized.
                initialize(activity);
                // Forcing false makes the loop run at least once, even if an earlier sign-out had
                // set the flag to true.
                isGoogleSignedOut = false;
                // Retries every 300 ms while the client is still null. Once signOut has been
                // issued, the flag turns true and the loop ends; the returned task is not awaited.
                while (!isGoogleSignedOut) {  //最终目的是为了注销
                    if (googleSignInClient != null) {
                        googleSignInClient.signOut();
                        isGoogleSignedOut = true;
                    }
                    if (!isGoogleSignedOut) { // wait for a while
                        SystemClock.sleep(300);
                    }
                }
                // Releases any waitForSignOut loop that is still polling.
                isSigningOut = false;
            }
        };
        doSignOut.start();
    }

    /**
     * 初始化Google登录
     */
    public synchronized void initialize(Activity activity) {
        // Repeated calls reuse the first client and its options. Synchronized, as the sign-out
        // thread and the UI thread may both call it.
        if (isInitialized) {
            return;
        }
        /**
         * 服务端的 client id.
         */
        String serverClientId = activity.getString(ResourceIds.StringIds.googleServerClientId);
        // The server auth code requested here is what both handleLoginResult and
        // handleBindResult send to the server.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("email"),
                        new Scope("profile")) // 登录获取邮箱和简单的用户信息
                .requestServerAuthCode(serverClientId) // 登录时获取服务端授权码
                .requestEmail()
                .build();
        new GoogleApiClient.OnConnectionFailedListener() { //没有google登录服务
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                ToastUtils.show(GoogleLoginHandler.this.activity, GoogleLoginHandler.this.activity.getString(ResourceIds.StringIds.googleServiceUnavailable) +
                        "（" + connectionResult.getErrorCode() + "）");
            }
        };
        // Built from the activity passed in, which is the handler's own activity in every call
        // shown here.
        googleSignInClient = GoogleSignIn.getClient(activity, gso);  // 调用 GoogleSignIn.getClient() 方法来创建 GoogleSignInClient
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

    public boolean onActivityResult(int requestCode, int resultCode, Intent data, boolean isLogin) {
        if (requestCode == 10086) {
            // The task is read from data in both modes, and isLogin alone picks login or binding.
            // Request code 10086 is always claimed.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (isLogin) {
                handleLoginResult(task);
            } else {
                handleBindResult(task);
            }
            return true;
        } else if (requestCode == 2212) {
            // 1202 means granted and 1203 means denied; any other result is claimed silently.
            if (resultCode == 1202) {
                launchGoogleSignIn();
            } else if (resultCode == 1203) {
                ToastUtils.show(activity, activity.getString(ResourceIds.StringIds.permissionDenied));
            }
            return true;
        }
        return false;
    }
}
