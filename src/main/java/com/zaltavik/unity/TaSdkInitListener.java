package com.zaltavik.unity;

import com.zaltavik.sdk.ALYAnalysis;

/**
 * TASDK初始化
 */
class TaSdkInitListener implements ALYAnalysis.TasdkinitializdListener {
    @Override
    public void onFail(String strValue) {
        UPTraceProxy.logTrace(" Tasdk init  fail ", strValue);
        UPTraceProxy.callbackSender.sendCallback(UPTraceProxy.TASDK_INIT_FAIL, strValue, "");
    }

    @Override
    public void onSuccess(String strValue) {
        UPTraceProxy.logTrace(" Tasdk init  onSuccess ", strValue);
        UPTraceProxy.callbackSender.sendCallback(UPTraceProxy.TASDK_INIT_SUCCESS, strValue, "");
    }

}
