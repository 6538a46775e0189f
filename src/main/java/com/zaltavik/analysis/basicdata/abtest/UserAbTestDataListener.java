package com.zaltavik.analysis.basicdata.abtest;

/**
 * The answer to an A/B test group query: onSuccess with the server's data, onFail with the reason.
 */
public interface UserAbTestDataListener {
    void onSuccess(String s);

    void onFail(String s);
}
