package com.zaltavik.unity;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.zaltavik.account.ALYLogin;
import com.zaltavik.duration.DurationReport;
import com.zaltavik.sdk.ALYAnalysis;
import com.zaltavik.sdk.ext.TaSdkHelper;
import com.zaltavik.zflog.ZFLogReport;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cache.strings.KeyNames;

/**
 * Unity封装的桥梁类
 */
public class UPTraceProxy extends UnityProxyBase {

    /**
     * These strings are sent verbatim as the event value of each callback message, so renaming one
     * changes what the Unity receiver gets.
     */
    public static final String CONVERSION_DATA_FAIL = "AF_OnConversionDataFail";
    public static final String PAY_USER_LAYER_SUCCESS = "OnPayUserLayerSuccess";
    public static final String PAY_USER_LAYER_FAIL = "OnPayUserLayerFail";
    public static final String USER_AD_LAYER_SUCCESS = "OnUserAdLayerSuccess";
    public static final String CONVERSION_DATA_SUCCESS = "AF_OnConversionDataSuccess";
    public static final String AB_TEST_FAIL = "OnABTestDataFail";
    public static final String TASDK_INIT_SUCCESS = "OnTasdkInitSuccess";
    public static final String TASDK_INIT_FAIL = "OnTasdkInitFail";
    public static final String AB_TEST_SUCCESS = "OnABTestDataSuccess";
    public static final String USER_DL_DATA_FAIL = "OnUserDLDataFail";
    public static final String USER_AD_LAYER_FAIL = "OnUserAdLayerFail";
    public static final String USER_DL_DATA_SUCCESS = "OnUserDLDataSuccess";

    // 向Unity派发回调消息
    static UnitySenderApi callbackSender = new UnitySender();


    // ================================================================================
    //
    //  -------------------------------------------------------
    //  public interface for unity call
    //  -------------------------------------------------------
    //
    // ================================================================================

    /**
     * 初始化SDK
     *
     * @param unityObjectName UP插件中继消息接收对象在unity中的名字
     * @param unityMethodName UP插件中继消息接收方法在unity中的名字
     * @param customerId      开发者id
     * @param secretKey       密钥
     * @param channelId       渠道id
     */
    public static void initTrace(final String unityObjectName, final String unityMethodName, final String customerId, final String secretKey, final int channelId) {
        // Both names must be stored before init starts, because the init listener's callback reads
        // them from these static fields when it sends.
        setUnityObjectName(unityObjectName);
        setUnityMethodName(unityMethodName);
        // This also tries to locate the host object and send method; if they are not found, every
        // later callback is dropped without notice.
        ensureActivity();
        if (getActivity() != null) {
            // Init is skipped entirely when no activity can be found, and in that case Unity
            // receives no init callback.
            ALYAnalysis.initWithZone(getActivity(), customerId, secretKey, channelId, new TaSdkInitListener());
            logInfo("---- unity iniAndroidSDK(", customerId + "," + secretKey + "," + channelId + ") Susscess-----");
        } else {
            logInfo("---- unity iniAndroidSDK(", customerId + "," + secretKey + "," + channelId + ") Fail-----");
        }
        getActivity();
    }


    public static void facebookLogin(String sqaAccessToken, String uid, String loginType) {
        ALYLogin.facebookLogin(sqaAccessToken, uid, loginType);
    }


    public static void huaWeiLogin(final String accessToken, final String userID, final String servlerAuthCode, final String signature, final String ts, final String deviceID, final String apkID, final String nickName) {
        ALYLogin.huaWeiLogin(accessToken, userID, servlerAuthCode, signature, ts, deviceID, apkID, nickName);
    }

    /**
     * 华为游戏非联运登录接口
     */
    public static void huaWeiLoginNonAuth(String openid, String loginType, String nickName, String platformUserID) {
        ALYLogin.huaWeiLoginNonAuth(openid, loginType, nickName, platformUserID);
    }


    // 获取客户id
    public static String getCustomerId() {
        return ALYAnalysis.getCustomerId();
    }

