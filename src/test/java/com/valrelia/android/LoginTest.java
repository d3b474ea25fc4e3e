/*
 * Tests account login through the screens and the account calls the game makes. fillLoginScreen
 * and loginOnScreen drive the login screen. next waits until more messages of a callback type have
 * arrived than the caller has already seen, then returns the one received. count tallies messages
 * by their callbackType field. Each test starts from its own init, so the before value given to
 * next is the number of answers of that type the test has already read, for example 1 for the
 * second Login.
 */
package com.valrelia.android;

import android.content.Context;


import com.ValreLia.android.ValreLiaCenter;
import com.valrelia.android.activity.Login_RegActivity;
import com.valrelia.android.activity.WelcomeActivity;
import com.valrelia.android.model.UsernamePwdPreference;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(SdkTestRunner.class)
public class LoginTest extends SdkTest {

    /** The game calls login(); the player closes the notice and logs in on the login screen. */
    private void loginOnScreen(String name, String password) throws Exception {
        fillLoginScreen(name, password);
        screens.tap("loginButton");
    }

    /** The game calls login(); the player fills in the login screen. */
    private void fillLoginScreen(String name, String password) throws Exception {
        openLoginScreen();
        screens.type("usernameInput", name);
        screens.type("passwordInput", password);
    }

    /** The next message of this type the game receives. */
    private JSONObject next(final String callbackType, final int before) throws Exception {
        // Polls because answers arrive after background work; for example, next("Login", 1)
        // returns only once a second Login exists.
        waitFor("a " + callbackType + " message", new Check() {
            @Override
            public boolean done() throws Exception {
                return count(callbackType) > before;
            }
        });
        return received(callbackType);
    }

