package com.zaltavik.sdk;

import android.app.Activity;

import com.zaltavik.analysis.sdk.api.EventTracker;

import org.json.JSONObject;

import java.util.Map;

import app.cache.strings.KeyNames;
import app.userid.AppInstance;

/**
 * The analytics SDK's entry: init with the customer, the user id, and events.
 */
public class ALYAnalysis {

    public interface TasdkinitializdListener {
        void onSuccess(String userId);

        void onFail(String reason);
    }

    /** Opens the event database and asks the server for this device's user id. */
    public static void initWithZone(Activity activity, String customerId, String secretKey,
                                    int channelId, TasdkinitializdListener listener) {
        AppInstance.getInstance().init(activity, customerId, secretKey, channelId, listener);
    }

    /** The user id, or "" while none is known. */
    public static String getUserId() {
        return AppInstance.getInstance().getIdInfo().userId;
    }

    public static void count(String key) {
        EventTracker.track(key, KeyNames.VALUE_COUNT);
    }

    public static void log(String key) {
        EventTracker.track(key, "");
    }

    public static void log(String key, String value) {
        EventTracker.track(key, value);
    }

    public static void log(String key, Map<String, String> map) {
        EventTracker.track(key, new JSONObject(map).toString());
    }
}
