/*
 * Turns each tracked key and value into an event row written through the SDK's database queue.
 * track builds the row with level 0 and the current wall-clock time, and queues it with the shared
 * INSERT callback. It then asks the event sink to schedule a flush.
 */
package com.zaltavik.analysis.sdk.api;

import android.database.sqlite.SQLiteDatabase;

import com.zaltavik.analysis.utils.LogUtil;

import app.cache.strings.KeyNames;
import app.db.model.DbCallback;
import app.db.model.DbOrder;
import app.db.model.DbOrders;
import app.db.queue.DbQueue;
import app.db.queue.ResultCursor;
import app.userid.AppInstance;

public class EventTracker {

    /** Inserts order.obj's values (key, value, level, date) as one event row. */
    private static final DbCallback INSERT = new DbCallback() {
        @Override
        public void onQuery(DbOrder order, ResultCursor cursor) {
        }

        @Override
        public void onExec(DbOrder order, SQLiteDatabase database) {
            // The row array is passed as bind arguments, so its order must match the placeholders
            // of INSERT_EVENT.
            database.execSQL(KeyNames.INSERT_EVENT, (Object[]) order.obj);
        }

        @Override
        public void onResult(DbOrder order, boolean ok) {
        }
    };

    /** Stores one event row and schedules a flush; nothing before the SDK is initialized. */
    public static void track(String key, String value) {
        AppInstance app = AppInstance.getInstance();
        DbQueue queue = app.getDbQueue();
        // A null queue means the database is not open yet; the event is dropped, not kept for
        // later.
        if (queue == null) {
            if (ALYSDKConstant.DEBUG) {
                LogUtil.log("track before init: " + key);
            }
            return;
        }
        queue.enqueue(DbOrders.execVoidCall(INSERT,
                new Object[]{key, value, 0, System.currentTimeMillis()}));
        app.getEventSink().scheduleFlush();
    }
}
