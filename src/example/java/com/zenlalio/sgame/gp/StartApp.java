package com.zenlalio.sgame.gp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Method;

/**
 * Starts the game shell with Robolectric as the Android host and does Unity's part: it calls
 * InitForUnityCall("GameRoot", "2022.3") and prints every message that reaches Unity.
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

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity <- " + item.msg);
        }
    }
}
