package com.zaltavik.unity;

import com.zaltavik.analysis.basicdata.conversion.AFConversionDataResultListener;

/**
 * 转换数据监听器
 */
class ConversionDataListener implements AFConversionDataResultListener {
    @Override
    public void onFail(String s) {
        UPTraceProxy.callbackSender.sendCallback(UPTraceProxy.CONVERSION_DATA_FAIL, s, "");
    }

    @Override
    public void onSuccess(String s) {
        UPTraceProxy.callbackSender.sendCallback(UPTraceProxy.CONVERSION_DATA_SUCCESS, s, "");
    }
}
