package com.zaltavik.sdk;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.zaltavik.analysis.basicdata.abtest.UserAbTestDataListener;
import com.zaltavik.analysis.basicdata.conversion.AFConversionDataResultListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerDataListener;
import com.zaltavik.analysis.basicdata.userdllayer.UserDlLayerDataListener;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.EventTracker;
import com.zaltavik.analysis.utils.prefs.PrefsStore;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import app.analytics.core.http.HttpCallback;
import app.analytics.core.http.HttpHelper;
import app.cache.strings.KeyNames;
import app.userid.AppInstance;

/**
 * The analytics SDK's entry: init with the customer, the user id, events, the user's data held by
 * the server, and the SDK's switches.
 */
public class ALYAnalysis {

    /** Set by disableAccessPrivacyInformation: the open id is then a UUID kept in PrefsStore. */
    private static volatile boolean privacyDisabled;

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

    public static String getCustomerId() {
        return AppInstance.getInstance().getCustomerId();
    }

    /** The customer that the SDK's later requests are made for. */
    public static void setCustomerId(String customerId) {
        AppInstance.getInstance().setCustomerId(customerId);
    }

    /** Reports the AppsFlyer id as an event. */
    public static void setAFId(String afId) {
        EventTracker.track(KeyNames.EVENT_AF_ID, afId);
    }

    /** Reports the Firebase id as an event. */
    public static void setFirebaseId(String firebaseId) {
        EventTracker.track(KeyNames.EVENT_FIREBASE_ID, firebaseId);
    }

    /** ANDROID_ID, or, once disableAccessPrivacyInformation was called, a UUID made once and kept. */
    public static String getOpenId(Context context) {
        if (!privacyDisabled) {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (!PrefsStore.isInitialized()) {
            PrefsStore.init(context);
        }
        String openId = PrefsStore.getString(KeyNames.PREF_OPEN_ID);
        if (TextUtils.isEmpty(openId)) {
            openId = UUID.randomUUID().toString();
            PrefsStore.putString(KeyNames.PREF_OPEN_ID, openId);
        }
        return openId;
    }

    public static void enalbeDebugMode(boolean enable) {
        ALYSDKConstant.DEBUG = enable;
    }

    public static void disableAccessPrivacyInformation() {
        privacyDisabled = true;
    }

    /** The first conversion data posted for the user (jsonString, when none was posted yet). */
    public static void getConversionData(String jsonString, AFConversionDataResultListener listener) {
        query(KeyNames.PATH_CONVERSION, jsonString, listener::onSuccess, listener::onFail);
    }

    /** The first deep-link data posted for the user (jsonString, when none was posted yet). */
    public static void getDLData(String jsonString, UserDlLayerDataListener listener) {
        query(KeyNames.PATH_DL, jsonString, listener::onSuccess, listener::onFail);
    }

    public static void getUserAdLayerData(UserAdLayerDataListener listener) {
        query(KeyNames.PATH_AD_LAYER, null, listener::onSuccess, listener::onFail);
    }

    public static void getPayUserLayerData(PayUserLayerDataListener listener) {
        query(KeyNames.PATH_PAY_LAYER, null, listener::onSuccess, listener::onFail);
    }

    public static void getUserABTestData(UserAbTestDataListener listener) {
        query(KeyNames.PATH_AB_TEST, null, listener::onSuccess, listener::onFail);
    }

    /** The user's A/B group for the given value. */
    public static void getUserABTestData(String value, UserAbTestDataListener listener) {
        query(KeyNames.PATH_AB_TEST, value, listener::onSuccess, listener::onFail);
    }

    /**
     * Asks the server for the user's data at path; success gets the answer's data, fail the reason.
     * Fails at once while no user id is known.
     */
    private static void query(String path, String data, final Consumer<String> success,
                              final Consumer<String> fail) {
        AppInstance app = AppInstance.getInstance();
        String userId = app.getIdInfo().userId;
        if (TextUtils.isEmpty(userId)) {
            fail.accept("no user id");
            return;
        }
        String body;
        try {
            body = new JSONObject().put(KeyNames.KEY_USER_ID, userId)
                    .put(KeyNames.KEY_DATA, data).toString();
        } catch (Exception e) {
            fail.accept(String.valueOf(e));
            return;
        }
        HttpHelper.post(app.getServerUrl() + path, app.getCustomerId(), app.getSecretKey(), body,
                new HttpCallback() {
                    @Override
                    public void onRequestCompleted(String result, int httpCode) {
                        String answer;
                        try {
                            answer = new JSONObject(result).getString(KeyNames.KEY_DATA);
                        } catch (Exception e) {
                            fail.accept("json has error : " + e.getMessage());
                            return;
                        }
                        success.accept(answer);
                    }

                    @Override
                    public void onRequestFailed(String msg, int errorCode) {
                        fail.accept(msg);
                    }
                });
    }
}
