package com.zaltavik.unity;

/**
 * Sends one callback message to the Unity receiver that initTrace named.
 */
interface UnitySenderApi {
    void sendCallback(String eventName, String paramJson, String unused);
}