    public static void getConversionData(String jsonString) {
        ensureActivity();
        // Without an activity the request is dropped, and Unity is never called back.
        if (getActivity() == null) {
            return;
        }

        // The map is not used; the string is forwarded unchanged, even when empty or malformed.
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                jsonToMap(jsonString);
            } catch (Exception e) {
                //ignore
            }
        }

        ALYAnalysis.getConversionData(jsonString, new ConversionDataListener());
    }



    public static void getUserAdLayer() {
        ensureActivity();
        if (getActivity() == null) {
            return;
        }

        ALYAnalysis.getUserAdLayerData(new UserAdLayerListener());
    }

    public static void getDLData(String jsonString) {
        ensureActivity();
        if (getActivity() == null) {
            return;
        }

        // As in getConversionData, the parsed map is discarded and the raw string is passed on.
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                jsonToMap(jsonString);
            } catch (Exception e) {
                //ignore
            }
        }

        ALYAnalysis.getDLData(jsonString, new DlDataListener());
    }

    public static void getPayUserLayer() {
        ensureActivity();
        if (getActivity() == null) {
            return;
        }

        ALYAnalysis.getPayUserLayerData(new PayUserLayerListener());
    }

    //============控制主动获取====================================================================

    // 帮助中心
    public static void showHelper(String keyId, String secretKey) {
        ensureActivity();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Both values must be non-empty, otherwise nothing is shown.
        if (TextUtils.isEmpty(keyId)) {
            logError(TAG, " productId incorrect");
            return;
        }
        if (TextUtils.isEmpty(secretKey)) {
            logError(TAG, " channelId incorrect");
            return;
        }
        // The helper may be absent at runtime, so it is checked by name before it is referenced.
        // This avoids a NoClassDefFoundError.
        if (!hasClass("com.zaltavik.sdk.ext.TaSdkHelper")) {
            logError(TAG, "no tasdkhelper");
            return;
        }
        TaSdkHelper.showHepler(activity, keyId, secretKey);
    }


    public static String getUserId() {
        // Returns an empty string, never null, when no activity can be found.
        if (getActivity() == null) {
            ensureActivity();
            if (getActivity() == null) {
                Log.i(TAG, "Fail to Call getUserId(), because of the activity object is not got.");
                return "";
            }
        }
        return ALYAnalysis.getUserId();
    }



    public static String getOpenId() {
        Activity activity = getActivity();
        // Returns an empty string, never null, when no activity can be found.
        if (activity == null) {
            ensureActivity();
            activity = getActivity();
            if (activity == null) {
                Log.i(TAG, "Fail to Call getOpenId(), because of the activity object is not got.");
                return "";
            }
        }
        return ALYAnalysis.getOpenId(activity.getApplicationContext());
    }

    public static void onAppResume() {
        DurationReport.onAppResume();
    }

    public static void onAppPause() {
        DurationReport.onAppPause();
    }

    public static void enalbeDebugMode(boolean enable) {
        ALYAnalysis.enalbeDebugMode(enable);
    }

    public static void disableAccessPrivacyInformation() {
        ALYAnalysis.disableAccessPrivacyInformation();
    }

    public static void countKey(String keyId) {
        ALYAnalysis.count(keyId);
    }

    public static void logKey(String keyId) {
        ALYAnalysis.log(keyId);
    }

    public static void logString(String keyId, String str) {
        ALYAnalysis.log(keyId, str);
    }

    public static void logMap(String keyId, String jsonString) {
        // Nothing is logged when the string is empty, unparsable, or lacks a non-empty "array". An
        // array whose entries all lack k or v still logs an empty map.
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                HashMap<String, String> map = convertJsonToMap(jsonString);
                if (map != null) {
                    ALYAnalysis.log(keyId, map);
                }
            } catch (Exception e) {
                //ignore
            }
        }
    }



    /**
     * 获取用户AB测试数据
     */
    public static void getABTestData() {
        ensureActivity();
        if (getActivity() == null) {
            return;
        }

        ALYAnalysis.getUserABTestData(new AbTestDataListener());
    }

    public static void getABTestData(String JsonValue) {
        ensureActivity();
        if (getActivity() == null) {
            return;
        }

        // Both overloads answer through the same listener, so the receiver cannot tell the two
        // apart.
        ALYAnalysis.getUserABTestData(JsonValue, new AbTestDataListener());
    }


    // ================================================================================
    //
    //  -------------------------------------------------------
    //  private interface for unity call
    //  -------------------------------------------------------
    //
    // ================================================================================
    private static void setHostObject(Object object) {
        hostObject = object;
    }

    private static void setUnityMethodName(String name) {
        unityMethodName = name;
    }

    private static void setSendMessageMethod(Method method) {
        sendMessageMethod = method;
    }

    static String unityObjectName;

    private static String getUnityObjectName() {
        return unityObjectName;
    }

    private static void setUnityObjectName(String name) {
        unityObjectName = name;
    }

    static Object hostObject = null;

    private static Object getHostObject() {
        return hostObject;
    }

    static Method sendMessageMethod = null;
    static String unityMethodName;

    private static Method getSendMessageMethod() {
        return sendMessageMethod;
    }

    private static void findUnityHost() {
        try {
            //----
            // bridge mode
            //----
            Class<?> cls = Class.forName(KeyNames.BRIDGE_CLASS_NAME);
            if (cls != null) {
                Field field = cls.getDeclaredField(KeyNames.BRIDGE_ACTIVITY_FIELD);
                field.setAccessible(true);
                Object bridgeObject = field.get(null);

                if (bridgeObject != null && bridgeObject instanceof Activity) {
                    setActivity((Activity) bridgeObject);
                } else {
                    Field[] fields = cls.getDeclaredFields();
                    if (fields != null) {
                        // f.get(null) only works for a static field. The first field of the
                        // activity type wins.
                        for (Field f : fields) {
                            if (f.getType().getName().equals(KeyNames.ACTIVITY_CLASS_NAME)) {
                                f.setAccessible(true);
                                Activity activity = (Activity) f.get(null);
                                setActivity(activity);
                                break;
                            }
                        }
                    }
                }

                Activity activity = getActivity();
                if (activity != null) {
                    Object host = null;
                    Class<?> activityClass = activity.getClass();
                    // getDeclaredFields sees only one class's own fields, so the walk continues up
                    // through the superclasses until a host is found. Each class has its own try,
                    // so one failure does not end the walk.
                    while (activityClass != null && host == null) {
                        try {
                            // find field
                            Field[] fields = activityClass.getDeclaredFields();
                            if (fields != null) {
                                for (Field f : fields) {
                                    String typeName = f.getType().getName();
                                    if (KeyNames.BRIDGE_CLASS_NAME.equals(typeName)) {
                                        f.setAccessible(true);
                                        host = f.get(activity);
                                        break;
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        activityClass = activityClass.getSuperclass();
                    }

                    if (host != null) {
                        // find method
                        Method[] methods = host.getClass().getDeclaredMethods();
                        if (methods != null) {
                            for (Method m : methods) {
                                // The method is matched by name only, not by parameter types. It
                                // is later invoked with three String arguments, so an overload
                                // with a different signature fails at send time.
                                if (m.getName().equals(KeyNames.SEND_MESSAGE_METHOD)) {
                                    m.setAccessible(true);
                                    // The method and host are stored together. Senders check only
                                    // the method for null before invoking it on the host.
                                    setSendMessageMethod(m);
                                    setHostObject(host);
                                    break;
                                }
                            }
                        }
                    }

                }

            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * findUnityHost runs only while no activity is cached. Once the fallback has set one, the host
     * and method are not looked up again until the weak reference is cleared.
     */
    private static void ensureActivity() {
        if (getActivity() == null) {
            findUnityHost();
        }
        if (getActivity() == null) {
            setActivity(getCurrentActivity());// 有可能获取失败
        }
    }

    private void sendToUnity(String eventName, String paramJson, String extra) {
        Method sendMethod = getSendMessageMethod();
        if (sendMethod != null) {
            try {
                JSONObject json = new JSONObject();
                json.put(KeyNames.KEY_EVENT, eventName);
                json.put(KeyNames.KEY_PARAM, paramJson);
                json.put(KeyNames.KEY_EXTRA, extra);
                String retMsg = json.toString();
                sendMethod.invoke(getHostObject(), getUnityObjectName(), unityMethodName, retMsg);

                logTrace(retMsg, KeyNames.TRACE_KEY);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static void loginWithAASDK(String account_id, String province_id, String city_id, String accessToken, String jsonString) {
        // extra is null for an empty or unparsable string and is passed on as null. The same holds
        // for commonLogin with JSON and both log report variants.
        Map<String, String> extra = convertJsonToMap(jsonString);
        ALYLogin.loginWithAASDK(account_id, province_id, city_id, accessToken, extra);
    }

    /**
     * 游览登录,UUID作为id
     * @param UUID
     */
    public static void guestLogin(String UUID){
        ALYLogin.guestLogin(UUID);
    }

    public static void commonLogin(String eventID, String eventName, String openID) {
            ALYLogin.commonLogin(eventID, eventName, openID);
    }

    public static void commonLogin(String eventID, String eventName, String openID, String jsonString) {
        Map<String, String> extra = convertJsonToMap(jsonString);
        ALYLogin. commonLogin(eventID, eventName, openID, extra);
    }

    public static void portalLogin(String eventName, String openID) {
        ALYLogin.portalLogin(eventName, openID);
    }

    /**
     * 设置AF id
     */
    public static void setAFId(String AFId) {
        ALYAnalysis.setAFId(AFId);
    }

    /**
     * 设置 firebase Id
     */
    public static void setFirebaseId(String firebaseId) {
        ALYAnalysis.setFirebaseId(firebaseId);

    }

    /**
     * 设置客户id
     */
    public static void setCustomerId(String customerId) {
        ALYAnalysis.setCustomerId(customerId);
    }

    /**
     * 推特登录
     */
    public static void twitterLogin(String authToken, String authTokenSecret, String userID, String screenName) {
        // user stays 0 when authTokenSecret is empty or not a valid long. Only the parsed number
        // is passed on.
        long user = 0;
        if (!TextUtils.isEmpty(authTokenSecret)) {
            try {
                user = Long.parseLong(authTokenSecret);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        ALYLogin.twitterLogin(authToken, user, userID, screenName);
    }

    /**
     * 初始化时长上报
     */
    public static void initReport(String zoneUrl, String appId, String secretKey, String versionCode) {
        DurationReport.initReport(zoneUrl, appId, secretKey, versionCode);
    }

    /**
     * 日志上报
     */
    public static void logReportWithExtraJson(String logTrace, String levelName, String openID, String jsonString) {
        HashMap<String, String> extra = convertJsonToMap(jsonString);
        ZFLogReport.logReportWithExtraMap(logTrace, levelName, openID, extra);
    }

    public static void logReport(String logTrace, String levelName, String openID) {
        ZFLogReport.logReport(logTrace, levelName, openID);
    }

    public static void logReportWithServerAndExtraJson(String logTrace, String levelName, String openID, String serverURL, String jsonString) {
        HashMap<String, String> extra = convertJsonToMap(jsonString);
        ZFLogReport.logReportWithServerAndExtraMap(logTrace, levelName, openID, serverURL, extra);
    }

    public static void logReportWithServer(String logTrace, String openID, String levelName, String serverURL) {
        ZFLogReport.logReportWithServer(logTrace, levelName, openID, serverURL);
    }




    // ================================================================================
    //
    //  -------------------------------------------------------
    //  private methods and helper
    //  -------------------------------------------------------
    //
    // ================================================================================

    static void logTrace(String strMsg, String key) {

    }

    /**
     * The input must look like {"array":[{"k":"a","v":"1"},{"k":"b","v":""}]}, which yields {a=1}.
     * Entries with an empty k or v are skipped, and a later duplicate key overwrites an earlier
     * one. The result is null for empty input, a parse error, a missing or empty array, or any
     * array element that is not an object. It is an empty map when every entry is skipped.
     */
    public static HashMap<String, Object> jsonToMap(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr))
            return null;

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONArray jsonArray = jsonObject.optJSONArray("array");
            if (jsonArray != null && jsonArray.length() > 0) {
                HashMap<String, Object> returnSet = new HashMap<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject keyVal = jsonArray.getJSONObject(i);
                    String key = keyVal.optString("k");
                    String val = keyVal.optString("v");
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(val))
                        returnSet.put(key, val);
                }

                return returnSet;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same input rules and null cases as jsonToMap, but the values are typed as String.
     */
    public static HashMap<String, String> convertJsonToMap(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr))
            return null;

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONArray jsonArray = jsonObject.optJSONArray("array");
            if (jsonArray != null && jsonArray.length() > 0) {
                HashMap<String, String> returnSet = new HashMap<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject keyVal = jsonArray.getJSONObject(i);
                    String key = keyVal.optString("k");
                    String val = keyVal.optString("v");
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(val))
                        returnSet.put(key, val);
                }

                return returnSet;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Throwable is caught so that linkage errors also count as absent. Class.forName initializes
     * the class when it is found.
     */
    public static boolean hasClass(String className) {
        boolean ret = false;
        try {
            Class.forName(className);
            ret = true;
        } catch (Throwable e) {
        }
        return ret;
    }
}
