package com.zaltavik.ext;

/**
 * The app's own listener of log reports: onSuccess with the server's answer, onFail with the
 * reason.
 */
public interface ZFReporterOuterListener {
    void onSuccess(String result);

    void onFail(String reason);
}
