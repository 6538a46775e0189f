package com.zaltavik.unity;

import com.zaltavik.analysis.basicdata.abtest.UserAbTestDataListener;

class AbTestDataListenerImpl implements UserAbTestDataListener {
    @Override
    public void onFail(String s) {
        UPTraceProxy.callbackSender.sendCallback(UPTraceProxy.AB_TEST_FAIL, s, "");
    }

    @Override
    public void onSuccess(String s) {
        UPTraceProxy.callbackSender.sendCallback(UPTraceProxy.AB_TEST_SUCCESS, s, "");
    }
}
