package com.zaltavik.zflog;

import android.content.Context;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.ext.ZFReporterOuterListener;

import java.util.HashMap;

public class ZFLogReport {

    private static ZFReporterOuterListener outerListener = null;

    public static ZFReporterOuterListener getOuterListener(){
        return outerListener;
    }

    /**
     * 上报数据（taskID 已不再使用）
     *
     * @param token
     *            上报使用的token
     * @param taskID
     *            GameID，已忽略
     * @param category
     *            数据类型
     * @param data
     *            上报的数据
     * @return 上报调用的结果
     */
    @Deprecated
    public static boolean logReport(Context context,String token, String taskID,
                                    String category, String data) {
        if(ALYSDKConstant.DEBUG){
            LogUtil.log("Method deprecated, gameId is not necessary any more, use logReportRequest method without gameId");
        }
        return ZFReporter.getInstance().report(token, null, category, data, null);
    }

    /**
     * 上报数据，总是返回true
     *
     * @param context
     *            context of application
     * @param token
     *            上报使用的token
     * @param category
     *            数据类型
     * @param data
     *            上报的数据
     * @param serverIp
     *            上报的服务器
     * @return true
     */
    @Deprecated
    public static boolean logReportWithServer(Context context,String token, String category,
                                              String data, String serverIp) {
        ZFReporter.getInstance().report(token, serverIp, category, data, null);
        return true;
    }

    /**
     * 上报数据
     *
     * @param token
     *            上报使用的token
     * @param category
     *            数据类型
     * @param data
     *            上报的数据
     * @param serverIp
     *            上报的服务器
     * @return 上报调用的结果
     */
    public static boolean logReportWithServer(String token, String category,
                                              String data, String serverIp) {
        return ZFReporter.getInstance().report(token, serverIp, category, data, null);
    }

    /**
     * 上报数据，如同时需要扩展参数，请使用此方法
     *
     * @param token
     *            上报使用的token
     * @param category
     *            数据类型
     * @param data
     *            上报的数据
     * @param eventMap
     *            扩展参数的键值对
     * @return 上报调用的结果
     */
    public static boolean logReportWithExtraMap(String token, String category, String data, HashMap<String, String> eventMap) {
        return ZFReporter.getInstance().report(token, null, category, data, eventMap);
    }

    /**
     * 上报数据，如同时需要扩展参数，请使用此方法
     *
     * @param token
     *            上报使用的token
     * @param category
     *            数据类型
     * @param data
     *            上报的数据
     * @param serverIp
     *            上报的服务器
     * @param eventMap
     *            扩展参数的键值对
     * @return 上报调用的结果
     */
    public static boolean logReportWithServerAndExtraMap(String token, String category, String data, String serverIp, HashMap<String, String> eventMap) {
        return ZFReporter.getInstance().report(token, serverIp, category, data, eventMap);
    }

    /**
     * 上报数据，已设置的外部监听器会先传给上报实例
     *
     * @param token
     *            上报使用的token
     * @param category
     *            数据类型
     * @param data
     *            上报的数据
     * @return 上报调用的结果
     */
    public static boolean logReport(String token, String category, String data) {
        if (null != outerListener){
            ZFReporter.getInstance().setOuterListener(outerListener);
        }
        return ZFReporter.getInstance().report(token, null, category, data, null);
    }

    @Deprecated
    public static boolean logReport(Context ctx, String token, String category, String data) {
        return ZFReporter.getInstance().report(token, null, category, data, null);
    }

    protected static void addListener(ZFReportListener listener) {
        ZFReporter.getInstance().addListener(listener);
    }

    public static void setOuterListener(ZFReporterOuterListener outerListener) {
        ZFLogReport.outerListener = outerListener;
    }
}
