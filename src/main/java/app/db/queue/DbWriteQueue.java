/*
 * Runs database work on one background HandlerThread. enqueue appends an order to a shared list
 * under the write lock, and posts DbWorker after a short delay when no run is active or pending.
 * The worker drains the list under the read lock, opens the database lazily through DbHelper, and
 * notifies the observer registered for each table it wrote. init creates the lock, list and
 * handler, so it must run before enqueue.
 */
package app.db.queue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.db.DbConstants;
import app.db.helper.DbHelper;
import app.db.helper.DbObserver;
import app.db.model.DbOrder;

public class DbWriteQueue implements DbQueue {
    DbHelper helper;
    SQLiteDatabase database;
    private ReadWriteLock mLock;
    List<DbOrder> queue;
    Map<String, DbObserver> mObservers;

    private Runnable worker = new DbWorker(this);
    private Handler mHandler;
    private Lock writeLock;
    Lock readLock;

    boolean opened, running, scheduled;

    @Override
    public void init(Context context, String schema, int version){
        helper = new DbHelper(context, schema, null, version);

        // lock
        mLock = new ReentrantReadWriteLock(true);
        readLock = mLock.readLock();
        writeLock = mLock.writeLock();

        queue = new ArrayList<>();

        HandlerThread mHandlerThread = new HandlerThread("channelSDK");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    @Override
    public void addObserver(String table, DbObserver observer){
        if(table != null && observer != null){
            if(mObservers == null){
                mObservers = new ConcurrentHashMap<>();
            }
            // One observer per table; registering again for the same table replaces the earlier
            // one.
            mObservers.put(table, observer);
        }
    }

    @Override
    public void enqueue(DbOrder order){
        boolean go = false;
        boolean run = false;
        writeLock.lock();
        // DbOrder does not override equals, so only the very same instance enqueued twice is
        // skipped.
        if(!queue.contains(order)){
            queue.add(order);
        }
        // Read under the lock the worker clears running under, so an order added after the worker
        // found the list empty sees false and triggers a post.
        run = running;
        go = scheduled;
        writeLock.unlock();

        if(!run && !go){
            // Stays true until the posted run starts, so enqueues during the delay only add to the
            // list.
            scheduled = true;
            mHandler.postDelayed(worker, DbConstants.WRITE_DELAY_MS);
        }
    }

}