    private int count(String callbackType) throws Exception {
        int n = 0;
        for (String message : Screens.unityMessages()) {
            // Every message must be JSON with a callbackType, or getString throws and the count
            // fails.
            if (callbackType.equals(new JSONObject(message).getString("callbackType"))) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void loginThroughTheScreensAnswersTheGameWithTheAccount() throws Exception {
        int uid = server.addAccount("alice", "secret1");
        init();
        loginOnScreen("alice", "secret1");
        JSONObject login = next("Login", 0);
        assertEquals(10010, login.getInt("code"));
        JSONObject data = new JSONObject(login.getString("data"));
        assertEquals(String.valueOf(uid), data.getString("uid"));
        assertEquals("alice", data.getString("username"));
        assertEquals("alice", data.getString("nickname"));
        // The access token must map to the same uid on the server, and the refresh token must
        // equal it.
        assertEquals(uid, server.uidOfToken(data.getString("access_token")));
        // expire_times is a millisecond timestamp, given as a string, that must be later than now.
        assertTrue(Long.parseLong(data.getString("expire_times")) > System.currentTimeMillis());
        assertEquals(data.getString("access_token"), data.getString("refresh_token"));
        // The uid must also be stored in the demouser preferences.
        assertEquals(String.valueOf(uid), RuntimeEnvironment.getApplication()
                .getSharedPreferences("demouser", Context.MODE_PRIVATE).getString("uid", null));
    }

    @Test
    public void anAccountLoggedInWithRememberUntickedStaysOutOfTheSavedAccounts() throws Exception {
        server.addAccount("alice", "secret1");
        init();
        fillLoginScreen("alice", "secret1");
        // One tap on rememberCheck before login; afterwards the saved name-password map must not
        // hold the account.
        screens.tap("rememberCheck");
        screens.tap("loginButton");
        assertEquals(10010, next("Login", 0).getInt("code"));
        assertFalse(new UsernamePwdPreference(game).getUnamePwdMap().mUNamepwdMap.containsKey("alice"));
    }

    @Test
    public void cancellingTheLoginScreenAnswersTheCancelCode() throws Exception {
        init();
        openLoginScreen();
        screens.tap("closeButton");
        assertEquals(6002, next("Login", 0).getInt("code"));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndEmptyFieldsAreRefused() throws Exception {
        server.addAccount("alice", "secret1");
        init();
        loginOnScreen("alice", "wrong12");
        // The toast shows the server's own message text, and the login screen stays up.
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
        assertTrue(screens.top() instanceof Login_RegActivity);

        // Only requests made from here on are checked, so the earlier failed login is not counted.
        int logins = server.requests().size();
        screens.type("passwordInput", "");
        screens.tap("loginButton");
        screens.type("usernameInput", "");
        screens.type("passwordInput", "secret1");
        screens.tap("loginButton");
        // Neither an empty password nor an empty user name may reach the login endpoint.
        assertFalse(server.requests().subList(logins, server.requests().size()).contains("/api/client/login"));

        ValreLiaCenter.checkLogin();
        assertFalse(next("IsLogin", 0).getBoolean("data"));
        // None of the failed attempts sent the game a Login answer.
        assertEquals(0, count("Login"));
        screens.tap("closeButton");
    }

    @Test
    public void aSavedUserIsLoggedInAgainThroughTheWelcomeScreenOrSwitched() throws Exception {
        int uid = server.addAccount("alice", "secret1");
        init();
        loginOnScreen("alice", "secret1");
        next("Login", 0);

        // With a saved user, login opens the welcome screen, which logs in again by itself and
        // sends the second Login.
        ValreLiaCenter.login();
        waitFor("the welcome screen", new Check() {
            @Override
            public boolean done() {
                return screens.top() instanceof WelcomeActivity;
            }
        });
        JSONObject again = next("Login", 1);
        assertEquals(10010, again.getInt("code"));
        assertEquals(String.valueOf(uid), new JSONObject(again.getString("data")).getString("uid"));
        waitFor("the welcome screen to close by itself", new Check() {
            @Override
            public boolean done() {
                // The welcome screen then closes without any input, and the game is on top again.
                return screens.top() == game;
            }
        });

        ValreLiaCenter.login();
        waitFor("the welcome screen", new Check() {
            @Override
            public boolean done() {
                return screens.top() instanceof WelcomeActivity;
            }
        });
        // Tapping logout on the welcome screen opens the login screen with an empty user name, so
        // the saved user is not filled in.
        screens.tap("logout");
        assertTrue(screens.top() instanceof Login_RegActivity);
        assertEquals("", ((android.widget.TextView) screens.view("usernameInput")).getText().toString());
        screens.tap("closeButton");
    }

    @Test
    public void aSecondGuestLoginOnTheDeviceGetsTheSameGuest() throws Exception {
        init();
        openLoginScreen();
        screens.tap("quickLoginText");
        // The first guest login shows the agreement, which is tapped here; the second guest login
        // below does not tap it.
        screens.tap("agree_button");
        JSONObject first = new JSONObject(next("Login", 0).getString("data"));
        ValreLiaCenter.logout();
        next("Logout", 0);

        openLoginScreen();
        screens.tap("quickLoginText");
        JSONObject second = new JSONObject(next("Login", 1).getString("data"));
        // A second guest login on the device must return the same uid, and that uid must not be
        // empty.
        assertEquals(first.getString("uid"), second.getString("uid"));
        assertNotEquals("", first.getString("uid"));
    }

    @Test
    public void loginStatusUserInfoAndLogoutFollowTheSession() throws Exception {
        int uid = server.addAccount("alice", "secret1");
        init();
        ValreLiaCenter.getUserInfo();
        // Before any login, GetUserInfo answers 3002 and IsLogin answers false.
        assertEquals(3002, next("GetUserInfo", 0).getInt("code"));
        ValreLiaCenter.checkLogin();
        assertFalse(next("IsLogin", 0).getBoolean("data"));

        loginOnScreen("alice", "secret1");
        JSONObject login = new JSONObject(next("Login", 0).getString("data"));
        ValreLiaCenter.checkLogin();
        assertTrue(next("IsLogin", 1).getBoolean("data"));
        ValreLiaCenter.getUserInfo();
        JSONObject info = next("GetUserInfo", 1);
        assertEquals(10010, info.getInt("code"));
        JSONObject user = new JSONObject(info.getString("data"));
        assertEquals(String.valueOf(uid), user.getString("uid"));
        assertEquals("alice", user.getString("username"));
        assertEquals(login.getString("access_token"), user.getString("access_token"));

        ValreLiaCenter.logout();
        JSONObject logout = next("Logout", 0);
        assertEquals(10010, logout.getInt("code"));
        // The logout answer carries the logout_tips string from the app's resources.
        assertEquals(RuntimeEnvironment.getApplication().getString(
                com.valrelia.android.utils.ResourceIds.StringIds.logout_tips), logout.getString("data"));
        ValreLiaCenter.checkLogin();
        // The before values grow per type: this reads the third IsLogin and then the third
        // GetUserInfo of the test.
        assertFalse(next("IsLogin", 2).getBoolean("data"));
        ValreLiaCenter.getUserInfo();
        assertEquals(3002, next("GetUserInfo", 2).getInt("code"));
    }

    @Test
    public void accountCallsMadeTogetherEachAnswerWithTheirOwnResult() throws Exception {
        int uid = server.addAccount("alice", "secret1");
        init();
        loginOnScreen("alice", "secret1");
        next("Login", 0);
        // All two hundred calls are made without waiting for answers, and each answer must still
        // carry its own result.
        for (int i = 0; i < 100; i++) {
            ValreLiaCenter.checkLogin();
            ValreLiaCenter.getUserInfo();
        }
        waitFor("an answer to every call", new Check() {
            @Override
            public boolean done() throws Exception {
                // Exactly 100 answers of each type end the wait, and the loop below then checks
                // every one of them.
                return count("IsLogin") == 100 && count("GetUserInfo") == 100;
            }
        });
        for (String message : Screens.unityMessages()) {
            JSONObject json = new JSONObject(message);
            if (json.getString("callbackType").equals("IsLogin")) {
                assertEquals(message, 10010, json.getInt("code"));
                assertTrue(message, json.getBoolean("data"));
            } else if (json.getString("callbackType").equals("GetUserInfo")) {
                assertEquals(message, 10010, json.getInt("code"));
                assertEquals(message, String.valueOf(uid), new JSONObject(json.getString("data")).getString("uid"));
            }
        }
    }

    @Test
    public void anExpiredPasswordKeyIsRefreshedAndTheLoginGoesThrough() throws Exception {
        server.addAccount("alice", "secret1");
        // With one expired password key set on the server, the login must still succeed.
        server.setExpiredPasswordKeys(1);
        init();
        loginOnScreen("alice", "secret1");
        assertEquals(10010, next("Login", 0).getInt("code"));
        int keys = 0;
        int logins = 0;
        for (String path : server.requests()) {
            keys += path.equals("/api/client/rsa") ? 1 : 0;
            logins += path.equals("/api/client/login") ? 1 : 0;
        }
        // Two key requests and two login requests show that a new key was fetched and the login
        // was sent again.
        assertEquals(2, keys);
        assertEquals(2, logins);
    }

    @Test
    public void anExpiredTokenIsNotLoggedIn() throws Exception {
        server.addAccount("alice", "secret1");
        server.setTokenLifetime(3000);
        init();
        loginOnScreen("alice", "secret1");
        assertEquals(10010, next("Login", 0).getInt("code"));
        // Sleeps 3000 ms, after which the token set up with setTokenLifetime(3000) is expected to
        // have run out.
        Thread.sleep(3000);
        ValreLiaCenter.checkLogin();
        // A token that has run out counts as not logged in, and GetUserInfo answers 3002 just as
        // before login.
        assertFalse(next("IsLogin", 0).getBoolean("data"));
        ValreLiaCenter.getUserInfo();
        assertEquals(3002, next("GetUserInfo", 0).getInt("code"));
    }
}
