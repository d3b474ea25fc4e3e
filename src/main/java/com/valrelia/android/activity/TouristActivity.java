/*
 * Runs the guest-account screen, which lets a guest user keep playing as a guest, attach the guest
 * to a username and password, bind it to a phone number with a verification code, or sign in
 * through the login entries handled by LoginDispatcher. The launch extras pick the first panel. An
 * "intent" value of "tourist" opens the welcome panel and "touristpay" opens the pay panel. The
 * show* methods swap the visible panels and update the shared state and mode fields; onBackPressed
 * and the success callbacks read those fields to choose what happens next. The outcome goes back
 * to a waiting caller as JSON through finishWithResult, keyed by callingPid. onDestroy sends a
 * "closed" error whenever resultSent is still false, so the caller is always woken.
 */
package com.valrelia.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelia.android.ValreLia;
import com.valrelia.android.SdkLoader;
import com.valrelia.android.api.CollectApi;
import com.valrelia.android.api.ValreLiaAuth;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.callbacklistener.SimpleTaskCallBackListener;
import com.valrelia.android.helper.PayHelper;
import com.valrelia.android.helper.SdkActivityHelper;
import com.valrelia.android.login.LoginDispatcher;
import com.valrelia.android.model.AppInfo;
import com.valrelia.android.model.ErrorInfo;
import com.valrelia.android.model.LoginPreference;
import com.valrelia.android.model.TouristLoginPreference;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UNamePwdMap;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.model.UsernamePwdPreference;
import com.valrelia.android.utils.AreaCodes;
import com.valrelia.android.utils.DialogUtils;
import com.valrelia.android.utils.InputUtils;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.PopupHelper;
import com.valrelia.android.utils.ResourceIds.AnimIds;
import com.valrelia.android.utils.ResourceIds.IdRes;
import com.valrelia.android.utils.ResourceIds.LayoutIds;
import com.valrelia.android.utils.ResourceIds.StringIds;
import com.valrelia.android.utils.ToastUtils;
import com.valrelia.android.widget.CheckBoxAgreeLayout;
import com.valrelia.android.widget.ConfirmDialog;
import com.valrelia.android.widget.SwitchImg;
import com.valrelia.android.widget.UserAutoViewAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single activity moves between several panels instead of opening new screens. The state field
 * records which panel is showing. The mode field records whether a success should return a result
 * to the caller or open the payment screen.
 */
public class TouristActivity extends BaseActivity {
    /**
     * Kept as a field so the anonymous listeners and callbacks below can reach the activity,
     * because inside them "this" is the listener.
     */
    private Context context = this;
    private LoginDispatcher loginDispatcher;
    /**
     * The stored guest, loaded from touristPref. Its uid and access_token identify the guest in
     * the bind requests.
     */
    private TouristUserParceable touristUser;
    private TouristLoginPreference touristPref;
    /**
     * Passed as the second view to PopupHelper.showWithDismissListener when the saved-user
     * dropdown opens.
     */
    private View popupAnchor;
    private CollectApi collectApi;
    private UserAutoViewAdapter userAdapter;


    /**
     * These widgets belong to the welcome panel and are looked up only in onCreate, and only when
     * the launch intent is "tourist".
     */
    private TextView userView, nicknameView, logoutView, backView;
    private Button switchAccountButton, changeAccountButton;

    //control the state 
    private static final int STATE_TOURIST = 0;
    /**
     * Values for the state field: STATE_TOURIST is the welcome panel, STATE_REGISTER is the phone
     * registration form and STATE_LOGIN is the pay panel.
     */
    private static final int STATE_REGISTER = 1;
    private static final int STATE_LOGIN = 2;
    /**
     * Set by showTouristForm while the username/password form (formPanel) is showing. Both
     * showRegisterForm and onBackPressed branch on it.
     */
    private static final int STATE_EXIT = 4;
    /**
     * Set by showBindSuccess. While it holds, onBackPressed does nothing, so the success panel's
     * finish button is the only way on.
     */
    private static final int STATE_BIND_SUCCESS = 104;

    /**
     * Values for the mode field. MODE_FROM_BIND makes a successful bind finish with a JSON result,
     * and MODE_FROM_PAY_TOURIST makes it open the foreign payment screen instead.
     */
    private static final int MODE_FROM_BIND = 0;
    /**
     * onBackPressed and cancelResult test the state field, not mode, against the values 101 to
     * 103.
     */
    private static final int MODE_FROM_IBSLOGIN = 101;
    private static final int MODE_FROM_IBSREGISTER = 102;
    private static final int MODE_FROM_SDKMENU = 103;
    private static final int MODE_FROM_PAY_TOURIST = 2;
    /**
     * When mode equals this value, a back press shows backDisabledTip and does nothing else.
     */
    private static final int MODE_FROM_PAY_LOGIN = 3;
    private static final int MODE_FROM_BIND_SUCCESS = 104;

    /**
     * Set to true on every path that hands the caller a result or passes control to another SDK
     * screen. onDestroy reads it to decide whether the caller still needs a "closed" result.
     */
    private boolean resultSent = false;


    /**
     * state and mode are written only by the show* methods. Each transition reads the old state to
     * choose its animation before it writes the new one.
     */
    private int state;
    private int mode;

    /**
     * Read from the "CallingPid" extra in onCreate. It keys SdkActivityHelper.results and
     * SdkActivityHelper.waitLocks, and it is passed on to any screen this activity opens.
     */
    private int callingPid;

    //panel 

    private View panel, touristPanel, loginPanel, bindPanel, formPanel, payPanel, successPanel;
    private Button touristLoginButton;

    private Button registerButton;

    private TextView toRegisterView, forgotPasswordView;

