package app.sdk.core.db.model;

import android.database.sqlite.SQLiteDatabase;

import app.db.model.DbCallback;
import app.db.model.DbOrder;
import app.db.queue.ResultCursor;

/**
 * A DbCallback under the SDK's own names: the worker's onExec reaches onExecute with the order
 * (whose obj holds the keys given to SessionManager.query) and the open database.
 */
public interface OrderCallback extends DbCallback {
    void onExecute(DbOrder order, SQLiteDatabase database);

    void onStart(DbOrder order, ResultCursor result);

    void onComplete(DbOrder order, boolean shouldRollback);

    @Override
    default void onExec(DbOrder order, SQLiteDatabase database) {
        onExecute(order, database);
    }

    @Override
    default void onQuery(DbOrder order, ResultCursor cursor) {
        onStart(order, cursor);
    }

    @Override
    default void onResult(DbOrder order, boolean ok) {
        onComplete(order, !ok);
    }
}
