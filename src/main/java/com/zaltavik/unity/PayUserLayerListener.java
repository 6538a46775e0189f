package com.zaltavik.unity;

import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;

class PayUserLayerListener implements PayUserLayerDataListener {
    @Override
    public void onFail(String s) {
        UPTraceProxy.logTrace(" getPayUserLayer onFail ", s);
        UPTraceProxy.callbackSender.sendCallback(UPTraceProxy.PAY_USER_LAYER_FAIL, s, "");
    }

    @Override
    public void onSuccess(String s) {
        UPTraceProxy.logTrace(" getPayUserLayer onSuccess ", s);
        UPTraceProxy.callbackSender.sendCallback(UPTraceProxy.PAY_USER_LAYER_SUCCESS, s, "");
    }
}
