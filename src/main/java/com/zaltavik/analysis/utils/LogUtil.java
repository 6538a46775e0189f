package com.zaltavik.analysis.utils;

import android.util.Log;

/**
 * The SDK's logger; callers check ALYSDKConstant.DEBUG first.
 */
public class LogUtil {
    private static final String TAG = "ALYAnalysis";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
