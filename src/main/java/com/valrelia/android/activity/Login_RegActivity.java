/*
 * Runs the SDK's login and registration screen as one activity that swaps panels for each step.
 * The steps are password login, phone registration with SMS and image captcha, account activation
 * and tourist login, and the outcome is reported back to the calling process. onCreate reads the
 * intent extras, picks a mode ("tourist_bind", "login" or "register") and wires every view, and it
 * may at once start an automatic login from a stored user or tourist token. Network work runs in
 * AsyncTasks on SdkLoader.executor or in SdkLoader.sdkHelper callbacks, and background code asks
 * uiHandler to switch pages on the UI thread. The field currentPage is the shared state that
 * decides which panels animate, which listener the next and submit buttons get, and what Back
 * does. Every exit goes through finishWithJson or through a helper that opens another SDK screen,
 * and each one sets finishedByLogin so that onDestroy does not post a second, aborted result.
 */
package com.valrelia.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valrelia.android.ValreLia;
import com.valrelia.android.SdkLoader;
import com.valrelia.android.api.AuthThread;
import com.valrelia.android.api.CollectApi;
import com.valrelia.android.api.HostConfig;
import com.valrelia.android.api.ValreLiaAuth;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.api.TouristLoginThread;
import com.valrelia.android.api.UserLoginThread;
import com.valrelia.android.callbacklistener.SimpleTaskCallBackListener;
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
import com.valrelia.android.utils.AgreementUtils;
import com.valrelia.android.utils.AreaCodes;
import com.valrelia.android.utils.DialogUtils;
import com.valrelia.android.utils.InputUtils;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.LoadingView;
import com.valrelia.android.utils.PasswordMask;
import com.valrelia.android.utils.PopupHelper;
import com.valrelia.android.utils.ResourceIds;
import com.valrelia.android.utils.ResourceIds.IdRes;
import com.valrelia.android.utils.ResourceIds.LayoutIds;
import com.valrelia.android.utils.ResourceIds.StringIds;
import com.valrelia.android.utils.ToastUtils;
import com.valrelia.android.widget.APScrollView;
import com.valrelia.android.widget.CheckBoxAgreeLayout;
import com.valrelia.android.widget.SwitchImg;
import com.valrelia.android.widget.UserAutoViewAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

public class Login_RegActivity extends BaseActivity
{
	/**
	 * Values held in backMode. With FINISH, Back on the login or password page cancels the whole
	 * flow. With CLOSE_ALL, Back on the register page cancels. With BACKWARD, Back returns from
	 * other pages to the password page.
	 */
	private final int BACK_TYPE_FINISH = 0;
	private final int BACK_TYPE_BACKWARD = 4;
	private final int BACK_TYPE_CLOSE_ALL = 1;

	/**
	 * Values for currentPage. They are only ever compared for equality, so the gaps and the order
	 * of the numbers carry no meaning. POSITION_ACTIVATE_PAGE is also reused as a uiHandler
	 * message code.
	 */
	private final int POSITION_ACTIVATE_PAGE = 3;
	private final int POSITION_PASSWORD_PAGE = 4;
	private final int POSITION_LOGIN_PAGE = 0;
	private final int POSITION_REGISTER_PAGE = 1;
	private final int POSITION_REGISTER_PHONE_PAGE = 2;
	private final int POSITION_CAPTCHA_LOGIN_PAGE = 101;
	private final int POSITION_CAPTCHA_REGISTER_PHONE_PAGE = 103;
	private final int POSITION_ACTIVATE_TOURIST_REGISTER_PAGE = 8;
	private final int POSITION_CAPTCHA_BIND_ACCOUNT_PAGE = 9;
	private final int POSITION_CAPTCHA_REGISTER_PAGE = 105;
	private final int POSITION_CAPTCHA_PHONE_PAGE = 104;
	private final int POSITION_TIP_FORGOT_PASSWORD_PAGE = 6;
	private final int POSITION_REGISTER_FAIL_PAGE = 10;
	private final int POSITION_REGISTER_SUCCESS_PAGE = 106;
	private final int POSITION_SHOW_TOURIST_LOGIN_RESULT = 5;
	/**
	 * Message codes handled by uiHandler. Each code maps to exactly one page-switch method.
	 */
	private final int CAPTCHA_FROM_LOGIN = 1001;
	private final int CAPTCHA_FROM_REGISTER_PHONE = 1002;
	private final int REQUEST_FROM_REGISTER_FINAL = 1004;
	private final int SHOW_LOGIN_PAGE = 1005;
	/**
	 * Request codes matched in onActivityResult, and below them the result codes an agreement
	 * screen may return.
	 */
	private final int REQUEST_AGREEMENT_LOGIN_TOURIST = 2211;
	private final int REQUEST_AGREEMENT_RESULT = 2214;
	private final int AGREE_RESULT_AGREED = 1202;
	private final int AGREE_RESULT_REFUSED = 1203;

	/**
	 * Passed to activateAccount to choose which finish path runs once activation succeeds.
	 * showActivatePage picks one of them from the page it was entered from.
	 */
	private final int ACTION_TYPE_USER_LOGIN = 2001;
	private final int ACTION_TYPE_TOURIST_REGISTER = 2002;
	private final int ACTION_TYPE_TOURIST_ACCOUNT_BIND = 2003;

	/**
	 * Compared with the return value of AgreementUtils.checkAgreement in startTouristLogin. A
	 * return of 0 logs in at once, and this value first asks for agreement.
	 */
	private final int AGREE_STATE_NEED_AGREE = 1;
	/**
	 * Read by onBackPressed and by backToLoginButton. initViews and showLoginPage reset it to
	 * FINISH, and showRegisterView sets CLOSE_ALL.
	 */
	private int backMode;
	private PopupWindow popupWindow;
	private Animation enterAnimation;
	private Animation exitAnimation;
	/**
	 * Overwritten in onCreate from HostConfig before initViews reads it to show or hide the quick
	 * tourist login link.
	 */
	private boolean showQuickLogin = true;
	/**
	 * Holds the visible step. Every show* method reads it first to choose animations and
	 * listeners, then writes its own page value last, so changing that order changes which panel
	 * animates out.
	 */
	private int currentPage;
	private View bottomPanel;
	private View captchaLayout;
	private View mainPanel;
	private SwitchImg switchImg;
	private View overlayView;
	private View passwordPanel;
	private View phoneFormView;
	private View loginFormView;
	private View successPanel;
	private View verifyPanel;
	private View tipPanel;
	private View hintPanel;
	private View errorPanel;
	private View registerFormView;
	private EditText phoneEdit;
	private ImageButton clearPhoneButton;
	private ImageButton clearCodeButton;
	private EditText nicknameEdit;
	private EditText verifyCodeEdit;
	private EditText newPasswordEdit;
	private Button resendCodeButton;
	private Button obtainCodeButton;
	private Button confirmButton;
	private TextView phoneNumberText;
	/**
	 * The user being logged in. In "login" mode it is replaced by the stored user. platform 0 is
	 * handled as a local account, and any other value as a platform login that also carries
	 * third_accessKey.
	 */
	private UserParcelable currentUser;
	private TouristUserParceable touristUser;
	private LoginPreference loginPreference;
	private TouristLoginPreference touristUserStore;
	private UsernamePwdPreference unamePwdStore;
	private EditText usernameEdit;
	private EditText passwordEdit;
	private String username;
	private String areaCode = "";
	private String password;
	private APScrollView scrollView;
	private TextView phoneRegisterText;
	private UserAutoViewAdapter userAutoAdapter;
	private List<String> savedUsernames;
	private Map<String, String> savedAccounts;
	/**
	 * Holds the latest auth result. activateAccount reads its accessKey, so this must be set
	 * before the activation page's next button can work.
	 */
	private ValreLiaAuth currentAuth;
	private Context context;
	private Bundle extras;
	private LoadingView loadingView;
	private CollectApi loginReporter;
	private LoginDispatcher loginManager;
	/**
	 * Static, so they are shared by every instance of this activity. stopLoginThreads cancels
	 * whatever an earlier run left behind before a new thread is stored.
	 */
	private static Thread userLoginThread;
	private static Thread thirdLoginThread;
	private static Thread touristLoginThread;

	private ImageButton closeButton;
	private ImageButton backButton;
	private TextView titleText;
	private TextView quickLoginText;
	private TextView forgotPasswordText;
	private Button backToLoginButton;
	private Button nextButton;
	private Button registerButton = null;
	private Button loginButton = null;
	private Button captchaSubmitButton;
	/**
	 * Key into SdkActivityHelper.results and SdkActivityHelper.waitLocks. It ties this screen's
	 * result to the process that opened it.
	 */
	private int callingPid;
	/**
	 * Set on every deliberate exit. onDestroy posts a cancellation result only while it is still
	 * false.
	 */
	private boolean finishedByLogin = false;
	private CheckBox rememberCheckBox;
	private ImageButton clearUsernameButton;
	/**
	 * Lets AsyncTask background code and SDK callbacks change pages on the UI thread. The Handler
	 * is created during construction of the activity, which happens on the main thread, so
	 * messages run there.
	 */
	private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case POSITION_ACTIVATE_PAGE:
                	showActivatePage();
                    break;
                case CAPTCHA_FROM_LOGIN:
                	showCaptchaPage();
                    break;
                case CAPTCHA_FROM_REGISTER_PHONE:
                	finishToResetPassword();
                    break;
                case REQUEST_FROM_REGISTER_FINAL:
                	showPhoneConfirmPage();
                    break;
                case SHOW_LOGIN_PAGE:
                	showLoginPage();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Started only after an SMS code is sent for the activity's own phone field. Its ticks show
     * the seconds left on obtainCodeButton.
     */
    private InputUtils.CountdownTimerBase captchaCountDown;
    private CountDownTimer countDownTimer;
	private CheckBoxAgreeLayout agreementLayout;
	private EditText smsCodeEdit;
	private TextView agreementText;
	/**
	 * Set by finishLoginWithAuth. Back on POSITION_SHOW_TOURIST_LOGIN_RESULT hands it to
	 * finishWithJson.
	 */
	private JSONObject pendingResult;
	private boolean isSwitchUser = false;
	private TextView areaCodeText;
	/**
	 * Stays null until a register view is shown. While it is null, registerWithPhone and
	 * sendSmsCode fall back to AreaCodes.defaultCode.
	 */
	private TextView selectedAreaCodeText;
	private EditText captchaEdit;
	private ImageView captchaImage;
	private boolean showRegister = true;

	/**
	 * Cancels any running background auth thread before a new one is assigned. The casts mean
	 * these fields may only ever hold AuthThread instances.
	 */
	private void stopLoginThreads() {
		if (userLoginThread != null) {
			((AuthThread) userLoginThread).cancel();
		}
		if (thirdLoginThread != null) {
			((AuthThread) thirdLoginThread).cancel();
		}
		if (touristLoginThread != null) {
			((AuthThread) touristLoginThread).cancel();
		}
	}

