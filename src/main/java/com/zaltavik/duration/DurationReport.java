/*
 * Measures foreground time from onAppResume to onAppPause on the elapsed real-time clock. It posts
 * that time once per pause, as JSON with the user id, app id and version, to the zone URL from
 * initReport, signed with the app id and secret key. All state is static: a null zoneUrl means not
 * initialized, and resumedAt at -1 means no span is open. The HTTP outcome is only logged, and
 * only in debug mode.
 */
package com.zaltavik.duration;

import android.os.SystemClock;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.LogUtil;

import org.json.JSONObject;

import app.analytics.core.http.HttpCallback;
import app.analytics.core.http.HttpHelper;
import app.cache.strings.KeyNames;
import app.userid.AppInstance;

/**
 * Play time: onAppResume starts a clock, onAppPause posts the seconds since then to the zone
 * that initReport gave; nothing is counted before initReport.
 */
public class DurationReport {
    private static String zoneUrl;
    private static String appId;
    private static String secretKey;
    private static String versionCode;
    /** When the app came to the front (elapsed real time), or -1 while it is not counted. */
    private static long resumedAt = -1;

    public static void initReport(String zoneUrl, String appId, String secretKey, String versionCode) {
        DurationReport.zoneUrl = zoneUrl;
        DurationReport.appId = appId;
        DurationReport.secretKey = secretKey;
        DurationReport.versionCode = versionCode;
    }

    public static void onAppResume() {
        if (zoneUrl != null) {
            // elapsedRealtime ignores wall-clock changes and keeps counting in sleep, so a clock
            // adjustment cannot make the span negative.
            resumedAt = SystemClock.elapsedRealtime();
        }
    }

    public static void onAppPause() {
        if (zoneUrl == null || resumedAt < 0) {
            return;
        }
        // Integer division truncates: 2,999 ms give 2 seconds, and a stay under one second reports
        // 0.
        long seconds = (SystemClock.elapsedRealtime() - resumedAt) / 1000;
        // Cleared before the body is built, so neither a failed body nor a second pause can report
        // the same span again.
        resumedAt = -1;
        String body;
        try {
            body = new JSONObject()
                    .put(KeyNames.KEY_USER_ID, AppInstance.getInstance().getIdInfo().userId)
                    .put(KeyNames.KEY_APP_ID, appId)
                    .put(KeyNames.KEY_VERSION_CODE, versionCode)
                    .put(KeyNames.KEY_SECONDS, seconds)
                    .toString();
        } catch (Exception e) {
            return;
        }
        HttpHelper.post(zoneUrl, appId, secretKey, body, new HttpCallback() {
            @Override
            public void onRequestCompleted(String result, int httpCode) {
                if (ALYSDKConstant.DEBUG) {
                    LogUtil.log("play time reported: " + result);
                }
            }

            @Override
            public void onRequestFailed(String msg, int errorCode) {
                if (ALYSDKConstant.DEBUG) {
                    LogUtil.log("play time not reported: " + msg);
                }
            }
        });
    }
}
