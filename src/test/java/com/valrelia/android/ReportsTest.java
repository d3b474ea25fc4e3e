/*
 * Checks the reports the SDK sends on the game's behalf and the server calls it makes. Each test
 * calls init(), triggers a report through ValreLiaCenter or CollectApi, and waits on
 * server.reports(action) or server.zones(), since sending happens on background executors. logIn
 * creates a server account and stores its session, which notifyZone and history queries need. Host
 * failover is exercised by reordering HostConfig's host list. The on-disk report cache
 * ("collectApi_params_cache") is exercised both by reading it after sending and by seeding it
 * before init.
 */
package com.valrelia.android;

import com.ValreLia.android.ValreLiaCenter;
import com.valrelia.android.api.CollectApi;
import com.valrelia.android.api.HostConfig;
import com.valrelia.android.api.ValreLiaAuth;
import com.valrelia.android.callbacklistener.HistoryOrderCallbackListener;
import com.valrelia.android.callbacklistener.ValreLiaError;
import com.valrelia.android.model.AppInfo;
import com.valrelia.android.model.LoginPreference;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.utils.FileUtils;
import com.valrelia.android.utils.SerializeUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The game's reports and server calls: zone, role, events, order history, SDK version; host failover. */
@RunWith(SdkTestRunner.class)
public class ReportsTest extends SdkTest {

    /** Logs in through the SDK's API layer and stores the session as the login screen does. */
    private UserParcelable logIn(String name, String password) throws Exception {
        server.addAccount(name, password);
        ValreLiaAuth auth = SdkLoader.authApi.login(game, name, password, "", "");
        SdkLoader.sessionManager.saveAccount(auth, name, password);
        // Returns the user as LoginPreference stored it, so assertions compare against the uid and
        // access token actually saved.
        return new LoginPreference(game).getUser();
    }

    private Map<String, String> lastReport(final String actionName) throws Exception {
        waitFor("a " + actionName + " report", new Check() {
            @Override
            public boolean done() {
                return !server.reports(actionName).isEmpty();
            }
        });
        List<Map<String, String>> reports = server.reports(actionName);
        // Several reports of the same action may arrive, so the most recent one is returned.
        return reports.get(reports.size() - 1);
    }

    @Test
    public void notifyZoneReportsTheLoggedInAccountsZone() throws Exception {
        init();
        UserParcelable user = logIn("alice", "secret1");
        ValreLiaCenter.notifyZone("z7", "Zone Seven", "1", "ch7");
        waitFor("the zone report", new Check() {
            @Override
            public boolean done() {
                return !server.zones().isEmpty();
            }
        });
        // The zone report maps notifyZone's arguments onto the fields below: the zone id goes into
        // app_name, the zone name into sdk_channel and the channel into app_channel.
        Map<String, String> zone = server.zones().get(0);
        assertEquals(user.uid, zone.get("uid"));
        assertEquals(user.access_token, zone.get("access_key"));
        assertEquals("z7", zone.get("app_name"));
        assertEquals("Zone Seven", zone.get("sdk_channel"));
        assertEquals("ch7", zone.get("app_channel"));
        // Besides reporting, notifyZone records the zone id and channel in AppInfo.
        assertEquals("z7", AppInfo.serverId);
        assertEquals("ch7", AppInfo.appChannel);
    }

    @Test
    public void notifyZoneWithNobodyLoggedInSendsNothing() throws Exception {
        init();
        ValreLiaCenter.notifyZone("z8", "Zone Eight", "1", "ch8");
        // There is no positive event to wait for, so the test sleeps a fixed second and settles
        // before checking that nothing was sent.
        Thread.sleep(1000);
        screens.settle();
        assertFalse(server.requests().contains("/api/client/zone"));
        // With nobody logged in, AppInfo.appChannel is also left untouched.
        assertFalse("ch8".equals(AppInfo.appChannel));
    }

    @Test
    public void createRoleReachesTheServer() throws Exception {
        init();
        ValreLiaCenter.createRole("r42", "Knight");
        Map<String, String> report = lastReport("create_role");
        assertEquals("r42", report.get("role_id"));
        assertEquals("Knight", report.get("role_name"));
    }

    @Test
    public void anAppsFlyerEventIsAlsoReportedToTheServer() throws Exception {
        init();
        // Level 3 becomes event type af_level_achieved with params {af_level=3}, the map's
        // toString, in the server report.
        ValreLiaCenter.AFEventLevelUp(3);
        Map<String, String> report = lastReport("track_event");
        assertEquals("af_level_achieved", report.get("event_type"));
        assertEquals("{af_level=3}", report.get("event_params"));
    }

    @Test
    public void sdkVersionIsTheVersionTheSdkReports() throws Exception {
        init();
        // getInstance is valid here because init() has already run.
        String version = ValreLia.getInstance().SdkVersion();
        assertFalse(version.isEmpty());
        // The activate report sent during init carries the same version string.
        assertEquals(version, lastReport("activate").get("sdk_ver"));
    }

    /** What a history query answered. */
    private static class Page implements HistoryOrderCallbackListener {
        /**
         * Holds the orders JSON array and the token for the next page; both are null until
         * onSuccess.
         */
        String orders;
        String nextPageToken;
        ValreLiaError failure;

        @Override
        public void onSuccess(String ordersJson, String nextPageToken) {
            this.orders = ordersJson;
            this.nextPageToken = nextPageToken;
        }

        @Override
        public void onFailed(ValreLiaError error) {
            // onFailed and onError both land in failure, so a test needs only to check one field.
            failure = error;
        }

        @Override
        public void onError(ValreLiaError error) {
            failure = error;
        }
    }

