/*
 * Classifies the device's connection into small integer codes by asking ConnectivityManager, turns
 * those codes into short labels, and reports whether the active network is connected.
 * getNetworkSubType does the classifying. The Context overloads of getNetworkSubTypeName and
 * getNetworkType both route through it, so every code they handle is one of the six TYPE_
 * constants. A separate pair of static fields caches an availability answer for an analysis SDK
 * across calls.
 */
package com.peldetro.channel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.peldetro.common.base.string.BaseStrTable;

public class Util {
    public static final int NETWORK_HUAWEI_TDS_HSDPA = 18;
    public static final int NETWORK_TD_SCDMA = 17;
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_2G = 2;
    public static final int TYPE_3G = 3;
    public static final int TYPE_4G = 4;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_NONE = -1;

    /**
     * Once true it short-circuits analysisSdkExists; it starts false and is only set from the
     * result of analysisNewExists.
     */
    private static boolean analysisSdkFlag;
    /**
     * Tri-state: -1 means not yet checked, 1 present, 0 absent; the first call to
     * analysisNewExists replaces -1 with 1, and 0 is only assigned from the catch.
     */
    private static int analysisNewState = -1;

    public Util() {
    }


    public static boolean analysisSdkExists() {
        if (analysisSdkFlag) {
            return true;
        } else {
            analysisSdkFlag = analysisNewExists();
            return analysisSdkFlag;
        }
    }

    /**
     * Resolves analysisNewState on first use and reports true only when it holds 1; later calls
     * reuse the stored value rather than checking again.
     */
    public static boolean analysisNewExists() {
        boolean exists = false;
        try {
            if (analysisNewState == -1) {
                analysisNewState = 1;
            }
        } catch (Throwable t) {
            analysisNewState = 0;
        }

        if (analysisNewState == 1) {
            exists = true;
        }

        return exists;
    }

    public static boolean analysisCoreSdkExists() {
        return true;
    }

    public static String getNetworkSubTypeName(Context context) {
        return getNetworkSubTypeName(context, "NA");
    }

    /**
     * getNetworkSubType only returns TYPE_ constants, and each of them has its own label, so
     * defaultString is never reached through this overload.
     */
    public static String getNetworkSubTypeName(Context context, String defaultString) {
        return getNetworkSubTypeName(getNetworkSubType(context), defaultString);
    }

    public static String getNetworkSubTypeName(int networkSubType) {
        return getNetworkSubTypeName(networkSubType, "NA");
    }

    /**
     * Returns the same TYPE_ codes as getNetworkSubType, not ConnectivityManager network types.
     */
    public static int getNetworkType(Context context) {
        return getNetworkSubType(context);
    }

    /**
     * Worked example: 3 gives "3G", -1 gives "NONE", 0 gives "NA" whatever the default is, and a
     * code such as 7 falls through to defaultString.
     */
    public static String getNetworkSubTypeName(int networkSubType, String defaultString) {
        switch (networkSubType) {
            case TYPE_4G:
                return "4G";
            case TYPE_3G:
                return "3G";
            case TYPE_2G:
                return "2G";
            case TYPE_WIFI:
                return "WIFI";
            case TYPE_UNKNOWN:
                return "NA";
            case TYPE_NONE:
                return "NONE";
            default:
                break;
        }

        return defaultString;
    }

    /**
     * Wi-Fi is checked first, so a device with both Wi-Fi and mobile up reports TYPE_WIFI. Mobile
     * must also be available. An unrecognised mobile subtype gives TYPE_UNKNOWN, while having
     * neither connection gives TYPE_NONE. The service name comes from BaseStrTable.
     */
    public static int getNetworkSubType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(BaseStrTable.ANALYSIS_SDK_connectivity);
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnectedOrConnecting()) {
            return TYPE_WIFI;
        }

        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isAvailable() && mobileNetwork.isConnectedOrConnecting()) {
            switch (mobileNetwork.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return TYPE_4G;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                // The two local codes 17 and 18 are counted as 3G alongside the named
                // TelephonyManager subtypes.
                case NETWORK_TD_SCDMA:
                case NETWORK_HUAWEI_TDS_HSDPA:
                    return TYPE_3G;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return TYPE_2G;
                default:
                    return TYPE_UNKNOWN;
            }
        }
        return TYPE_NONE;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo netWorkInfo = getActiveNetworkInfo(context);
        return isNetworkAvailable(netWorkInfo);
    }

    /**
     * Connecting is not enough here: only a fully connected network counts, and null means false.
     */
    public static boolean isNetworkAvailable(NetworkInfo netWorkInfo) {
        return netWorkInfo != null && netWorkInfo.isConnected();
    }

    /**
     * Any Throwable from the service lookup or the query yields null, which isNetworkAvailable
     * treats as no network.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        NetworkInfo netWorkInfo;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            netWorkInfo = connectivityManager.getActiveNetworkInfo();
        } catch (Throwable e) {
            netWorkInfo = null;
        }
        return netWorkInfo;
    }
}
