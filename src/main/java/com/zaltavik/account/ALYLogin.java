/*
 * Each public method names its login kind and passes its arguments as alternating name and value
 * pairs to login. login builds one JSON object and hands its text to EventTracker.track under the
 * login event. Errors while building or tracking are caught and logged only in debug builds, so
 * they never reach the caller.
 */
package com.zaltavik.account;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.EventTracker;
import com.zaltavik.analysis.utils.LogUtil;

import org.json.JSONObject;

import java.util.Map;

import app.cache.strings.KeyNames;

/**
 * Logins of the game's accounts: each records a "login" event of its kind and named arguments,
 * which goes to the server with the other events.
 */
public class ALYLogin {

    public static void facebookLogin(String accessToken, String uid, String loginType) {
        login("facebook", null, "accessToken", accessToken, "uid", uid, "loginType", loginType);
    }

    public static void huaWeiLogin(String accessToken, String userID, String serverAuthCode,
                                   String signature, String ts, String deviceID, String apkID,
                                   String nickName) {
        login("huawei", null, "accessToken", accessToken, "userID", userID,
                "serverAuthCode", serverAuthCode, "signature", signature, "ts", ts,
                "deviceID", deviceID, "apkID", apkID, "nickName", nickName);
    }

    public static void huaWeiLoginNonAuth(String openid, String loginType, String nickName,
                                          String platformUserID) {
        login("huaweiNonAuth", null, "openid", openid, "loginType", loginType,
                "nickName", nickName, "platformUserID", platformUserID);
    }

    public static void loginWithAASDK(String accountId, String provinceId, String cityId,
                                      String accessToken, Map<String, String> extra) {
        // extra, when given, is nested under "extra" after the named fields.
        login("aasdk", extra, "accountId", accountId, "provinceId", provinceId,
                "cityId", cityId, "accessToken", accessToken);
    }

    public static void guestLogin(String uuid) {
        login("guest", null, "uuid", uuid);
    }

    public static void commonLogin(String eventID, String eventName, String openID) {
        // Same as the four-argument form with no extra map.
        commonLogin(eventID, eventName, openID, null);
    }

    public static void commonLogin(String eventID, String eventName, String openID,
                                   Map<String, String> extra) {
        login("common", extra, "eventID", eventID, "eventName", eventName, "openID", openID);
    }

    public static void portalLogin(String eventName, String openID) {
        login("portal", null, "eventName", eventName, "openID", openID);
    }

    /**
     * The long user goes in as a JSON number, not a string, e.g. "user":12345.
     */
    public static void twitterLogin(String authToken, long user, String userID, String screenName) {
        login("twitter", null, "authToken", authToken, "user", user, "userID", userID,
                "screenName", screenName);
    }

    /** Tracks one login event: {"login": kind, name: value..., "extra": {...}}. */
    private static void login(String kind, Map<String, String> extra, Object... named) {
        try {
            JSONObject json = new JSONObject().put(KeyNames.KEY_LOGIN, kind);
            // named holds name and value pairs: index i is the key and i + 1 its value, and every
            // caller passes an even count.
            for (int i = 0; i < named.length; i += 2) {
                // org.json's put with a null value removes the key, so a null argument leaves its
                // field out instead of writing null.
                json.put((String) named[i], named[i + 1]);
            }
            if (extra != null) {
                json.put(KeyNames.KEY_EXTRA, new JSONObject(extra));
            }
            // The event is passed as a JSON string, e.g. guestLogin("abc") tracks
            // {"login":"guest","uuid":"abc"}.
            EventTracker.track(KeyNames.EVENT_LOGIN, json.toString());
        } catch (Exception e) {
            if (ALYSDKConstant.DEBUG) {
                LogUtil.log("login " + kind + ": " + e);
            }
        }
    }
}
