package com.zaltavik.unity;

import com.zaltavik.analysis.basicdata.userdllayer.UserDlLayerDataListener;

class DlDataListener implements UserDlLayerDataListener {
    @Override
    public void onFail(String s) {
        UPTraceProxy.callbackSender.sendCallback(UPTraceProxy.USER_DL_DATA_FAIL, s, "");
    }

    @Override
    public void onSuccess(String s) {
        UPTraceProxy.callbackSender.sendCallback(UPTraceProxy.USER_DL_DATA_SUCCESS, s, "");
    }
}
