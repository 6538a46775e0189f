/*
 * Drives the SDK against a local SdkServer to check when the referrer task reruns after
 * connectivity returns. Setup points the SDK at the server through manifest metadata, sets the
 * install source to STORE and fixes ANDROID_ID. SDK requests run in order on one HTTP thread. The
 * tests therefore wait for SDK work by posting their own request and awaiting its callback, and
 * can hold that thread with a latch to keep a task running.
 */
package app.network.restart;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.zaltavik.sdk.ALYAnalysis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.analytics.core.http.HttpCallback;
import app.analytics.core.http.HttpHelper;
import app.cache.strings.KeyNames;
import sdkserver.SdkServer;

/** The network coming back restarts the idle referrer task once the user id is known. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRestartTest {
    static final String CUSTOMER = "20001", SECRET = "zk-test-secret-20001";
    static final String STORE = "com.android.vending";
    SdkServer server;
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = new SdkServer(0).start();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(KeyNames.META_SERVER_URL, server.baseUrl());
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), STORE, STORE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void tearDown() { server.stop(); }

    /** Queues a request on the SDK's one HTTP thread (FIFO); its answer waits for gate. */
    CountDownLatch http(CountDownLatch gate) {
        CountDownLatch done = new CountDownLatch(1);
        HttpHelper.post(server.baseUrl() + "/none", CUSTOMER, SECRET, "{}", new HttpCallback() {
            // Both outcomes share one path, so the helper works whatever the path answers; either
            // way the callback blocks the HTTP thread until gate opens.
            public void onRequestCompleted(String m, int c) { onRequestFailed(m, c); }
            public void onRequestFailed(String m, int c) {
                try { gate.await(30, SECONDS); } catch (InterruptedException ignored) { }
                done.countDown();
            }
        });
        return done;
    }

    void drain() throws InterruptedException {
        // With an open gate this is only a marker: its callback runs after every request queued
        // before it has finished.
        assertTrue(http(new CountDownLatch(0)).await(30, SECONDS));
    }

    /** Waits for the user id request, then the referrer report it may start. */
    void init() throws InterruptedException {
        ALYAnalysis.initWithZone(Robolectric.buildActivity(Activity.class).setup().get(),
                CUSTOMER, SECRET, 1, null);
        // The first drain waits out the user id request, the second the referrer report that its
        // answer may have queued.
        drain();
        drain();
    }

    /** The network goes down, then comes back. */
    void networkBack() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // null simulates losing the network, then the saved info restores it; each change is
        // broadcast and the main looper idled so the receiver runs.
        for (NetworkInfo info : new NetworkInfo[]{null, cm.getActiveNetworkInfo()}) {
            shadowOf(cm).setActiveNetworkInfo(info);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void reportedAtUserIdAndWhenTheNetworkIsBackAfterAFailure() throws Exception {
        init();
        String user = ALYAnalysis.getUserId();
        // One referrer report carrying the install source was made when the user id arrived.
        assertEquals(List.of(STORE), server.referrers(user));

        server.stop();
        networkBack();
        // With the server down the restarted report fails, and the task must be idle again so the
        // next reconnect can restart it.
        drain(); // the restarted report failed
        assertFalse(GetterTaskHolder.referrerGetterTask.isRunning());
        server.start();
        networkBack();
        drain();
        // The second reconnect, with the server back, adds the second report.
        assertEquals(List.of(STORE, STORE), server.referrers(user));
    }

    @Test
    public void nothingRestartsBeforeTheUserIdOrWhileTheTaskRuns() throws Exception {
        server.stop();
        // The server is down during init, so no user id is known and the reconnect below must not
        // start the task.
        init(); // no user id
        server.start();
        CountDownLatch held = new CountDownLatch(1);
        // Holding the HTTP thread keeps any report started by the reconnect pending, so isRunning
        // would still show it.
        http(held); // holds the HTTP thread
        networkBack();
        assertFalse(GetterTaskHolder.referrerGetterTask.isRunning());
        held.countDown();

        init();
        http(held = new CountDownLatch(1));
        // The task now runs with its report held, and the reconnect must not start another one.
        // Two reports reach the server in all: the second init's and this restart's.
        GetterTaskHolder.referrerGetterTask.restart(); // running: its report waits
        networkBack();
        held.countDown();
        drain();
        assertEquals(2, server.referrers(ALYAnalysis.getUserId()).size());
    }
}
