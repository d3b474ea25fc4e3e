/*
 * Runs a phone registration flow whose screen changes are driven by the int registerStep and by
 * messages to messageHandler. Next and Send code first submit the phone number with no captcha.
 * When the server answers -105, submitRegistration posts 1001, and showCaptchaStep reveals the
 * captcha form and moves registerStep to 101 or 102. A captcha submit that succeeds posts
 * SHOW_VERIFY_STEP, and showVerifyStep shows the next layout. The back key and both title back
 * buttons answer the caller with code 6001 through sendResult, which stores the JSON under
 * callingPid in SdkActivityHelper.results and wakes that pid's lock.
 */
package com.valrelia.android.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelia.android.ValreLia;
import com.valrelia.android.SdkLoader.ApiClient;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.helper.SdkActivityHelper;
import com.valrelia.android.model.AppInfo;
import com.valrelia.android.utils.AreaCodes;
import com.valrelia.android.utils.DialogUtils;
import com.valrelia.android.utils.InputUtils;
import com.valrelia.android.utils.InputUtils.ClearVisibilityWatcher;
import com.valrelia.android.utils.InputUtils.HideOnFocusLostListener;
import com.valrelia.android.utils.InputUtils.ShowOnTouchListener;
import com.valrelia.android.utils.LoadingView;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.PasswordMask;
import com.valrelia.android.utils.ResourceIds.AnimIds;
import com.valrelia.android.utils.ResourceIds.IdRes;
import com.valrelia.android.utils.ResourceIds.LayoutIds;
import com.valrelia.android.utils.ResourceIds.StringIds;
import com.valrelia.android.utils.ToastUtils;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    /**
     * Posted by submitRegistration after a successful captcha submit; the captcha step uses the
     * code 1001.
     */
    private static final int SHOW_VERIFY_STEP = 1002;
    /**
     * A submit from the input step's Next sets 2, one from Send code sets 3. showCaptchaStep moves
     * it to 101 or 102. A successful submit advances to the verify step only at 101 or 102.
     */
    private int registerStep;
    /**
     * The only field that Next, Send code and the captcha button submit; its trimmed text is the
     * account sent to ApiClient.register.
     */
    private EditText phoneInput;
    private EditText accountInput;
    private TextView titleText;
    private TextView regionText;
    private EditText passwordInput;
    private EditText confirmInput;
    private EditText captchaInput;
    private ImageButton phoneClearButton;
    private ImageButton passwordClearButton;

    /**
     * Region list opened from the region selector; it is built with regionText, formView and
     * progressView.
     */
    private LoadingView regionPicker;

    private Bundle extras;

    private ImageButton confirmBackButton;
    private ImageButton backButton;

    private View progressView;
    private ImageView captchaImage;
    private View inputStepView;
    private View formView;
    private View captchaStepView;
    private View captchaView;
    private View verifyStepView;
    private View doneStepView;
    private int callingPid;
    private Button nextButton;
    private Button sendCodeButton;
    private Button submitButton;
    private Button captchaButton;
    private RelativeLayout regionSelectorLayout;

    /**
     * Set to this at construction, so it is ready before onCreate runs.
     */
    private Context context = this;

    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The handler is a field created with the activity, so messages posted from
            // submitRegistration's background thread are handled here on the main thread.
            switch (msg.what) {
                // 1001 is posted when register fails with code -105.
                case 1001 :
                    showCaptchaStep();
                    break;
                case SHOW_VERIFY_STEP:
                    showVerifyStep();
                // SHOW_VERIFY_STEP falls through to default, which only breaks.
                default:
                    break;
            }
        }
    };
    /**
     * 显示获取验证码界面
     */
    private void showCaptchaStep() {
        captchaView.setVisibility(View.VISIBLE);
        // The captcha views are looked up on the first entry only; later entries reuse them.
        if(captchaInput==null){
            captchaInput = (EditText) findViewById(IdRes.captcha_input);
            captchaImage = (ImageView) findViewById(IdRes.captcha_image);
            captchaButton = (Button) findViewById(IdRes.captcha_confirm);
        }
        // A new captcha is requested on every entry. When registerStep is neither 2 nor 3 (a
        // captcha submit asked for another), the listener already attached stays.
        doGetCaptcha(captchaImage);

        // Step 2 (from Next) and step 3 (from Send code) run the same transition and install the
        // same captcha listener. They differ only in the step they move to, 101 or 102, which
        // later decides the layout that showVerifyStep shows.
        if (registerStep == 2) {
            anim_to_left = AnimationUtils.loadAnimation(this, AnimIds.slideOutLeft);
            anim_from_right = AnimationUtils.loadAnimation(this, AnimIds.slideInRight);
            inputStepView.setAnimation(anim_to_left);
            captchaView.setAnimation(anim_from_right);

            anim_to_left.start();
            anim_from_right.start();

            titleText.setText(StringIds.captcha_title);

            inputStepView.setVisibility(View.GONE);
            captchaStepView.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
            confirmBackButton.setVisibility(View.VISIBLE);
            // Set before the listener is attached, so submitRegistration sees a captcha submit as
            // step 101.
            registerStep = 101;
            captchaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String imgCode = captchaInput.getText().toString();
                    if (TextUtils.isEmpty(imgCode)) {
                        ToastUtils.show(context, StringIds.captcha_empty);
                    } else {
                        // The typed captcha is uppercased before sending, so "ab3k" goes out as
                        // "AB3K". The verification code argument stays empty.
                        String captcha = imgCode.toUpperCase();
                        LogUtils.d("captcha", captcha);
                        DialogUtils.showProgress(context,
                                null, StringIds.loading, true, false);
                        submitRegistration(phoneInput, captcha, "");
                    }
                }
            });

        } else if (registerStep == 3) {
            anim_to_left = AnimationUtils.loadAnimation(this, AnimIds.slideOutLeft);
            anim_from_right = AnimationUtils.loadAnimation(this, AnimIds.slideInRight);
            inputStepView.setAnimation(anim_to_left);
            captchaView.setAnimation(anim_from_right);

            anim_to_left.start();
            anim_from_right.start();

            titleText.setText(StringIds.captcha_title);

            inputStepView.setVisibility(View.GONE);
            captchaStepView.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
            confirmBackButton.setVisibility(View.VISIBLE);
            // 102 marks the Send code path; showVerifyStep swaps in the done layout for it.
            registerStep = 102;

            captchaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String imgCode = captchaInput.getText().toString();
                    if (TextUtils.isEmpty(imgCode)) {
                        ToastUtils.show(context, StringIds.captcha_empty);
                    } else {
                        String captcha = imgCode.toUpperCase();
                        LogUtils.d("captcha", captcha);
                        DialogUtils.showProgress(context,
                                null, StringIds.loading, true, false);
                        submitRegistration(phoneInput, captcha, "");
                    }
                }
            });
        }
    }

    /**
     * 请求成功后显示输入界面
     */
    private void showVerifyStep() {
        // Shows the input step again. At 102 it also swaps the verify layout for the done layout;
        // at 101 the verify layout keeps the visibility it already had.
        inputStepView.setVisibility(View.VISIBLE);
        if (registerStep == 102) {
            verifyStepView.setVisibility(View.GONE);
            doneStepView.setVisibility(View.VISIBLE);
        }
        // Step 3 gets the same swap as 102.
        if(registerStep==3){
            verifyStepView.setVisibility(View.GONE);
            doneStepView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 提交注册请求，返回 -105 时显示图形验证码界面
     * @param textView 输入框
     * @param captcha 图形验证码
     * @param code 验证码
     */
    protected void submitRegistration(final TextView textView,final String captcha,final String code) {
        // The account is the trimmed text of the given field. The region code is the numeric id of
        // AreaCodes.defaultRegion's entry in countryCache, turned into a string.
        final String account = textView.getText().toString().trim();
        final String regionCode = String.valueOf(AreaCodes.countryCache.get(AreaCodes.defaultRegion).getId());

        // Runs through AsyncTask.execute(). Each outcome shows up either as a toast through
        // publishProgress or as a message to messageHandler.
        new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {
                try {
                    ApiClient.register(context,
                            account,
                            regionCode,
                            captcha,
                            code);
                    publishProgress(getResources().getString(StringIds.request_success));
                    // Only a captcha submit (step 101 or 102) moves the screen on. A first submit
                    // from Next or Send code that succeeds at once shows the success toast and
                    // leaves registerStep at 2 or 3.
                    if (registerStep == 101) {
                        DialogUtils.dismissProgress();
                        Message message = new Message();
                        message.what = SHOW_VERIFY_STEP;
                        messageHandler.sendMessage(message);
                    }
                    if (registerStep == 102) {
                        DialogUtils.dismissProgress();
                        Message message = new Message();
                        message.what = SHOW_VERIFY_STEP;
                        messageHandler.sendMessage(message);
                    }
                    return null;
                }catch (ValreLiaExceptionCode ex) {
                    DialogUtils.dismissProgress();
                    int error = ex.mCode;
                    // -105 asks for an image captcha: there is no toast, only the 1001 message. If
                    // -105 comes back for a captcha submit, showCaptchaStep runs again with
                    // registerStep already at 101 or 102.
                    if(error==-105){
                        Message message = new Message();
                        message.what = 1001;
                        messageHandler.sendMessage(message);
                        return null;
                    }
                    String errMsg = ex.getMessage();

                    // Code -1 keeps the exception's own message; any other code is replaced by the
                    // text that ValreLiaExceptionCode.getErrorMessage gives for it.
                    if (ex.mCode != -1) {
                        errMsg = ValreLiaExceptionCode.getErrorMessage(error);
                    }
                    publishProgress(getResources().getString(StringIds.request_failed) + errMsg);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                if (values == null)
                    return;

                ToastUtils.show(context, values[0]);
            }
        }.execute();
    }

    /**
     * 发送结果
     *
     * @param data 结果数据
     */
    protected void sendResult(JSONObject data) {
        // 通知给客户端应用
        if (data != null) {
            // The string is written before the lock is woken, so the waiting side finds it under
            // this pid.
            SdkActivityHelper.results.put(callingPid, data.toString());
        }
        Integer lock = SdkActivityHelper.waitLocks.get(callingPid);
        // With no lock for callingPid, synchronized on null throws NullPointerException, which is
        // caught here; finish still runs.
        try {
            synchronized (lock) {
                lock.notifyAll();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        finish();
    }

    /**
     * 返回按钮
     */
    @Override
    public void onBackPressed() {
        // The cancel answer holds result -1, error_code 6001 and the register_cancelled text;
        // sendResult then finishes the screen.
        JSONObject data = new JSONObject();
        try {
            data.put("result", -1);
            data.put("error_msg", getResources().getString(StringIds.register_cancelled));
            data.put("error_code", 6001);
        } catch (Exception ex) {
            LogUtils.printExceptionStackTrace(ex);
        }

        sendResult(data);
    }

    /**
     * The captcha and code are fixed at construction. Both buttons pass empty strings, so the
     * first submit always goes out without a captcha. An empty phone field stops the submit.
     * The step is set from the button tapped.
     */
    class ObtainCodeClickListener implements View.OnClickListener {
        private TextView inputView;
        private String captcha;
        private String code;

        public ObtainCodeClickListener(TextView inputView, String captcha, String code) {
            this.inputView = inputView;
            this.captcha=captcha;
            this.code = code;
        }

        @Override
        public void onClick(View v) {
            if (InputUtils.checkNotEmpty(context, inputView)) {
                // Any view other than sendCodeButton counts as Next, so it gets step 2.
                registerStep = v == sendCodeButton ? 3 : 2;
                submitRegistration(inputView,captcha, code);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no SDK instance the screen finishes before the layout is set, and no answer is
        // stored for the caller.
        if (ValreLia.getInstance() == null) {
            finish();
            return;
        }

        setContentView(LayoutIds.activity_register);

        inputStepView = findViewById(IdRes.register_input_layout);
        formView = findViewById(IdRes.register_form_layout);
        captchaStepView = findViewById(IdRes.register_captcha_step_layout);
        progressView=findViewById(IdRes.register_progress_layout);
        captchaView = findViewById(IdRes.captcha_layout);
        findViewById(IdRes.register_content);
        verifyStepView = findViewById(IdRes.register_verify_layout);
        doneStepView = findViewById(IdRes.register_done_layout);
        titleText = (TextView) findViewById(IdRes.title_text);
        // Both title bar back buttons do what the back key does.
        backButton = (ImageButton) findViewById(IdRes.back_button);
        confirmBackButton = (ImageButton) findViewById(IdRes.confirm_back_button);
        View.OnClickListener back = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        };
        backButton.setOnClickListener(back);
        confirmBackButton.setOnClickListener(back);



        extras = getIntent().getExtras();
        // callingPid is read before the "intent" check, so it is set even when the intent is not
        // "register". extras must be non-null at this point.
        callingPid = extras.getInt("CallingPid");

        // For any other intent, only the two back buttons get listeners.
        if (extras.getString("intent").equals("register")) {

            // 调用方发送过来的信息
            AppInfo.appId = extras.getString("appId");
            AppInfo.distributor = extras.getString("channel");
            AppInfo.serverId = extras.getString("serverId");
            AppInfo.merchantId = extras.getString("merchantId");
            AppInfo.deviceId = extras.getString("key");
            AppInfo.appKey = extras.getString("appKey");

            // Drops any result already stored under this pid before this screen writes its own.
            SdkActivityHelper.results.remove(callingPid);
            formView.setVisibility(View.VISIBLE);

            // Initial layout: the input, captcha-step and verify layouts are visible and the done
            // layout is hidden.
            inputStepView.setVisibility(View.VISIBLE);
            captchaStepView.setVisibility(View.VISIBLE);
            verifyStepView.setVisibility(View.VISIBLE);
            doneStepView.setVisibility(View.GONE);
            titleText.setText(StringIds.register_title);
            regionSelectorLayout = (RelativeLayout) findViewById(IdRes.region_selector);
            regionText = (TextView) findViewById(IdRes.region_text);
            // The label shows the message of the default region's entry, the same entry whose id
            // submitRegistration sends.
            regionText.setText(AreaCodes.countryCache.get(AreaCodes.defaultRegion).getMessage());
            regionPicker = new LoadingView(context, regionText, formView, progressView, formView);
            regionSelectorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    regionPicker.show();
                }
            });

            phoneInput=(EditText)findViewById(IdRes.phone_input);
            nextButton = (Button) findViewById(IdRes.register_next);
            TextView fetchPhoneButton = (TextView) findViewById(IdRes.fetch_phone);
            phoneClearButton = (ImageButton) findViewById(IdRes.phone_clear);

            accountInput = (EditText) findViewById(IdRes.account_input);

            passwordInput = (EditText) findViewById(IdRes.password_input);
            confirmInput = (EditText) findViewById(IdRes.confirm_password_input);
            sendCodeButton = (Button) findViewById(IdRes.send_code);
            TextView toLoginButton = (TextView) findViewById(IdRes.to_login);
            passwordClearButton = (ImageButton) findViewById(IdRes.password_clear);

            submitButton = (Button) findViewById(IdRes.register_submit);

            passwordInput.addTextChangedListener(new ClearVisibilityWatcher(passwordClearButton));
            passwordInput.setOnFocusChangeListener(new HideOnFocusLostListener(passwordClearButton));
            passwordInput.setOnTouchListener(new ShowOnTouchListener(
                    passwordInput, passwordClearButton));

            phoneInput.addTextChangedListener(new ClearVisibilityWatcher(phoneClearButton));
            phoneInput.setOnTouchListener(new ShowOnTouchListener(phoneInput, phoneClearButton));
            phoneInput.setOnFocusChangeListener(new HideOnFocusLostListener(phoneClearButton));

            // Leaving the confirm field hides both clear buttons.
            confirmInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        phoneClearButton.setVisibility(View.GONE);
                        passwordClearButton.setVisibility(View.GONE);
                    }
                }
            });

            phoneClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    phoneInput.setText("");
                }
            });

            passwordClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passwordInput.setText("");
                }
            });

            // Both buttons share one listener class, and the pressed view decides between step 2
            // and step 3.
            sendCodeButton.setOnClickListener(new ObtainCodeClickListener(phoneInput, "", ""));
            nextButton.setOnClickListener(new ObtainCodeClickListener(phoneInput, "", ""));
            // One PasswordMask instance serves all three fields, the phone field included.
            PasswordMask masker = new PasswordMask();
            phoneInput.setTransformationMethod(masker);
            passwordInput.setTransformationMethod(masker);
            confirmInput.setTransformationMethod(masker);

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The progress dialog is shown only when checkRegisterInput accepts the
                    // account, password and confirm fields.
                    if(InputUtils.checkRegisterInput(context,
                            accountInput,
                            passwordInput,
                            confirmInput,
                            true)){
                        DialogUtils.showProgress(context,
                                null,
                                StringIds.loading,
                                true,
                                false);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Closes a progress dialog that a request still in flight may have left open.
        DialogUtils.dismissProgress();
        super.onDestroy();
    }
}
