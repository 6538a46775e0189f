package com.zaltavik.unity;

import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerDataListener;

/**
 * 广告数据回调
 */
class UserAdLayerListener implements UserAdLayerDataListener {
    @Override
    public void onFail(String s) {
        UPTraceProxy.logTrace(" getUserAdLayer onFail ", s);
        UPTraceProxy.callbackSender.sendCallback(UPTraceProxy.USER_AD_LAYER_FAIL, s, "");
    }

    @Override
    public void onSuccess(String s) {
        UPTraceProxy.logTrace(" getUserAdLayer onSuccess ", s);
        UPTraceProxy.callbackSender.sendCallback(UPTraceProxy.USER_AD_LAYER_SUCCESS, s, "");
    }
}
