/*
 * Drives MainActivity's billing calls by name through UnityCalls.call and reads Unity callbacks
 * with received(). The BillingClient is reset before each test, and setPaid controls whether a
 * purchase goes through. setUp routes Unity messages to GameRoot and asks for three product ids,
 * one of which the catalogue lacks. buyPaid makes a paid purchase of gem_1 and splits the success
 * message on ';'.
 */
package com.zenlalio.sgame.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zenlalio.sgame.gp.UnityCalls.call;
import static com.zenlalio.sgame.gp.UnityCalls.received;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Billing through MainActivity after InitForUnityCall, as Unity calls it. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // BillingClient keeps static state such as owned purchases, which would otherwise carry
        // over from an earlier test.
        BillingClient.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        call(activity, "InitForUnityCall", "GameRoot", "2022.3");
        // gem_9 is missing from the answer checked below, so unknown ids are dropped rather than
        // failing the request.
        call(activity, "OnReqSkuInfo", "gem_1;gem_9;gem_2");
    }

    private String[] buyPaid() throws Exception {
        BillingClient.setPaid(true);
        // The second argument joins profile and account ids with ';'; the account id is then found
        // in the purchase JSON.
        call(activity, "BuyItem", "gem_1", "profile;account");
        // purchase[0] is later passed as the token to ConsumePurchase and purchase[2] holds the
        // purchase JSON.
        return received("OnPaySuccessCallBack").get(0).split(";");
    }

    @Test
    public void reqSkuInfoListsKnownProductsFromTheCatalogue() {
        // Both known products arrive in one message as id:price:currency, joined by '|'.
        assertEquals(List.of("gem_1:$0.99:USD|gem_2:$4.99:USD"), received("OnProductInfoCallBack"));
    }

    @Test
    public void buyItemUnpaidFails() throws Exception {
        call(activity, "BuyItem", "gem_1", "profile;account");
        assertEquals(1, received("OnPayFailCallBack").size());
        assertTrue(received("OnPaySuccessCallBack").isEmpty());
    }

    @Test
    public void buyItemPaidReportsPurchaseThenAlreadyOwned() throws Exception {
        String[] purchase = buyPaid();
        assertEquals(4, purchase.length);
        assertTrue(purchase[2].contains("\"productId\":\"gem_1\""));
        assertTrue(purchase[2].contains("\"obfuscatedAccountId\":\"account\""));
        // Buying an owned item again gives a second success message identical to the first, not a
        // failure.
        call(activity, "BuyItem", "gem_1", "profile;account");
        List<String> paid = received("OnPaySuccessCallBack");
        assertEquals(2, paid.size());
        assertEquals(paid.get(0), paid.get(1));
    }

    @Test
    public void queryPurchasesReportsOwnedPurchases() throws Exception {
        call(activity, "QueryPurchases");
        assertTrue(received("OnQueryPurchasesCallBack").isEmpty());
        String[] purchase = buyPaid();
        call(activity, "QueryPurchases");
        // Each owned purchase is reported as product;token;account;purchase[1].
        assertEquals(List.of("gem_1;" + purchase[0] + ";account;" + purchase[1]), received("OnQueryPurchasesCallBack"));
    }

    @Test
    public void consumePurchaseRemovesIt() throws Exception {
        String[] purchase = buyPaid();
        // The token is followed by ";extra", the form this call takes.
        call(activity, "ConsumePurchase", purchase[0] + ";extra");
        call(activity, "QueryPurchases");
        assertTrue(received("OnQueryPurchasesCallBack").isEmpty());
    }

    @Test
    public void consumeUnknownTokenIsAnsweredItemNotOwned() throws Exception {
        call(activity, "ConsumePurchase", "unknown-token;extra");
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[--YT--]")) {
            // The failure is checked only through this log line, which carries the ITEM_NOT_OWNED
            // code.
            logged |= item.msg.contains("onConsumeResponse failed. responseCode = " + BillingClient.BillingResponseCode.ITEM_NOT_OWNED);
        }
        assertTrue(logged);
    }
}
