package app.analytics.core.http;

public interface HttpCallback {
    /** The server answered with a 2xx status; result is the body. */
    void onRequestCompleted(String result, int httpCode);

    /** The server refused (msg is its reason, errorCode the status) or could not be reached (-1). */
    void onRequestFailed(String msg, int errorCode);
}
