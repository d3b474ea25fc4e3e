/*
 * Tests of the platform buttons on the login screen. Each test sets the next platform user (or,
 * for Apple, the server's user id), taps the button, accepts the licence if it appears, and checks
 * that the uid in the Login callback is the one the server holds for that platform user. Logging
 * in a second time must give the same uid, so each platform user maps to one account. The Apple
 * flow is finished by fetching the server's page with the authorize query and handing its redirect
 * to the activity's WebViewClient.
 */
package com.valrelia.android;

import android.webkit.WebView;

import com.ValreLia.android.ValreLiaCenter;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.unity3d.player.UnityPlayer;
import com.valrelia.android.activity.CalravikAppleLoginActivity;
import com.valrelia.android.activity.LicenseAgreementActivity;
import com.valrelia.android.activity.WelcomeActivity;
import com.valrelia.android.utils.AgreementUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google, Facebook and Apple login from the login screen. */
@RunWith(SdkTestRunner.class)
public class ThirdPartyTest extends SdkTest {

    /** The game asks for login; the player taps a platform button and agrees to the licence if asked. */
    private void tapPlatform(String button) throws Exception {
        // Clearing the messages first means received("Login") can only find this login's callback
        // and never an earlier one.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        openLoginScreen();
        screens.tap(button);
        // The licence appears only while the current agreement is not yet accepted, so a later
        // login may go straight through.
        if (screens.top() instanceof LicenseAgreementActivity) {
            screens.tap("agree_button");
        }
    }

    /** The login the game received: code 10010 and its data. */
    private JSONObject loggedIn() throws Exception {
        JSONObject login = received("Login");
        // The whole callback is the failure message, so a wrong code shows everything the game
        // got.
        assertEquals(login.toString(), 10010, login.getInt("code"));
        return new JSONObject(login.getString("data"));
    }

    @Test
    public void googleLoginMakesOneAccountPerGoogleUser() throws Exception {
        init();
        SignInHubActivity.setNextUser("g-42");
        tapPlatform("platformLoginButton1");
        // The uid is read from the server's own record for this platform user, so the check does
        // not depend on how uids are assigned.
        String uid = String.valueOf(server.thirdPartyAccount(1, "g-42").uid);
        assertEquals(uid, loggedIn().getString("uid"));

        // After logout the same Google user logs in again, and the same uid shows that the server
        // reused the account and did not create a second one.
        ValreLiaCenter.logout();
        screens.settle();
        tapPlatform("platformLoginButton1");
        assertEquals(uid, loggedIn().getString("uid"));
    }

    @Test
    public void facebookLoginMakesOneAccountPerFacebookUser() throws Exception {
        init();
        FacebookActivity.setNextUser("fb-7");
        tapPlatform("platformLoginButton0");
        String uid = String.valueOf(server.thirdPartyAccount(2, "fb-7").uid);
        assertEquals(uid, loggedIn().getString("uid"));

        ValreLiaCenter.logout();
        screens.settle();
        // The second Facebook login must map fb-7 back to the account made by the first.
        tapPlatform("platformLoginButton0");
        assertEquals(uid, loggedIn().getString("uid"));
    }

    @Test
    public void facebookLoginAfterSwitchingAccountGoesOnOnceANewAgreementIsAccepted() throws Exception {
        init();
        FacebookActivity.setNextUser("fb-8");
        tapPlatform("platformLoginButton0");
        String uid = loggedIn().getString("uid");

        // the server has put a new agreement in force; the player switches account from the welcome screen
        AgreementUtils.openAgreement(game, 1, server.getBaseUrl() + "/page/agreement?v=2");
        ValreLiaCenter.login();
        waitFor("the welcome screen", new Check() {
            @Override
            public boolean done() {
                return screens.top() instanceof WelcomeActivity;
            }
        });
        // From the welcome screen, logout returns to the login screen, where the Facebook button
        // now stops at the licence.
        screens.tap("logout");
        screens.tap("platformLoginButton0");
        assertTrue(screens.top() instanceof LicenseAgreementActivity);
        // The messages are cleared only now, so the Login that is read comes from accepting the
        // new agreement and not from the first login.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        screens.tap("agree_button");
        assertEquals(uid, loggedIn().getString("uid"));
    }

    @Test
    public void appleLoginFinishesWithTheCodeOfThePagesRedirect() throws Exception {
        init();
        server.setAppleUserId("a-9");
        tapPlatform("platformLoginButton2");
        CalravikAppleLoginActivity apple = (CalravikAppleLoginActivity) screens.top();
        WebView web = (WebView) screens.view("web_view");
        String page = shadowOf(web).getLastLoadedUrl();
        // The WebView must have been sent to Apple's authorize endpoint, and its query is reused
        // below.
        assertTrue(page, page.startsWith("https://appleid.apple.com/auth/authorize?"));

        // Apple's page is played by the stand-in's, with the same query; its redirect goes to the
        // activity's WebViewClient.
        String standIn = server.getBaseUrl() + "/page/apple-login" + page.substring(page.indexOf('?'));
        HttpURLConnection connection = (HttpURLConnection) new URL(standIn.replace(" ", "%20")).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read and given to
        // the WebViewClient instead of being fetched here.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String redirect = connection.getHeaderField("Location");
        connection.disconnect();
        // This calls the client just as the WebView would for the redirect; the activity must take
        // the code from it, log in and finish.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        screens.settle();

        assertTrue(apple.isFinishing());
        // After settling, the Apple screen is finishing, and the uid is the server's account for
        // the user id a-9.
        assertEquals(String.valueOf(server.thirdPartyAccount(4, "a-9").uid), loggedIn().getString("uid"));
    }
}
