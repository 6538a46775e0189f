package com.zaltavik.zflog;

import com.zaltavik.ext.ZFReporterOuterListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.analytics.core.http.HttpCallback;
import app.analytics.core.http.HttpHelper;
import app.cache.strings.KeyNames;
import app.userid.AppInstance;

/**
 * The log reporter: posts each log, signed for the SDK's customer, to the log endpoint of the
 * SDK server or of the given server, and tells its listeners and the outer listener the outcome.
 */
public class ZFReporter {
    private static final ZFReporter instance = new ZFReporter();

    private final List<ZFReportListener> listeners = new CopyOnWriteArrayList<>();
    private volatile ZFReporterOuterListener outerListener;

    public static ZFReporter getInstance() {
        return instance;
    }

    /**
     * Reports one log. serverIp is the base address of another log server (as the SDK server's,
     * e.g. http://host:port), or null for the SDK server. False when there is no server to post
     * to (the SDK not initialized).
     */
    public boolean report(String token, String serverIp, String category, String data,
                          HashMap<String, String> eventMap) {
        AppInstance app = AppInstance.getInstance();
        String server = serverIp == null ? app.getServerUrl() : serverIp;
        String body;
        try {
            if (server == null || app.getCustomerId() == null) {
                throw new IllegalStateException("SDK not initialized");
            }
            JSONObject json = new JSONObject()
                    .put(KeyNames.KEY_TOKEN, token)
                    .put(KeyNames.KEY_CATEGORY, category)
                    .put(KeyNames.KEY_DATA, data)
                    .put(KeyNames.KEY_USER_ID, app.getIdInfo().userId);
            if (eventMap != null) {
                json.put(KeyNames.KEY_EXTRA, new JSONObject(eventMap));
            }
            body = json.toString();
        } catch (Exception e) {
            tell(false, String.valueOf(e));
            return false;
        }
        HttpHelper.post(server + KeyNames.PATH_LOG, app.getCustomerId(), app.getSecretKey(), body,
                new HttpCallback() {
                    @Override
                    public void onRequestCompleted(String result, int httpCode) {
                        tell(true, result);
                    }

                    @Override
                    public void onRequestFailed(String msg, int errorCode) {
                        tell(false, msg);
                    }
                });
        return true;
    }

    /** Adds a listener that is told the outcome of every later report. */
    public void addListener(ZFReportListener listener) {
        listeners.add(listener);
    }

    public void setOuterListener(ZFReporterOuterListener outerListener) {
        this.outerListener = outerListener;
    }

    private void tell(boolean ok, String message) {
        for (ZFReportListener l : listeners) {
            if (ok) {
                l.onSuccess(message);
            } else {
                l.onFail(message);
            }
        }
        ZFReporterOuterListener outer = outerListener;
        if (outer != null) {
            if (ok) {
                outer.onSuccess(message);
            } else {
                outer.onFail(message);
            }
        }
    }
}
