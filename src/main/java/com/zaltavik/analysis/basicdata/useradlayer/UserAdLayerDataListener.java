package com.zaltavik.analysis.basicdata.useradlayer;

/**
 * The answer to an ad layer query: onSuccess with the server's data, onFail with the reason.
 */
public interface UserAdLayerDataListener {
    void onSuccess(String s);

    void onFail(String s);
}
