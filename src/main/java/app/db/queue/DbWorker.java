/*
 * Drains a DbWriteQueue on its handler thread. It opens the writable database on first use, then
 * repeatedly takes work from the head of the shared list under the queue's lock and runs it
 * outside the lock. Consecutive insert orders at the head run as one transaction, after which each
 * distinct table involved notifies its registered observer. Any other order runs alone: a query
 * handed to its callback as a ResultCursor, a callback given the database, or a plain SQL
 * statement whose outcome is reported. The loop ends when it finds the list empty and clears
 * owner.running, so a later enqueue posts the worker again.
 */
package app.db.queue;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.db.helper.DbObserver;
import app.db.model.DbOrder;
import app.db.model.OrderType;

class DbWorker implements Runnable {

    /**
     * The worker reads and updates this queue's list, flags, database and observers directly.
     */
    final DbWriteQueue owner;

    DbWorker(DbWriteQueue queue) {
        owner = queue;
    }

    @Override
    public void run() {
        // Reset first, so if the open below fails and this run returns, the next enqueue posts the
        // worker again and retries the open.
        owner.scheduled = false;

        // 数据库 open
        if (!owner.opened) {
            try {
                owner.database = owner.helper.getWritableDatabase();
                owner.opened = owner.database != null && owner.database.isOpen();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Without an open database the orders stay in the list for a later run.
        if (!owner.opened) return;

        boolean running = true;
        List<DbOrder> toInsert = new ArrayList<>();
        // While true, enqueue only adds to the list and posts nothing; this loop picks the new
        // orders up.
        owner.running = true;

        while (running) {
            toInsert.clear();
            // 取出第一个 order
            int len = 0;
            DbOrder order = null;
            // enqueue holds the write lock while adding, so no order can be added while this lock
            // is held.
            owner.readLock.lock();
            {
                len = owner.queue.size();
                if (len > 0) {
                    order = owner.queue.get(0);
                    // leading insert orders are collected into one batch
                    while (order.type == OrderType.ALYDBOrderTypeInsertData) {
                        toInsert.add(order);
                        owner.queue.remove(order);
                        if (owner.queue.size() > 0) {
                            order = owner.queue.get(0);
                        } else {
                            order = null;
                            break;
                        }
                    }
                    // A non-insert head is removed only when no inserts were collected; otherwise
                    // it stays first, so a list of insert, insert, query runs both inserts as one
                    // batch and the query on the next pass.
                    if (order != null && toInsert.size() == 0) {
                        owner.queue.remove(order);
                    }
                } else {
                    running = false;
                    // Cleared under the lock that enqueue reads it under, so an order added from
                    // here on makes enqueue post the worker again.
                    owner.running = false;
                }
            }
            owner.readLock.unlock();

            if (running) {
                try {
                    // process db write request
                    if (toInsert.size() > 0) {
                        // Table names are collected only when observers are registered.
                        List<String> tables = null;
                        if (owner.mObservers != null) {
                            tables = new ArrayList<>();
                        }
                        // success records that endTransaction already ran, so the catch ends the
                        // transaction only if it did not.
                        boolean success = false;
                        owner.database.beginTransaction();
                        try {
                            for (DbOrder item : toInsert) {
                                if (!TextUtils.isEmpty(item.sql)) {
                                    owner.database.execSQL(item.sql);
                                }
                                if (owner.mObservers != null && !TextUtils.isEmpty(item.table)) {
                                    if (tables != null && !tables.contains(item.table)) {
                                        tables.add(item.table);
                                    }
                                }
                            }
                            // If any execSQL above threw, this is skipped and the catch's
                            // endTransaction rolls back the whole batch.
                            owner.database.setTransactionSuccessful();
                            owner.database.endTransaction();
                            success = true; // 只有执行到这里才是成功

                            // Observers fire after the commit, once per distinct table, e.g. three
                            // inserts into two tables notify at most two observers.
                            if (owner.mObservers != null && tables.size() > 0) {
                                for (String name : tables) {
                                    DbObserver observer = owner.mObservers.get(name);
                                    if (observer != null) {
                                        observer.onChange(name);
                                    }
                                }
                            }
                        } catch (Throwable ex) {
                            // An exception thrown by an observer after the commit also lands here,
                            // with success true, and is only printed.
                            if (!success) {
                                try {
                                    owner.database.endTransaction();
                                } catch (Throwable thr) {}
                            }
                            ex.printStackTrace();
                        } finally {
                            toInsert.clear();
                        }
                    } else if (order != null) {
                        // 执行一个 order
                        if (!TextUtils.isEmpty(order.sql) && order.type == OrderType.ALYDBOrderTypeQueryData) {
                            Cursor cursor = null;
                            // query data
                            try {
                                // No selection arguments are passed, so all values must already be
                                // in order.sql.
                                cursor = owner.database.rawQuery(order.sql, null);
                                ResultCursor resultCursor = new ResultCursor();
                                resultCursor.setCursor(cursor);
                                // With no callback the cursor is closed at once, so the query is
                                // run and its rows are never read.
                                if (order.callback != null) {
                                    // the callback takes over the cursor
                                    order.callback.onQuery(order, resultCursor);
                                } else if (cursor != null) {
                                    cursor.close();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // An exception from rawQuery or from the callback closes the
                                // cursor, even one the callback had taken over.
                                if (cursor != null)
                                    cursor.close();
                            }
                        } else if (order.type == OrderType.ALYDBOrderTypeExeVoidCall) {
                            if (order.callback != null) {
                                // The callback runs on the worker thread with the open database,
                                // and later orders wait until it returns.
                                order.callback.onExec(order, owner.database);
                            }
                        } else if (!TextUtils.isEmpty(order.sql)
                                && (order.type == OrderType.ALYDBOrderTypeExeSql
                                || order.type == OrderType.ALYDBOrderTypeResetSendState
                                || order.type == OrderType.ALYDBOrderTypeDeleteData)) {
                            // Exceptions are swallowed and reach the caller only as ok being
                            // false; orders of other types, or with empty SQL, fall through
                            // without any callback.
                            boolean ok = false;
                            try {
                                owner.database.execSQL(order.sql);
                                ok = true;
                            } catch (Exception ex) {
                                // ignore
                            }
                            if (order.callback != null) {
                                order.callback.onResult(order, ok);
                            }
                        }
                    }
                } catch (Throwable ex) {
                    // The error is printed and the loop goes on with the next order.
                    ex.printStackTrace();
                }
            }
        }
    }
}
