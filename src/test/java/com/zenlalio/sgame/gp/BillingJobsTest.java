package com.zenlalio.sgame.gp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 13-16: billing through MainActivity after InitForUnityCall, as Unity calls it. */
@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        BillingClient.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        unity("InitForUnityCall", "GameRoot", "2022.3");
        unity("OnReqSkuInfo", "gem_1;gem_9;gem_2");
    }

    // Unity calls the activity's methods by name.
    private void unity(String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method method = MainActivity.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(activity, (Object[]) args);
        shadowOf(getMainLooper()).idle();
    }

    private List<String> sent(String method) {
        List<String> args = new ArrayList<>();
        String prefix = "GameRoot." + method + "(";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) {
                args.add(item.msg.substring(prefix.length(), item.msg.length() - 1));
            }
        }
        return args;
    }

    private String[] buyPaid() throws Exception {
        BillingClient.setPaid(true);
        unity("BuyItem", "gem_1", "profile;account");
        return sent("OnPaySuccessCallBack").get(0).split(";");
    }

    @Test
    public void reqSkuInfoListsKnownProductsFromTheCatalogue() {
        assertEquals(List.of("gem_1:$0.99:USD|gem_2:$4.99:USD"), sent("OnProductInfoCallBack"));
    }

    @Test
    public void buyItemUnpaidFails() throws Exception {
        unity("BuyItem", "gem_1", "profile;account");
        assertEquals(1, sent("OnPayFailCallBack").size());
        assertTrue(sent("OnPaySuccessCallBack").isEmpty());
    }

    @Test
    public void buyItemPaidReportsPurchaseThenAlreadyOwned() throws Exception {
        String[] purchase = buyPaid();
        assertEquals(4, purchase.length);
        assertTrue(purchase[2].contains("\"productId\":\"gem_1\""));
        assertTrue(purchase[2].contains("\"obfuscatedAccountId\":\"account\""));
        unity("BuyItem", "gem_1", "profile;account");
        List<String> paid = sent("OnPaySuccessCallBack");
        assertEquals(2, paid.size());
        assertEquals(paid.get(0), paid.get(1));
    }

    @Test
    public void queryPurchasesReportsOwnedPurchases() throws Exception {
        unity("QueryPurchases");
        assertTrue(sent("OnQueryPurchasesCallBack").isEmpty());
        String[] purchase = buyPaid();
        unity("QueryPurchases");
        assertEquals(List.of("gem_1;" + purchase[0] + ";account;" + purchase[1]), sent("OnQueryPurchasesCallBack"));
    }

    @Test
    public void consumePurchaseRemovesIt() throws Exception {
        String[] purchase = buyPaid();
        unity("ConsumePurchase", purchase[0] + ";extra");
        unity("QueryPurchases");
        assertTrue(sent("OnQueryPurchasesCallBack").isEmpty());
    }

    @Test
    public void consumeUnknownTokenIsAnsweredItemNotOwned() throws Exception {
        unity("ConsumePurchase", "unknown-token;extra");
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[--YT--]")) {
            logged |= item.msg.contains("onConsumeResponse failed. responseCode = " + BillingClient.BillingResponseCode.ITEM_NOT_OWNED);
        }
        assertTrue(logged);
    }
}