    private EditText usernameInput, codeInput, passwordInput, touristUsername, touristPassword;
    private TextView areaCodeView;
    private ImageButton closeButton, backButton, clearUsernameButton, clearCodeButton, touristClearButton;
    private TextView titleView;

    /**
     * Both animations are reloaded on every panel change. inAnimation always holds the exit
     * animation for the panel being left, and outAnimation holds the enter animation for the panel
     * being shown.
     */
    private Animation inAnimation, outAnimation;
    /**
     * The credentials last typed into the bind or register form. Callbacks use them later for
     * reporting, saving the account and showBindSuccess's hand-off.
     */
    private String account, password;

    /**
     * The launch extras. They are read once in onCreate and later passed unchanged to
     * PayHelper.openForeignPay.
     */
    private Bundle requestBundle;
    private Button sendCodeButton;
    /**
     * Created the first time the register form is set up and started only after a verification
     * code was sent for that form. onDestroy cancels it.
     */
    private InputUtils.CountdownButton countdown;
    private SwitchImg switchImg;

    /**
     * Saved username-to-password pairs from UsernamePwdPreference, reloaded each time the dropdown
     * opens.
     */
    private Map<String, String> unamePwdMap;
    private List<String> userList;
    private UsernamePwdPreference unamePwdPref;
    private CheckBoxAgreeLayout agreeLayout;
    private View areaCodeRow;