    private Page queryHistory(int orderCount, int pageSize) throws Exception {
        UserParcelable user = logIn("bob", "secret2");
        // The query window runs from a second before the orders to a second after, so every order
        // created here falls inside it.
        long start = System.currentTimeMillis() - 1000;
        for (int i = 1; i <= orderCount; i++) {
            // Each call creates one order on the server, with out_trade_no "out1", "out2" and so
            // on.
            SdkLoader.authApi.fetchPayConfig(game, user.uid, user.uid, user.access_token, "bob", "r1", AppInfo.appId,
                    AppInfo.serverId, AppInfo.distributor, AppInfo.merchantId, "100", "10", "out" + i, "gems", "gems", "",
                    "gem" + i, "", "", "google");
        }
        final Page page = new Page();
        ValreLia.getInstance().queryHistoryOrders(start, System.currentTimeMillis() + 1000, pageSize, "", page);
        waitFor("the history answer", new Check() {
            @Override
            public boolean done() {
                return page.orders != null || page.failure != null;
            }
        });
        return page;
    }

    @Test
    public void queryHistoryOrdersAnswersOnePageAndTheNextToken() throws Exception {
        init();
        Page page = queryHistory(3, 2);
        assertNull(page.failure);
        JSONArray orders = new JSONArray(page.orders);
        // Three orders with page size 2 give two orders on this page, starting with out1, and a
        // next token of "2".
        assertEquals(2, orders.length());
        assertEquals("out1", orders.getJSONObject(0).getString("out_trade_no"));
        assertEquals("2", page.nextPageToken);
    }

    @Test
    public void queryHistoryOrdersSignedWithAnotherKeyFails() throws Exception {
        // Initialises with an app key the server does not know, so the signed history query is
        // refused with -10011 and no orders come back.
        ValreLiaCenter.init(true, "m1", "a1", "s1", "not-the-servers-key");
        screens.settle();
        Page page = queryHistory(1, 10);
        assertNull(page.orders);
        assertEquals(-10011, page.failure.getErrorCode());
    }

    @Test
    public void aReportGoesOnToTheNextHostWhenTheFirstIsDown() throws Exception {
        init();
        waitFor("init's host config", new Check() {
            @Override
            public boolean done() {
                // Waits for the config request and an idle executor, so a late config answer
                // cannot replace the host list after the reordering below.
                return server.requests().contains("/api/client/config")
                        && ((ThreadPoolExecutor) SdkLoader.executor).getActiveCount() == 0;
            }
        });
        // Binding port 0 picks a free local port; closing the socket leaves an address with
        // nothing listening, so connections to it are refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String down = "http://127.0.0.1:" + closed.getLocalPort();
        closed.close();
        LinkedList<String> hosts = HostConfig.getInstance().getGameInfocList();
        // Removing the server first avoids a duplicate, so the list becomes the down host, then
        // the server, then the rest.
        hosts.remove(server.getBaseUrl());
        hosts.addFirst(server.getBaseUrl());
        hosts.addFirst(down);
        ValreLiaCenter.createRole("r43", "Archer");
        assertEquals("r43", lastReport("create_role").get("role_id"));
        // After the report succeeds on the second host, that host is moved to the front while the
        // down host stays in the list.
        assertEquals(server.getBaseUrl(), hosts.getFirst());
        assertTrue(hosts.contains(down));
    }

    @Test
    public void aLoginReportAfterALoginMessageReportCarriesNoMessage() throws Exception {
        init();
        CollectApi reporter = new CollectApi(game);
        reporter.reportLoginMessage(1, "alice", 0, -101, "_91005_91008");
        // A login report sent after a login-message report must not inherit its message field.
        reporter.reportLogin(0, "alice", 0, 0);
        waitFor("both login reports", new Check() {
            @Override
            public boolean done() {
                return server.reports("login").size() == 2;
            }
        });
        assertEquals("_91005_91008", server.reports("login").get(0).get("message"));
        assertNull(server.reports("login").get(1).get("message"));
    }

    @Test
    public void errorLogsWrittenWhileReportsAreSentAreCachedWhole() throws Exception {
        init();
        CollectApi reporter = new CollectApi(game);
        // Fifty role reports interleaved with fifty error logs, so cache writes overlap with sends
        // still in progress.
        for (int i = 0; i < 50; i++) {
            reporter.createRole("Knight", "r" + i);
            reporter.logError("e" + i);
        }
        waitFor("the reports to be sent", new Check() {
            @Override
            public boolean done() {
                ThreadPoolExecutor executor = (ThreadPoolExecutor) CollectApi.executor;
                // The wait ends only when the queue is empty and no task is running.
                return executor.getQueue().isEmpty() && executor.getActiveCount() == 0;
            }
        });
        // Every error log is in the cache, whole and in order, while all fifty role reports
        // reached the server.
        List<Map<String, String>> cached = SerializeUtils.deserialize(FileUtils.readFile(game, "collectApi_params_cache"));
        assertEquals(50, cached.size());
        for (int i = 0; i < 50; i++) {
            assertEquals("error_log", cached.get(i).get("actionname"));
            assertEquals("e" + i, cached.get(i).get("error_log"));
        }
        assertEquals(50, server.reports("create_role").size());
    }

    @Test
    public void aReportCachedWhenItFailedIsSentAtTheNextInit() throws Exception {
        Map<String, String> failed = new HashMap<String, String>();
        failed.put("actionname", "create_role");
        failed.put("role_id", "r44");
        // Seeds the cache before init; init is what sends cached reports.
        new CollectApi(game).cacheParams(game, failed);
        init();
        assertEquals("r44", lastReport("create_role").get("role_id"));
    }
}
