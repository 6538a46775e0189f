package com.zaltavik.analysis.basicdata.payuserlayer;

/**
 * The answer to a pay layer query: onSuccess with the server's data, onFail with the reason.
 */
public interface PayUserLayerDataListener {
    void onSuccess(String s);

    void onFail(String s);
}
