/*
 * The database queue's contract; AppInstance calls init before its first enqueue of orders.
 */
package app.db.queue;

import android.content.Context;

import app.db.helper.DbObserver;
import app.db.model.DbOrder;

public interface DbQueue {
    void init(Context context, String schema, int version);

    void addObserver(String table, DbObserver observer);

    void enqueue(DbOrder order);
}
