package com.zaltavik.analysis.basicdata.conversion;

/**
 * The answer to a conversion data query: onSuccess with the server's data, onFail with the reason.
 */
public interface AFConversionDataResultListener {
    void onSuccess(String s);

    void onFail(String s);
}
