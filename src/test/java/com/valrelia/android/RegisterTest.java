/*
 * Drives phone registration, the image captcha and password reset through the SDK's own screens.
 * Screens taps and types by view id name, and the test server supplies the SMS codes and captchas
 * it issued. The register form is reached two ways, through the game's register() call and through
 * the login screen's Register button, and both land on Login_RegActivity. RegisterActivity is also
 * opened directly with the extras a host passes. Task-level calls go through SdkLoader.sdkHelper
 * with an Outcome listener that run() polls until a callback fires. Each test starts from its own
 * init().
 */
package com.valrelia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Process;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ValreLia.android.ValreLiaCenter;
import com.valrelia.android.activity.H5ResetPasswordActivity;
import com.valrelia.android.activity.Login_RegActivity;
import com.valrelia.android.activity.RegisterActivity;
import com.valrelia.android.callbacklistener.TaskCallBackListener;
import com.valrelia.android.helper.SdkActivityHelper;
import com.valrelia.android.model.AppInfo;
import com.valrelia.android.model.LoginPreference;
import com.valrelia.android.web.JavaScriptBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(SdkTestRunner.class)
public class RegisterTest extends SdkTest {

    /**
     * The phone number registered, and the key for looking up the SMS code and account on the
     * server.
     */
    private static final String TEL = "9012345678";

    /** Opens the register page by the game's register() or the login screen's Register button; asks for a code for TEL. */
    private void openRegisterAndRequestCode(boolean fromLoginScreen) throws Exception {
        init();
        if (fromLoginScreen) {
            // login() opens the login screen; its Register button later switches that same
            // activity to the register form.
            ValreLiaCenter.login();
        } else {
            ValreLiaCenter.register();
        }
        waitFor("the register screen", new Check() {
            @Override
            public boolean done() {
                // Both calls open Login_RegActivity asynchronously, so the test waits until it is
                // the top screen.
                return screens.top() instanceof Login_RegActivity;
            }
        });
        if (fromLoginScreen) {
            screens.tap("registerButton");
        }
        // A hidden login button shows the form is in register mode before any input is typed.
        assertFalse(screens.view("loginButton").isShown());
        screens.type("phoneInput", TEL);
        // tap settles, so when this returns the server has already issued the code or asked for a
        // captcha.
        screens.tap("obtainCodeButton");
    }

    /** Fills the register form (code, nickname, password, agreement) and confirms. */
    private void confirmRegistration(String code) {
        screens.type("verifyCodeInput", code);
        screens.type("inviteCodeInput", "nick");
        screens.type("newPasswordInput", "secret123");
        ((CheckBox) ((ViewGroup) screens.view("agreementLayout")).getChildAt(0)).setChecked(true);
        screens.tap("confirmButton");
    }

    @Test
    public void registerCreatesThePhoneAccountAndAnswersTheGame() throws Exception {
        // Seeds a uid in the "demouser" preferences; the last assertion shows registration removes
        // it.
        game.getSharedPreferences("demouser", Context.MODE_PRIVATE).edit().putString("uid", "1").commit();
        openRegisterAndRequestCode(false);
        // Reads back the code the server issued for TEL during openRegisterAndRequestCode.
        confirmRegistration(server.smsCode(TEL));
        // The test waits for the Register answer only after the player leaves the success page
        // with this button.
        screens.tap("backToLoginButton");
        waitFor("the Register answer", new Check() {
            @Override
            public boolean done() {
                return Screens.unityMessages().toString().contains("\"Register\"");
            }
        });
        assertEquals(10010, received("Register").getInt("code"));
        assertEquals("secret123", server.account(TEL).password);
        // The saved login user's uid is the server account's numeric uid as a string.
        assertEquals(String.valueOf(server.account(TEL).uid), new LoginPreference(game).getUser().uid);
        assertNull(game.getSharedPreferences("demouser", Context.MODE_PRIVATE).getString("uid", null));
    }

    @Test
    public void aWrongSmsCodeCreatesNoAccountAndShowsTheServersMessage() throws Exception {
        openRegisterAndRequestCode(false);
        // Any code other than the issued one is rejected; the server then creates no account.
        confirmRegistration("ABCD12");
        assertNull(server.account(TEL));
        // The server's error text reaches the player as a toast, and the form stays open for
        // another try.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("sms code wrong"));
        assertTrue(screens.top() instanceof Login_RegActivity);
    }

    @Test
    public void whenTheServerAsksForTheImageCaptchaItIsShownAndSentWithTheSmsRequest() throws Exception {
        server.setRequireCaptcha(true);
        openRegisterAndRequestCode(false);
        // When a captcha is required, the first request sends no SMS and the captcha image is
        // decoded into a BitmapDrawable.
        assertNull(server.smsCode(TEL));
        assertTrue(((ImageView) screens.view("captchaImage")).getDrawable() instanceof BitmapDrawable);
        // The server keys captchas by AppInfo.udid; the answer is typed in lower case and is still
        // accepted.
        screens.type("captchaInput", server.captcha(AppInfo.udid).toLowerCase());
        screens.tap("captchaSubmitButton");
        assertNotNull(server.smsCode(TEL));
        assertTrue(screens.view("verifyCodeInput").isShown());
    }

    @Test
    public void theLoginScreensRegisterButtonMakesAnAccountThePlayerLogsInWith() throws Exception {
        openRegisterAndRequestCode(true);
        // Coming from the login screen, the number typed there is shown as text and the phone
        // input is hidden.
        assertFalse(screens.view("phoneInput").isShown());
        assertEquals(TEL, ((TextView) screens.view("phoneNumberText")).getText().toString());
        confirmRegistration(server.smsCode(TEL));
        // The text typed into the field with id inviteCodeInput becomes the account's uname.
        assertEquals("nick", server.account(TEL).uname);
        screens.tap("backToLoginButton");
        // Logs in with the account just created, through the same login screen.
        screens.tap("loginButton");
        waitFor("the Login answer", new Check() {
            @Override
            public boolean done() {
                return Screens.unityMessages().toString().contains("\"Login\"");
            }
        });
        assertEquals(10010, received("Login").getInt("code"));
    }

