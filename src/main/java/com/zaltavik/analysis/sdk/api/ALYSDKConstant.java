package com.zaltavik.analysis.sdk.api;

public class ALYSDKConstant {
    /** Debug logging through LogUtil; enalbeDebugMode sets it. */
    public static boolean DEBUG = false;
}