    /**
     * A no-argument Handler binds to the Looper of the thread that creates it. That is the UI
     * thread here, so sendVerifyCode's background work can safely change views through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // sent once a verification code was requested successfully
                case 1002:
                    showRegisterForm();
                    break;
            }
        }
    };

    /**
     * Binds the stored guest to the username and password typed in the account form. The guest's
     * uid and access_token go to bindAccount. On success the guest is cleared, the new account is
     * saved and the session refreshed, and the result is built from the user that LoginPreference
     * then holds.
     */
    private void loginTourist() {
        account = touristUsername.getText().toString().trim();
        password = touristPassword.getText().toString().trim();
        String accessToken = touristUser.access_token;
        String uid = touristUser != null ? String.valueOf(touristUser.uid) : "";
        SdkLoader.sdkHelper.bindAccount(account, password, uid, accessToken, new SimpleTaskCallBackListener(context) {
            @Override
            public void onFailed(Bundle data) {
                int errorCode = data.getInt("e_code", -1);
                String errorMessage = data.getString("message");

                // reportLogin gets 1 as its first argument on failure and 0 on success throughout
                // this class. The error code is passed through as received, or -1 if the bundle
                // has none.
                collectApi = new CollectApi(context, uid);
                collectApi.reportLogin(1, account, 0, errorCode);

                // For code 500003 the server message is replaced with the local loginErrorTip
                // string.
                if (errorCode == 500003) {
                    errorMessage = getString(StringIds.loginErrorTip);
                }
                // These three codes get a ConfirmDialog that stays on screen. Any other failure
                // gets a toast only.
                if (errorCode == 500003 ||
                        errorCode == ValreLiaExceptionCode.E_TOURIST_HAS_BEAN_BINDED ||
                        errorCode == ValreLiaExceptionCode.E_CALRAVIK_HAS_BEAN_BINDED) {
                    final ConfirmDialog dialog = new ConfirmDialog(TouristActivity.this, false);
                    dialog.show();
                    dialog.setMessage(errorMessage);
                } else {
                    ToastUtils.show(context, errorMessage);
                }
            }

            @Override
            public void onSuccess(Bundle data) {
                // The guest is cleared from both the session manager and the preference, so it is
                // no longer offered once it has been bound.
                SdkLoader.sessionManager.clearTourist();
                //clear the tourist account
                touristPref.clearTourist();
                ValreLiaAuth auth = data.getParcelable("auth");
                // Without an auth parcel nothing is saved and no result is sent, so the activity
                // stays open on the form.
                if (auth == null) {
                    return;
                }
                collectApi = new CollectApi(context, auth.uid);
                collectApi.reportLogin(0, account, 0, 0);
                SdkLoader.sessionManager.saveAccount(auth, account, password);
                UserParcelable userItem = new UserParcelable();
                userItem.username = account;
                userItem.password = password;
                SdkLoader.sessionManager.refreshSession(userItem, auth);
                // The returned fields are read back from LoginPreference after refreshSession, not
                // taken from auth directly.
                LoginPreference pref = new LoginPreference(context);
                UserParcelable accountUser = pref.getUser();
                String uidSave = String.valueOf(accountUser.uid);
                String nicknameSave;
                // Fallbacks: nickname falls back to the uid, and username falls back to nickname.
                // For example, with uid 123 and both names empty, both become "123".
                if (!TextUtils.isEmpty(accountUser.nickname)) {
                    nicknameSave = accountUser.nickname;
                } else {
                    nicknameSave = uidSave;
                }
                String usernameSave;
                if (!TextUtils.isEmpty(accountUser.username)) {
                    usernameSave = accountUser.username;
                } else {
                    usernameSave = nicknameSave;
                }
                String msg = getResources().getString(StringIds.bindSuccessTip);
                ToastUtils.showTip(context, msg);
                // Only these two modes leave the screen. In any other mode the success toast
                // appears and the activity stays open.
                if (mode == MODE_FROM_BIND) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("result", "1");
                        json.put("uid", uidSave);
                        json.put("username", usernameSave);
                        json.put("nickname", nicknameSave);
                        json.put("access_token", accountUser.access_token);
                        json.put("expire_times", accountUser.expire_in);
                        json.put("refresh_token", accountUser.refresh_token);
                    } catch (Exception e) {
                        LogUtils.printExceptionStackTrace(e);
                    }
                    // The result is sent even if a put failed, so the caller may receive a
                    // partially filled object.
                    finishWithResult(json);
                } else if (mode == MODE_FROM_PAY_TOURIST) {
                    PayHelper.openForeignPay(TouristActivity.this, requestBundle);
                    // Set before finish so onDestroy does not overwrite the hand-off to the
                    // payment screen with a "closed" error.
                    resultSent = true;
                    TouristActivity.this.finish();
                }
            }
        });
    }

    /**
     * Success path for platform logins started through LoginDispatcher. It mirrors loginTourist's
     * success branch, but stores the result with saveLoginResult and the platform value. A null
     * auth is ignored entirely.
     */
    private void onLoginSuccess(ValreLiaAuth auth, int platform) {
        if (null != auth) {
            SdkLoader.sessionManager.clearTourist();
            //	clear the tourist account
            touristPref.clearTourist();

            // The current session is logged out before saveLoginResult, so the new login result is
            // written to a cleared session.
            SdkLoader.sessionManager.logout();
            SdkLoader.sessionManager.saveLoginResult(auth, platform);
            collectApi = new CollectApi(context, auth.uid);
            collectApi.reportLogin(0, auth.uname, platform, 0);
            JSONObject json = new JSONObject();
            LoginPreference pref = new LoginPreference(context);
            UserParcelable user = pref.getUser();
            String nickname;
            if (!TextUtils.isEmpty(user.nickname)) {
                nickname = user.nickname;
            } else {
                // The fallback here uses user.uid directly; loginTourist converts it with
                // String.valueOf.
                nickname = user.uid;
            }
            String username;
            if (!TextUtils.isEmpty(user.username)) {
                username = user.username;
            } else {
                username = nickname;
            }
            String msg = getResources().getString(StringIds.bindSuccessTip);
            ToastUtils.showTip(context, msg);
            if (mode == MODE_FROM_BIND) {
                try {
                    json.put("result", "1");
                    json.put("uid", user.uid);
                    json.put("username", username);
                    json.put("nickname", nickname);
                    json.put("access_token", user.access_token);
                    json.put("expire_times", user.expire_in);
                    // In this path refresh_token is filled from third_accessKey, not from the
                    // user's refresh_token field.
                    json.put("refresh_token", user.third_accessKey);
                } catch (Exception e) {
                    LogUtils.printExceptionStackTrace(e);
                }
                finishWithResult(json);
            } else if (mode == MODE_FROM_PAY_TOURIST) {
                // Plain this works here because the method is not inside an anonymous class.
                PayHelper.openForeignPay(this, requestBundle);
                resultSent = true;
                TouristActivity.this.finish();
            }
        }
    }

    /**
     * Binds the guest to a phone number. The account is the typed number, and the area code comes
     * from the "+NN" label: "+" is removed, the rest is parsed as an int and mapped through
     * AreaCodes.getCountryId. Integer.parseInt throws NumberFormatException if the label is not
     * numeric once "+" is removed.
     */
    private void registerAccount() {
        account = usernameInput.getText().toString().trim();
        String areaCode = String.valueOf(AreaCodes.getCountryId(Integer.parseInt(areaCodeView.getText().toString().replace("+", ""))));
        String code = codeInput.getText().toString().trim();
        String accessToken = touristUser.access_token;
        password = passwordInput.getText().toString().trim();
        SdkLoader.sdkHelper.bindPhone(account, areaCode, code, accessToken, password, new SimpleTaskCallBackListener(context) {
            @Override
            public void onFailed(Bundle data) {
                int errorCode = data.getInt("e_code", -1);
                String errorMessage = data.getString("message");
                ToastUtils.show(context, errorMessage);
                // Registration reports are created without a uid, unlike the login reports.
                collectApi = new CollectApi(context);
                collectApi.reportRegister(1, account, errorCode);

            }

            @Override
            public void onSuccess(Bundle data) {

                SdkLoader.sessionManager.clearTourist();
                //clear the tourist account
                touristPref.clearTourist();


                // What follows the bind depends on state and mode. From the register form in bind
                // mode, it reports success and shows the success panel. In pay mode it first logs
                // in with the new credentials and then opens payment. Any other combination only
                // clears the guest.
                if (state == STATE_REGISTER && mode == MODE_FROM_BIND) {
                    collectApi = new CollectApi(context);
                    collectApi.reportRegister(0, account, 0);

                    showBindSuccess();

                } else if (state == STATE_REGISTER && mode == MODE_FROM_PAY_TOURIST) {
                    SdkLoader.sdkHelper.login(account, password, "", "", new SimpleTaskCallBackListener(context) {
                        @Override
                        public void onFailed(Bundle data) {
                            int errorCode = data.getInt("e_code", -1);
                            data.getString("message");
                            String errorMessage = getResources().getString(StringIds.loginFailedPrefix);
                            ToastUtils.show(context, errorMessage + errorCode);
                            // Built from the AppInfo statics that onCreate copies from the launch
                            // extras, with an empty uid.
                            collectApi = new CollectApi(context, AppInfo.serverId, AppInfo.merchantId, AppInfo.appId, "", AppInfo.sdkLogType, AppInfo.versionName, AppInfo.distributor, AppInfo.platformType);
                            collectApi.reportLogin(1, account, 0, errorCode);
                            cancelResult();
                        }

                        @Override
                        public void onSuccess(Bundle data) {
                            ValreLiaAuth auth = data.getParcelable("auth");
                            // A missing auth parcel stops the flow before the account is saved or
                            // payment opens.
                            if (auth == null) {
                                return;
                            }
                            SdkLoader.sessionManager.saveAccount(auth, account, password);
                            UserParcelable userItem = new UserParcelable();
                            userItem.username = account;
                            userItem.password = password;
                            SdkLoader.sessionManager.refreshSession(userItem, auth);
                            PayHelper.openForeignPay(TouristActivity.this, requestBundle);
                            resultSent = true;
                            TouristActivity.this.finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns the user-cancel result (-1, error_code 6001) and finishes, but only when state
     * equals MODE_FROM_IBSREGISTER or STATE_LOGIN. In any other state it does nothing. The close
     * button calls it and is visible only on the pay panel, where state is STATE_LOGIN.
     */
    private void cancelResult() {
        if (state == MODE_FROM_IBSREGISTER || state == STATE_LOGIN) {
            JSONObject json = new JSONObject();
            try {
                json.put("result", -1);
                json.put("error_msg", getResources().getString(StringIds.userCancelMessage));
                json.put("error_code", 6001);
            } catch (Exception e) {
                LogUtils.printExceptionStackTrace(e);
            }

            finishWithResult(json);
        }
    }


    private void openResetPasswordPage() {
        // callingPid is passed on so the reset-password screen answers the same waiting caller.
        SdkActivityHelper helper = new SdkActivityHelper(this);
        helper.openResetPassword(callingPid, null, null, false);
        overridePendingTransition(AnimIds.forwardEnter, AnimIds.forwardExit);
    }

    /**
     * Lists every entry in AreaCodes.countryCache as "+" followed by its getStatus() value. The
     * entry equal to the current label is shown as selected, and tapping an entry writes it back
     * to the label.
     */
    private void showAreaCodePopup() {
        final PopupHelper helper = new PopupHelper(this);
        List<String> strList = new ArrayList<String>();
        // The raw Iterator makes the ErrorInfo cast below necessary, so every element of
        // countryCache must be an ErrorInfo.
        Iterator iterator = AreaCodes.countryCache.iterator();
        while (iterator.hasNext()) {
            strList.add("+" + ((ErrorInfo) iterator.next()).getStatus());
        }
        SimpleAdapter adapter = new SimpleAdapter(strList, this, this.areaCodeView.getText().toString());
        helper.setAdapterAndCallback(adapter, new PopupHelper.ItemCallback() {
            @Override
            public void onCallBack(Object obj, int position) {
                areaCodeView.setText((String) obj);
            }
        });
        helper.show(findViewById(IdRes.areaCodeAnchor), null);
    }

    /**
     * Shows the username/password form used to bind the guest. Views and listeners are set up only
     * on the first call, using touristUsername being null as the guard. Each call then animates
     * away from whichever panel state says was showing, sets state to STATE_EXIT, widens the side
     * panel and clears the password.
     */
    private void showTouristForm() {
        formPanel.setVisibility(View.VISIBLE);
        if (null == touristUsername) {
            touristUsername = (EditText) findViewById(IdRes.touristUsernameInput);
            touristPassword = (EditText) findViewById(IdRes.touristPasswordInput);
            touristClearButton = (ImageButton) findViewById(IdRes.clearUsernameButton);
            toRegisterView = (TextView) findViewById(IdRes.toRegisterText);
            touristLoginButton = (Button) findViewById(IdRes.touristLoginButton);
            forgotPasswordView = (TextView) findViewById(IdRes.forgotPasswordText);
            touristUsername.setOnTouchListener(new InputUtils.ShowOnTouchListener(touristUsername, touristClearButton));
            touristUsername.setOnFocusChangeListener(new InputUtils.HideOnFocusLostListener(touristClearButton));
            touristUsername.addTextChangedListener(new InputUtils.ClearVisibilityWatcher(touristClearButton));
            switchImg = (SwitchImg) findViewById(IdRes.switchImg);
            // Only the SHOW status opens the dropdown. showUserDropdown resets the switch to HIDE
            // when the popup is dismissed.
            switchImg.setOnStatusChangeListener(new SwitchImg.OnStatusChangeListener() {
                @Override
                public void OnStatusChange(View view, int statusSwitch) {
                    if (statusSwitch == SwitchImg.SHOW) {
                        showUserDropdown();
                    }
                }
            });
            touristClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    touristUsername.setText("");
                }
            });
            toRegisterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRegisterForm();
                }
            });


            forgotPasswordView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openResetPasswordPage();
                }
            });
            touristLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Input is validated first. The bind runs only from the dialog's confirm
                    // button, and cancelling just closes the dialog.
                    if (InputUtils.checkLoginInput(context, touristUsername, touristPassword)) {
                        final ConfirmDialog dialog = new ConfirmDialog(TouristActivity.this, true);
                        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                loginTourist();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                        dialog.show();
                        dialog.setMessage(getString(StringIds.bindConfirmMessage));
                    }
                }
            });
        }
        // Each branch starts the exit animation on the panel that state says was visible and the
        // enter animation on formPanel.
        if (state == STATE_TOURIST) {
            inAnimation = AnimationUtils.loadAnimation(this, AnimIds.forwardExit);
            outAnimation = AnimationUtils.loadAnimation(this, AnimIds.forwardEnter);
            touristPanel.setAnimation(inAnimation);
            formPanel.setAnimation(outAnimation);
            inAnimation.start();
            outAnimation.start();
            closeButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        } else if (state == STATE_LOGIN) {
            inAnimation = AnimationUtils.loadAnimation(this, AnimIds.forwardExit);
            outAnimation = AnimationUtils.loadAnimation(this, AnimIds.forwardEnter);
            payPanel.setAnimation(inAnimation);
            formPanel.setAnimation(outAnimation);
            inAnimation.start();
            outAnimation.start();
            closeButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        } else if (state == STATE_REGISTER) {
            inAnimation = AnimationUtils.loadAnimation(this, AnimIds.forwardExit);
            outAnimation = AnimationUtils.loadAnimation(this, AnimIds.forwardEnter);
            loginPanel.setAnimation(inAnimation);
            formPanel.setAnimation(outAnimation);
            inAnimation.start();
            outAnimation.start();
            closeButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        }
        // Assigned after the branch, because the branch needs the previous state.
        state = STATE_EXIT;
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(StringIds.accountLoginTitle);


        panel.setVisibility(View.VISIBLE);
        // The form needs a 280dp side panel, converted to pixels by dip2px. The pay panel uses
        // 220dp.
        panel.setLayoutParams(new LinearLayout.LayoutParams(SdkLoader.utils.dip2px(context, 280.0F), LinearLayout.LayoutParams.MATCH_PARENT));

        touristPanel.setVisibility(View.GONE);
        bindPanel.setVisibility(View.GONE);
        payPanel.setVisibility(View.GONE);
        loginPanel.setVisibility(View.GONE);
        // Only the password is cleared, so a username chosen earlier stays filled in.
        touristPassword.setText("");
    }

    /**
     * Shown after a phone bind completes in bind mode. Back and close are hidden and onBackPressed
     * ignores back in this state. The finish button opens the tourist-bind screen with the new
     * credentials and marks resultSent, so onDestroy sends no "closed" result.
     */
    private void showBindSuccess() {
        successPanel = findViewById(IdRes.successPanel);
        TextView successDesc = (TextView) findViewById(IdRes.successDesc);
        successDesc.setVisibility(View.VISIBLE);
        TextView successTip = (TextView) findViewById(IdRes.successTip);
        successTip.setVisibility(View.GONE);
        Button finishButton = (Button) findViewById(IdRes.finishButton);
        finishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SdkActivityHelper helper = new SdkActivityHelper((Activity) context);
                helper.openTouristBind(callingPid, account, password);
                resultSent = true;
                finish();
            }
        });


        state = STATE_BIND_SUCCESS;
        successPanel.setVisibility(View.VISIBLE);
        inAnimation = AnimationUtils.loadAnimation(this, AnimIds.forwardExit);
        outAnimation = AnimationUtils.loadAnimation(this, AnimIds.forwardEnter);
        successPanel.setAnimation(outAnimation);
        loginPanel.setAnimation(inAnimation);
        inAnimation.start();
        outAnimation.start();
        titleView.setText(StringIds.bindSuccessTitle);
        closeButton.setVisibility(View.GONE);

        backButton.setVisibility(View.GONE);

        loginPanel.setVisibility(View.GONE);
    }

    /**
     * The entry panel for a guest trying to pay. It shows the guest's nickname, or the uid if the
     * nickname is empty. It sets STATE_LOGIN and MODE_FROM_PAY_TOURIST, so a later successful bind
     * opens payment and the close button's cancelResult applies.
     */
    private void showPayTouristError() {
        // Guarded by nicknameView, so the guest is read from touristPref and the label filled only
        // the first time.
        if (null == nicknameView) {
            nicknameView = (TextView) findViewById(IdRes.payNickname);
            switchAccountButton = (Button) findViewById(IdRes.switchAccountButton);
            touristUser = touristPref.getTourist();
            String nickname;
            if (!TextUtils.isEmpty(touristUser.nickname)) {
                nickname = touristUser.nickname;
            } else {
                nickname = String.valueOf(touristUser.uid);
            }
            nicknameView.setText(nickname);

            switchAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTouristForm();
                }
            });
        }


        payPanel.setVisibility(View.VISIBLE);
        state = STATE_LOGIN;
        mode = MODE_FROM_PAY_TOURIST;
        titleView.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        panel.setVisibility(View.VISIBLE);
        // This panel uses a narrower 220dp side panel.
        panel.setLayoutParams(new LinearLayout.LayoutParams(SdkLoader.utils.dip2px(context, 220.0F), LinearLayout.LayoutParams.MATCH_PARENT));
        bindPanel.setVisibility(View.GONE);
        loginPanel.setVisibility(View.GONE);
        touristPanel.setVisibility(View.GONE);
        formPanel.setVisibility(View.GONE);


    }

    /**
     * Shows the phone registration form, setting up its views and listeners only on the first
     * call. The slide animation runs, and state becomes STATE_REGISTER, only when coming from the
     * account form. The handler's code-sent message calls this method again, which clears the code
     * and password fields.
     */
    private void showRegisterForm() {
        loginPanel.setVisibility(View.VISIBLE);
        if (null == usernameInput) {
            usernameInput = (EditText) findViewById(IdRes.usernameInput);
            codeInput = (EditText) findViewById(IdRes.codeInput);
            passwordInput = (EditText) findViewById(IdRes.passwordInput);

            clearUsernameButton = (ImageButton) findViewById(IdRes.clearUsernameButton);
            clearCodeButton = (ImageButton) findViewById(IdRes.clearCodeButton);
            agreeLayout = (CheckBoxAgreeLayout) findViewById(IdRes.agreeLayout);
            registerButton = (Button) findViewById(IdRes.registerButton);
            sendCodeButton = (Button) findViewById(IdRes.sendCodeButton);

            usernameInput.setOnTouchListener(new InputUtils.ShowOnTouchListener(usernameInput, clearUsernameButton));
            usernameInput.setOnFocusChangeListener(new InputUtils.HideOnFocusLostListener(clearUsernameButton));
            usernameInput.addTextChangedListener(new InputUtils.ClearVisibilityWatcher(clearUsernameButton));

            codeInput.setOnTouchListener(new InputUtils.ShowOnTouchListener(codeInput, clearCodeButton));
            codeInput.setOnFocusChangeListener(new InputUtils.HideOnFocusLostListener(clearCodeButton));
            codeInput.addTextChangedListener(new InputUtils.ClearVisibilityWatcher(clearCodeButton));

            clearUsernameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    usernameInput.setText("");
                }
            });
            clearCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    codeInput.setText("");
                }
            });
            agreeLayout.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAgreement();
                }
            });
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // checkFullForm receives the agreement checkbox state as well as the three
                    // fields, so registration also depends on the agreement being checked.
                    if (InputUtils.checkFullForm(context, usernameInput, codeInput, passwordInput, agreeLayout.isChecked())) {
                        registerAccount();
                    }
                }
            });

            // Wraps sendCodeButton. sendVerifyCode starts it only after a code was requested
            // successfully for this form.
            countdown = new InputUtils.CountdownButton(sendCodeButton);
            sendCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (InputUtils.checkNotEmpty(context, usernameInput)) {
                        sendVerifyCode(usernameInput, "", "");
                        // The button stays unclickable until the request task's onPostExecute
                        // re-enables it, so a second request cannot start while one is running.
                        sendCodeButton.setClickable(false);
                    }
                }
            });
        }

        // Animation and the state change happen only when arriving from the account form. Any
        // other caller leaves state as it is.
        if (state == STATE_EXIT) {
            inAnimation = AnimationUtils.loadAnimation(this, AnimIds.forwardExit);
            outAnimation = AnimationUtils.loadAnimation(this, AnimIds.forwardEnter);
            formPanel.setAnimation(inAnimation);
            loginPanel.setAnimation(outAnimation);
            inAnimation.start();
            outAnimation.start();
            closeButton.setVisibility(View.GONE);

            backButton.setVisibility(View.VISIBLE);
            state = STATE_REGISTER;
        }

        titleView.setVisibility(View.VISIBLE);
        titleView.setText(StringIds.registerTitle);
        panel.setVisibility(View.VISIBLE);
        panel.setLayoutParams(new LinearLayout.LayoutParams(SdkLoader.utils.dip2px(context, 280.0F), LinearLayout.LayoutParams.MATCH_PARENT));
        touristPanel.setVisibility(View.GONE);
        bindPanel.setVisibility(View.GONE);
        payPanel.setVisibility(View.GONE);

        formPanel.setVisibility(View.GONE);
        codeInput.setText("");
        passwordInput.setText("");
    }

    /**
     * Returns to the guest welcome panel, using the back animations when coming from the register
     * form or the account form. It hides the side panel and resets mode to MODE_FROM_BIND, so any
     * later success finishes with a result instead of opening payment.
     */
    private void showTouristWelcome() {
        touristPanel.setVisibility(View.VISIBLE);
        if (state == STATE_REGISTER) {
            inAnimation = AnimationUtils.loadAnimation(this, AnimIds.backEnter);
            outAnimation = AnimationUtils.loadAnimation(this, AnimIds.backExit);
            touristPanel.setAnimation(inAnimation);
            loginPanel.setAnimation(outAnimation);
            inAnimation.start();
            outAnimation.start();
        } else if (state == STATE_EXIT) {
            inAnimation = AnimationUtils.loadAnimation(this, AnimIds.backEnter);
            outAnimation = AnimationUtils.loadAnimation(this, AnimIds.backExit);
            touristPanel.setAnimation(inAnimation);
            formPanel.setAnimation(outAnimation);
            inAnimation.start();
            outAnimation.start();
        }


        panel.setVisibility(View.GONE);

        loginPanel.setVisibility(View.GONE);
        formPanel.setVisibility(View.GONE);
        bindPanel.setVisibility(View.GONE);
        payPanel.setVisibility(View.GONE);

        closeButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        mode = MODE_FROM_BIND;
        state = STATE_TOURIST;
    }


    /**
     * Builds the saved-user list from UsernamePwdPreference each time it opens. Delete removes the
     * entry from the stored map and saves it, then updates the adapter and refreshes the popup.
     * Choosing an entry fills the form's username and password.
     */
    private void showUserDropdown() {
        final PopupHelper popup = new PopupHelper(this);
        userAdapter = new UserAutoViewAdapter(context);
        userAdapter.setDelOnClickListener(new UserAutoViewAdapter.DelOnClickListener() {
            @Override
            public void delOnClick(View view, int position) {
                // The key is found by position, then removed from the adapter list by value, which
                // removes the first equal entry.
                String key = userAdapter.mList.get(position);
                UNamePwdMap uNamePwdMap = unamePwdPref.getUnamePwdMap();
                uNamePwdMap.mUNamepwdMap.remove(key);
                unamePwdPref.saveUnamePwdMap(uNamePwdMap);

                userAdapter.mList.remove(key);
                userAdapter.notifyDataSetChanged();
                popup.refresh();
            }
        });
        userList = new ArrayList<String>();
        unamePwdMap = unamePwdPref.getUnamePwdMap().mUNamepwdMap;
        for (String username : unamePwdMap.keySet()) {
            userList.add(username);
        }
        userAdapter.mList.addAll(userList);

        popup.setAdapterAndCallback(userAdapter, new PopupHelper.ItemCallback() {
            @Override
            public void onCallBack(Object obj, int position) {
                String key = userAdapter.mList.get(position);
                touristUsername.setText("" + key);
                String value = unamePwdPref.getUnamePwdMap().mUNamepwdMap.get(key);
                touristPassword.setText("" + value);
            }
        });
        // On dismiss the switch is set back to HIDE, so the next tap can open the list again.
        popup.showWithDismissListener(findViewById(IdRes.userDropdownAnchor), popupAnchor, new PopupHelper.DismissCallback() {
            @Override
            public void onDismiss() {
                switchImg.setStatus(SwitchImg.HIDE);
            }
        });
    }


    /**
     * The account and area code are read here, on the calling UI thread, before the task starts.
     * The request runs on SdkLoader.executor. A success toast goes through publishProgress,
     * message 1002 goes to the handler and, for the register form, the countdown starts.
     * onPostExecute dismisses the progress dialog and re-enables the send button on every path.
     */
    protected void sendVerifyCode(final TextView usernameView, final String type, final String extra) {
        final String account = usernameView.getText().toString().trim();
        final String areaCode = String.valueOf(AreaCodes.getCountryId(Integer.parseInt(areaCodeView.getText().toString().replace("+", ""))));
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    SdkLoader.ApiClient.requestVerifyCode(context, account, areaCode, type, extra);
                    String msg = getResources().getString(StringIds.codeSentTip);
                    publishProgress(msg);
                    Message message = new Message();
                    message.what = 1002;
                    handler.sendMessage(message);
                    // Compared by reference, so the countdown starts only for the register form's
                    // username field.
                    if (usernameView == usernameInput && countdown != null) {
                        countdown.start();
                    }
                } catch (ValreLiaExceptionCode e) {
                    int errorCode = e.mCode;
                    // For -105 no toast is published. Message 1001 is posted to the handler and
                    // the task returns.
                    if (errorCode == -105) {
                        Message message = new Message();
                        message.what = 1001;
                        handler.sendMessage(message);
                        return null;
                    }
                    String errorInfo;
                    String errorMessage = e.getMessage();
                    // Code -1 shows the exception's own message. Any other code is translated by
                    // ValreLiaExceptionCode.getErrorMessage.
                    if (e.mCode == -1) {
                        errorInfo = errorMessage;
                    } else {
                        errorInfo = ValreLiaExceptionCode.getErrorMessage(errorCode);
                    }
                    String msg = getResources().getString(StringIds.codeSendFailedPrefix) + errorInfo;
                    publishProgress(msg);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                DialogUtils.dismissProgress();
                sendCodeButton.setClickable(true);
            }

            @Override
            protected void onProgressUpdate(String... values) {
                if (values == null) {
                    return;
                }
                String msg = values[0];
                ToastUtils.showTip(context, msg);
            }

        }.executeOnExecutor(SdkLoader.executor);
    }


    /**
     * The JSON text is stored in SdkActivityHelper.results before the lock is notified, so a
     * thread waiting on that pid's lock finds the result when it wakes. A null result skips the
     * store but still notifies. If no lock is registered, synchronizing on null throws
     * NullPointerException, which the catch prints. Either way resultSent is set and the activity
     * finishes.
     */
    protected void finishWithResult(JSONObject result) {
        if (result != null) {
            SdkActivityHelper.results.put(callingPid, result.toString());
        }
        // wake up the caller waiting for this result
        Integer lock = SdkActivityHelper.waitLocks.get(callingPid);
        try {
            synchronized (lock) {
                lock.notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resultSent = true;

        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the platform logins started by the dispatcher's buttons can complete and
        // reach the listener set up in onCreate.
        loginDispatcher.onActivityResult(requestCode, resultCode, data, false);
    }

    @Override
    public void onBackPressed() {
        if (state == STATE_BIND_SUCCESS) {
            // back is ignored here
        } else if (mode == MODE_FROM_PAY_LOGIN) {
            ToastUtils.show(context, StringIds.backDisabledTip);
        } else if (state == STATE_EXIT && mode == MODE_FROM_PAY_TOURIST) {
            showPayTouristError();
        } else if (state == STATE_EXIT && mode == MODE_FROM_BIND) {
            showTouristWelcome();
        } else {
            if (state == MODE_FROM_IBSLOGIN || state == MODE_FROM_SDKMENU) {
                showRegisterForm();
            } else if (state == MODE_FROM_IBSREGISTER) {
                cancelResult();
            } else if (state == STATE_REGISTER) {
                showTouristForm();
            } else {
                // The guest is reloaded from the preference, and the nickname, or else the uid,
                // fills both username and nickname. For example, uid 42 with no nickname gives
                // "42" for both.
                touristUser = touristPref.getTourist();
                JSONObject json = new JSONObject();
                String uidSave = String.valueOf(touristUser.uid);
                String accessToken = touristUser.access_token;
                String expireIn = String.valueOf(touristUser.expire_in);
                String refreshToken = touristUser.access_token;
                String usernameSave;
                if (!TextUtils.isEmpty(touristUser.nickname)) {
                    usernameSave = touristUser.nickname;
                } else {
                    usernameSave = "" + touristUser.uid;
                }
                try {
                    json.put("result", "1");
                    json.put("uid", uidSave);
                    json.put("username", usernameSave);
                    json.put("nickname", usernameSave);
                    json.put("access_token", accessToken);
                    json.put("expire_times", expireIn);
                    json.put("refresh_token", refreshToken);
                } catch (JSONException e) {
                    LogUtils.printExceptionStackTrace(e);
                }

                finishWithResult(json);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ValreLia.getInstance() == null) {
            finish();
            return;
        }
        setContentView(LayoutIds.activityTourist);

        popupAnchor = findViewById(IdRes.popupAnchor);
        touristPref = new TouristLoginPreference(context);
        unamePwdPref = new UsernamePwdPreference(context);

        panel = findViewById(IdRes.panel);
        touristPanel = findViewById(IdRes.touristPanel);
        loginPanel = findViewById(IdRes.registerPanel);
        formPanel = findViewById(IdRes.formPanel);
        bindPanel = findViewById(IdRes.bindPanel);
        payPanel = findViewById(IdRes.payPanel);
        findViewById(IdRes.touristRow);
        areaCodeRow = findViewById(IdRes.areaCodeRow);

        areaCodeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAreaCodePopup();

            }
        });
        areaCodeView = (TextView) findViewById(IdRes.areaCodeText);

        closeButton = (ImageButton) findViewById(IdRes.closeButton);
        backButton = (ImageButton) findViewById(IdRes.backButton);
        titleView = (TextView) findViewById(IdRes.titleText);
        closeButton.setVisibility(View.GONE);

        // The side panel starts hidden. The show* method chosen by the launch intent decides
        // whether it appears.
        panel.setVisibility(View.GONE);
        Intent intent = getIntent();
        requestBundle = intent.getExtras();

        // Without extras no panel is chosen and back and close get no listeners. With extras, an
        // "intent" string must be present: "tourist" opens the welcome panel, "touristpay" the pay
        // panel, and any other value shows none.
        if (requestBundle != null) {

            if (requestBundle.getString("intent").equals("tourist")) {
                logoutView = (TextView) findViewById(IdRes.logoutText);
                userView = (TextView) findViewById(IdRes.userText);
                backView = (TextView) findViewById(IdRes.backText);
                changeAccountButton = (Button) findViewById(IdRes.changeAccountButton);
                touristUser = touristPref.getTourist();
                if (null != touristUser) {
                    String usernameSave;
                    if (!TextUtils.isEmpty(touristUser.nickname)) {
                        usernameSave = touristUser.nickname;
                    } else {
                        usernameSave = "" + touristUser.uid;
                    }
                    userView.setText(usernameSave);
                }
                logoutView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After logging out, the login screen is opened for the same caller and
                        // resultSent is marked, so onDestroy sends no "closed" result.
                        SdkLoader.utils.loginout(context);
                        SdkActivityHelper helper = new SdkActivityHelper((Activity) context);
                        helper.openLogin(callingPid);
                        resultSent = true;
                        finish();
                    }
                });
                backView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

                changeAccountButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTouristForm();
                    }
                });


                showTouristWelcome();
            } else if (requestBundle.getString("intent").equals("touristpay")) {
                showPayTouristError();

            }
            // The AppInfo statics are filled here for later report calls. getInt gives 0 for
            // callingPid when the key is absent.
            try {
                AppInfo.appId = requestBundle.getString("appId");
                AppInfo.distributor = requestBundle.getString("channel");
                AppInfo.serverId = requestBundle.getString("serverId");
                AppInfo.merchantId = requestBundle.getString("merchantId");
                AppInfo.deviceId = requestBundle.getString("key");
                AppInfo.appKey = requestBundle.getString("appKey");
                callingPid = requestBundle.getInt("CallingPid");
            } catch (Exception e) {
                LogUtils.printExceptionStackTrace(e);
            }

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onBackPressed();

                }
            });
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    cancelResult();

                }
            });
        }
        // Failures are reported with the guest's uid, or "" if there is no guest, and the failed
        // platform is signed out. The dialog-or-toast rules match loginTourist. Successes go to
        // onLoginSuccess.
        LoginDispatcher.LoginListener loginListener = new LoginDispatcher.LoginListener() {
            @Override
            public void doBeforeLogin() {

            }

            @Override
            public void doAfterLoginFail(Bundle data, int lastUsePlatform) {
                int errorCode = data.getInt("e_code", -1);
                String errorMessage = data.getString("message");
                collectApi = new CollectApi(context, touristUser != null ? String.valueOf(touristUser.uid) : "");
                collectApi.reportLogin(1, "", lastUsePlatform, errorCode);
                loginDispatcher.signOut(lastUsePlatform);

                if (errorCode == 500003) {
                    errorMessage = getString(StringIds.loginErrorTip);
                }
                if (errorCode == 500003 ||
                        errorCode == ValreLiaExceptionCode.E_TOURIST_HAS_BEAN_BINDED ||
                        errorCode == ValreLiaExceptionCode.E_CALRAVIK_HAS_BEAN_BINDED) {
                    final ConfirmDialog dialog = new ConfirmDialog(TouristActivity.this, false);
                    dialog.show();
                    dialog.setMessage(errorMessage);
                } else {
                    ToastUtils.show(context, errorMessage);
                }
            }

            @Override
            public void doAfterLoginSuccess(Bundle data, int platform) {
                ValreLiaAuth auth = data.getParcelable("auth");
                onLoginSuccess(auth, platform);
            }


        };
        loginDispatcher = new LoginDispatcher(this, loginListener);
        View calravikLogin = findViewById(IdRes.calravikLoginEntry);
        // Attaches login handling to the two entry views, with platform arguments 1 and 0.
        loginDispatcher.bindLoginButton(true, 1, calravikLogin);
        View otherLogin = findViewById(IdRes.otherLoginEntry);
        loginDispatcher.bindLoginButton(true, 0, otherLogin);

    }

    @Override
    protected void onDestroy() {
        DialogUtils.dismissProgress();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (countdown != null) {
            countdown.cancel();
            countdown = null;
        }
        if (!resultSent) {
            JSONObject json = new JSONObject();
            try {
                json.put("result", -1);
                json.put("error_msg", getResources().getString(StringIds.closedMessage));
                json.put("error_code", 6001);
            } catch (Exception e) {
                LogUtils.printExceptionStackTrace(e);
            }

            finishWithResult(json);
        }
        super.onDestroy();
    }

    /**
     * Adapter for the area-code popup. getCount, getView and getDataList all read the same items
     * list, and an item is marked selected when it equals the label text passed in.
     */
    static class SimpleAdapter extends PopupHelper.DataAdapter {

        private List<String> items = new ArrayList<String>();
        private Context context;
        private String selected;

        public SimpleAdapter(List<String> items, Context context, String selected) {
            this.items = items;
            this.context = context;
            this.selected = selected;
        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = View.inflate(context, LayoutIds.areaCodeItem, null);
            TextView textView = (TextView) convertView.findViewById(IdRes.areaCodeItemText);
            textView.setText(items.get(position));
            if (items.get(position) != null) {
                // For example, with selected "+44" the row whose text is "+44" gets
                // setSelected(true). Null items are skipped by the check above.
                if (items.get(position).equals(selected)) {
                    textView.setSelected(true);
                }
            }
            return convertView;
        }

        @Override
        protected List<String> getDataList() {
            return items;
        }


    }


}
