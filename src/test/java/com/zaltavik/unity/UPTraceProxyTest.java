/*
 * Calls UPTraceProxy's static entry points the way Unity does, against an in-process SdkServer
 * bound to a free port. setUp clears the proxy's cached activity and writes that server's URL into
 * the app's meta-data. It also fixes the Android id and starts a UnityPlayerActivity; tearDown
 * stops the server and resets debug mode and the privacy flag. Answers to Unity show up as
 * "Unity"-tagged log lines, which next() consumes in order. pump() turns the main looper and
 * sleeps until a condition holds, so background uploads can finish. sent() flattens what the
 * server recorded for a user into key/value pairs.
 */
package com.zaltavik.unity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;
import com.zaltavik.ext.ZFReporterOuterListener;
import com.zaltavik.sdk.ALYAnalysis;
import com.zaltavik.zflog.ZFLogReport;
import com.zaltavik.zflog.ZFReportListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.cache.strings.KeyNames;
import sdkserver.SdkServer;

/** Unity's calls into the SDK through UPTraceProxy, against the SDK server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UPTraceProxyTest {
    /**
     * SECRET is the secret the server accepts for customer 10086; MAP is the key/value list format
     * the proxy parses, here holding the single pair x=1.
     */
    static final String SECRET = "zk-demo-secret-10086", MAP = "{\"array\":[{\"k\":\"x\",\"v\":\"1\"}]}";
    SdkServer server;
    Application app;
    Activity activity;
    /**
     * Starts at zero in every test because JUnit makes a new instance per test; next() moves it
     * forward by one, so each Unity message is checked once and in arrival order.
     */
    int seen; // Unity messages already read

    @Before
    public void setUp() throws Exception {
        // UPTraceProxy caches the activity (and so the host) across tests: forget it, so that it
        // finds this test's activity, player and UnitySendMessage by reflection again.
        Field ref = UnityProxyBase.class.getDeclaredField("activityRef");
        ref.setAccessible(true);
        // A null receiver sets the static field.
        ref.set(null, null);
        // Port 0 lets the server take any free port; baseUrl() then gives the real address that
        // the meta-data and help URLs use.
        server = new SdkServer(0).start();
        app = RuntimeEnvironment.getApplication();
        // The URL is written into the package's manifest meta-data through the shadow package
        // manager, so the SDK sends its requests to this server.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(KeyNames.META_SERVER_URL, server.baseUrl());
        // Fixes ANDROID_ID so that getOpenId can be compared with "device-1" later.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Debug mode and the privacy flag are static, so both are switched back here so the next
        // test starts with debug off and privacy access allowed.
        ALYAnalysis.enalbeDebugMode(false);
        Field privacy = ALYAnalysis.class.getDeclaredField("privacyDisabled");
        privacy.setAccessible(true);
        privacy.set(null, false);
    }

    /**
     * Runs at most 400 rounds of 50 ms looper time plus 20 ms real sleep, about 20 s simulated and
     * 8 s real, before the final assert fails. The real sleep gives worker threads and the server
     * time to move on.
     */
    static void pump(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for Unity's next message, SdkRoot.OnSdkMessage({"event":event,"param":..}); its param. */
    String next(String event) throws Exception {
        pump(() -> ShadowLog.getLogsForTag("Unity").size() > seen);
        // The message at index seen is read and then seen is incremented, so a later call moves on
        // to the following message.
        String msg = ShadowLog.getLogsForTag("Unity").get(seen++).msg;
        assertTrue(msg, msg.startsWith("SdkRoot.OnSdkMessage({") && msg.endsWith("})"));
        // The JSON is cut between the first '(' and the last character; for
        // SdkRoot.OnSdkMessage({"event":"e","param":"p"}) that leaves {"event":"e","param":"p"}.
        JSONObject json = new JSONObject(msg.substring(msg.indexOf('(') + 1, msg.length() - 1));
        assertEquals(msg, event, json.getString("event"));
        return json.getString("param");
    }

    String init(String customer, String secret, String event) throws Exception {
        // The first two arguments name the object and method that answers go to, which is the
        // prefix next() expects.
        UPTraceProxy.initTrace("SdkRoot", "OnSdkMessage", customer, secret, 1);
        return next(event);
    }

    String init() throws Exception {
        return init("10086", SECRET, UPTraceProxy.TASDK_INIT_SUCCESS);
    }

    /** key -> value of the events uploaded for the user. */
    Map<String, String> sent(String userId) {
        Map<String, String> events = new HashMap<>();
        for (JSONArray a : server.uploads(userId))
            for (int i = 0; i < a.length(); i++) events.put(a.optJSONObject(i).optString("key"), a.optJSONObject(i).optString("value"));
        return events;
    }

    @Test
    public void initTraceAnswersTheDevicesUserIdOrTheRefusal() throws Exception {
        String id = init();
        assertFalse(id.isEmpty());
        // A second successful init on the same device answers the same user id.
        assertEquals(id, init());
        // On failure the param carries the server's refusal text, telling a bad signature apart
        // from an unknown customer.
        assertEquals("bad signature for customer 10086", init("10086", "wrong", UPTraceProxy.TASDK_INIT_FAIL));
        assertEquals("unknown customer: 999", init("999", SECRET, UPTraceProxy.TASDK_INIT_FAIL));
    }

    @Test
    public void loginsAreRecordedForTheUser() throws Exception {
        String id = init();
        UPTraceProxy.facebookLogin("fb-token", "fb-1", "fb");
        UPTraceProxy.huaWeiLogin("hw-token", "hw-1", "code", "sig", "1", "dev", "apk", "nick");
        UPTraceProxy.huaWeiLoginNonAuth("hw-2", "t", "nick", "p-1");
        UPTraceProxy.loginWithAASDK("aa-1", "11", "22", "aa-token", MAP);
        UPTraceProxy.guestLogin("uuid-1");
        UPTraceProxy.commonLogin("e1", "mail", "m-1");
        UPTraceProxy.commonLogin("e2", "phone", "t-1", MAP);
        UPTraceProxy.portalLogin("portal", "po-1");
        UPTraceProxy.twitterLogin("tw-token", "12345", "tw-1", "name");
        // Logins reach the server asynchronously, so the test waits until all nine calls above are
        // recorded.
        pump(() -> server.logins(id).size() == 9);
        Map<String, JSONObject> byKind = new TreeMap<>();
        // A '+' is added when an extra object is present, so commonLogin without and with MAP get
        // separate keys; the TreeMap sorts the keys for the string comparison.
        for (JSONObject j : server.logins(id)) byKind.put(j.getString("login") + (j.has("extra") ? "+" : ""), j);
        assertEquals("[aasdk+, common, common+, facebook, guest, huawei, huaweiNonAuth, portal, twitter]", byKind.keySet().toString());
        assertEquals("1", byKind.get("aasdk+").getJSONObject("extra").getString("x"));
        assertEquals("fb-1", byKind.get("facebook").getString("uid"));
        // The twitter user id passed as the string "12345" is stored as a number.
        assertEquals(12345, byKind.get("twitter").getLong("user"));
    }

    @Test
    public void eventsReachTheServerAndLeaveTheDatabase() throws Exception {
        String id = init();
        UPTraceProxy.countKey("a");
        UPTraceProxy.logKey("b");
        UPTraceProxy.logString("c", "v");
        UPTraceProxy.logMap("d", MAP);
        UPTraceProxy.logMap("e", "{}");
        // Opens the SDK's own event database to watch its queue drain.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(KeyNames.DB_NAME).getPath(), null, 0);
        // The wait ends only when "d" has been uploaded and the table is empty, so queued rows
        // must be deleted once they are sent.
        pump(() -> sent(id).containsKey("d") && DatabaseUtils.queryNumEntries(db, KeyNames.TABLE) == 0);
        db.close();
        Map<String, String> sent = sent(id);
        // countKey uploads "count", logKey an empty value and logMap the pairs as a JSON object,
        // while the empty map "{}" leaves no entry for "e".
        assertEquals(Arrays.asList("count", "", "v", "{\"x\":\"1\"}", null),
                Arrays.asList(sent.get("a"), sent.get("b"), sent.get("c"), sent.get("d"), sent.get("e")));
    }

    @Test
    public void dataQueriesAnswerFromTheServerAndFailWithoutUserId() throws Exception {
        server.stop();
        // With the server down, init fails, so no user id exists and the query below fails on the
        // device with "no user id".
        init("10086", SECRET, UPTraceProxy.TASDK_INIT_FAIL);
        UPTraceProxy.getConversionData(MAP);
        assertEquals("no user id", next(UPTraceProxy.CONVERSION_DATA_FAIL));
        server.start();
        String id = init();
        // An empty query finds no stored data; the first MAP is answered back, and the later "{}"
        // query still answers that MAP.
        UPTraceProxy.getConversionData("");
        assertEquals("no conversion data for user " + id, next(UPTraceProxy.CONVERSION_DATA_FAIL));
        UPTraceProxy.getConversionData(MAP);
        assertEquals(MAP, next(UPTraceProxy.CONVERSION_DATA_SUCCESS));
        UPTraceProxy.getConversionData("{}");
        assertEquals(MAP, next(UPTraceProxy.CONVERSION_DATA_SUCCESS));
        UPTraceProxy.getDLData("{}");
        assertEquals("{}", next(UPTraceProxy.USER_DL_DATA_SUCCESS));
        UPTraceProxy.countKey("ad_show");
        UPTraceProxy.countKey("ad_click");
        UPTraceProxy.logKey("pay_done");
        // The layers are queried only after all three events are on the server; the expected
        // values 2 and 1 match the two ad events and the one pay event sent here.
        pump(() -> sent(id).keySet().containsAll(List.of("ad_show", "ad_click", "pay_done")));
        UPTraceProxy.getUserAdLayer();
        assertEquals("2", next(UPTraceProxy.USER_AD_LAYER_SUCCESS));
        UPTraceProxy.getPayUserLayer();
        assertEquals("1", next(UPTraceProxy.PAY_USER_LAYER_SUCCESS));
        UPTraceProxy.getABTestData();
        // Only the bucket's form is fixed, a single A or B, with or without a named test.
        assertTrue(next(UPTraceProxy.AB_TEST_SUCCESS).matches("[AB]"));
        UPTraceProxy.getABTestData("level-5");
        assertTrue(next(UPTraceProxy.AB_TEST_SUCCESS).matches("[AB]"));
    }

    @Test
    public void idsDebugModeAndPrivacySwitch() throws Exception {
        String id = init();
        assertEquals(id, UPTraceProxy.getUserId());
        assertEquals("device-1", UPTraceProxy.getOpenId());
        assertEquals("10086", UPTraceProxy.getCustomerId());
        UPTraceProxy.setAFId("af-1");
        UPTraceProxy.setFirebaseId("firebase-1");
        // Both ids are uploaded as ordinary events under the fixed KeyNames keys.
        pump(() -> "af-1".equals(sent(id).get(KeyNames.EVENT_AF_ID)) && "firebase-1".equals(sent(id).get(KeyNames.EVENT_FIREBASE_ID)));
        UPTraceProxy.setCustomerId("20001"); // later requests go as that customer
        assertEquals("20001", UPTraceProxy.getCustomerId());
        UPTraceProxy.getUserAdLayer();
        // Requests are signed as 20001 with a secret that only matches 10086, so the server
        // refuses the query.
        assertEquals("bad signature for customer 20001", next(UPTraceProxy.USER_AD_LAYER_FAIL));

        UPTraceProxy.disableAccessPrivacyInformation();
        String openId = UPTraceProxy.getOpenId();
        // With privacy access off, the open id is no longer the Android id but a UUID; the round
        // trip through UUID checks its canonical form, and the second call checks that it stays
        // the same.
        assertEquals(openId, UUID.fromString(openId).toString());
        assertEquals(openId, UPTraceProxy.getOpenId());
        assertTrue(ShadowLog.getLogsForTag("ALYAnalysis").isEmpty());
        UPTraceProxy.enalbeDebugMode(true);
        // The new open id makes the server create another user, and with debug mode on the SDK now
        // logs under its own tag.
        assertNotEquals(id, init()); // another open id, another user
        assertFalse(ShadowLog.getLogsForTag("ALYAnalysis").isEmpty());
    }

    @Test
    public void showHelperOpensTheHelpPageOfTheKey() throws Exception {
        UPTraceProxy.showHelper("", SECRET);
        UPTraceProxy.showHelper("faq 1", "");
        // An empty key or an empty secret starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        UPTraceProxy.showHelper("faq 1", SECRET);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The space in the key is percent-encoded as %20 in the help URL on the server.
        assertEquals(server.baseUrl() + "/help?key=faq%201", intent.getDataString());
        // Fetches the page from the server to check that it names the key.
        try (InputStream in = new URL(intent.getDataString()).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("faq 1"));
        }
    }

    @Test
    public void playTimeIsReportedFromResumeToPause() throws Exception {
        String id = init();
        UPTraceProxy.onAppResume(); // before initReport: not counted
        // These 3 s pass before initReport and must not show up in the report.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        UPTraceProxy.initReport(server.baseUrl() + "/playtime", "10086", SECRET, "7");
        // This pause closes a span of no looper time that started at initReport.
        UPTraceProxy.onAppPause();
        UPTraceProxy.onAppResume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        UPTraceProxy.onAppPause();
        pump(() -> !server.playTime(id).isEmpty());
        // Only the 5 s between the second resume and pause is reported.
        assertEquals(List.of(5L), server.playTime(id));
    }

    @Test
    public void logReportsReachTheServerAndListenersAreTold() throws Exception {
        init();
        // A second server is needed to show that the WithServer variants send to the URL given per
        // call.
        SdkServer other = new SdkServer(0).start();
        List<String> told = new CopyOnWriteArrayList<>();
        // Two listeners are registered: the public outer one and an internal one added through the
        // private addListener method. Each report notifies both, internal first, giving the ok and
        // outer:ok pairs.
        ZFLogReport.setOuterListener(new ZFReporterOuterListener() {
            public void onSuccess(String result) { told.add("outer:ok"); }
            public void onFail(String reason) { told.add("outer:fail"); }
        });
        Method addListener = ZFLogReport.class.getDeclaredMethod("addListener", ZFReportListener.class);
        addListener.setAccessible(true);
        addListener.invoke(null, new ZFReportListener() {
            public void onSuccess(String result) { told.add("ok"); }
            public void onFail(String reason) { told.add("fail"); }
        });
        UPTraceProxy.logReport("trace-1", "error", "open-1");
        UPTraceProxy.logReportWithExtraJson("trace-2", "warn", "open-1", MAP);
        // logReportWithServer takes data before category, so "open-1" passed third still arrives
        // as data and "info" as category.
        UPTraceProxy.logReportWithServer("trace-3", "open-1", "info", other.baseUrl());
        UPTraceProxy.logReportWithServerAndExtraJson("trace-4", "debug", "open-1", other.baseUrl(), MAP);
        // Four reports with two listeners each give 8 notifications.
        pump(() -> told.size() == 8);
        other.stop();
        // Now the other server is stopped, so this report fails and both listeners hear fail,
        // making 10 in total; nothing reaches the logs below.
        UPTraceProxy.logReportWithServer("trace-5", "open-1", "info", other.baseUrl());
        pump(() -> told.size() == 10);
        assertEquals("ok,outer:ok,ok,outer:ok,ok,outer:ok,ok,outer:ok,fail,outer:fail", String.join(",", told));
        List<JSONObject> logs = server.logs();
        // The default server's logs come first, then the other's, which keeps trace-1 to trace-4
        // in order.
        logs.addAll(other.logs());
        StringBuilder got = new StringBuilder();
        for (JSONObject log : logs)
            got.append(log.getString("token")).append(' ').append(log.getString("category")).append(' ')
                    .append(log.getString("data")).append(' ').append(log.optJSONObject("extra")).append(';');
        assertEquals("trace-1 error open-1 null;trace-2 warn open-1 {\"x\":\"1\"};"
                + "trace-3 info open-1 null;trace-4 debug open-1 {\"x\":\"1\"};", got.toString());
    }

    @Test
    public void jsonToMapNullAndSkipRules() {
        // Null, empty text, text that is not JSON, a missing array, an empty array and a
        // non-object element each give null from both parsers.
        for (String bad : new String[]{null, "", "oops", "{}", "{\"array\":[]}", "{\"array\":[1]}"}) {
            assertNull(bad, UPTraceProxy.jsonToMap(bad));
            assertNull(bad, UPTraceProxy.convertJsonToMap(bad));
        }
        String json = "{\"array\":[{\"k\":\"a\",\"v\":\"1\"},{\"k\":\"\",\"v\":\"2\"},{\"k\":\"b\"},{\"k\":\"a\",\"v\":\"3\"}]}";
        // Entries with an empty key or no value are skipped, and a repeated key keeps its last
        // value: a=1, then a=3, gives a=3.
        assertEquals(Map.of("a", "3"), UPTraceProxy.jsonToMap(json));
        assertEquals(Map.of("a", "3"), UPTraceProxy.convertJsonToMap(json));
        // When the array has entries but all are skipped, convertJsonToMap gives an empty map
        // rather than null.
        assertEquals(Map.of(), UPTraceProxy.convertJsonToMap("{\"array\":[{\"k\":\"b\"}]}"));
        // hasClass tells by name whether the class can be loaded.
        assertTrue(UPTraceProxy.hasClass("com.zaltavik.sdk.ext.TaSdkHelper"));
        assertFalse(UPTraceProxy.hasClass("com.zaltavik.NoSuchClass"));
    }
}
