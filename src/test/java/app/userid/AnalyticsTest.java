/*
 * Runs ALYAnalysis end to end against a local SdkServer under Robolectric. It checks retry after a
 * failed upload, the 200-row batching of rows left sending by a former run or logged before a user
 * id, and how the user id callback treats answer codes and malformed bodies. Setup points the SDK
 * at the server through manifest metadata and fixes ANDROID_ID, and told records each
 * initialization outcome in order. pump waits by advancing the main looper in 50 ms steps with
 * short real sleeps until a condition holds.
 */
package app.userid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;

import com.zaltavik.sdk.ALYAnalysis;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.cache.strings.KeyNames;
import app.db.DbConstants;
import app.db.helper.DbHelper;
import sdkserver.SdkServer;

/** The rules that user ids and event upload rest on, through ALYAnalysis, against the SDK server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.event.store") // its System.currentTimeMillis follows Robolectric's clock
public class AnalyticsTest {
    static final String CUSTOMER = "20001", SECRET = "zk-test-secret-20001";
    SdkServer server;
    Application app;
    Activity activity;
    final List<String> told = new CopyOnWriteArrayList<>();
    final ALYAnalysis.TasdkinitializdListener listener = new ALYAnalysis.TasdkinitializdListener() {
        public void onSuccess(String userId) { told.add("ok:" + userId); }
        public void onFail(String reason) { told.add("fail:" + reason); }
    };

    @Before
    public void setUp() throws Exception {
        server = new SdkServer(0).start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(KeyNames.META_SERVER_URL, server.baseUrl());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Advances Robolectric's clock in small steps, letting the SDK's threads work, until done. */
    static void pump(BooleanSupplier done) throws InterruptedException {
        // At most 400 steps of 50 ms, 20 s of simulated time; the final assert fails the test if
        // the condition never held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Runs the SDK's threads to the end of the follow-up flush and moves the clock on, so that the
     * next event is not one that the flush's 20 ms rule drops as just queried.
     */
    static void settle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    void init(String secret) throws InterruptedException {
        // Waits for one entry more than before, so each repeated init waits for its own outcome.
        int n = told.size();
        ALYAnalysis.initWithZone(activity, CUSTOMER, secret, 1, listener);
        pump(() -> told.size() > n);
    }

    List<String> sentKeys() {
        List<String> keys = new ArrayList<>();
        for (JSONArray a : server.uploads(ALYAnalysis.getUserId()))
            for (int i = 0; i < a.length(); i++) keys.add(a.optJSONObject(i).optString("key"));
        return keys;
    }

    long rows(String where) {
        // Flag 0 is OPEN_READWRITE; the file is opened afresh on each call, so each count sees the
        // rows committed so far.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(KeyNames.DB_NAME).getPath(), null, 0);
        try { return DatabaseUtils.queryNumEntries(db, KeyNames.TABLE, where); } finally { db.close(); }
    }

    @Test
    public void failedUploadsAreKeptAndRetriedAfter20s() throws Exception {
        init(SECRET);
        // The user id event goes out and the table is emptied, so later row counts only cover
        // events this test logs.
        pump(() -> sentKeys().contains(KeyNames.EVENT_USER_ID) && rows(null) == 0);

        settle();
        server.stop();
        ALYAnalysis.log("c");
        // With the server down, c stays with one failure counted in extra_int, unsent at sendState
        // 0, and a failure time set.
        pump(() -> rows("extra_int=1 AND sendState=0 AND failtime>0") == 1);
        server.start();
        settle();
        ALYAnalysis.log("d");
        pump(() -> sentKeys().contains("d"));
        // d goes out on its own flush, while c, failed less than 20 s before, is held back.
        assertFalse(sentKeys().contains("c")); // failed 20 s ago at most: waits

        // Once 20 s of simulated time have passed, the flush for e takes c along, and the table
        // empties.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        ALYAnalysis.log("e");
        pump(() -> sentKeys().containsAll(List.of("c", "e")) && rows(null) == 0);
    }

    @Test
    public void rowsLeftSendingOrLoggedBeforeTheUserIdGoOutIn200s() throws Exception {
        // An earlier run left 300 rows being sent (sendState 2).
        SQLiteDatabase db = new DbHelper(app, KeyNames.DB_NAME, null, DbConstants.SCHEMA_VERSION).getWritableDatabase();
        // Rows marked sendState 2 look like a batch still in flight from a former run.
        for (int i = 0; i < 300; i++)
            db.execSQL("INSERT INTO events (key, value, level, date, sendState) VALUES ('old', '', 0, ?, 2)", new Object[]{i});
        db.close();
        server.stop();
        init(SECRET);
        assertTrue(told.get(0).startsWith("fail:"));
        for (int i = 0; i < 149; i++) ALYAnalysis.log("new");
        // 300 old plus 149 new rows make 449, all back at sendState 0, so the old in-flight mark
        // was cleared.
        pump(() -> rows("sendState=0") == 449);

        server.start();
        init(SECRET);
        // 450 keys go out, one more than the 449 queued rows, in batches of at most 200: 200, 200
        // and 50.
        pump(() -> sentKeys().size() == 450 && rows(null) == 0);
        List<Integer> sizes = new ArrayList<>();
        for (JSONArray a : server.uploads(ALYAnalysis.getUserId())) sizes.add(a.length());
        assertEquals(List.of(200, 200, 50), sizes);
        assertEquals(300, Collections.frequency(sentKeys(), "old"));
    }

    @Test
    public void userIdAnswerCodeAndMalformedBodies() throws Exception {
        init(SECRET);
        // After this init the stored status is "1", and the first broadcast carries the same user
        // id that getUserId returns.
        assertEquals("1", app.getSharedPreferences(KeyNames.PREFS_NAME, 0).getString(KeyNames.PREF_USER_ID_STATUS, null));
        assertEquals(ALYAnalysis.getUserId(), shadowOf(app).getBroadcastIntents().get(0).getStringExtra(KeyNames.EXTRA_USER_ID));

        // The callback is fed answers directly: code 201 with a user id stores status "0" and
        // still reports success with u2.
        UserIdCallback callback = new UserIdCallback(AppInstance.getInstance().session);
        callback.onRequestCompleted("{\"success\":true,\"code\":201,\"userId\":\"u2\"}", 200);
        assertEquals("0", app.getSharedPreferences(KeyNames.PREFS_NAME, 0).getString(KeyNames.PREF_USER_ID_STATUS, null));
        callback.onRequestCompleted("{\"success\":false,\"code\":200}", 200);
        callback.onRequestCompleted("{oops", 200);
        // success false reports exactly "json has error", while the unparsable body adds the
        // parser's message after " : "; neither failure replaces u2.
        assertEquals(List.of("ok:u2", "fail:json has error"), told.subList(1, 3));
        assertTrue(told.get(3).startsWith("fail:json has error : "));
        assertEquals("u2", ALYAnalysis.getUserId());
    }
}
