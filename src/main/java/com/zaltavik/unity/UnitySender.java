package com.zaltavik.unity;

import java.lang.reflect.Method;

import org.json.JSONObject;

import app.cache.strings.KeyNames;

class UnitySender implements UnitySenderApi {
    @Override
    public void sendCallback(String eventName, String paramJson, String unused) {
        Method sendMethod = UPTraceProxy.sendMessageMethod;
        if (sendMethod != null) {
            try {
                JSONObject json = new JSONObject();
                json.put(KeyNames.KEY_EVENT, eventName);
                json.put(KeyNames.KEY_PARAM, paramJson);
                String retMsg = json.toString();
                sendMethod.invoke(UPTraceProxy.hostObject, UPTraceProxy.unityObjectName, UPTraceProxy.unityMethodName, retMsg);

                UPTraceProxy.logTrace(retMsg, KeyNames.TRACE_KEY);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
