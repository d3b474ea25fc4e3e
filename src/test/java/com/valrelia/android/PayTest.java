/*
 * Exercises ValreLiaCenter.pay from start to finish. Each test logs an account in through the
 * SDK's API layer and reports a zone. It then calls pay and waits for a new "Pay" message to reach
 * the game, and checks that message against the server's order record. The @Before step resets
 * BillingStandInService and registers it as the Play billing service, so the store answers unpaid
 * unless a test calls setPaid(true). Purchases the server could not verify stay in PurchaseStore,
 * which pending() reads. The zone must be reported before pay, or the payment is refused before
 * any order exists.
 */
package com.valrelia.android;

import com.ValreLia.android.ValreLiaCenter;
import com.android.vending.billing.BillingStandInService;
import com.valrelia.android.api.ValreLiaAuth;
import com.valrelia.android.model.AppInfo;
import com.valrelia.android.pay.model.Purchase;
import com.valrelia.android.pay.model.PurchaseStore;
import com.valrelia.android.utils.ResourceIds;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import server.SdkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** ValreLiaCenter.pay, through the order, Google Play (stand-in) and the server's verification. */
@RunWith(SdkTestRunner.class)
public class PayTest extends SdkTest {

    /**
     * Set by logIn and passed as pay's first argument; null if a test pays before logging in.
     */
    private String uid;

    @Before
    public void playStore() {
        // Reset comes first, so a paid flag set by an earlier test cannot carry over into this
        // one.
        BillingStandInService.reset();
        // notifyZone writes AppInfo.appChannel, as ReportsTest asserts, so it is cleared to keep
        // one test's channel out of the next.
        AppInfo.appChannel = null;
        Screens.installPlayStore();
    }

    @Test
    public void theStoreAnswersUnpaidAndTheGameGetsTheCancel() throws Exception {
        logInWithZone();
        JSONObject pay = pay("T-1");
        // The message's data field is itself a JSON string, so it is parsed a second time.
        JSONObject data = new JSONObject(pay.getString("data"));
        assertEquals(1000, pay.getInt("code"));
        // every failure has code 1000; a cancel says so
        assertEquals(game.getString(ResourceIds.StringIds.payCancelled), data.getString("message"));
        assertEquals("T-1", data.getString("out_trade_no"));
        // The order exists on the server because pay created it, but it stays unpaid and nothing
        // is kept locally for resending.
        assertFalse(server.orderByOutTradeNo("T-1").paid);
        assertTrue(pending().isEmpty());
    }

    @Test
    public void aPaidPurchaseIsVerifiedAndTheGameGetsBothTradeNumbers() throws Exception {
        logInWithZone();
        BillingStandInService.setPaid(true);
        JSONObject pay = pay("T-2");
        assertEquals(10010, pay.getInt("code"));
        JSONObject trade = new JSONObject(pay.getString("data"));
        SdkServer.Order order = server.orderByOutTradeNo("T-2");
        assertEquals("T-2", trade.getString("out_trade_no"));
        // bs_trade_no is the server's own order number, so the game receives both its out_trade_no
        // and the server's number for the same order.
        assertEquals(order.orderNo, trade.getString("bs_trade_no"));
        assertTrue(order.paid);
        assertEquals("gems.100", order.productId);
        assertTrue(pending().isEmpty());
    }

    @Test
    public void withoutAZoneThePaymentIsRefusedWith8001() throws Exception {
        init();
        logIn();
        assertEquals(8001, pay("T-3").getInt("code"));
        // The refusal happens on the client: no order.create request ever reaches the server.
        assertFalse(server.requests().contains("/api/pay/order.create"));
    }

    @Test
    public void anUnverifiedPurchaseStaysStoredAndIsResentAtTheNextInit() throws Exception {
        logInWithZone();
        // With verification unavailable the purchase is bought but not credited, and the game
        // still gets the failure code 1000.
        server.setVerifyUnavailable(true);
        BillingStandInService.setPaid(true);
        assertEquals(1000, pay("T-4").getInt("code"));
        // the verification and the report started when it failed
        waitFor("two verification attempts", new Check() {
            @Override
            public boolean done() {
                // Waiting for at least two google.verify requests ensures the retry has run before
                // the stored purchase is counted.
                return Collections.frequency(server.requests(), "/api/pay/google.verify") >= 2;
            }
        });
        // Lets any pending store write finish before pending() is read.
        screens.settle();
        assertEquals(1, pending().size());
        final SdkServer.Order order = server.orderByOutTradeNo("T-4");
        assertFalse(order.paid);

        server.setVerifyUnavailable(false);
        // Clearing ValreLia's private static instance by reflection makes the next init() build a
        // fresh SDK, as at app start, and that is when stored purchases are resent.
        Field instance = ValreLia.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        init();
        waitFor("the resent purchase to be credited and archived", new Check() {
            @Override
            public boolean done() {
                // Polls the same Order object fetched above, so this relies on the server marking
                // that object paid; archiving empties the local store.
                return order.paid && pending().isEmpty();
            }
        });
    }

    private void logIn() throws Exception {
        server.addAccount("alice", "secret1");
        // The last two login arguments are passed empty.
        ValreLiaAuth auth = SdkLoader.authApi.login(game, "alice", "secret1", "", "");
        // Stores the session the way the login screen does, so pay and notifyZone find a logged-in
        // user.
        SdkLoader.sessionManager.saveAccount(auth, "alice", "secret1");
        uid = auth.uid;
    }

    private void logInWithZone() throws Exception {
        init();
        logIn();
        // "s1" matches the server id later passed to pay.
        ValreLiaCenter.notifyZone("s1", "zone 1", "1", "google");
        waitFor("the zone report", new Check() {
            @Override
            public boolean done() {
                // notifyZone reports on a background thread; paying before the server knows the
                // zone would be refused like the 8001 case.
                return !server.zones().isEmpty();
            }
        });
    }

    /** The game pays 99 cents for product gems.100; its arguments go to ValreLia.pay in this order. */
    private JSONObject pay(String outTradeNo) throws Exception {
        // unityMessages keeps every message since start, so the count taken before paying is the
        // baseline and only a newer Pay message ends the wait.
        final int before = Collections.frequency(types(), "Pay");
        ValreLiaCenter.pay(uid, "alice", "role1", "s1", 99, 100, outTradeNo, "100 gems", "100 gems", "", "gems.100", "", "");
        waitFor("the Pay result", new Check() {
            @Override
            public boolean done() throws Exception {
                return Collections.frequency(types(), "Pay") > before;
            }
        });
        return received("Pay");
    }

    private static List<String> types() throws Exception {
        List<String> types = new java.util.ArrayList<String>();
        for (String message : Screens.unityMessages()) {
            // Each Unity message is a JSON object whose callbackType names the answer, such as
            // "Pay".
            types.add(new JSONObject(message).getString("callbackType"));
        }
        return types;
    }

    private List<Purchase> pending() {
        List<Purchase> all = new PurchaseStore(game).getAll();
        // getAll can return null when nothing is stored; an empty list lets callers use isEmpty
        // and size directly.
        return all == null ? Collections.<Purchase>emptyList() : all;
    }
}
