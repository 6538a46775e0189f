/*
 * Checks MainActivity's device-level calls, made by name through UnityCalls.call after
 * InitForUnityCall routes Unity messages to GameRoot. Results are read from shadows: log lines
 * under several tags, the clipboard, the last permission request, and a security manager that
 * intercepts System.exit. log(tag, n) counts back from the newest entry, so each check depends on
 * the order in which the calls logged.
 */
package com.zenlalio.sgame.gp;

import static org.junit.Assert.*;
import static com.zenlalio.sgame.gp.UnityCalls.call;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.os.Build;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.security.Permission;
import java.util.*;

// MainActivity's calls made by name, as Unity makes them.
@RunWith(RobolectricTestRunner.class)
public class DeviceCallsTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Throwable {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        call(activity, "InitForUnityCall", "GameRoot", "2022.3");
    }

    // The n-th last message logged under tag (0: the last).
    private static String log(String tag, int n) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        // With n=0 this is the last entry and with n=1 the one before it; it throws when fewer
        // than n+1 entries exist.
        return items.get(items.size() - 1 - n).msg;
    }

    @Test
    public void eventLoggedWithPairedParams() throws Throwable {
        // Parameter names and values are ';'-separated lists paired by position, giving level=3
        // and score=120.
        call(activity, "SendFireBaseEventLog", "level_up", "level;score", "3;120");
        String event = log("FirebaseAnalytics", 0);
        assertTrue(event, event.contains("level_up") && event.contains("level=3") && event.contains("score=120"));
    }

    @Test
    public void firebaseIdSameOnEveryCall() throws Throwable {
        call(activity, "GetFirebaseID");
        call(activity, "GetFirebaseID");
        assertTrue(log("Unity", 0).matches("GameRoot\\.ReceiveFirebaseID\\(.+\\)"));
        // Two calls produce identical messages, so the id does not change between calls.
        assertEquals(log("Unity", 0), log("Unity", 1));
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void deviceInfoAndLanguage() throws Throwable {
        call(activity, "NoticeUnityDeviceInfo");
        // The info is four fields joined by "||", the first of which is empty here.
        String info = "||" + Build.BRAND + "||" + Build.MODEL + "||" + Build.VERSION.RELEASE;
        // Device info is sent before the language message, so it is the second-last Unity line.
        assertEquals("GameRoot.NoticeUnityDeviceInfoCallBack(" + info + ")", log("Unity", 1));
        assertEquals("GameRoot.NoticeUnitySystemlangeuage(fr-CA)", log("Unity", 0));
        assertEquals("fr-CA", call(activity, "GetFullSystemLanguage"));
        assertEquals(info, call(activity, "GetPhoneInfo"));
    }

    @Test
    public void messageTokenGoesToClipboard() throws Throwable {
        call(activity, "SendJavaFirebaseMessageToken", "fcm-1");
        assertEquals("fcm-1", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void notificationPermissionAskedAndAnswered() throws Throwable {
        call(activity, "AskNotificationPermission");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(275, request.requestCode);
        assertEquals("android.permission.POST_NOTIFICATIONS", request.requestedPermissions[0]);
        // Grant result 0 is PERMISSION_GRANTED and logs true; an empty result array counts as a
        // failure.
        activity.onRequestPermissionsResult(275, request.requestedPermissions, new int[]{0});
        assertEquals("REQUEST_CODE_POST_NOTIFICATION true:", log("[--YT--]", 0));
        activity.onRequestPermissionsResult(275, request.requestedPermissions, new int[0]);
        assertEquals("REQUEST_CODE_POST_NOTIFICATION fail:", log("[--YT--]", 0));
    }

    @Test
    public void exitTellsUnityThenExitsWithCodeOne() throws Throwable {
        // A security manager turns System.exit into an exception, so the test JVM lives on.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so the security manager can be installed and
            // the previous one restored in finally.
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            call(activity, "ExitGameForUnityCall");
            // Reached only if the call came back without trying to exit.
            fail("did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 1", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // Unity is told of success before exit is attempted.
        assertEquals("GameRoot.OnExitGameSuccessCallBack(Success)", log("Unity", 0));
    }

    @Test
    public void triggerCrashThrows() throws Throwable {
        try {
            call(activity, "TriggerCrashAs");
            fail("no crash");
        } catch (RuntimeException e) {
            // The crash comes through call unwrapped, so its exact type and message are visible.
            assertEquals("java.lang.RuntimeException: Test Crash", e.toString());
        }
    }
}
