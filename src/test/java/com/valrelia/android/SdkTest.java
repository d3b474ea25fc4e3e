/*
 * Base class for the SDK tests. Before each test it starts an SdkServer on key1, nulls the
 * ValreLia singleton, clears the recorded UnityPlayer messages, writes a host config for the
 * server's port and brings up the game activity. Tests then call init() and drive the screens.
 * waitFor settles Screens until a Check holds, and received reads the game's messages from newest
 * to oldest.
 */
package com.valrelia.android;

import android.app.Activity;

import com.ValreLia.android.ValreLiaCenter;
import com.unity3d.player.UnityPlayer;
import com.valrelia.android.activity.Login_RegActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import server.SdkServer;

import static org.junit.Assert.assertTrue;

/** Starts the server stand-in and the game, the way the game and its host do. */
public abstract class SdkTest {

    protected SdkServer server;
    protected Screens screens;
    protected Activity game;

    @Before
    public void startGame() throws Exception {
        // Passing -Dsdk.log sends Robolectric's log output to stdout.
        if (System.getProperty("sdk.log") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        server = SdkServer.start(0, "key1");
        // The static instance is nulled through reflection, so no SDK state from an earlier test
        // survives into this one.
        reset(ValreLia.class, "instance");
        // The list is locked the same way the other writers here lock it before clearing it.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        // The host config must name the server's actual port before the game starts, so the SDK's
        // requests go to this server.
        Screens.writeHostConfig(RuntimeEnvironment.getApplication(), server.getPort());
        screens = new Screens();
        game = screens.startGame();
        screens.settle();
    }

    @After
    public void stopServer() {
        // Screens are closed before the server stops, so no open screen is left holding this
        // test's state.
        screens.closeAll();
        server.stop();
    }

    private static void reset(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The game's init call, as ValreLiaCenter gets it. */
    protected void init() {
        // These ids and key1 are the same values that ScreensTest.intent() sends and the server
        // was started with.
        ValreLiaCenter.init(true, "m1", "a1", "s1", "key1");
        screens.settle();
    }

    /** The game calls login() and the login screen comes up. */
    protected void openLoginScreen() throws Exception {
        ValreLiaCenter.login();
        waitFor("the login screen", new Check() {
            @Override
            public boolean done() {
                return screens.top() instanceof Login_RegActivity;
            }
        });
    }

    /** Something the SDK's background work makes true. */
    protected interface Check {
        boolean done() throws Exception;
    }

    /** Lets the SDK work until the check holds, for at most 20 seconds. */
    protected void waitFor(String what, Check check) throws Exception {
        // The check runs before any settling, so a condition that already holds returns at once;
        // after 20 s the assertion fails and names what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!check.done()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            screens.settle();
        }
    }

    /** The last message of this type that the game received, as JSON. */
    protected JSONObject received(String callbackType) throws Exception {
        List<String> messages = Screens.unityMessages();
        // This walks backwards, so the most recent message of the type wins; any message that is
        // not JSON throws.
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONObject json = new JSONObject(messages.get(i));
            if (callbackType.equals(json.getString("callbackType"))) {
                return json;
            }
        }
        // This always fails and lists every message received; the return after it is never
        // reached.
        assertTrue("the game received no " + callbackType + " in " + messages, false);
        return null;
    }
}
