/*
 * Tests init. It must request the config, the pay config and the switches, and the game must get
 * an Init answer even with the server down. A login made before init's work has run must still be
 * answered.
 */
package com.valrelia.android;

import com.ValreLia.android.ValreLiaCenter;
import com.valrelia.android.api.HostConfig;
import com.valrelia.android.model.ResetPwPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(SdkTestRunner.class)
public class InitTest extends SdkTest {

    @Test
    public void initFetchesTheServersConfigAndAnswersTheGame() throws Exception {
        init();
        assertEquals(10010, received("Init").getInt("code"));
        assertTrue(server.requests().contains("/api/client/config"));
        assertTrue(server.requests().contains("/api/pay/config"));
        assertTrue(server.requests().contains("/api/client/switches"));
        // The first pay host must be the fake server.
        assertEquals(server.getBaseUrl(), HostConfig.getInstance().getPayHostList().getFirst());
        waitFor("the reset-password switch to be stored", new Check() {
            @Override
            public boolean done() {
                // Polled because the stored URL is checked only after the Init answer may already
                // have arrived.
                return (server.getBaseUrl() + "/page/reset-password").equals(
                        new ResetPwPreference(RuntimeEnvironment.getApplication()).getUrl());
            }
        });
    }

    @Test
    public void loginBeforeAnInitCalledOffTheMainThreadHasRunAnswersTheGame() throws Exception {
        // Runs init off the main thread and joins it, so init has returned but nothing has yet run
        // on the main looper.
        Thread unity = new Thread() {
            @Override
            public void run() {
                ValreLiaCenter.init(true, "m1", "a1", "s1", "key1");
            }
        };
        unity.start();
        unity.join();
        ValreLiaCenter.login();
        // Login made at this point is answered at once with -1, and the Init answer is read only
        // after settle has run the main looper.
        assertEquals(-1, received("Login").getInt("code"));
        screens.settle();
        assertEquals(10010, received("Init").getInt("code"));
    }

    @Test
    public void initWithTheServerDownStillAnswersAndKeepsTheFailureReport() throws Exception {
        server.stop();
        init();
        assertEquals(10010, received("Init").getInt("code"));
        final File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "collectApi_params_cache");
        waitFor("the failed config report to be cached", new Check() {
            @Override
            public boolean done() {
                // With the server stopped, the failed config report must be written to this cache
                // file; a non-empty file ends the wait.
                return cache.exists() && cache.length() > 0;
            }
        });
    }
}
