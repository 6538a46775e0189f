/*
 * Checks under Robolectric that the Launcher service adds an application overlay view showing
 * "SGame" when it is created. It also checks that the view is hidden or shown according to the
 * importance the activity manager reports for this process, and that destroying the service
 * removes the view and leaves nothing queued on the main looper. menuAfterCheck fakes the process
 * list and lets one second of looper time pass so the service's scheduled check can run. It then
 * reads the view back through views().
 */
package com.android.support;

import static android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Both helpers read the service from this field, so the test assigns it with create() before
     * calling either one.
     */
    private ServiceController<Launcher> service;

    /**
     * Reports a single process with this process's pid and the given importance, then advances the
     * main looper one second so work the service has scheduled in that window runs and sees it.
     * Returns the first view the window manager holds.
     */
    private View menuAfterCheck(int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo("app", Process.myPid(), null);
        info.importance = importance;
        shadowOf((ActivityManager) service.get().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return views().get(0);
    }

    private List<View> views() {
        // The shadow window manager records the views added through this service's WindowManager,
        // so the test can inspect them directly.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void menuShownInFrontHiddenBehindRemovedOnDestroy() {
        service = Robolectric.buildService(Launcher.class).create();
        assertEquals("SGame", ((TextView) views().get(0)).getText().toString());
        assertEquals(TYPE_APPLICATION_OVERLAY, ((LayoutParams) views().get(0).getLayoutParams()).type);
        // A cached (background) importance must leave the same view INVISIBLE rather than removed;
        // the next call brings it back to VISIBLE.
        assertEquals(View.INVISIBLE, menuAfterCheck(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED).getVisibility());
        assertEquals(View.VISIBLE, menuAfterCheck(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND).getVisibility());
        service.destroy();
        assertTrue(views().isEmpty());
        // Duration.ZERO here means no task remains scheduled, so the periodic check ended along
        // with the service.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
