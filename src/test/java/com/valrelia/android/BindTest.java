/*
 * Drives each way a guest can bind an account, end to end through the screens. playAsGuest logs in
 * once as a guest, records the uid, clears the game's messages and calls login again so the guest
 * screen comes up. Each test then takes one bind route, taps OK through confirm and reads the
 * Login the game got through loggedIn. Clearing the messages before a bind keeps the guest's own
 * Login from being read in place of the bind's. The fake server, the screen helper and
 * UnityPlayer.messages come from SdkTest and are shared by all these steps.
 */
package com.valrelia.android;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ValreLia.android.ValreLiaCenter;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.unity3d.player.UnityPlayer;
import com.valrelia.android.activity.LicenseAgreementActivity;
import com.valrelia.android.activity.Login_RegActivity;
import com.valrelia.android.activity.TouristActivity;
import com.valrelia.android.widget.ConfirmDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A guest binds a user name, a phone, Google or Facebook in TouristActivity. */
@RunWith(SdkTestRunner.class)
public class BindTest extends SdkTest {

    /**
     * The player plays as guest; at the game's next login the guest screen offers binding.
     * Returns the guest's uid.
     */
    private String playAsGuest() throws Exception {
        init();
        ValreLiaCenter.login();
        waitForScreen(Login_RegActivity.class);
        screens.tap("quickLoginText");
        agreeIfAsked();
        // The uid is read before the messages are cleared, so later checks compare against the
        // guest account.
        String uid = loggedIn().getString("uid");
        // Cleared under the list's own lock so the clear cannot interleave with other code holding
        // that lock.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        // This second login finds the remembered guest, which is why the guest screen, not the
        // login screen, is awaited.
        ValreLiaCenter.login();
        waitForScreen(TouristActivity.class);
        return uid;
    }

    private void waitForScreen(final Class<?> screen) throws Exception {
        waitFor(screen.getSimpleName(), new Check() {
            @Override
            public boolean done() {
                // isInstance also accepts subclasses, and the simple class name only labels the
                // wait.
                return screen.isInstance(screens.top());
            }
        });
    }

    private void agreeIfAsked() {
        // Taps only when the agreement screen is on top, so callers work whether or not it
        // appears.
        if (screens.top() instanceof LicenseAgreementActivity) {
            screens.tap("agree_button");
        }
    }

    /** The player taps OK on the confirm dialog now showing. */
    private void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
        // Relies on the dialog layout: the content frame's first child holds the rows, the last
        // row holds the buttons, and OK is that row's last child. A reordered layout would press a
        // different button.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup row = (ViewGroup) buttons.getChildAt(buttons.getChildCount() - 1);
        ((Button) row.getChildAt(row.getChildCount() - 1)).performClick();
        screens.settle();
    }

    /** The login the game got. */
    private JSONObject loggedIn() throws Exception {
        JSONObject login = received("Login");
        // The whole message is passed as the failure text, so a wrong code shows what the game
        // actually got.
        assertEquals(login.toString(), 10010, login.getInt("code"));
        return new JSONObject(login.getString("data"));
    }

    /** The player logs in with a password on the login screen now showing. */
    private void passwordLogin(String name, String password) throws Exception {
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        screens.type("usernameInput", name);
        screens.type("passwordInput", password);
        screens.tap("loginButton");
        waitFor("the login", new Check() {
            @Override
            public boolean done() {
                // The quotes keep other types from matching: a message with "IsLogin" contains
                // Login" but not "Login" with a quote on each side.
                return Screens.unityMessages().toString().contains("\"Login\"");
            }
        });
    }

    @Test
    public void bindingAUserNameKeepsTheGuestsUid() throws Exception {
        String uid = playAsGuest();
        screens.tap("changeAccountButton");
        screens.type("touristUsernameInput", "player1");
        screens.type("touristPasswordInput", "abc12345");
        screens.tap("touristLoginButton");
        // After OK the game gets a Login for the bound name, and both reads below see that same
        // message.
        confirm();
        assertEquals("player1", loggedIn().getString("username"));
        assertEquals(uid, loggedIn().getString("uid"));

        ValreLiaCenter.logout();
        screens.settle();
        ValreLiaCenter.login();
        waitForScreen(Login_RegActivity.class);
        // Logging in with the new name after logout must land on the guest's uid, so the name now
        // belongs to that account.
        passwordLogin("player1", "abc12345");
        assertEquals(uid, loggedIn().getString("uid"));
    }

    @Test
    public void bindingAPhoneKeepsTheGuestsUid() throws Exception {
        String uid = playAsGuest();
        screens.tap("changeAccountButton");
        screens.tap("toRegisterText");
        screens.type("usernameInput", "912345678");
        screens.tap("sendCodeButton");
        screens.type("codeInput", server.smsCode("912345678"));
        screens.type("passwordInput", "abc12345");
        ((ViewGroup) screens.view("agreeLayout")).getChildAt(0).performClick();
        screens.tap("registerButton");
        // After going back from registering, the finish button must still be showing; tapping it
        // returns to the login screen.
        screens.back();
        assertTrue(screens.view("finishButton").isShown());
        screens.tap("finishButton");
        waitForScreen(Login_RegActivity.class);
        passwordLogin("912345678", "abc12345");
        assertEquals(uid, loggedIn().getString("uid"));
    }

    @Test
    public void bindingGoogleKeepsTheGuestsUid() throws Exception {
        String uid = playAsGuest();
        SignInHubActivity.setNextUser("g-5");
        screens.tap("calravikLoginEntry");
        confirm();
        agreeIfAsked();
        // The fake sign-in for user g-5 yields this refresh token, so the bound login carries the
        // Google code.
        assertEquals("gcode-g-5", loggedIn().getString("refresh_token"));
        assertEquals(uid, loggedIn().getString("uid"));
    }

    @Test
    public void bindingFacebookKeepsTheGuestsUid() throws Exception {
        String uid = playAsGuest();
        FacebookActivity.setNextUser("fb-5");
        screens.tap("otherLoginEntry");
        confirm();
        agreeIfAsked();
        assertEquals("fbtoken-fb-5", loggedIn().getString("refresh_token"));
        assertEquals(uid, loggedIn().getString("uid"));
    }

    @Test
    public void bindingANameAlreadyTakenShowsTheServersAnswer() throws Exception {
        server.addAccount("taken", "abc12345");
        String uid = playAsGuest();
        screens.tap("changeAccountButton");
        screens.type("touristUsernameInput", "taken");
        screens.type("touristPasswordInput", "abc12345");
        screens.tap("touristLoginButton");
        // The server refuses the name, and a second confirm dialog shows its answer while the
        // guest screen stays up.
        confirm();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
        assertTrue(screens.top() instanceof TouristActivity);
        // The guest's account on the server is still a guest, so nothing was bound.
        assertTrue(server.account(Integer.parseInt(uid)).guest);
    }
}
