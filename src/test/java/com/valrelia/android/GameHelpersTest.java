/*
 * Checks the helpers the game calls outside login and pay. Each test goes through the public entry
 * points and then reads a fake or shadow: ShadowToast for toasts, the fake AppsFlyerLib for events
 * and the fake server for reports. The shadow SensorManager stands in for sensors and the fake
 * FirebaseCrashlytics records crash data. DataCollect keeps a static instance, which is cleared
 * before every test so reports from one test cannot carry into the next.
 */
package com.valrelia.android;

import android.app.Instrumentation;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.AG.alice.devicecheck.EmulatorChecker;
import com.AG.android.CrashlyticsMgr;
import com.ValreLia.android.ValreLiaCenter;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valrelia.android.dc.DataCollect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The helpers the game calls besides login and pay: toasts, AppsFlyer events, lifecycle reports, device checks, crash reports. */
@RunWith(SdkTestRunner.class)
public class GameHelpersTest extends SdkTest {

    @Before
    public void resetDataCollect() throws Exception {
        // setAccessible lets the test write the field whatever its access; the null receiver works
        // because the field is static.
        Field field = DataCollect.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void showToastShowsOnlyInDebugMode() throws Exception {
        init();
        ValreLiaCenter.showToast("hello");
        screens.settle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // Calling init again with false as the first argument must turn toasts off. The count is
        // taken after that init has settled, so only showToast could raise it.
        ValreLiaCenter.init(false, "m1", "a1", "s1", "key1");
        screens.settle();
        int shown = ShadowToast.shownToastCount();
        ValreLiaCenter.showToast("quiet");
        screens.settle();
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void appsFlyerEventsReachAppsFlyerAndTheServer() throws Exception {
        init();
        // Counting from the current size keeps events from earlier tests in the shared
        // AppsFlyerLib out of the check.
        int before = AppsFlyerLib.getInstance().getEvents().size();
        ValreLiaCenter.AFEventPay("gem_100", "gem", 300);
        List<AppsFlyerLib.Event> events = AppsFlyerLib.getInstance().getEvents();
        assertEquals(before + 1, events.size());
        AppsFlyerLib.Event pay = events.get(before);
        assertEquals("af_purchase", pay.name);
        assertEquals("gem_100", pay.values.get("af_content_id"));
        // The revenue is kept as the int 300 that was passed in, so the Integer comparison holds.
        assertEquals(300, pay.values.get("af_revenue"));
        assertEquals("devkey-local", AppsFlyerLib.getInstance().getDevKey());
        waitFor("the track_event report", new Check() {
            @Override
            public boolean done() {
                // The server report arrives later, so it is polled; exactly one is expected for
                // one event.
                return server.reports("track_event").size() == 1;
            }
        });
        assertEquals("af_purchase", server.reports("track_event").get(0).get("event_type"));
    }

    @Test
    public void withoutADevKeyNoEventIsSent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Removing the key before init means init never sees one, and then neither AppsFlyer nor
        // the server gets an event.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("appsflyer_dev_key");
        init();
        int before = AppsFlyerLib.getInstance().getEvents().size();
        ValreLiaCenter.AFEventLogin();
        screens.settle();
        assertEquals(before, AppsFlyerLib.getInstance().getEvents().size());
        assertEquals(0, server.reports("track_event").size());
    }

    @Test
    public void theGameActivityReportsItsLifecycleAfterLogin() throws Exception {
        final int uid = server.addAccount("alice", "secret1");
        init();
        ValreLiaCenter.login();
        screens.settle();
        screens.type("usernameInput", "alice");
        screens.type("passwordInput", "secret1");
        screens.tap("loginButton");
        waitFor("the Login message", new Check() {
            @Override
            public boolean done() {
                return Screens.unityMessages().toString().contains("Login");
            }
        });
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and then destroying the game activity after login must give app_online,
        // app_offline and app_destroy, in that order, all under the logged-in uid.
        instrumentation.callActivityOnPause(game);
        instrumentation.callActivityOnDestroy(game);
        waitFor("three lifecycle reports", new Check() {
            @Override
            public boolean done() {
                // Three or more reports end the wait, and the size check below catches any extra
                // report.
                return server.reports("track_event").size() >= 3;
            }
        });
        List<Map<String, String>> reports = server.reports("track_event");
        assertEquals(reports.toString(), 3, reports.size());
        assertEquals("app_online", reports.get(0).get("event_type"));
        assertEquals("app_offline", reports.get(1).get("event_type"));
        assertEquals("app_destroy", reports.get(2).get("event_type"));
        for (Map<String, String> report : reports) {
            assertEquals(String.valueOf(uid), report.get("uid"));
        }
        // The pause follows login at once, and the offline report must say online_time=0.
        assertTrue(reports.get(1).get("event_params").contains("online_time=0"));
    }

    @Test
    public void lightSensorCheck() {
        Context app = RuntimeEnvironment.getApplication();
        // With no light sensor the check returns true, and once one is added it returns false.
        assertTrue(EmulatorChecker.CheckSensorLight(app));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        assertFalse(EmulatorChecker.CheckSensorLight(app));
    }

    @Test
    public void crashlyticsGetsTheReports() {
        CrashlyticsMgr crashlytics = new CrashlyticsMgr();
        crashlytics.setUserIdentifier("u42");
        crashlytics.log("entered battle");
        // The first argument must become the recorded exception's message and the second its
        // cause's message.
        crashlytics.SendException("NullReferenceException", "at Battle.Start()");
        FirebaseCrashlytics firebase = FirebaseCrashlytics.getInstance();
        assertEquals("u42", firebase.getUserId());
        List<String> logs = firebase.getLogs();
        // Only the newest log and exception are checked, since the fake Firebase instance may
        // still hold entries from other tests.
        assertEquals("entered battle", logs.get(logs.size() - 1));
        List<Throwable> exceptions = firebase.getRecordedExceptions();
        Throwable sent = exceptions.get(exceptions.size() - 1);
        assertEquals("NullReferenceException", sent.getMessage());
        assertEquals("at Battle.Start()", sent.getCause().getMessage());
    }
}
