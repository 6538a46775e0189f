package com.zaltavik.unity;

import com.zaltavik.analysis.basicdata.abtest.UserAbTestDataListener;

/**
 * AB测试数据回调
 */
class AbTestDataListener implements UserAbTestDataListener {
    @Override
    public void onFail(String s) {
        UPTraceProxy.callbackSender.sendCallback(UPTraceProxy.AB_TEST_FAIL, s, "");
    }

    @Override
    public void onSuccess(String s) {
        UPTraceProxy.callbackSender.sendCallback(UPTraceProxy.AB_TEST_SUCCESS, s, "");
    }
}
