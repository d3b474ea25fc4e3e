/*
 * Robolectric tests that open each SDK screen the way its real caller does and check that the
 * screen's views exist, then drive the notice, licence, exit, loading and point screens against
 * the SdkServer started by SdkTest. The helper opened clears old start records, runs an opener,
 * waits for the next started activity, builds it through resume and asserts that every listed id
 * resolves to a view. The helper answer plays another process: it parks a thread on the lock it
 * put in SdkActivityHelper.waitLocks, and once woken it reads SdkActivityHelper.results. Every
 * test gets a fresh server, Screens and game activity from SdkTest before it runs.
 */
package com.valrelia.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ValreLia.android.ValreLiaCenter;

import com.valrelia.android.activity.CustomServiceCenterActivity;
import com.valrelia.android.activity.ExitActivity;
import com.valrelia.android.activity.LicenseAgreementActivity;
import com.valrelia.android.activity.LoadingActivity;
import com.valrelia.android.activity.Login_RegActivity;
import com.valrelia.android.activity.PointActivity;
import com.valrelia.android.activity.RegisterActivity;
import com.valrelia.android.activity.ValreLiaAgreementActivity;
import com.valrelia.android.callbacklistener.ExitCallbackListener;
import com.valrelia.android.helper.PayHelper;
import com.valrelia.android.helper.PayRequest;
import com.valrelia.android.helper.SdkActivityHelper;
import com.valrelia.android.model.LoginPreference;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.utils.AgreementUtils;

import com.valrelia.android.utils.ResourceIds;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The custom runner is needed because the SDK's HTTP code must load org.apache.http from the test
 * classpath and not from the sandbox.
 */
@RunWith(SdkTestRunner.class)
public class ScreensTest extends SdkTest {

    /**
     * These are the view ids that every web-page screen opened here must have, separated by single
     * spaces because opened splits on one space.
     */
    private static final String WEB = "back_button progress_layout title_text web_view";

    /** Runs the caller's opener (on its own thread when it waits for the screen) and builds the screen it starts. */
    private Activity opened(final Runnable opener, boolean blocking, String ids) throws Exception {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The empty body drains records left by earlier openers, so the peek below sees only what
        // this opener starts; because of ||, the game's for-result queue is popped only once the
        // application queue is empty.
        while (app.getNextStartedActivity() != null || shadowOf(game).getNextStartedActivityForResult() != null) {
            // screens a former screen went on to
        }
        // An opener that waits for its screen's answer would hang the test thread, so it runs on
        // its own thread while this one polls.
        if (blocking) {
            new Thread(opener).start();
        } else {
            opener.run();
        }
        // This polls every 20 ms for up to 10 s; if nothing starts, intent stays null and the
        // getComponent call below throws, which fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (app.peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Intent intent = app.getNextStartedActivity();
        // This also pops the game's for-result record, so a screen started with
        // startActivityForResult leaves nothing for the next call.
        shadowOf(game).getNextStartedActivityForResult();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its layout is inflated
        // before the ids are looked up.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // An empty list gives "".split(" ") == [""], and the check below skips that lone empty
        // name; this is how the loading screen only has to start.
        for (String name : ids.split(" ")) {
            if (name.isEmpty()) {
                continue;
            }
            // getIdentifier returns 0 for an unknown name; mapping that to null makes
            // assertNotNull fail with a message such as "RegisterActivity finds send_code".
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            assertNotNull(cls.getSimpleName() + " finds " + name, id == 0 ? null : activity.findViewById(id));
        }
        return activity;
    }

    /**
     * The intent carries this process's pid as CallingPid, one caller-chosen extra such as
     * action=checklogin, and the same app, merchant and server ids and key1 that init() and the
     * server use.
     */
    private static Intent intent(Class<?> cls, String key, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        intent.putExtra("CallingPid", Process.myPid());
        intent.putExtra(key, value);
        intent.putExtra("appId", "a1");
        intent.putExtra("channel", "1");
        intent.putExtra("serverId", "s1");
        intent.putExtra("merchantId", "m1");
        intent.putExtra("key", "k");
        intent.putExtra("appKey", "key1");
        return intent;
    }

    /**
     * This wraps a plain startActivity from the game activity, so opened can treat it like any
     * other opener.
     */
    private Runnable starts(final Intent intent) {
        return new Runnable() {
            @Override
            public void run() {
                game.startActivity(intent);
            }
        };
    }

