/*
 * What the event store offers: flush scheduling, resuming held-back events and taking its session
 * manager.
 */
package app.sdk.core.event;

public interface EventSink {
    void scheduleFlush();

    void resumePending();

    void setSessionManager(SessionManager manager);
}
