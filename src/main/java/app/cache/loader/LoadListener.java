package app.cache.loader;

public interface LoadListener {
    boolean isConnected();

    /** remove: the batch reached the server, its rows may go. */
    void dispatchBatch(RowBatch batch, boolean remove);
}
