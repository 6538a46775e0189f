/*
 * Runs a service that creates and shows a floating Menu, then re-runs a check every second on a
 * Handler bound to the thread that ran onCreate, making the menu visible only while this app's
 * process is in the foreground. onDestroy cancels the pending checks before tearing down the menu.
 */
package com.android.support;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;

public class Launcher extends Service {
    Menu menu;
    Handler handler;
    @Override
    public void onCreate() {
        super.onCreate();
        menu = new Menu(this);
        menu.SetWindowManagerWindowService();
        menu.ShowMenu();
        handler = new Handler();
        // Re-checks the menu visibility every second until onDestroy
        handler.post(new Runnable() {
            @Override
            public void run() {
                Thread();
                handler.postDelayed(this, 1000);
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback, so the repeating Runnable cannot touch the
        // menu after it is destroyed.
        handler.removeCallbacksAndMessages(null);
        menu.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Hides the menu while the app is not in the foreground
    private void Thread() {
        if (isNotInGame()) {
            menu.setVisibility(View.INVISIBLE);
        } else {
            menu.setVisibility(View.VISIBLE);
        }
    }

    private boolean isNotInGame() {
        ActivityManager.RunningAppProcessInfo running = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills the info for the calling process, so the test is about this app
        // only.
        ActivityManager.getMyMemoryState(running);
        return running.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        stopSelf();
    }
}
