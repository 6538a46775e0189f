package com.zenlalio.sgame.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.android.support.Launcher;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsUnityAndInitReportsToTheReceiver() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(activity, MainActivity.GetInstance());
        assertSame(activity, UnityPlayer.currentActivity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertEquals(Launcher.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        UnityCalls.call(activity, "InitForUnityCall", "GameRoot", "2022.3");

        List<String> received = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            received.add(item.msg);
        }
        assertEquals(List.of("GameRoot.SetChannel(1)", "GameRoot.OnGetSDKConfigCallback(0|0|0|0|0)",
                "GameRoot.OnInitSuccessCallBack(Success:GameRoot)"), received);
    }
}
