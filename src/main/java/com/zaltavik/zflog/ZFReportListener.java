package com.zaltavik.zflog;

/**
 * Told how each log report ended: onSuccess with the server's answer, onFail with the reason.
 */
public interface ZFReportListener {
    void onSuccess(String result);

    void onFail(String reason);
}