	/**
	 * Logs in again with the stored user. The network work runs off the UI thread, and
	 * onPostExecute then either goes to activation, finishes the session, or returns to the form.
	 */
	private void autoLoginWithUser() {
		/*
		 * 登录前，先将已保存的本地游客信息清除
		 * */
		SdkLoader.utils.loginoutTourist(context);

		// Reads the stored session's state before the task starts, so that doInBackground and
		// onPostExecute agree on one fixed value.
		final int loginStatus = SdkLoader.utils.checkLoginedStatus(context);
		final boolean loginExpired;
		// Only STATUS_LOGINED counts as a live session. Every other status, including both expiry
		// states, takes the token-reload path.
		if (loginStatus != AgreementUtils.STATUS_TOKEN_EXPIRED && loginStatus != AgreementUtils.STATUS_REFRESH_EXPIRED
				&& loginStatus == AgreementUtils.STATUS_LOGINED) {
			loginExpired = false;
		} else {
			loginExpired = true;
		}

		// Collects report tags that are appended as the flow advances and sent with
		// reportLoginMessage. It is seeded only for an expired local account (platform 0), and
		// stays empty otherwise.
		final StringBuffer codes = new StringBuffer();
	    if (loginExpired && currentUser.platform == 0) {
            codes.append("expires").append("_91002");
            if (loginStatus == AgreementUtils.STATUS_REFRESH_EXPIRED) {
            	codes.append("_91004");
            } else if (loginStatus == AgreementUtils.STATUS_TOKEN_EXPIRED) {
            	codes.append("_91003");
            }
        }

		// errorCode and errorMessage carry a failure from doInBackground to onPostExecute.
		// onPostExecute runs on the UI thread and is the only place the UI is touched.
		new AsyncTask<UserParcelable, String, ValreLiaAuth>() {
			int errorCode;
			String errorMessage;

			@Override
			protected void onProgressUpdate(String... values) {
				if (values == null) return;
				ToastUtils.showTip(context, values[0]);
			}

			@Override
			protected ValreLiaAuth doInBackground(UserParcelable... params) {
				ValreLiaAuth auth;
				try
				{
					UserParcelable user = params[0];

					// Expired local account. loadAuth uses the stored access_token, and
					// registerAuth then uses the accessKey it returns. The second result is merged
					// into the first, and its activated flag is copied explicitly.
					if (loginExpired && user.platform == 0) {
						auth = SdkLoader.authApi.loadAuth(context, user.access_token);
						ValreLiaAuth authInfo = SdkLoader.authApi.registerAuth(context, "", auth.accessKey, "", "", 0, "",
								2, null);
						auth.mergeFrom(authInfo);
						auth.activated = authInfo.activated;
					}
					else if (!loginExpired && user.platform == 0) {
						// Live local session. The stored uid and token go straight to
						// registerAuth.
						auth = SdkLoader.authApi.registerAuth(context, user.uid, user.access_token, "", "", user.platform, "",
								2, null);
					} else {
						// Platform user. The call also passes third_accessKey and the platform
						// number.
						auth = SdkLoader.authApi.registerAuth(context, user.uid, user.access_token, "", user.third_accessKey, user.platform, "",
								2, null);
					}
				} catch (ValreLiaExceptionCode e) {
					LogUtils.printExceptionStackTrace(e);
					errorCode = e.mCode;
					errorMessage = e.getMessage();
					// Code -101 blanks the stored access_token. onCreate then shows the form on
					// the next launch instead of retrying this automatic login. The failure is
					// reported with the collected tags.
					if (errorCode == -101) {
						UserParcelable user = loginPreference.getUser();
						user.access_token = null;
						loginPreference.saveUser(user);

						codes.append("_91005").append("_91008");
						CollectApi reporter = new CollectApi(context);
						reporter.reportLoginMessage(1, currentUser.username,
								user.platform, errorCode, codes.toString());
					} else if (currentUser.platform != 0 && errorCode == 900000) {
						// A platform user failing with 900000 loses both the access token and
						// third_accessKey in storage.
						UserParcelable user = loginPreference.getUser();
						user.access_token = null;
						user.third_accessKey = null;
						loginPreference.saveUser(user);
					}

					// For any code other than -1, the exception text is replaced by the message
					// ValreLiaExceptionCode maps to that code.
					if (e.mCode != -1) {
						errorMessage = ValreLiaExceptionCode.getErrorMessage(errorCode);
					}
					return null;
				} catch (HttpException e) {
					// On a network failure, a live session or a platform user still gets in with
					// stored data. The user is reloaded, a background UserLoginThread is
					// restarted, and an auth built from the stored user is returned. Only an
					// expired local account fails here, with the network error text.
					if (!loginExpired || currentUser.platform != 0) {
						// 本地登录时，登录帐号无需校验
						currentUser = loginPreference.getUser();
						stopLoginThreads();
						userLoginThread = new UserLoginThread(context, currentUser);
						userLoginThread.start();
						return ValreLiaAuth.fromUser(currentUser);
					}
					errorMessage = getResources().getString(StringIds.networkError);
					return null;
				} catch (IOException e) {
					// Same handling as the HttpException branch above, applied to I/O failures.
					if (!loginExpired || currentUser.platform != 0) {
						// 本地登录时，登录帐号无需校验
						currentUser = loginPreference.getUser();
						stopLoginThreads();
						userLoginThread = new UserLoginThread(context, currentUser);
						userLoginThread.start();
						return ValreLiaAuth.fromUser(currentUser);
					}
					errorMessage = getResources().getString(StringIds.networkError);
					return null;
				}
				return auth;
			}

			@Override
			protected void onPostExecute(ValreLiaAuth result) {
				DialogUtils.dismissProgress();

				// A null result means failure. The form is shown again and the failure is reported
				// under the username field with the collected error code.
				if (result == null) {
					String dialogMessage = getResources().getString(StringIds.loginFailed);
					ToastUtils.show(context, dialogMessage + errorMessage);
					showLoginPage();

					loginReporter = new CollectApi(context, "");
					loginReporter.reportLogin(1, username,
							currentUser.platform, errorCode);

				} else {
					// Expired local account. Fresh tokens and profile data are copied into
					// currentUser. An account that is not activated goes to the activation page
					// and returns here, before any session update.
					if (loginExpired && currentUser.platform == 0) {
						codes.append("_91006");
						CollectApi reporter = new CollectApi(context);
						reporter.reportLoginMessage(0, currentUser.username,
								0, 0, codes.toString());

						Login_RegActivity.this.currentUser.access_token = result.accessKey;
						Login_RegActivity.this.currentUser.expire_in = Long.valueOf(result.expires);
						Login_RegActivity.this.currentUser.long_expire_in = Long.valueOf(result.longExpires);
						Login_RegActivity.this.currentUser.nickname = result.uname;
						Login_RegActivity.this.currentUser.avatar = result.avatar;
						Login_RegActivity.this.currentUser.s_avatar = result.bigAvatar;
						currentAuth = result;

						if (!currentAuth.activated) {
							LogUtils.e("onPostExecuteL: " + loginExpired);
							Message msg = new Message();
	                        msg.what = POSITION_ACTIVATE_PAGE;
	                        uiHandler.sendMessage(msg);
							return;
						}
						finishUserLogin(currentUser, result);
        				SdkLoader.sessionManager.updateCurrentUser(currentUser, result);
					} else if (!loginExpired && currentUser.platform == 0) {
						// A live local session keeps its own tokens and only takes the profile
						// data. When the account is not activated, currentAuth.expires is
						// overwritten with the stored expire_in before the page switch.
						currentUser.nickname = result.uname;
						currentUser.avatar = result.avatar;
						currentUser.s_avatar = result.bigAvatar;
						currentAuth = result;

						if (!currentAuth.activated) {
							Message msg = new Message();
		                    msg.what = POSITION_ACTIVATE_PAGE;
		                    currentAuth.expires = String.valueOf(Login_RegActivity.this.currentUser.expire_in);
		                    uiHandler.sendMessage(msg);
		                    return;
						}
						finishUserLogin(currentUser, result);
        				SdkLoader.sessionManager.updateCurrentUser(currentUser, result);
					} else {
						// Platform path. The result is saved under the platform number, success is
						// reported, and the activity finishes.
						if (currentUser.platform == 0) return;
        				SdkLoader.sessionManager.saveLoginResult(result, currentUser.platform);
						loginReporter = new CollectApi(context, result.uid);
						loginReporter.reportLogin(0, result.uname,
								currentUser.platform, 0);
						finishedByLogin = true;
						finish();
					}

					// Reached after every success branch that did not return, even after finish()
					// was already called, so the welcome screen is opened for callingPid.
					finishWithLoginResult();
				}
			}
		}.executeOnExecutor(SdkLoader.executor, currentUser);
	}

	/**
	 * Password focus is cleared first so that only the username field holds focus when the
	 * keyboard is forced open.
	 */
	private void focusUsernameInput() {
		passwordEdit.clearFocus();
		usernameEdit.requestFocus();

		showKeyboard(usernameEdit);
	}

	/**
	 * Sends the SMS code typed on the activation page together with currentAuth's accessKey. On
	 * success the activated flag is copied, and actionType picks the finish path. Only onSuccess
	 * is overridden, and a null "auth" entry makes it do nothing.
	 */
	private void activateAccount(final int actionType) {
		String authToken = currentAuth.accessKey;
		String verifyCode = smsCodeEdit.getText().toString();

		SdkLoader.sdkHelper.activate(authToken, verifyCode, new SimpleTaskCallBackListener(context) {
			@Override
			public void onSuccess(Bundle result) {
				ValreLiaAuth authData = result.getParcelable("auth");
				if (authData == null) return;
				LogUtils.d(authData.toString());
				currentAuth.activated = authData.activated;

				if (actionType == ACTION_TYPE_USER_LOGIN) {
					finishLoginWithPassword(currentAuth, true);
					SdkLoader.sessionManager.refreshUser(currentUser, currentAuth);
				} else if (actionType == ACTION_TYPE_TOURIST_REGISTER) {
					finishLoginWithAuth(currentAuth);
				} else if (actionType == ACTION_TYPE_TOURIST_ACCOUNT_BIND) {
					finishTouristLogin(touristUser, currentAuth);
				}
			}
		});
	}

	/**
	 * Lists every cached country as "+" plus its getStatus value and shows the list under the
	 * anchor view. The chosen entry is written back into areaCodeView. registerWithPhone and
	 * sendSmsCode later strip the "+" and parse the digits, so "+44" becomes 44.
	 */
	private void showAreaCodePicker(final TextView areaCodeView, int anchorId) {
		final PopupHelper popupHelper = new PopupHelper(this);
		final List<String> codes = new ArrayList<String>();
		for (ErrorInfo country : AreaCodes.countryCache) {
			codes.add("+" + country.getStatus());
		}
		TouristActivity.SimpleAdapter adapter = new TouristActivity.SimpleAdapter(codes, this, areaCodeView.getText().toString());

		popupHelper.setAdapterAndCallback(adapter, new PopupHelper.ItemCallback() {
			@Override
			public void onCallBack(Object callEvent, int index) {
				areaCodeView.setText((String) callEvent);
			}
		});

		View anchorView = findViewById(anchorId);
		popupHelper.show(anchorView, null);
	}