    @Test
    public void everyScreenOpensAsItsCallerStartsItAndFindsItsViews() throws Exception {
        init();
        List<String> missing = new ArrayList<String>();
        // This collects every static int field still at 0 in all nested classes of ResourceIds,
        // then compares the whole list with "[]", so one failure names every unresolved resource
        // at once.
        for (Class<?> kind : ResourceIds.class.getDeclaredClasses()) {
            for (Field field : kind.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class && field.getInt(null) == 0) {
                    missing.add(kind.getSimpleName() + "." + field.getName());
                }
            }
        }
        assertEquals("resources the code names", "[]", missing.toString());
        final int pid = Process.myPid();
        final SdkActivityHelper helper = new SdkActivityHelper(game);
        // openLogin and the other helper openers that follow start their screen and return, so
        // they run inline.
        opened(new Runnable() {
            @Override
            public void run() {
                helper.openLogin(pid);
            }
        }, false, "agreementLayout agreementText areaCodeLayout areaCodeText backToLoginButton captchaImage captchaInput"
                + " captchaSubmitButton clearCodeButton clearPhoneButton clearUsernameButton confirmButton forgetPasswordText"
                + " inviteCodeInput loginButton loginScrollView newPasswordInput nextButton obtainCodeButton passwordInput"
                + " phoneInput phoneNumberText quickLoginText registerButton registerLinkText registerScrollView rememberCheck"
                + " resendCodeButton smsCodeInput switchImg usernameInput verifyCodeInput backButton bottomPanel captchaLayout"
                + " closeButton errorPanel hintPanel loginFormView mainPanel overlayView passwordPanel phoneFormView phonePanel"
                + " registerFormView statusPanel successPanel tipPanel titleText usernameAnchor verifyPanel");
        opened(new Runnable() {
            @Override
            public void run() {
                helper.openTourist(pid);
            }
        }, false, "agreeLayout areaCodeAnchor areaCodeRow areaCodeText backButton backText bindPanel"
                + " calravikLoginEntry changeAccountButton clearCodeButton clearUsernameButton closeButton codeInput finishButton"
                + " forgotPasswordText formPanel logoutText otherLoginEntry panel passwordInput payNickname payPanel popupAnchor"
                + " registerButton registerPanel sendCodeButton successDesc successPanel successTip switchAccountButton switchImg"
                + " titleText toRegisterText touristLoginButton touristPanel touristPasswordInput touristRow touristUsernameInput"
                + " userDropdownAnchor userText usernameInput");
        opened(new Runnable() {
            @Override
            public void run() {
                helper.openWelcome(pid);
            }
        }, false, "avatar logout nickname");
        opened(new Runnable() {
            @Override
            public void run() {
                helper.openResetPassword(pid, "u1", "0912345678", true);
            }
        }, false, "errorContent errorView retryButton titleBack titleBar titleText webView");
        // The notice must exist on the server before openNotice runs; it uses the same text notice
        // as the notice tests.
        server.setNotice("News", 1, "", "Maintenance at noon", 0, 0);
        opened(new Runnable() {
            @Override
            public void run() {
                new SdkActivityHelper(game).openNotice();
            }
        }, true, "notice_close notice_content_layout notice_image notice_text title_text");
        // exit waits for the exit screen's answer, so it is marked blocking and runs on its own
        // thread.
        opened(new Runnable() {
            @Override
            public void run() {
                ValreLia.getInstance().exit(new ExitCallbackListener() {
                    @Override
                    public void onExit() {
                    }
                });
            }
        }, true, "exit_cancel exit_confirm exit_logo exit_message exit_content");
        // The licence screen is kept because the next opener calls skipToWebViewAgreement on this
        // same instance.
        final Activity license = opened(new Runnable() {
            @Override
            public void run() {
                AgreementUtils.requestPermission(game, 2214);
            }
        }, false, "agree_button close_button license_tip_text");
        opened(new Runnable() {
            @Override
            public void run() {
                ((LicenseAgreementActivity) license).skipToWebViewAgreement();
            }
        }, false, WEB);
        opened(new Runnable() {
            @Override
            public void run() {
                // This screen is started for a result, so opened also has to pop the game's
                // for-result record.
                game.startActivityForResult(new Intent(game, com.valrelia.android.activity.CalravikAppleLoginActivity.class), 10010);
            }
        }, false, WEB);
        opened(new Runnable() {
            @Override
            public void run() {
                CustomServiceCenterActivity.goCustomerServiceWebActivity(game);
            }
        }, false, WEB);
        opened(new Runnable() {
            @Override
            public void run() {
                // The extras of a point intent become the bundle, with an empty PayRequest added
                // under "request"; the screen it opens only has to show loadingLayout.
                Bundle bundle = intent(PointActivity.class, "intent", "pay").getExtras();
                bundle.putParcelable("request", new PayRequest());
                PayHelper.openForeignPay(game, bundle);
            }
        }, false, "loadingLayout");
        opened(starts(intent(RegisterActivity.class, "intent", "register")), false,
                "account_input captcha_confirm captcha_image captcha_input captcha_layout confirm_password_input fetch_phone"
                + " password_clear password_input phone_clear phone_input region_selector region_text"
                + " register_captcha_step_layout register_content register_done_layout register_form_layout"
                + " register_input_layout register_next register_progress_layout register_submit register_verify_layout"
                + " send_code title_text to_login");
        opened(starts(intent(PointActivity.class, "intent", "point")), false, "point_confirm title_text");
        // This passes no ids, so the loading screen is only checked to start and build.
        opened(starts(intent(LoadingActivity.class, "action", "checklogin")), false, "");
    }

    /**
     * This runs init and login, then settles until the top screen is no longer that BaseActivity
     * and the server has seen /api/client/notice. Only then is the notice decision known,
     * whichever way it went.
     */
    private void loginWithNotice() throws Exception {
        init();
        ValreLiaCenter.login();
        waitFor("a screen after the notice check", new Check() {
            @Override
            public boolean done() {
                return !(screens.top() instanceof com.AG.alice.BaseActivity)
                        && server.requests().contains("/api/client/notice");
            }
        });
    }

    @Test
    public void aTextNoticeShowsAndClosingItGoesOnToLogin() throws Exception {
        // The notice is set before login, so the notice check made during login finds this text
        // notice.
        server.setNotice("News", 1, "", "Maintenance at noon", 0, 0);
        loginWithNotice();
        waitFor("the notice text", new Check() {
            @Override
            public boolean done() {
                return screens.view("notice_text").isShown();
            }
        });
        assertEquals("Maintenance at noon", ((TextView) screens.view("notice_text")).getText().toString());
        screens.tap("notice_close");
        // Closing the notice must carry on into the login screen and not end the flow.
        assertTrue(screens.top() instanceof Login_RegActivity);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImageNoticeShowsTheServersWholeImage() throws Exception {
        // This is an image notice whose URL the test server serves, and the test asserts that the
        // request was made.
        server.setNotice("News", 2, server.getBaseUrl() + "/files/notice.png", "", 0, 0);
        loginWithNotice();
        waitFor("the notice image", new Check() {
            @Override
            public boolean done() {
                return ((ImageView) screens.view("notice_image")).getDrawable() != null;
            }
        });
        View image = screens.view("notice_image");
        assertTrue(image.isShown());
        assertTrue(server.requests().contains("/files/notice.png"));
        // drawn as the player sees it: the banner's left part is there, not cut away round the middle
        Bitmap drawn = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(drawn));
        // For a 1000×500 view this samples (100, 250), which is near the left edge and halfway
        // down; alpha 0xFF there means the image was drawn that far left.
        assertEquals(0xFF, Color.alpha(drawn.getPixel(image.getWidth() / 10, image.getHeight() / 2)));
    }

    @Test
    public void withoutANoticeLoginOpensStraightAway() throws Exception {
        // No notice is set, so login must reach Login_RegActivity with no screen in between.
        loginWithNotice();
        waitFor("the login screen", new Check() {
            @Override
            public boolean done() {
                return screens.top() instanceof Login_RegActivity;
            }
        });
    }

    @Test
    public void backIsRefusedWhenTheServerSaysSo() throws Exception {
        server.setNotice("News", 1, "", "Closed for today", 0, 0);
        // With setOpenLogin(0) the notice may not be backed out of, so pressing back must not go
        // on to login.
        server.setOpenLogin(0);
        loginWithNotice();
        waitFor("the notice text", new Check() {
            @Override
            public boolean done() {
                return screens.view("notice_text").isShown();
            }
        });
        // The refusal reaches the game only as a UnityPlayer message, so the test waits for code
        // 91001 there before reading the Login callback.
        screens.back();
        waitFor("the refusal to reach the game", new Check() {
            @Override
            public boolean done() {
                return Screens.unityMessages().toString().contains("91001");
            }
        });
        assertEquals(91001, received("Login").getInt("code"));
        assertFalse(screens.top() instanceof Login_RegActivity);
    }

    @Test
    public void theLicenseIsAskedBeforeGuestLoginAndItsLinkShowsTheServersAgreement() throws Exception {
        init();
        // init fetches the agreement and service-centre URLs from the server in the background, so
        // the test settles until AgreementUtils reports the server's agreement URL.
        final String agreement = server.getBaseUrl() + "/page/agreement";
        waitFor("the server's agreement to be in force", new Check() {
            @Override
            public boolean done() {
                return agreement.equals(AgreementUtils.getAgreementUrl(game));
            }
        });
        assertEquals(server.getBaseUrl() + "/page/service", AgreementUtils.getServiceCenterUrl(game));
        new SdkActivityHelper(game).openLogin(Process.myPid());
        screens.settle();
        // Quick login must first show the licence, and no guest-login request may reach the server
        // before the player agrees.
        screens.tap("quickLoginText");
        assertTrue(screens.top() instanceof LicenseAgreementActivity);
        assertFalse(server.requests().contains("/api/client/login.guest"));

        TextView tip = (TextView) screens.view("license_tip_text");
        Spanned text = (Spanned) tip.getText();
        // The tip must hold exactly one clickable link; clicking it must open the agreement web
        // screen on the server's URL and not on a built-in one.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(tip);
        screens.settle();
        assertTrue(screens.top() instanceof ValreLiaAgreementActivity);
        assertEquals(agreement, shadowOf((WebView) screens.view("web_view")).getLastLoadedUrl());
        // Back returns to the licence screen, where agreeing records permission 2211 and only then
        // lets the guest login request go out.
        screens.tap("back_button");

        screens.tap("agree_button");
        assertTrue(AgreementUtils.checkPermission(game, 2211));
        waitFor("the guest login", new Check() {
            @Override
            public boolean done() {
                return server.requests().contains("/api/client/login.guest");
            }
        });
    }

    @Test
    public void exitCallsOnExitOnConfirmOnly() throws Exception {
        init();
        // A one-element array serves as a counter that the anonymous listener can change.
        final int[] exits = new int[1];
        ValreLia.getInstance().exit(new ExitCallbackListener() {
            @Override
            public void onExit() {
                exits[0]++;
            }
        });
        waitFor("the exit screen", new Check() {
            @Override
            public boolean done() {
                return screens.top() instanceof ExitActivity;
            }
        });
        // Cancel must not call onExit. After confirm the test settles until the count is 1, then
        // checks that the exit screen has left the top.
        screens.tap("exit_cancel");
        assertEquals(0, exits[0]);
        screens.tap("exit_confirm");
        waitFor("onExit", new Check() {
            @Override
            public boolean done() {
                return exits[0] == 1;
            }
        });
        assertFalse(screens.top() instanceof ExitActivity);
    }

    // Screens another app starts for its own pid, which waits for the answer

    private String answer(final Intent intent, final String tapId) throws Exception {
        // The same Integer object is the lock stored in waitLocks and the monitor the caller waits
        // on. Integer.valueOf caches only -128..127, so 4242 boxed again elsewhere would be a
        // different object and would not wake this thread.
        final Integer pid = Integer.valueOf(4242);
        intent.putExtra("CallingPid", pid.intValue());
        SdkActivityHelper.waitLocks.put(pid, pid);
        final String[] answer = new String[1];
        Thread caller = new Thread() {
            @Override
            public void run() {
                try {
                    synchronized (pid) {
                        pid.wait();
                    }
                    answer[0] = String.valueOf(SdkActivityHelper.results.get(pid));
                } catch (InterruptedException e) {
                    answer[0] = "interrupted";
                }
            }
        };
        caller.start();
        // The test starts the screen only once the caller is WAITING; a notify sent before wait()
        // begins would be lost, and the caller would sleep until join times out.
        while (caller.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        screens.start(intent);
        // "back" presses back, null taps nothing for screens that answer on their own, and any
        // other value is tapped as a view id.
        if ("back".equals(tapId)) {
            screens.back();
        } else if (tapId != null) {
            screens.tap(tapId);
        }
        // After 10 s without a wake-up, answer[0] is still null; if the caller woke but no result
        // was stored, String.valueOf gives "null".
        caller.join(10000);
        return answer[0];
    }

    @Test
    public void loadingAnswersLoginStateAndLogsOutForTheCallingPid() throws Exception {
        init();
        // The saved user's token expires an hour (3600000 ms) after now, so the first checklogin
        // answers logined "true".
        UserParcelable user = new UserParcelable();
        user.uid = "100001";
        user.username = "u1";
        user.access_token = "t1";
        user.expire_in = System.currentTimeMillis() + 3600000L;
        new LoginPreference(game).saveUser(user);

        assertEquals("true", new JSONObject(answer(intent(LoadingActivity.class, "action", "checklogin"), null)).getString("logined"));
        // Logout must answer result "1" with non-empty tips and must clear the saved login, so the
        // next checklogin answers "false".
        JSONObject logout = new JSONObject(answer(intent(LoadingActivity.class, "action", "valrelia_logout"), null));
        assertEquals("1", logout.getString("result"));
        assertFalse(logout.getString("tips").isEmpty());
        assertEquals("false", new JSONObject(answer(intent(LoadingActivity.class, "action", "checklogin"), null)).getString("logined"));
    }

    @Test
    public void pointAnswersOneOnConfirmAndOnBack() throws Exception {
        init();
        // The point screen answers the same {"result":"1"} whether it is confirmed or left with
        // back.
        assertEquals("{\"result\":\"1\"}", answer(intent(PointActivity.class, "intent", "point"), "point_confirm"));
        assertEquals("{\"result\":\"1\"}", answer(intent(PointActivity.class, "intent", "point"), "back"));
    }
}
