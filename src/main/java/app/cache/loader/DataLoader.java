/*
 * Keeps a FIFO of RowBatch objects and posts at most one at a time. enqueue adds a batch and calls
 * sendNext, which takes the head only when nothing is in flight; finish clears the flag, hands the
 * batch to the listener and starts the next. The batches list is the lock for both the queue and
 * the loading flag. A listener must be set before the first enqueue, since sendNext calls it.
 */
package app.cache.loader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.analytics.core.http.HttpCallback;
import app.analytics.core.http.HttpHelper;
import app.cache.strings.KeyNames;
import app.userid.AppInstance;

/**
 * Queues batches of event rows and posts them to the server one at a time, telling the listener
 * how each ended.
 */
public class DataLoader {
    private final List<RowBatch> batches = new ArrayList<>();
    private LoadListener listener;
    /**
     * True from taking a batch until finish; volatile so isLoading reads it correctly from the
     * HTTP thread.
     */
    private volatile boolean loading;

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }

    public void enqueue(List<Map<String, Object>> rows) {
        synchronized (batches) {
            batches.add(new RowBatch(rows));
        }
        sendNext();
    }

    public boolean isLoading() {
        return loading;
    }

    /** Batches waiting to be sent. */
    public int size() {
        synchronized (batches) {
            return batches.size();
        }
    }

    /** Batches waiting or in flight. */
    public int pendingCount() {
        synchronized (batches) {
            return batches.size() + (loading ? 1 : 0);
        }
    }

    private void sendNext() {
        final RowBatch batch;
        synchronized (batches) {
            // Returning while loading keeps one request in flight; the new batch waits for finish
            // to pick it up.
            if (loading || batches.isEmpty()) {
                return;
            }
            batch = batches.remove(0);
            loading = true;
        }
        // Offline, the batch is reported unsent without a request and finish moves straight on, so
        // the whole queue drains as failures.
        if (!listener.isConnected()) {
            finish(batch, false);
            return;
        }
        AppInstance app = AppInstance.getInstance();
        String body;
        try {
            JSONArray events = new JSONArray();
            for (Map<String, Object> row : batch.rows) {
                events.put(new JSONObject(row));
            }
            body = new JSONObject()
                    .put(KeyNames.KEY_USER_ID, app.getIdInfo().userId)
                    .put(KeyNames.KEY_EVENTS, events)
                    .toString();
        } catch (Exception e) {
            finish(batch, false);
            return;
        }
        HttpHelper.post(app.getServerUrl() + KeyNames.PATH_EVENTS, app.getCustomerId(),
                app.getSecretKey(), body, new HttpCallback() {
                    @Override
                    public void onRequestCompleted(String result, int httpCode) {
                        // Any 2xx counts as sent; the reply body is not read.
                        finish(batch, true);
                    }

                    @Override
                    public void onRequestFailed(String msg, int errorCode) {
                        finish(batch, false);
                    }
                });
    }

    private void finish(RowBatch batch, boolean sent) {
        synchronized (batches) {
            loading = false;
        }
        // Runs outside the lock, on the HTTP thread or on the caller's thread when the batch
        // failed early.
        listener.dispatchBatch(batch, sent);
        sendNext();
    }
}
