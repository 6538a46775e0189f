package com.zaltavik.analysis.basicdata.userdllayer;

/**
 * The answer to a deep-link data query: onSuccess with the server's data, onFail with the reason.
 */
public interface UserDlLayerDataListener {
    void onSuccess(String s);

    void onFail(String s);
}