    /** The host opens RegisterActivity with the register request; the player asks for a code for TEL. */
    private void registerActivityRequestsCode() throws Exception {
        init();
        Bundle extras = new Bundle();
        // The "intent" extra set to "register" selects the register request; the other extras are
        // copied from AppInfo and the current process id.
        extras.putString("intent", "register");
        extras.putInt("CallingPid", Process.myPid());
        extras.putString("appId", AppInfo.appId);
        extras.putString("merchantId", AppInfo.merchantId);
        extras.putString("serverId", AppInfo.serverId);
        extras.putString("channel", AppInfo.distributor);
        extras.putString("key", AppInfo.deviceId);
        extras.putString("appKey", AppInfo.appKey);
        // start settles, so the register page is on top before the phone number is typed.
        screens.start(new Intent(game, RegisterActivity.class).putExtras(extras));
        screens.type("phone_input", TEL);
        screens.tap("register_next");
    }

    @Test
    public void registerActivitySendsTheSmsCodeRequest() throws Exception {
        registerActivityRequestsCode();
        assertNotNull(server.smsCode(TEL));
    }

    @Test
    public void registerActivitySendsTheImageCaptchaTheServerAsksFor() throws Exception {
        server.setRequireCaptcha(true);
        registerActivityRequestsCode();
        assertNull(server.smsCode(TEL));
        screens.type("captcha_input", "wrong");
        screens.tap("captcha_confirm");
        // After a wrong captcha the latest dialog is no longer showing, and the retry below with
        // the right answer sends the SMS.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        screens.type("captcha_input", server.captcha(AppInfo.udid).toLowerCase());
        screens.tap("captcha_confirm");
        assertNotNull(server.smsCode(TEL));
        assertTrue(screens.view("register_input_layout").isShown());
    }

    /** Records a task's outcome. */
    private static class Outcome implements TaskCallBackListener {
        /**
         * Exactly one of these is normally set, by whichever callback fires; both are null until
         * then.
         */
        Bundle success;
        Bundle failure;

        /**
         * Start and finish carry no outcome, so they are ignored.
         */
        public void onStart() {
        }

        public void onFinish() {
        }

        public void onSuccess(Bundle result) {
            success = result;
        }

        public void onFailed(Bundle result) {
            failure = result;
        }

        boolean done() {
            // Either callback ends the wait; a failure is recorded, not thrown.
            return success != null || failure != null;
        }
    }

    /**
     * Blocks until the task calls back and returns the same Outcome, so callers can read success
     * or failure inline.
     */
    private Outcome run(final Outcome outcome) throws Exception {
        waitFor("the task", new Check() {
            @Override
            public boolean done() {
                return outcome.done();
            }
        });
        return outcome;
    }

    @Test
    public void forgotPasswordResetsOnTheServerAndGoesBackToLoginWithTheAccount() throws Exception {
        // The account exists with the old password, so the reset's effect shows in which login
        // succeeds.
        server.addAccount(TEL, "oldpass1");
        init();
        // The helper starts the reset page asynchronously, hence the settle before checking the
        // top screen.
        new SdkActivityHelper(game).openResetPassword(Process.myPid(), TEL, "", true);
        screens.settle();
        assertTrue(screens.top() instanceof H5ResetPasswordActivity);
        WebView page = (WebView) screens.view("webView");
        // The page loads the server's reset-password URL, built from the configured base URL.
        assertEquals(server.getBaseUrl() + "/page/reset-password", shadowOf(page).getLastLoadedUrl());

        // The reset itself, through the SDK's reset task with the SMS code the server sent.
        Outcome sms = new Outcome();
        // The SMS code must be issued first so server.smsCode(TEL) has a value to pass to
        // resetPassword.
        SdkLoader.sdkHelper.sendSmsCode(TEL, "", "1", "", sms);
        assertNotNull(run(sms).success);
        Outcome reset = new Outcome();
        SdkLoader.sdkHelper.resetPassword(TEL, server.smsCode(TEL), "1", "newpass1", reset);
        // The failure bundle is used as the assertion message, so a failed reset shows the
        // server's answer.
        assertNull(String.valueOf(run(reset).failure), reset.failure);
        Outcome oldLogin = new Outcome();
        SdkLoader.sdkHelper.login(TEL, "oldpass1", "", "", oldLogin);
        // After the reset, the old password is refused with e_code -628.
        assertEquals(-628, run(oldLogin).failure.getInt("e_code"));
        Outcome newLogin = new Outcome();
        SdkLoader.sdkHelper.login(TEL, "newpass1", "", "", newLogin);
        assertNotNull(run(newLogin).success);

        // The page ends the flow through its bridge.
        ((JavaScriptBridge) shadowOf(page).getJavascriptInterface("CalravikJsbrige")).finish();
        screens.settle();
        assertTrue(screens.top() instanceof Login_RegActivity);
        // The login screen comes back with TEL already filled in as the user name.
        assertEquals(TEL, ((TextView) screens.view("usernameInput")).getText().toString());
    }

    @Test
    public void backClosesAResetPageOpenedWithoutItsRequest() throws Exception {
        init();
        // Started with no extras, the page still opens and is closed by back.
        Activity page = screens.start(new Intent(game, H5ResetPasswordActivity.class));
        screens.back();
        assertTrue(page.isFinishing());
    }
}
