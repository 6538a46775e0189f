// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer): a plain view that the
// activity shows. UnitySendMessage logs each message under the tag "Unity", so a run can read what
// Unity received.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
