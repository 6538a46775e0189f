package com.zenlalio.sgame.gp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.zaltavik.unity.UPTraceProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Method;
import java.util.List;

import sdkserver.SdkServer;

/**
 * Starts the game shell with Robolectric as the Android host and does Unity's part: it calls
 * InitForUnityCall("GameRoot", "2022.3"), starts the SDK server stand-in where the manifest points
 * the SDK (loopback port 18086), calls UPTraceProxy.initTrace for customer 10086 and prints every
 * message that reaches Unity.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Robolectric has no system credential service; the app's own provider answers instead.
        ShadowServiceManager.setServiceAvailability("credential", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Method init = MainActivity.class.getDeclaredMethod("InitForUnityCall", String.class, String.class);
        init.setAccessible(true);
        init.invoke(activity, "GameRoot", "2022.3");
        shadowOf(Looper.getMainLooper()).idle();

        SdkServer server = new SdkServer(18086).start();
        if (Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "start-app-device");
        }
        UPTraceProxy.initTrace("SdkRoot", "OnSdkMessage", "10086", "zk-demo-secret-10086", 1);
        // The SDK answers from its own thread: wait (at most 10 s) for the init callback.
        for (int i = 0; i < 200 && !last(ShadowLog.getLogsForTag("Unity")).startsWith("SdkRoot."); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity <- " + item.msg);
        }
    }

    private static String last(List<ShadowLog.LogItem> items) {
        return items.isEmpty() ? "" : items.get(items.size() - 1).msg;
    }
}
