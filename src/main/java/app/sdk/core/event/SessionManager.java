package app.sdk.core.event;

import app.sdk.core.db.model.OrderCallback;

public interface SessionManager {
    boolean hasUser();

    /** Runs the callback on the database queue, with the keys as the order's obj. */
    void query(OrderCallback callback, String keys);

    boolean isConnected();
}
