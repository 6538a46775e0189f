package app.db.model;

import android.database.sqlite.SQLiteDatabase;

import app.db.queue.ResultCursor;

/**
 * Told by the database worker what came of an order: a query's cursor, the database for a void
 * call, or whether an SQL statement ran.
 */
public interface DbCallback {
    void onQuery(DbOrder order, ResultCursor cursor);

    void onExec(DbOrder order, SQLiteDatabase database);

    void onResult(DbOrder order, boolean ok);
}
