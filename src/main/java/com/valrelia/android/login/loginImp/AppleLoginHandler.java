/*
 * A click on the bound button, after an optional confirmation dialog, checks the user agreement.
 * It asks for permission under request code 2215 when needed, then starts the Apple login activity
 * under 10010. The host forwards results through LoginDispatcher.onActivityResult, where the
 * returned code is sent to the server and the outcome reaches the shared listener.
 */
package com.valrelia.android.login.loginImp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valrelia.android.SdkLoader;
import com.valrelia.android.activity.CalravikAppleLoginActivity;
import com.valrelia.android.callbacklistener.SimpleTaskCallBackListener;
import com.valrelia.android.login.LoginDispatcher.LoginListener;
import com.valrelia.android.utils.AgreementUtils;
import com.valrelia.android.utils.DialogUtils;
import com.valrelia.android.utils.ResourceIds;
import com.valrelia.android.utils.ToastUtils;
import com.valrelia.android.widget.ConfirmDialog;

/**
 * Runs Apple login through CalravikAppleLoginActivity and sends the returned code to the server as
 * platform 4.
 */
public class AppleLoginHandler {

    private Activity activity;
    private LoginListener listener;

    public AppleLoginHandler(Activity activity, LoginListener listener) {
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * 请求权限
     * requestCode 请求码
     */
    private void requestPermission(final int requestCode) {
        // When permission is missing, the answer comes back later as request code 2215 with result
        // 1202 or 1203.
        boolean isOk = AgreementUtils.checkPermission(activity, requestCode);
        if (isOk) {
            launchAppleLogin();
        } else {
            AgreementUtils.requestPermission(activity, requestCode);
        }
    }

    /**
     * 登录到服务器
     */
    private void loginWithServer(String code, String id_token) {
        // The code goes in as the sixth argument with platform 4. Both outcomes are forwarded to
        // the listener with type 4.
        SdkLoader.sdkHelper.loginThirdParty("", "", "", "", 4, code, 2, new SimpleTaskCallBackListener(activity) {
            @Override
            public void onFailed(Bundle bundle) {
                listener.doAfterLoginFail(bundle, 4);
            }

            @Override
            public void onSuccess(Bundle bundle) {
                listener.doAfterLoginSuccess(bundle, 4);
            }
        });
    }

    /**
     * 调起Apple登录
     */
    private void launchAppleLogin() {
        // The listener is told before the activity starts so it can prepare. 10010 must match the
        // code checked in onActivityResult.
        listener.doBeforeLogin();
        Intent appleLogIntent = new Intent(activity, CalravikAppleLoginActivity.class);
        activity.startActivityForResult(appleLogIntent, 10010);
    }

    /**
     * 检查协议
     */
    private void checkAndLogin() {
        int flag = AgreementUtils.checkAgreement(activity);
        // Flag 1 needs the permission step, 0 goes straight to login, and any other value does
        // nothing.
        if (flag == 1) {
            requestPermission(2215);
        } else if (flag == 0) {
            launchAppleLogin();
        }
    }

    /**
     * 登出Apple
     */
    public void logout() {

    }

    public void bindLoginButton(final boolean isNeedConfirm,
                                View loginbutton) {
        // Replaces any click listener already set on the view. With confirmation on, only
        // onConfirm starts login; cancelling does nothing.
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
                    // The message is set after show, on the dialog that is already visible.
                    confirmDialog.setMessage(activity.getString(ResourceIds.StringIds.loginConfirmMessage));
                } else {
                    checkAndLogin();
                }
            }
        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data, boolean isLogin){
        if(requestCode==10010){
            // With isLogin false, the code is read but nothing is sent, yet the request still
            // counts as handled.
            if (resultCode == Activity.RESULT_OK) {
                String code = data.getStringExtra("code");
                String id_token = data.getStringExtra("id_token");
                if (isLogin) {
                    loginWithServer(code,id_token);
                }
            } else {
                // Any result other than OK, including a back press, closes the progress dialog and
                // shows a cancellation toast.
                DialogUtils.dismissProgress();
                ToastUtils.show(activity, activity.getString(ResourceIds.StringIds.loginCancelled));
            }
            return true;
        }else if(requestCode==2215){
            // 1202 means granted and 1203 means denied; any other result is claimed silently.
            if (resultCode == 1202) {
                launchAppleLogin();
            } else if (resultCode == 1203) {
                ToastUtils.show(activity, activity.getString(ResourceIds.StringIds.permissionDenied));
            }
            return true;
        }
        return false;
    }
}