	/**
	 * Ends a successful tourist registration. Any logged-in user is cleared, the tourist record is
	 * saved, and a JSON result is built and handed to the caller. When uname is empty, both
	 * nickname and username fall back to uid: uid "1234" gives "1234" for both. The access token
	 * is also sent as refresh_token.
	 */
	private void finishLoginWithAuth(ValreLiaAuth authData) {
		SdkLoader.utils.loginoutUser(context);
		LogUtils.d("----valreLiaAuth----", authData.toString());
		DialogUtils.dismissProgress();

		currentAuth = authData;
		JSONObject result = new JSONObject();
		saveTouristInfoWithAuth(currentAuth);

		String uid = currentAuth.uid;
		String token = currentAuth.accessKey;
		String expires = currentAuth.expires;

		String nickname = TextUtils.isEmpty(authData.uname) ? uid : authData.uname;
		String username = TextUtils.isEmpty(authData.uname) ? nickname : authData.uname;

		String dialogMessage = getResources().getString(StringIds.welcomePrefix) + currentAuth.uname + getResources().getString(StringIds.loginSuccess);
		ToastUtils.showTip(context, dialogMessage);
		try {
			result.put("result", "1");
			result.put("uid", uid);
			result.put("username", username);
			result.put("nickname", nickname);
			result.put("access_token", token);
			result.put("expire_times", expires);
			result.put("refresh_token", token);
			// Kept so that Back on the tourist result page can resend the same result.
			pendingResult = result;
		} catch (JSONException e) {
			LogUtils.printExceptionStackTrace(e);
		}

		loginReporter = new CollectApi(context, uid);
		loginReporter.reportLogin(0, username, 0, 0);
		finishWithJson(result);
	}

	/**
	 * Ends a platform login. The old session is logged out and the new result is saved under the
	 * platform number. The user is then read back from LoginPreference, so the JSON fields come
	 * from what saveLoginResult stored. refresh_token carries third_accessKey.
	 */
	private void finishLoginWithPlatform(ValreLiaAuth authData, final int platform) {
		if (authData == null) return;
		currentAuth = authData;
		SdkLoader.sessionManager.logout();
		SdkLoader.sessionManager.saveLoginResult(authData, platform);
		loginReporter = new CollectApi(context, currentAuth.uid);
		loginReporter.reportLogin(0, currentAuth.uname, platform,0);

		JSONObject result = new JSONObject();
		currentUser = new LoginPreference(context).getUser();

		String nickname = TextUtils.isEmpty(currentUser.nickname) ? currentUser.uid : currentUser.nickname;
		String username = TextUtils.isEmpty(currentUser.username) ? nickname : currentUser.username;

		String dialogMessage = getResources().getString(StringIds.loginSuccess);
		ToastUtils.showTip(context, currentAuth.uname + dialogMessage);
		try {
			result.put("result", "1");
			result.put("uid", currentUser.uid);
			result.put("username", username);
			result.put("nickname", nickname);
			result.put("access_token", currentUser.access_token);
			result.put("expire_times", currentUser.expire_in);
			result.put("refresh_token", currentUser.third_accessKey);

		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		finishWithJson(result);
	}

	/**
	 * Ends a password login. saveAccount runs first so that the LoginPreference read below already
	 * sees the new user. The report name falls back to the auth's uname when the username field is
	 * empty.
	 */
	private void finishLoginWithPassword(ValreLiaAuth authData, boolean saveUsernameAndPassword) {
		DialogUtils.dismissProgress();

		if (authData == null) return;
		currentAuth = authData;

		SdkLoader.sessionManager.saveAccount(authData, username, password);
		String uid = currentAuth.uid;
		String userName = TextUtils.isEmpty(username) ? currentAuth.uname : username;

		loginReporter = new CollectApi(context, uid);
		loginReporter.reportLogin(0, userName, 0,0);

		// The password is added to the remembered-accounts map only when asked. The map is saved
		// either way, and a username already present has its password replaced.
		UNamePwdMap uNamePwdMap = unamePwdStore.getUnamePwdMap();
		if (saveUsernameAndPassword) {
			uNamePwdMap.mUNamepwdMap.put(username, password);
		}
		unamePwdStore.saveUnamePwdMap(uNamePwdMap);

		JSONObject result = new JSONObject();
		currentUser = new LoginPreference(context).getUser();
		uid = String.valueOf(currentUser.uid);
		String nickname = TextUtils.isEmpty(currentUser.nickname) ? uid : currentUser.nickname;
		// This local username shadows the field from here on. The map entry above used the field.
		String username = TextUtils.isEmpty(currentUser.username) ? nickname : currentUser.username;

		String dialogMessage = getResources().getString(StringIds.loginSuccess);
		ToastUtils.showTip(context, currentAuth.uname + dialogMessage);
		try {
			result.put("result", "1");
			result.put("uid", uid);
			result.put("username", username);
			result.put("nickname", nickname);
			result.put("access_token", currentUser.access_token);
			result.put("expire_times", currentUser.expire_in);
			result.put("refresh_token", currentUser.refresh_token);

		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		finishWithJson(result);
	}

	/**
	 * Copies the new tokens into the stored tourist record and stamps it with the current time and
	 * is_login. The profile is updated only when an auth is given, and the nickname falls back to
	 * the uid. The tourist screen is then opened through finishWithTouristResult.
	 */
	private void finishTouristLogin(TouristUserParceable user, ValreLiaAuth auth) {
		SdkLoader.utils.loginoutUser(context);
		DialogUtils.dismissProgress();

		if (user == null) return;
		TouristUserParceable tourist = touristUserStore.getTourist();

		tourist.access_token = user.access_token;
		tourist.refresh_token = user.refresh_token;
		tourist.expire_in = user.expire_in;
		tourist.long_expire_in = user.long_expire_in;
		tourist.last_login_time = HostConfig.currentTimeOffset();
		tourist.is_login = true;

		if (auth != null) {
			tourist.nickname = TextUtils.isEmpty(auth.uname) ? "" + user.uid : auth.uname;
			tourist.avatar = auth.avatar;
			tourist.s_avatar = auth.bigAvatar;
		}

		touristUserStore.saveTourist(tourist);
		String uid = String.valueOf(user.uid);
		loginReporter = new CollectApi(context, uid);
		loginReporter.reportLogin(0, user.nickname, 0, 0);
		finishWithTouristResult();
	}

	/**
	 * Refreshes the session and reports success, then finishes without writing a JSON result. The
	 * caller continues with finishWithLoginResult.
	 */
	private void finishUserLogin(UserParcelable user, ValreLiaAuth auth) {
		DialogUtils.dismissProgress();
		if (user == null) return;
		SdkLoader.sessionManager.refreshSession(user, auth);
		loginReporter = new CollectApi(context, String.valueOf(user.uid));
		loginReporter.reportLogin(0, user.nickname, user.platform, 0);

		finishedByLogin = true;
		finish();
	}

	/**
	 * With no stored tourist token, a new tourist account is fetched, using the captcha text
	 * (empty on the first try). Otherwise the stored tourist is logged in again through
	 * autoLoginTourist. Any logged-in user is cleared in both cases.
	 */
	private void loginAsTourist(final String captcha) {
		DialogUtils.showProgress(context, null, StringIds.loggingIn, true, false);

		touristUser = touristUserStore.getTourist();
		SdkLoader.utils.loginoutUser(context);
        if ((touristUser == null || TextUtils.isEmpty(touristUser.access_token) || TextUtils.isEmpty("" + touristUser.uid))) {
        	// 试玩登陆
    		new AsyncTask<String, String, ValreLiaAuth>() {
    			private String captcha;

    			@Override
    			protected void onProgressUpdate(String... values) {
    				if (values == null) return;
    				ToastUtils.showTip(context, values[0]);
    			}

    			@Override
    			protected ValreLiaAuth doInBackground(String... params) {
    				captcha = params[0];
    				try {
    					// An account that is not activated sets currentPage first, so that
    					// showActivatePage wires ACTION_TYPE_TOURIST_REGISTER. It then returns
    					// null, so onPostExecute only closes the progress dialog.
    					ValreLiaAuth auth = SdkLoader.authApi.fetchAuth(context, captcha);
    					currentAuth = auth;
    					if (!currentAuth.activated) {
    						currentPage = POSITION_ACTIVATE_TOURIST_REGISTER_PAGE;
		                    Message msg = new Message();
		                    msg.what = POSITION_ACTIVATE_PAGE;
		                    uiHandler.sendMessage(msg);
		                    return null;
    					}
    					return auth;
    				} catch (ValreLiaExceptionCode e) {
    					LogUtils.printExceptionStackTrace(e);
    					int errorCode = e.mCode;
						String message = e.getMessage();
						// Code -105 opens the captcha page. Its submit button calls this method
						// again with the captcha text in upper case.
						if (e.mCode == -105) {
                        	Message msg = new Message();
                            msg.what = CAPTCHA_FROM_LOGIN;
                            uiHandler.sendMessage(msg);
                            return null;
                        }
    					if (e.mCode != -1) {
    						message = ValreLiaExceptionCode.getErrorMessage(errorCode);
    					}

    					loginReporter = new CollectApi(context, "");
    					loginReporter.reportRegister(1, "", errorCode);

    					String dialogMessage = getResources().getString(StringIds.loginFailed);
    					// Background code cannot show a toast, so the failure text travels to
    					// onProgressUpdate on the UI thread.
    					publishProgress(dialogMessage + message);
    					return null;
    				}
    			}

    			@Override
    			protected void onPostExecute(ValreLiaAuth result) {
    				DialogUtils.dismissProgress();
    				// Only a non-null result counts as a successful registration. Every failure
    				// was already reported or routed inside doInBackground.
    				if (result != null) {
    					loginReporter = new CollectApi(context, "");
    					loginReporter.reportRegister(0, "", 0);
    					currentAuth = result;

    					finishLoginWithAuth(currentAuth);
    				}
    			}
    		}.executeOnExecutor(SdkLoader.executor, captcha);
			return;
        }

		autoLoginTourist();
	}

	/**
	 * Tourist version of autoLoginWithUser. Tags are seeded for any expired status, because a
	 * tourist has no platform to check.
	 */
	private void autoLoginTourist() {
		final int loginStatus = SdkLoader.utils.checkTouristLoginedStatus(context);
		final boolean loginExpired;
		if (loginStatus != AgreementUtils.STATUS_TOKEN_EXPIRED &&
				loginStatus != AgreementUtils.STATUS_REFRESH_EXPIRED && loginStatus == AgreementUtils.STATUS_LOGINED) {
			loginExpired = false;
		} else {
			loginExpired = true;
		}

		final StringBuffer codes = new StringBuffer();
        if (loginExpired) {
            codes.append("expires").append("_91002");
            if (loginStatus == AgreementUtils.STATUS_REFRESH_EXPIRED) {
            	codes.append("_91004");
            } else if (loginStatus == AgreementUtils.STATUS_TOKEN_EXPIRED) {
            	codes.append("_91003");
            }
        }
		new AsyncTask<TouristUserParceable, String, ValreLiaAuth>() {
			int errorCode;
			String errorMessage;

			@Override
			protected void onProgressUpdate(String... values) {
				if (values == null) return;
				ToastUtils.showTip(context, values[0]);
			}

			@Override
			protected ValreLiaAuth doInBackground(
					TouristUserParceable... params) {
				try {
					ValreLiaAuth authData;
					TouristUserParceable user = params[0];

                    if (loginExpired) {
                    	// Expired tourist. The stored token is reloaded, registerAuth is called
                    	// with the new key, and the second result is merged in together with its
                    	// activated flag.
                    	authData = SdkLoader.authApi.loadAuth(context, user.access_token);
						ValreLiaAuth authInfo = SdkLoader.authApi.registerAuth(
								context, "", authData.accessKey, "", "", 0, "",
								2, null);
						authData.mergeFrom(authInfo);
						authData.activated = authInfo.activated;
                    }else {
                    	// Live tourist session. Registration uses the stored token directly.
                    	authData = SdkLoader.authApi.registerAuth(context,
    							"", user.access_token, "", "", 0, "",
    							2, null);
                    }

					return authData;
				} catch (ValreLiaExceptionCode e) {
					LogUtils.printExceptionStackTrace(e);
					errorCode = e.mCode;
					errorMessage = e.getMessage();
					if (e.mCode != -1) {
						errorMessage = ValreLiaExceptionCode.getErrorMessage(errorCode);
					}
					// Code -101 is reported with the tags. The stored tourist token is left as it
					// is.
					if (errorCode == -101) {
						codes.append("_91005").append("_91007");
						CollectApi reporter = new CollectApi(context);
						reporter.reportLoginMessage(1, touristUser.nickname, 0, errorCode, codes.toString());
					}
				} catch (HttpException e) {
					// A network failure with a live session lets the tourist in from stored data,
					// through a background TouristLoginThread and an auth built from that record.
					if (!loginExpired) {
						// 本地登录
						touristUser = touristUserStore.getTourist();
						stopLoginThreads();
						touristLoginThread = new TouristLoginThread(context, touristUser);
						touristLoginThread.start();
						LogUtils.d(touristUser.toString());
						return ValreLiaAuth.fromTouristUser(touristUser);
					}

					errorMessage = getResources().getString(StringIds.networkError);
				} catch (IOException e) {
					if (!loginExpired) {
						// 本地登录
						touristUser = touristUserStore.getTourist();
						stopLoginThreads();
						touristLoginThread = new TouristLoginThread(context, touristUser);
						touristLoginThread.start();
						LogUtils.d(touristUser.toString());
						return ValreLiaAuth.fromTouristUser(touristUser);
					}

					errorMessage = getResources().getString(StringIds.networkError);
				}
				// Every failure branch ends here, so onPostExecute sees null.
				return null;
			}

			@Override
			protected void onPostExecute(ValreLiaAuth result) {
				// Failure toasts, returns to the login form and reports the error under the
				// tourist's nickname.
				if (result == null) {
					DialogUtils.dismissProgress();
					String dialogMessage = getResources().getString(StringIds.loginFailed);
					ToastUtils.show(context, dialogMessage + errorMessage);
					showLoginPage();

					loginReporter = new CollectApi(context, "");
					loginReporter.reportLogin(1, touristUser.nickname, 0,errorCode);
				} else {
                	// Expired tourist. The fresh tokens and profile are copied into touristUser
                	// before finishTouristLogin saves them.
                	if (loginExpired) {
                		codes.append("_91006");
                		CollectApi reporter = new CollectApi(context);
                		reporter.reportLoginMessage(0, touristUser.nickname, 0, 0, codes.toString());
						touristUser.access_token = result.accessKey;
						touristUser.expire_in = Long.valueOf(result.expires);
						touristUser.long_expire_in = Long.valueOf(result.longExpires);
						touristUser.nickname = result.uname;
						touristUser.avatar = result.avatar;
						touristUser.s_avatar = result.bigAvatar;
						currentAuth = result;
						// Setting POSITION_CAPTCHA_BIND_ACCOUNT_PAGE makes showActivatePage wire
						// ACTION_TYPE_TOURIST_ACCOUNT_BIND to the next button.
						if (!currentAuth.activated) {
							DialogUtils.dismissProgress();
							currentPage = POSITION_CAPTCHA_BIND_ACCOUNT_PAGE;
	                        Message msg = new Message();
	                        msg.what = POSITION_ACTIVATE_PAGE;
	                        uiHandler.sendMessage(msg);
							return;
						}
                	}else{
                		// Live tourist. Only the profile data is refreshed, and the same
                		// activation check applies.
                		touristUser.nickname = result.uname;
                		touristUser.avatar = result.avatar;
                		touristUser.s_avatar = result.bigAvatar;
                		currentAuth = result;
                		if (!currentAuth.activated) {
                			DialogUtils.dismissProgress();
                			currentPage = POSITION_CAPTCHA_BIND_ACCOUNT_PAGE;
	                        Message msg = new Message();
	                        msg.what = POSITION_ACTIVATE_PAGE;
	                        uiHandler.sendMessage(msg);
	                        return;
                		}
                	}
					finishTouristLogin(touristUser, result);
				}
			}
		}.executeOnExecutor(SdkLoader.executor, touristUser);
	}

	/**
	 * Checks only that the activation code is not empty. The format is left to the server.
	 */
	private boolean checkSmsCodeInput() {
		if (smsCodeEdit.getText().toString().length() == 0) {
			ToastUtils.show(context, StringIds.smsCodeEmpty);
			smsCodeEdit.requestFocus();
			showKeyboard(smsCodeEdit);
			return false;
		}

		return true;
	}

	/**
	 * Removes newlines, trims, and stores the result in the username and password fields. The
	 * checks run in order: empty username, empty password, then the checkPassword rule.
	 * loginWithPassword reads the raw text again afterwards and overwrites these fields.
	 */
	private boolean validateLoginInput() {
		username = usernameEdit.getText().toString().replace("\n", "").trim();
		password = passwordEdit.getText().toString().replace("\n", "").trim();

		if (username.length() == 0) {
			ToastUtils.show(context, StringIds.usernameEmpty);
			focusUsernameInput();
			return false;
		} else if (password.length() == 0) {
			ToastUtils.show(context, StringIds.passwordEmpty);
			focusPasswordInput();
			return false;
		}else if(!SdkLoader.utils.checkPassword(password)){
			ToastUtils.show(context, StringIds.passwordInvalid);
			focusPasswordInput();
			return false;
		}

		return true;
	}

	/**
	 * Starts the SDK init task. Every callback is empty, so its outcome does not affect this
	 * screen.
	 */
	private void initSdkListener() {
		SdkLoader.sdkHelper.startInitTask(new SimpleTaskCallBackListener(context) {
			@Override
			public void onStart() {
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onFailed(Bundle result) {
			}

			@Override
			public void onSuccess(Bundle result) {
			}
		});
	}

	/**
	 * Sends the typed credentials together with the stored user's uid and token. currentPage is
	 * still POSITION_LOGIN_PAGE here, so an activation page entered from this flow wires
	 * ACTION_TYPE_USER_LOGIN.
	 */
	private void loginWithPassword() {
		username = usernameEdit.getText().toString();
		password = passwordEdit.getText().toString();

		LogUtils.d("username=" + username
				+ "checkBoxLogin=" + rememberCheckBox);
		String token = currentUser.access_token;
		String uid = String.valueOf(currentUser.uid);
		currentUser.username = username;
		currentUser.password = password;

		SdkLoader.sdkHelper.login(username, password, uid, token, new SimpleTaskCallBackListener(context) {
			@Override
			public void onSuccess(Bundle result) {
				ValreLiaAuth authData = result.getParcelable("auth");
				currentAuth = authData;
				if (authData == null) return;
				if (!currentAuth.activated) {
					currentAuth = authData;
					Message msg = new Message();
                    msg.what = POSITION_ACTIVATE_PAGE;
                    uiHandler.sendMessage(msg);
					return;
				}else {
					// The remember checkbox decides whether the password enters the saved-accounts
					// map.
					finishLoginWithPassword(authData, rememberCheckBox.isChecked());
					SdkLoader.sessionManager.refreshUser(currentUser, authData);
				}
			}

			@Override
			public void onFailed(Bundle result) {
				int errorCode = result.getInt("e_code", -1);
				String message = result.getString("message");

				// Code 500001 also goes to the activation page. Other failures show the server
				// message and are reported through a CollectApi built from the AppInfo values set
				// in onCreate.
				if (errorCode == 500001) {
					Message msg = new Message();
                    msg.what = POSITION_ACTIVATE_PAGE;
                    uiHandler.sendMessage(msg);
					return;
				}

				ToastUtils.show(context, message);
				loginReporter = new CollectApi(context, AppInfo.serverId,
						AppInfo.merchantId, AppInfo.appId, "",
						AppInfo.sdkVersion, AppInfo.deviceId,
						AppInfo.distributor, AppInfo.versionName);
				loginReporter.reportLogin(1, username, 0,errorCode);
			}
		});
	}

	/**
	 * Registers by phone. The dial code is taken from the selected area-code text with "+" removed
	 * and converted to a country id through AreaCodes. When that text is empty, the previous
	 * areaCode is kept, and it is "" at first. On success a minimal stored user (uid from
	 * "request", plus the phone number) is saved and the tip page is shown.
	 */
	private void registerWithPhone() {
		String phoneNumber = phoneEdit.getText().toString();
		String nickname = nicknameEdit.getText().toString();
		String verifyCode = verifyCodeEdit.getText().toString();

		int phoneCode;
		if (selectedAreaCodeText != null) {
			String areaCode = selectedAreaCodeText.getText().toString().replace("+", "");
			if (!TextUtils.isEmpty(areaCode)) {
				phoneCode = Integer.parseInt(areaCode);
				this.areaCode = String.valueOf(AreaCodes.getCountryId(phoneCode));
			}
		} else {
			phoneCode = AreaCodes.defaultCode;
			this.areaCode = String.valueOf(AreaCodes.getCountryId(phoneCode));
		}

		username = phoneEdit.getText().toString();
		String newPassword = newPasswordEdit.getText().toString();
		password = newPassword;
		currentUser.username = username;
		currentUser.password = newPassword;

		SdkLoader.sdkHelper.register(phoneNumber, this.areaCode, nickname,
				verifyCode, newPassword, new SimpleTaskCallBackListener(context) {
			@Override
			public void onSuccess(Bundle result) {
				String uid = result.getString("request");
				UserParcelable user = new UserParcelable();

				user.uid = uid;
				user.username = username;
				loginPreference.saveUser(user);

				loginReporter = new CollectApi(context, AppInfo.serverId,
						AppInfo.merchantId, AppInfo.appId, uid,
						AppInfo.sdkVersion, AppInfo.deviceId,
						AppInfo.distributor, AppInfo.versionName);
				loginReporter.reportRegister(0, username, 0);

				showTipPage();
			}

			@Override
			public void onFailed(Bundle result) {
				super.onFailed(result);
				// The error code is reported under the phone number typed as username. Showing the
				// error is left to super.onFailed.
				int errorCode = result.getInt("e_code");

				loginReporter = new CollectApi(context, AppInfo.serverId,
						AppInfo.merchantId, AppInfo.appId, "",
						AppInfo.sdkVersion, AppInfo.deviceId,
						AppInfo.distributor, AppInfo.versionName);
				loginReporter.reportRegister(1, username, errorCode);
			}
		});
	}

	/**
	 * Sends a bare success result to the waiting caller and finishes.
	 */
	private void finishWithOkResult() {
		JSONObject callback = new JSONObject();
		try {
			callback.put("result", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		finishWithJson(callback);
	}

	/**
	 * A return of 0 from the agreement check logs in at once. AGREE_STATE_NEED_AGREE first checks
	 * for or requests agreement, and any other value does nothing.
	 */
	private void startTouristLogin() {
		int agreeState = AgreementUtils.checkAgreement(this);
		if (agreeState == 0) {
			loginAsTourist("");
		} else if (agreeState == AGREE_STATE_NEED_AGREE) {
			checkTouristToAgreeLicense(REQUEST_AGREEMENT_LOGIN_TOURIST);
		}
	}

	/**
	 * Pre-fills the login form. Username and password from the intent extras win over the stored
	 * user, and the stored password comes from original_password. Any exception is only logged, so
	 * the form stays empty.
	 */
	private void fillSavedCredentials() {
		if (loginPreference == null) {
			loginPreference = new LoginPreference(context);
		}
		try {
			UserParcelable user = loginPreference.getUser();
			String savedUsername = extras.getString("username");
			username = TextUtils.isEmpty(savedUsername) ? user.username : savedUsername;
			if (!TextUtils.isEmpty(username)) {
				usernameEdit.setText(username);
			}
			passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
			String savedPassword = extras.getString("password");
			if (!TextUtils.isEmpty(savedPassword)) {
				password = savedPassword;
			} else {
				password = user.original_password;
			}
			if (!TextUtils.isEmpty(password)) {
				passwordEdit.setText(password);
			}
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
	}

	/**
	 * Binds and wires the login form and resets backMode and currentPage. onCreate runs it in
	 * "tourist_bind" and "login" mode only.
	 */
	private void initViews() {
		backMode = BACK_TYPE_FINISH;
		currentPage = POSITION_LOGIN_PAGE;

		titleText.setText(StringIds.loginTitle);
		usernameEdit = (EditText) findViewById(IdRes.usernameInput);
		passwordEdit = (EditText) findViewById(IdRes.passwordInput);
		rememberCheckBox = (CheckBox) findViewById(IdRes.rememberCheck);
		loginButton = (Button) findViewById(IdRes.loginButton);
		registerButton = (Button) findViewById(IdRes.registerButton);
		clearUsernameButton = (ImageButton) findViewById(IdRes.clearUsernameButton);
		APScrollView loginScrollView = (APScrollView) findViewById(IdRes.loginScrollView);
		quickLoginText = (TextView) findViewById(IdRes.quickLoginText);
		forgotPasswordText = (TextView) findViewById(IdRes.registerLinkText);

		switchImg = (SwitchImg) findViewById(IdRes.switchImg);
		// Opening the switch shows the saved-accounts popup. The popup's dismiss callback sets the
		// switch back to HIDE.
		switchImg.setOnStatusChangeListener(new SwitchImg.OnStatusChangeListener() {
			@Override
			public void OnStatusChange(View view, int currentStatus) {
				if (currentStatus == SwitchImg.SHOW) {
					showAccountListPopup();
				}
			}
		});

		usernameEdit.addTextChangedListener(new InputUtils.ClearVisibilityWatcher(clearUsernameButton));
		usernameEdit.setOnTouchListener(new InputUtils.ShowOnTouchListener(usernameEdit, clearUsernameButton));
		usernameEdit.setOnFocusChangeListener(new InputUtils.HideOnFocusLostListener(clearUsernameButton));

		PasswordMask pwdMask;
		// Cancels from the login screen with error_code 6002. The register screens use 6001
		// instead.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject result = new JSONObject();
				try {
					result.put("result", -1);
					result.put("error_msg", getResources().getString(StringIds.loginCancelled));
					result.put("error_code", 6002);
				} catch (Exception e) {
					LogUtils.printExceptionStackTrace(e);
				}

				finishWithJson(result);
			}
		});
		clearUsernameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				usernameEdit.setText("");
			}
		});
		// One mask instance is shared by both fields. fillSavedCredentials, which runs last, gives
		// the password field the standard password transformation instead.
		pwdMask = new PasswordMask();
		usernameEdit.setTransformationMethod(pwdMask);
		passwordEdit.setTransformationMethod(pwdMask);

		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (validateLoginInput()) {
					loginWithPassword();
				}
			}
		});
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRegisterPage();
			}
		});

		// The tourist login link is shown only when HostConfig enables tourist registration.
		if (showQuickLogin) {
			quickLoginText.setVisibility(View.VISIBLE);
			quickLoginText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startTouristLogin();
				}
			});
		} else {
			quickLoginText.setVisibility(View.GONE);
		}
		forgotPasswordText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finishToResetPassword();
			}
		});

		fillSavedCredentials();
	}

	/**
	 * Entry view for "register" mode. Close cancels with 6001, and backMode CLOSE_ALL makes Back
	 * cancel too, instead of going to a login form that was never set up.
	 */
	private void showRegisterView() {
		mainPanel.setVisibility(View.VISIBLE);
		hintPanel.setVisibility(View.GONE);
		phoneFormView.setVisibility(View.VISIBLE);

		areaCodeText = (TextView) findViewById(IdRes.areaCodeText);
		selectedAreaCodeText = areaCodeText;
		LinearLayout areaCodeLayout = (LinearLayout)findViewById(IdRes.areaCodeLayout);
		areaCodeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAreaCodePicker(areaCodeText, IdRes.areaCodeAnchor);
			}
		});

		titleText.setText(StringIds.registerTitle);
		backButton.setVisibility(View.GONE);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject result = new JSONObject();
				try {
					result.put("result", -1);
					result.put("error_msg", getResources().getString(StringIds.registerCancelled));
					result.put("error_code", 6001);
				} catch (Exception e) {
					LogUtils.printExceptionStackTrace(e);
				}

				finishWithJson(result);
			}
		});

		currentPage = POSITION_REGISTER_PAGE;
		backMode = BACK_TYPE_CLOSE_ALL;
	}

	/**
	 * Opens the tourist screen for the caller's pid instead of writing a JSON result, then
	 * finishes.
	 */
	private void finishWithTouristResult() {
		SdkActivityHelper helper = new SdkActivityHelper((Activity) context);
		helper.openTourist(callingPid);
		finishedByLogin = true;
		finish();
	}

	private void focusPasswordInput() {
		usernameEdit.clearFocus();
		passwordEdit.requestFocus();

		showKeyboard(passwordEdit);
	}

	/**
	 * The page at entry picks the action type the next button will use. The tourist register and
	 * bind-account pages map to their own actions, and every other page maps to user login.
	 * currentPage is overwritten only at the end.
	 */
	private void showActivatePage() {
		if (overlayView.getVisibility() == View.GONE) {
			overlayView.setVisibility(View.VISIBLE);
		}
		bottomPanel.setVisibility(View.VISIBLE);

		// The field names do not fix the direction. Here enterAnimation is set on the outgoing
		// panel and exitAnimation on the incoming bottomPanel.
		enterAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideOutLeft);
		exitAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideInRight);

		if (currentPage == POSITION_LOGIN_PAGE) {
			loginFormView.setAnimation(enterAnimation);
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (checkSmsCodeInput()) {
						activateAccount(ACTION_TYPE_USER_LOGIN);
					}
				}
			});
		} else if (currentPage == POSITION_ACTIVATE_TOURIST_REGISTER_PAGE) {
			loginFormView.setAnimation(enterAnimation);
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (checkSmsCodeInput()) {
						activateAccount(ACTION_TYPE_TOURIST_REGISTER);
					}
				}
			});
		} else if (currentPage == POSITION_CAPTCHA_BIND_ACCOUNT_PAGE) {
			loginFormView.setAnimation(enterAnimation);
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (checkSmsCodeInput()) {
						activateAccount(ACTION_TYPE_TOURIST_ACCOUNT_BIND);
					}
				}
			});
		} else {
			passwordPanel.setAnimation(enterAnimation);
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (checkSmsCodeInput()) {
						activateAccount(ACTION_TYPE_USER_LOGIN);
					}
				}
			});
		}
		bottomPanel.setAnimation(exitAnimation);

		enterAnimation.start();
		exitAnimation.start();

		titleText.setText(StringIds.activateTitle);
		loginFormView.setVisibility(View.GONE);
		passwordPanel.setVisibility(View.GONE);

		hintPanel.setVisibility(View.GONE);
		captchaLayout.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);

		currentPage = POSITION_ACTIVATE_PAGE;
	}

	/**
	 * SHOW_FORCED opens the keyboard even when the field was focused from code rather than by a
	 * touch.
	 */
	private void showKeyboard(View input) {
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(input, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Returns to the login form from any page. The previous page picks which panel pair animates,
	 * and a page not listed gets no animation set, although both animations are still started. All
	 * other panels are then hidden.
	 */
	private void showLoginPage() {
		overlayView.setVisibility(View.VISIBLE);
		loginFormView.setVisibility(View.VISIBLE);

		enterAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideInLeft);
		exitAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideOutRight);
		int page = currentPage;

		if (page == POSITION_REGISTER_PAGE) {
			loginFormView.setAnimation(enterAnimation);
			mainPanel.setAnimation(exitAnimation);
		} else if (page == POSITION_ACTIVATE_PAGE) {
			loginFormView.setAnimation(enterAnimation);
			bottomPanel.setAnimation(exitAnimation);
		} else if (page == POSITION_PASSWORD_PAGE) {
			// Coming from the password page, the pair is swapped to the forward slide.
			enterAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideOutLeft);
			exitAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideInRight);

			passwordPanel.setAnimation(enterAnimation);
			loginFormView.setAnimation(exitAnimation);
		} else if (page == POSITION_REGISTER_FAIL_PAGE) {
			tipPanel.setAnimation(exitAnimation);
			loginFormView.setAnimation(enterAnimation);
		} else if (page == POSITION_REGISTER_SUCCESS_PAGE) {
			successPanel.setAnimation(exitAnimation);
			loginFormView.setAnimation(enterAnimation);
		} else if (page == POSITION_TIP_FORGOT_PASSWORD_PAGE) {
			verifyPanel.setAnimation(exitAnimation);
			loginFormView.setAnimation(enterAnimation);
		}

		enterAnimation.start();
		exitAnimation.start();

		titleText.setText(StringIds.loginTitle);

		mainPanel.setVisibility(View.GONE);
		bottomPanel.setVisibility(View.GONE);
		passwordPanel.setVisibility(View.GONE);
		captchaLayout.setVisibility(View.GONE);
		successPanel.setVisibility(View.GONE);
		hintPanel.setVisibility(View.GONE);
		verifyPanel.setVisibility(View.GONE);
		errorPanel.setVisibility(View.GONE);
		tipPanel.setVisibility(View.GONE);
		closeButton.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.GONE);

		backMode = BACK_TYPE_FINISH;
		currentPage = POSITION_LOGIN_PAGE;
	}

	/**
	 * Does nothing unless the activation page is showing. Otherwise it slides back to the password
	 * panel and sets POSITION_PASSWORD_PAGE.
	 */
	private void backToPasswordPage() {
		if (currentPage != POSITION_ACTIVATE_PAGE)
			return;

		passwordPanel.setVisibility(View.VISIBLE);

		enterAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideInLeft);
		exitAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideOutRight);
		passwordPanel.setAnimation(enterAnimation);
		bottomPanel.setAnimation(exitAnimation);

		enterAnimation.start();
		exitAnimation.start();

		titleText.setText(StringIds.loginTitle);

		mainPanel.setVisibility(View.GONE);
		bottomPanel.setVisibility(View.GONE);
		loginFormView.setVisibility(View.GONE);
		captchaLayout.setVisibility(View.GONE);

		hintPanel.setVisibility(View.GONE);

		closeButton.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.GONE);

		currentPage = POSITION_PASSWORD_PAGE;
	}

	/**
	 * Shown after a registration succeeds. INVISIBLE keeps the back button's space in the title
	 * bar while hiding it, and onBackPressed ignores this page.
	 */
	private void showTipPage() {
		titleText.setText("提示");
		successPanel.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.INVISIBLE);
		closeButton.setVisibility(View.GONE);

		enterAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideOutLeft);
		exitAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideInRight);

		if (currentPage == POSITION_TIP_FORGOT_PASSWORD_PAGE) {
			verifyPanel.setAnimation(enterAnimation);
		} else if (currentPage == 102) {
			captchaLayout.setAnimation(enterAnimation);
		} else if (currentPage == POSITION_REGISTER_PHONE_PAGE) {
			registerFormView.setAnimation(enterAnimation);
		}

		successPanel.setAnimation(exitAnimation);

		enterAnimation.start();
		exitAnimation.start();

		verifyPanel.setVisibility(View.GONE);
		mainPanel.setVisibility(View.GONE);
		captchaLayout.setVisibility(View.GONE);

		currentPage = POSITION_REGISTER_SUCCESS_PAGE;
	}

	/**
	 * Shows the phone-entry step of registration and binds the area-code picker to its text view.
	 * The previous page chooses the slide direction.
	 */
	private void showRegisterPage() {
		mainPanel.setVisibility(View.VISIBLE);
		hintPanel.setVisibility(View.GONE);
		phoneFormView.setVisibility(View.VISIBLE);
		areaCodeText = (TextView) findViewById(IdRes.areaCodeText);
		selectedAreaCodeText = areaCodeText;

		LinearLayout areaCodeLayout = (LinearLayout) findViewById(IdRes.areaCodeLayout);
		areaCodeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAreaCodePicker(areaCodeText, IdRes.areaCodeAnchor);
			}
		});

		int page = currentPage;
		if (page == POSITION_TIP_FORGOT_PASSWORD_PAGE) {
			enterAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideOutLeft);
			exitAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideInRight);

			verifyPanel.setAnimation(enterAnimation);
			mainPanel.setAnimation(exitAnimation);
		} else if (page == POSITION_LOGIN_PAGE) {
			enterAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideOutLeft);
			exitAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideInRight);

			loginFormView.setAnimation(enterAnimation);
			mainPanel.setAnimation(exitAnimation);
		} else if (page == POSITION_CAPTCHA_REGISTER_PAGE) {
			enterAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideInLeft);
			exitAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideOutRight);

			mainPanel.setAnimation(enterAnimation);
			captchaLayout.setAnimation(exitAnimation);
		} else if (page == POSITION_REGISTER_PHONE_PAGE) {
			enterAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideInLeft);
			exitAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideOutRight);

			phoneFormView.setAnimation(enterAnimation);
			registerFormView.setAnimation(exitAnimation);
		}

		enterAnimation.start();
		exitAnimation.start();

		titleText.setText(StringIds.registerTitle);

		loginFormView.setVisibility(View.GONE);
		verifyPanel.setVisibility(View.GONE);
		captchaLayout.setVisibility(View.GONE);

		registerFormView.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);

		currentPage = POSITION_REGISTER_PAGE;
		// In "register" mode there is no login page to go back to, so the back button stays
		// hidden.
		if (backMode == BACK_TYPE_CLOSE_ALL) {
			backButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the second registration step with the phone number copied in. The code, nickname and
	 * password fields are cleared on every entry, so a return visit starts empty.
	 */
	private void showPhoneConfirmPage() {
		mainPanel.setVisibility(View.VISIBLE);
		registerFormView.setVisibility(View.VISIBLE);
		phoneNumberText.setText(phoneEdit.getText().toString());

		int page = currentPage;
		if (page == POSITION_REGISTER_PAGE) {
			enterAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideInLeft);
			exitAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideOutRight);

			phoneFormView.setAnimation(enterAnimation);
			registerFormView.setAnimation(exitAnimation);
		} else if (page == POSITION_CAPTCHA_PHONE_PAGE) {
			enterAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideInLeft);
			exitAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideOutRight);

			captchaLayout.setAnimation(enterAnimation);
			mainPanel.setAnimation(exitAnimation);
		}

		enterAnimation.start();
		exitAnimation.start();

		titleText.setText(StringIds.registerTitle);

		loginFormView.setVisibility(View.GONE);
		verifyPanel.setVisibility(View.GONE);
		captchaLayout.setVisibility(View.GONE);

		phoneFormView.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);

		currentPage = POSITION_REGISTER_PHONE_PAGE;
		verifyCodeEdit.setText("");
		nicknameEdit.setText("");
		newPasswordEdit.setText("");
	}

	/**
	 * Builds a fresh adapter from the saved-accounts keys each time it opens. Deleting a row
	 * removes the entry from storage and from the list at once. Picking a row fills both login
	 * fields from the stored map.
	 */
	private void showAccountListPopup() {
		final PopupHelper popupHelper = new PopupHelper(this);

		userAutoAdapter = new UserAutoViewAdapter(context);
		userAutoAdapter.setDelOnClickListener(new UserAutoViewAdapter.DelOnClickListener() {
			@Override
			public void delOnClick(View v, int position) {
				// 清除缓存数据
				String userName = userAutoAdapter.mList.get(position);
				UNamePwdMap uNamePwdMap = unamePwdStore.getUnamePwdMap();

				uNamePwdMap.mUNamepwdMap.remove(userName);
				unamePwdStore.saveUnamePwdMap(uNamePwdMap);

				userAutoAdapter.mList.remove(userName);
				userAutoAdapter.notifyDataSetChanged();
				popupHelper.refresh();
			}
		});

		savedUsernames = new ArrayList<String>();
		savedAccounts = unamePwdStore.getUnamePwdMap().mUNamepwdMap;

		for (String savedName : savedAccounts.keySet()) {
			savedUsernames.add(savedName);
		}

		userAutoAdapter.mList.addAll(savedUsernames);
		popupHelper.setAdapterAndCallback(userAutoAdapter, new PopupHelper.ItemCallback() {
			@Override
			public void onCallBack(Object callEvent, int index) {
				String key = userAutoAdapter.mList.get(index);
				usernameEdit.setText("" + key);
				String value = unamePwdStore.getUnamePwdMap().mUNamepwdMap.get(key);
				passwordEdit.setText("" + value);
			}
		});

		popupHelper.showWithDismissListener(findViewById(ResourceIds.IdRes.usernameAnchor),
				overlayView, new PopupHelper.DismissCallback() {
					@Override
					public void onDismiss() {
						switchImg.setStatus(SwitchImg.HIDE);
					}
				});
	}

	/**
	 * Opens the welcome screen for the caller's pid, then finishes.
	 */
	private void finishWithLoginResult() {
		SdkActivityHelper sdkhelper = new SdkActivityHelper((Activity) context);
		sdkhelper.openWelcome(callingPid);
		finishedByLogin = true;
		finish();
	}

	/**
	 * The captcha views are looked up and wired once, on first use. If the layout is already
	 * visible, for example after a second -105, only the image is refreshed. Otherwise a white
	 * placeholder is set and performClick starts the first image fetch.
	 */
	protected void showCaptchaPage() {
		if (captchaEdit == null) {
			captchaEdit = (EditText)findViewById(IdRes.captchaInput);
			captchaImage = (ImageView)findViewById(IdRes.captchaImage);
			captchaSubmitButton = (Button)findViewById(IdRes.captchaSubmitButton);

			captchaImage.setOnClickListener(new InputUtils.ThrottledClickListener() {
				@Override
				public void click(View view) {
					doGetCaptcha(captchaImage);
				}
			});
		}

		captchaEdit.setText("");

		if (captchaLayout.getVisibility() == View.VISIBLE) {
			doGetCaptcha(captchaImage);
			return;
		}
		captchaImage.setImageDrawable(new ColorDrawable(Color.WHITE));
		captchaLayout.setVisibility(View.VISIBLE);
		captchaImage.performClick();

		captchaSubmitButton.setText(StringIds.captchaConfirm);

		int page = currentPage;
		// The page this was entered from decides what submit does. From login it retries tourist
		// login, and from either register step it resends the SMS with the captcha.
		if (page == POSITION_LOGIN_PAGE) {
			//从密码登录跳入
			enterAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideOutLeft);
			exitAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideInRight);

			loginFormView.setAnimation(enterAnimation);
			captchaLayout.setAnimation(exitAnimation);

			currentPage = POSITION_CAPTCHA_LOGIN_PAGE;
			captchaSubmitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String captcha = captchaEdit.getText().toString();
					if (TextUtils.isEmpty(captcha)) {
						ToastUtils.show(context, StringIds.captchaEmpty);
						return;
					}
					// 图形验证码转成大写
					captcha = captcha.toUpperCase(Locale.getDefault());
					LogUtils.d("captcha", captcha);
					loginAsTourist(captcha);
				}
			});
		} else if (page == POSITION_REGISTER_PAGE) {
			enterAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideOutLeft);
			exitAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideInRight);

			mainPanel.setAnimation(enterAnimation);
			captchaLayout.setAnimation(exitAnimation);

			currentPage = POSITION_CAPTCHA_REGISTER_PAGE;
			captchaSubmitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String captcha = captchaEdit.getText().toString();
					if (TextUtils.isEmpty(captcha)) {
						ToastUtils.show(context, StringIds.captchaEmpty);
						return;
					}
					// 图形验证码转成大写
					captcha = captcha.toUpperCase(Locale.getDefault());
					LogUtils.d("captcha", captcha);
					sendSmsCode(phoneEdit, captcha, "");
				}
			});

		} else if (page == POSITION_REGISTER_PHONE_PAGE) {
			enterAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideOutLeft);
			exitAnimation = AnimationUtils.loadAnimation(this, ResourceIds.AnimIds.slideInRight);

			mainPanel.setAnimation(enterAnimation);
			captchaLayout.setAnimation(exitAnimation);
			currentPage = POSITION_CAPTCHA_PHONE_PAGE;
			captchaSubmitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String captcha = captchaEdit.getText().toString();
					if (TextUtils.isEmpty(captcha)) {
						ToastUtils.show(context, StringIds.captchaEmpty);
						return;
					}
					sendSmsCode(phoneEdit, captcha.toUpperCase(Locale.getDefault()), "");
				}
			});
		}

		enterAnimation.start();
		exitAnimation.start();

		titleText.setText(StringIds.captchaTitle);
		loginFormView.setVisibility(View.GONE);

		hintPanel.setVisibility(View.GONE);
		errorPanel.setVisibility(View.GONE);
		verifyPanel.setVisibility(View.GONE);
		mainPanel.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Requests an SMS code for the given field's number, using the same dial-code rules as
	 * registerWithPhone. Code -105 routes to the captcha page. On success the current page decides
	 * where to go next.
	 */
	protected void sendSmsCode(final TextView phoneEdit, String captchaCode, String captchaToken) {
		String phoneNumber = phoneEdit.getText().toString().trim();
		int phoneCode;
		if (selectedAreaCodeText != null) {
			String number = selectedAreaCodeText.getText().toString()
					.replace("+", "");
			if (!TextUtils.isEmpty(number)) {
				phoneCode = Integer.parseInt(number);
				this.areaCode = String.valueOf(AreaCodes.getCountryId(phoneCode));
			}
		} else {
			phoneCode = AreaCodes.defaultCode;
			this.areaCode = String.valueOf(AreaCodes.getCountryId(phoneCode));
		}

		SdkLoader.sdkHelper.sendSmsCode(phoneNumber, captchaCode, this.areaCode, captchaToken, new SimpleTaskCallBackListener(context) {
			@Override
			public void onFailed(Bundle result) {
				int errorCode = result.getInt("e_code");
				String message = result.getString("message");

				if (errorCode == -105) {
					Message msg = new Message();
                    msg.what = CAPTCHA_FROM_LOGIN;
                    uiHandler.sendMessage(msg);
                    return;
				}
				ToastUtils.show(context, message);
			}

			@Override
			public void onSuccess(Bundle result) {
				ToastUtils.show(context, StringIds.smsCodeSent);
				if (currentPage == POSITION_CAPTCHA_REGISTER_PHONE_PAGE) {
					Message msg = new Message();
                    msg.what = CAPTCHA_FROM_REGISTER_PHONE;
                    uiHandler.sendMessage(msg);
				}
				// From the phone step or either captcha page, success moves on to the confirmation
				// step.
				if (currentPage == POSITION_REGISTER_PAGE
						|| currentPage == POSITION_CAPTCHA_PHONE_PAGE
						|| currentPage == POSITION_CAPTCHA_REGISTER_PAGE) {
					Message msg = new Message();
                    msg.what = REQUEST_FROM_REGISTER_FINAL;
                    uiHandler.sendMessage(msg);
				}
				// Reference comparison: the countdown runs only for the activity's own phone
				// field, not for another view passed in.
				if (phoneEdit == Login_RegActivity.this.phoneEdit) {
					captchaCountDown.start();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Re-enables both code buttons on the UI thread after every attempt, success or
				// failure. ObtainCodeClickListener disabled them.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						obtainCodeButton.setClickable(true);
						resendCodeButton.setClickable(true);
					}
				});
			}
		});
	}

	/**
	 * Stores the JSON under callingPid, then wakes every thread waiting on that pid's lock so it
	 * can read the result. A null result only wakes the waiters. A missing lock ends in the caught
	 * exception instead of a crash.
	 */
	protected void finishWithJson(JSONObject result) {
		if (result != null) {
			SdkActivityHelper.results.put(callingPid, result.toString());
		}

		Integer lock = SdkActivityHelper.waitLocks.get(callingPid);
		try {
			synchronized (lock) {
				lock.notifyAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finishedByLogin = true;
        finish();
	}

    /**
     * Hands the typed username and password to the reset-password screen and finishes. The
     * transition is overridden after finish() so that it applies to this exit.
     */
    protected void finishToResetPassword() {
		SdkActivityHelper helper = new SdkActivityHelper(this);
		helper.openResetPassword(callingPid, usernameEdit.getText().toString(),
				passwordEdit.getText().toString(), true);
		finishedByLogin = true;
		finish();
		overridePendingTransition(ResourceIds.AnimIds.slideInRight, ResourceIds.AnimIds.slideOutLeft);
	}

    /**
     * With permission already granted, logs in as tourist at once. Otherwise the request goes out
     * with checkCode, and the answer comes back through onActivityResult.
     */
    public void checkTouristToAgreeLicense(int checkCode) {
		if (AgreementUtils.checkPermission(this, checkCode)) {
			loginAsTourist("");
		} else {
			AgreementUtils.requestPermission(this, checkCode);
		}
	}

    /**
     * Platform login results go to loginManager first, and anything it consumes stops here.
     * Agreement answers either start tourist login or show that agreement is required.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(loginManager.onActivityResult(requestCode, resultCode, data, true)) return;

		String message = null;
		switch (requestCode) {
		case REQUEST_AGREEMENT_LOGIN_TOURIST:
			if (resultCode == AGREE_RESULT_AGREED) {
				loginAsTourist("");
				return;
			}
			if (resultCode == AGREE_RESULT_REFUSED) {
				message = getString(StringIds.agreementRequired);
			}
			break;
		case REQUEST_AGREEMENT_RESULT:
			message = getString(StringIds.agreementRequired);
			break;
		}
		if (message != null) {
			ToastUtils.show(this, message);
		}
	}

	/**
	 * The page decides what Back does. The register-fail page refuses, and the register-success
	 * page ignores it. Captcha and phone steps step back one screen. Other pages fall through to
	 * rules based on backMode.
	 */
	@Override
	public void onBackPressed() {
		int page = currentPage;
		if (page == POSITION_REGISTER_FAIL_PAGE) {
			ToastUtils.show(context, StringIds.backDisabled);
		} else if (page == POSITION_REGISTER_SUCCESS_PAGE) {
		} else {
			// Resends the stored tourist result so that the caller still gets the login.
			if (page == POSITION_SHOW_TOURIST_LOGIN_RESULT) {
				finishWithJson(pendingResult);
			} else if (page == POSITION_TIP_FORGOT_PASSWORD_PAGE) {
				if (backMode == 6) {
					JSONObject result = new JSONObject();
					try {
						result.put("result", -1);
						result.put("error_msg", getResources().getString(StringIds.registerCancelled));
						result.put("error_code", 6001);
					} catch (Exception e) {
						LogUtils.printExceptionStackTrace(e);
					}

					finishWithJson(result);
				} else {
					showLoginPage();
				}
			} else if (page == POSITION_CAPTCHA_LOGIN_PAGE) {
			showLoginPage();
			} else if (page == POSITION_CAPTCHA_REGISTER_PHONE_PAGE) {
			finishToResetPassword();
			} else if (page == POSITION_CAPTCHA_REGISTER_PAGE) {
			showRegisterPage();
			} else if (page == POSITION_CAPTCHA_PHONE_PAGE) {
			showPhoneConfirmPage();
			} else if (page == POSITION_REGISTER_PHONE_PAGE) {
			showRegisterPage();
			} else if (page == POSITION_REGISTER_PAGE) {
				if (backMode == BACK_TYPE_CLOSE_ALL) {
					JSONObject result = new JSONObject();
					try {
						result.put("result", -1);
						result.put("error_msg", getResources().getString(StringIds.registerCancelled));
						result.put("error_code", 6001);
					} catch (Exception e) {
						LogUtils.printExceptionStackTrace(e);
					}

					finishWithJson(result);
				} else {
					showLoginPage();
				}
			} else {
				// Default case. With FINISH, login or password pages cancel and other pages return
				// to login. With BACKWARD, the password page cancels and other pages go to it. Any
				// other mode cancels as a register.
				if (backMode == BACK_TYPE_FINISH) {
					if ((page == POSITION_LOGIN_PAGE) || (page == POSITION_PASSWORD_PAGE)) {
						JSONObject result = new JSONObject();
						try {
							result.put("result", -1);
							result.put("error_msg", getResources().getString(StringIds.loginCancelled));
							result.put("error_code", 6001);
						} catch (Exception e) {
							LogUtils.printExceptionStackTrace(e);
						}

						finishWithJson(result);
					} else {
						showLoginPage();
					}
				} else if (backMode == BACK_TYPE_BACKWARD) {
					if (page == POSITION_PASSWORD_PAGE) {
						JSONObject result = new JSONObject();
						try {
							result.put("result", -1);
							result.put("error_msg", getResources().getString(StringIds.loginCancelled));
							result.put("error_code", 6001);
						} catch (Exception e) {
							LogUtils.printExceptionStackTrace(e);
						}

						finishWithJson(result);
					} else {
						backToPasswordPage();
					}
				} else {
					JSONObject result = new JSONObject();
					try {
						result.put("result", -1);
						result.put("error_msg", getResources().getString(StringIds.registerCancelled));
						result.put("error_code", 6001);
					} catch (Exception e) {
						LogUtils.printExceptionStackTrace(e);
					}

					finishWithJson(result);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a ValreLia instance, the screen closes before any view or extra is touched.
		if (ValreLia.getInstance() == null) {
			finish();
			return;
		}

		setContentView(LayoutIds.loginRegActivity);

		showQuickLogin = HostConfig.getInstance().isTouristRegisterEnabled();
		showRegister = HostConfig.getInstance().isNamePwdRegisterEnabled();
		context = this;
		loginPreference = new LoginPreference(this);
		currentUser = new UserParcelable();
		touristUserStore = new TouristLoginPreference(context);
		unamePwdStore = new UsernamePwdPreference(context);

		overlayView = findViewById(ResourceIds.IdRes.overlayView);
		loginFormView = findViewById(ResourceIds.IdRes.loginFormView);
		mainPanel = findViewById(ResourceIds.IdRes.mainPanel);
		bottomPanel = findViewById(ResourceIds.IdRes.bottomPanel);
		passwordPanel = findViewById(ResourceIds.IdRes.passwordPanel);
		LinearLayout phonePanel = (LinearLayout) findViewById(ResourceIds.IdRes.phonePanel);
		captchaLayout = findViewById(ResourceIds.IdRes.captchaLayout);
		findViewById(ResourceIds.IdRes.statusPanel);
		hintPanel = findViewById(ResourceIds.IdRes.hintPanel);
		verifyPanel = findViewById(ResourceIds.IdRes.verifyPanel);
		errorPanel = findViewById(ResourceIds.IdRes.errorPanel);
		tipPanel = findViewById(ResourceIds.IdRes.tipPanel);
		successPanel = findViewById(ResourceIds.IdRes.successPanel);
		registerFormView = findViewById(ResourceIds.IdRes.registerFormView);
		phoneFormView = findViewById(ResourceIds.IdRes.phoneFormView);
		closeButton = (ImageButton) findViewById(ResourceIds.IdRes.closeButton);
		backButton = (ImageButton)findViewById(ResourceIds.IdRes.backButton);
		titleText = (TextView) findViewById(ResourceIds.IdRes.titleText);
		closeButton.setVisibility(View.VISIBLE);
		// The extras and their "intent" string must be present, because both are dereferenced
		// without a null check.
		extras = getIntent().getExtras();

		callingPid = extras.getInt("CallingPid");
		LogUtils.d("callingpid:" + callingPid);

		// Stores the passed credentials as the local user before initViews runs.
		// fillSavedCredentials then prefers the extras and the stored copy in that order.
		if (extras.getString("intent").equals("tourist_bind")) {
			loginFormView.setVisibility(View.VISIBLE);
			try {
				username = extras.getString("username");
				password = extras.getString("password");
			} catch (Exception e) {
				LogUtils.printExceptionStackTrace(e);
				username = "";
				password = "";
			}
			UserParcelable user = new UserParcelable();
			user.username = username;
			user.password = password;
			user.original_password = password;
			loginPreference.saveUser(user);

			initViews();
		}

		// A stored user token starts the automatic user login. A live stored tourist starts the
		// tourist login. Otherwise the form is shown. The overlay is hidden while an automatic
		// login runs, and the task's result arrives after onCreate has finished wiring the views.
		if (extras.getString("intent").equals("login")) {
			currentUser = new LoginPreference(context).getUser();
			touristUser = new TouristLoginPreference(context).getTourist();

			LogUtils.e(currentUser.toString());

			if ((currentUser == null) || TextUtils.isEmpty(currentUser.access_token)) {
				if ((touristUser != null) && !TextUtils.isEmpty(touristUser.access_token)
						&& !TextUtils.isEmpty("" + touristUser.uid) && touristUser.is_login) {
					DialogUtils.showProgress(context, null, StringIds.loggingIn, true, false);
					overlayView.setVisibility(View.GONE);
					autoLoginTourist();
				} else {
					loginFormView.setVisibility(View.VISIBLE);
				}
			} else {
				DialogUtils.showProgress(context, null, StringIds.loggingIn, true, false);

				overlayView.setVisibility(View.GONE);
				autoLoginWithUser();
			}

			initViews();

			// Switching users blanks the pre-filled fields, and platform sign-out happens at the
			// end of onCreate.
			isSwitchUser = extras.getBoolean("isSwitchUser");
			if (isSwitchUser) {
				usernameEdit.setText("");
				passwordEdit.setText("");
			}
		} else if (extras.getString("intent").equals("register")) {
			showRegisterView();
		}

		// Copies caller info into the static AppInfo fields that every CollectApi built later in
		// this screen reads.
		AppInfo.appId = extras.getString("appId");
		AppInfo.distributor = extras.getString("channel");
		AppInfo.serverId = extras.getString("serverId");
		AppInfo.merchantId = extras.getString("merchantId");
		AppInfo.deviceId = extras.getString("key");
		AppInfo.appKey = extras.getString("appKey");

		// Drops any stale result for this pid so the waiter does not read a previous screen's
		// answer.
		SdkActivityHelper.results.remove(Integer.valueOf(callingPid));
		nicknameEdit = (EditText) findViewById(IdRes.inviteCodeInput);
		resendCodeButton = (Button) findViewById(IdRes.resendCodeButton);
		phoneNumberText = (TextView) findViewById(IdRes.phoneNumberText);
		initSdkListener();
		newPasswordEdit = (EditText) findViewById(IdRes.newPasswordInput);
		phoneEdit = (EditText) findViewById(IdRes.phoneInput);
		verifyCodeEdit = (EditText) findViewById(IdRes.verifyCodeInput);
		obtainCodeButton = (Button) findViewById(IdRes.obtainCodeButton);

		// Shows whole seconds left. Example: 59500 ms gives "59", and the button stays unclickable
		// until onFinish restores its text.
		captchaCountDown = new InputUtils.CountdownTimerBase() {
			@Override
			public void onTick(long millisUntilFinished) {
				if (obtainCodeButton != null) {
					obtainCodeButton.setText(""+ millisUntilFinished / 1000);
					obtainCodeButton.setClickable(false);
				}
			}

			@Override
			public void onFinish() {
				if (obtainCodeButton != null) {
					obtainCodeButton.setClickable(true);
					obtainCodeButton.setText(StringIds.obtainSmsCode);
				}
			}
		};

		// The obtain button disables both code buttons, and the resend button disables only
		// itself. sendSmsCode's onFinish re-enables them both.
		obtainCodeButton.setOnClickListener(new ObtainCodeClickListener(
				this.phoneEdit, "", "", captchaCountDown, this.obtainCodeButton,
				this.resendCodeButton));
		this.resendCodeButton.setOnClickListener(new ObtainCodeClickListener(
				this.phoneEdit, "", "", captchaCountDown, this.resendCodeButton));
		this.confirmButton = ((Button) findViewById(IdRes.confirmButton));
		this.clearPhoneButton = ((ImageButton) findViewById(IdRes.clearPhoneButton));
		this.clearCodeButton = ((ImageButton) findViewById(IdRes.clearCodeButton));
		this.scrollView = ((APScrollView) findViewById(IdRes.registerScrollView));
		this.agreementLayout = ((CheckBoxAgreeLayout) findViewById(IdRes.agreementLayout));
		this.verifyCodeEdit
				.addTextChangedListener(new InputUtils.ClearVisibilityWatcher(this.clearCodeButton));
		this.verifyCodeEdit
				.setOnFocusChangeListener(new InputUtils.HideOnFocusLostListener(this.clearCodeButton));
		this.verifyCodeEdit
				.setOnTouchListener(new InputUtils.ShowOnTouchListener(this.verifyCodeEdit, this.clearCodeButton));
		this.phoneEdit
				.addTextChangedListener(new InputUtils.ClearVisibilityWatcher(this.clearPhoneButton));
		this.phoneEdit.setOnTouchListener(new InputUtils.ShowOnTouchListener(this.phoneEdit, this.clearPhoneButton));
		this.phoneEdit.setOnFocusChangeListener(new InputUtils.HideOnFocusLostListener(this.clearPhoneButton));
		// Scrolls the register form down to y 200 when the password field gains focus, so that the
		// field stays clear of the keyboard.
		this.newPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					scrollView.smoothScrollTo(0, 200);
			}
		});
		this.agreementLayout.setButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				showAgreement();
			}
		});

		this.clearPhoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				phoneEdit.setText("");
			}
		});
		this.clearCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				verifyCodeEdit.setText("");
			}
		});

        PasswordMask pwdMask = new PasswordMask();
        phoneEdit.setTransformationMethod(pwdMask);
        newPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // Registration runs only after InputUtils accepts the nickname, code and password fields
        // and the agreement box is checked.
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (InputUtils.checkRegisterInput(context, Login_RegActivity.this.nicknameEdit,
						Login_RegActivity.this.verifyCodeEdit, Login_RegActivity.this.newPasswordEdit,
						agreementLayout.isChecked())) {
					registerWithPhone();
				}
			}
		});

		// The link to the register page is shown only when HostConfig enables name-and-password
		// registration.
		phoneRegisterText = (TextView)findViewById(IdRes.forgetPasswordText);
		if (showRegister) {
			phoneRegisterText.setVisibility(View.VISIBLE);
			phoneRegisterText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showRegisterPage();
				}
			});
		}else {
			phoneRegisterText.setVisibility(View.GONE);
		}

		// The on-screen back button uses the same rules as the system Back key.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		// In FINISH mode this puts the last username and password back into the form and returns
		// to login. In any other mode it ends with a plain success result.
		backToLoginButton = (Button)findViewById(IdRes.backToLoginButton);
		backToLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(backMode == BACK_TYPE_FINISH){
					usernameEdit.setText(username);
					passwordEdit.setText(password);
					showLoginPage();
				}else{
					finishWithOkResult();
				}
			}
		});
		nextButton = (Button)findViewById(IdRes.nextButton);
		smsCodeEdit = (EditText)findViewById(IdRes.smsCodeInput);

		this.agreementText = (TextView)findViewById(IdRes.agreementText);
		agreementText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordPanel.setVisibility(View.GONE);
				loginFormView.setVisibility(View.VISIBLE);
				showLoginPage();
			}
		});

		// Handles platform logins. Success ends through finishLoginWithPlatform. Failure shows the
		// message, reports it with the platform type, and signs that platform out.
		loginManager = new LoginDispatcher(this, new LoginDispatcher.LoginListener() {
			@Override
			public void doBeforeLogin() {

			}

			@Override
			public void doAfterLoginSuccess(Bundle result, int platform) {
				ValreLiaAuth authData = result.getParcelable("auth");
				finishLoginWithPlatform(authData, platform);
			}

			@Override
			public void doAfterLoginFail(Bundle result, int type) {
				int errorCode = result.getInt("e_code", -1);
				String message = result.getString("message");

				ToastUtils.show(context, message);

				loginReporter = new CollectApi(context, AppInfo.serverId,
						AppInfo.merchantId, AppInfo.appId,
						"", AppInfo.sdkVersion,
						AppInfo.deviceId, AppInfo.distributor,
						AppInfo.versionName);

				loginReporter.reportLogin(1, username, type, errorCode);

				loginManager.signOut(type);
			}
		});
		// Binds platform types 1, 0 and 2 to their buttons. HostConfig controls only whether type
		// 2's button is visible, and it is bound either way.
		View googleLoginButton = findViewById(IdRes.platformLoginButton1);
		loginManager.bindLoginButton(false, 1, googleLoginButton);

		View facebookLoginButton = findViewById(IdRes.platformLoginButton0);
		loginManager.bindLoginButton(false, 0, facebookLoginButton);

		View appleLoginButton = findViewById(IdRes.platformLoginButton2);
		if (HostConfig.getInstance().isAppleLoginEnabled()) {
			appleLoginButton.setVisibility(View.VISIBLE);
		} else {
			appleLoginButton.setVisibility(View.GONE);
		}
		loginManager.bindLoginButton(false, 2, appleLoginButton);

		// Clears a saved platform sign-in when switching user, or when the stored user is a
		// platform user without a uid.
		if (isSwitchUser || (currentUser.platform != 0
				&& TextUtils.isEmpty(currentUser.uid))) {
			loginManager.signOutSavedUser(this);
		}
	}

	/**
	 * Pending handler messages are removed so that no page switch runs on destroyed views. If no
	 * exit path ran, an aborted result is posted so the waiting caller is always released.
	 */
	@Override
	protected void onDestroy() {
		DialogUtils.dismissProgress();

		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		if (loadingView != null) {
			loadingView.dismiss();
		}
		if (uiHandler != null) {
			uiHandler.removeCallbacksAndMessages(null);
		}
		if (captchaCountDown != null) {
			captchaCountDown.cancel();
			captchaCountDown = null;
		}
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}

		if (!finishedByLogin) {
			JSONObject result = new JSONObject();
			try {
				result.put("result", -1);
				result.put("error_msg", getResources().getString(StringIds.loginAborted));
				result.put("error_code", 6001);
			} catch (Exception e) {
				LogUtils.printExceptionStackTrace(e);
			}

			finishWithJson(result);
		}

		super.onDestroy();
	}

	/**
	 * Replaces the stored tourist record with one built only from the auth. The uid must parse as
	 * an integer and expires and longExpires as longs, or a NumberFormatException ends the call.
	 * The access key is stored as both access and refresh token.
	 */
	public void saveTouristInfoWithAuth(ValreLiaAuth auth) {
		TouristUserParceable tourist = new TouristUserParceable();
		tourist.uid = Integer.valueOf(auth.uid);

		if (auth.uname != null) {
			tourist.nickname = auth.uname ;
		}

		tourist.access_token = tourist.refresh_token = auth.accessKey;

		tourist.expire_in = Long.valueOf(auth.expires);
		tourist.long_expire_in = Long.valueOf(auth.longExpires);
		tourist.avatar = auth.avatar;
		tourist.s_avatar = auth.bigAvatar;
		tourist.last_login_time = HostConfig.currentTimeOffset();
		tourist.is_login = true;
		touristUserStore.saveTourist(tourist);
	}

	/**
	 * A null intent is replaced by an empty one before it reaches the framework.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent == null? new Intent(): intent, requestCode);
	}

	/**
	 * Click handler for the code buttons. It sends an SMS request only when the input field is not
	 * empty, then disables its buttons until sendSmsCode's onFinish re-enables them.
	 */
	class ObtainCodeClickListener implements View.OnClickListener
	{
		private TextView inputView;
		private String captcha;
		private String captchaToken;
		private Button[] buttons;

		public ObtainCodeClickListener(TextView inputView, String captcha,
				String captchaToken, CountDownTimer timer, Button... buttons) {
			this.inputView = inputView;
			this.captcha = captcha;
			this.captchaToken = captchaToken;

			this.buttons = buttons;
		}

		@Override
		public void onClick(View view) {
			if (InputUtils.checkNotEmpty(Login_RegActivity.this.context, this.inputView)) {
				Login_RegActivity.this.sendSmsCode(this.inputView, this.captcha, this.captchaToken);
				for (Button button : this.buttons) {
					button.setClickable(false);
				}
			}
		}
	}
}
