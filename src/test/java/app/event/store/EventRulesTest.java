/*
 * Checks storage rules of the event database under Robolectric: the first pass of EventDbSession
 * over an overfull table, DbHelper's upgrade path, and two cases of DbWriteQueue's worker. The
 * worker tests observe the worker through a counting query callback that appends each COUNT(*)
 * result to counts. They enqueue orders, then advance the main looper by the write delay until the
 * expected number of counts has arrived, and compare the list.
 */
package app.event.store;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.db.DbConstants;
import app.db.helper.DbHelper;
import app.db.model.DbCallback;
import app.db.model.DbOrder;
import app.db.model.DbOrders;
import app.db.model.OrderType;
import app.db.queue.DbWriteQueue;
import app.db.queue.ResultCursor;
import app.sdk.core.db.model.OrderCallback;
import app.sdk.core.event.SessionManager;

/** The storage rules that event upload rests on. */
@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstPassDropsRowsRetriedOver16TimesTrimsTo6000AndTakes200() {
        SQLiteDatabase db = new DbHelper(app, "rules.db", null, DbConstants.SCHEMA_VERSION).getWritableDatabase();
        db.beginTransaction();
        // Rows 0 to 2 have extra_int 17 and the rest 16; rows 6003 to 6099, 97 rows, have level 0
        // and the rest level 1; date is the index, so the row order is also the age order.
        for (int i = 0; i < 6100; i++) // 3 rows failed 17 times; the newest 97 have the lowest level
            db.execSQL("INSERT INTO events (key, value, level, date, extra_int) VALUES (?, '', ?, ?, ?)",
                    new Object[]{"k" + i, i >= 6003 ? 0 : 1, i, i < 3 ? 17 : 16});
        db.setTransactionSuccessful();
        db.endTransaction();

        EventDbSession session = new EventDbSession();
        // The manager reports a user but no network, so the pass is expected to clean and mark
        // rows without sending anything.
        session.setSessionManager(new SessionManager() {
            public boolean hasUser() { return true; }
            public void query(OrderCallback callback, String keys) { }
            public boolean isConnected() { return false; }
        });
        session.processDatabase(db);

        // 6100 minus the 3 rows over 16 leaves 6097; trimming to 6000 must remove exactly 97 rows,
        // and the next assert shows they are the level-0 ones.
        assertEquals(6000, DatabaseUtils.queryNumEntries(db, "events"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "events", "extra_int > 16 OR level = 0"));
        // 200 rows are expected to be marked sendState 2, the batch taken for sending.
        assertEquals(200, DatabaseUtils.queryNumEntries(db, "events", "sendState = 2"));
        db.close();
    }

    @Test
    public void onUpgradeRecreatesTablesOnlyFromBelowMigrateVersion() {
        // A database two versions below MIGRATE_FROM_VERSION is expected to get the events table
        // on upgrade; one at MIGRATE_FROM_VERSION, raised by one version, is expected not to.
        assertTrue(upgradeHasTable(DbConstants.MIGRATE_FROM_VERSION - 2, DbConstants.SCHEMA_VERSION));
        assertFalse(upgradeHasTable(DbConstants.MIGRATE_FROM_VERSION, DbConstants.MIGRATE_FROM_VERSION + 1));
    }

    private boolean upgradeHasTable(int from, int to) {
        // Creates an empty database file stamped with version from, so DbHelper opens an existing
        // database and takes the upgrade path to version to; the answer is whether an events table
        // exists afterwards.
        File file = app.getDatabasePath("v" + from + ".db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.setVersion(from);
        old.close();
        SQLiteDatabase db = new DbHelper(app, file.getName(), null, to).getWritableDatabase();
        try { return DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = 'events'") == 1; } finally { db.close(); }
    }

    /**
     * A copy-on-write list, since the test thread polls it while callbacks add to it.
     */
    final List<Integer> counts = new CopyOnWriteArrayList<>();
    final DbCallback count = new DbCallback() {
        public void onQuery(DbOrder order, ResultCursor cursor) {
            cursor.moveToFirst();
            counts.add(cursor.getIntAt(0));
            cursor.close();
        }
        public void onExec(DbOrder order, SQLiteDatabase database) { }
        public void onResult(DbOrder order, boolean ok) { }
    };

    private void awaitCounts(int n) throws InterruptedException {
        // Up to 100 rounds of one write delay on the main looper plus 20 ms of real sleep; on
        // timeout it returns quietly and the following assert fails.
        for (int i = 0; i < 100 && counts.size() < n; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(DbConstants.WRITE_DELAY_MS));
            Thread.sleep(20);
        }
    }

    @Test
    public void workerRollsBackTheWholeInsertBatchOnABadStatement() throws Exception {
        DbWriteQueue queue = new DbWriteQueue();
        queue.init(app, "worker.db", DbConstants.SCHEMA_VERSION);
        queue.enqueue(DbOrders.exec("INSERT INTO events (key) VALUES ('a')", OrderType.ALYDBOrderTypeInsertData));
        queue.enqueue(DbOrders.exec("INSERT INTO nowhere VALUES (1)", OrderType.ALYDBOrderTypeInsertData));
        queue.enqueue(DbOrders.queryOrder("SELECT COUNT(*) FROM events", "events", count));
        queue.enqueue(DbOrders.exec("INSERT INTO events (key) VALUES ('b')", OrderType.ALYDBOrderTypeInsertData));
        queue.enqueue(DbOrders.queryOrder("SELECT COUNT(*) FROM events", "events", count));
        awaitCounts(2);
        // The first insert and the bad one before the first query are expected to form one batch:
        // the statement on the missing table rolls back 'a' too, giving 0, and the later lone
        // insert of 'b' commits, giving 1.
        assertEquals(List.of(0, 1), counts);
    }

    @Test
    public void orderEnqueuedWhileTheWorkerFindsTheQueueEmptyStillRuns() throws Exception {
        DbWriteQueue queue = new DbWriteQueue();
        queue.init(app, "race.db", DbConstants.SCHEMA_VERSION);
        // The worker's readLock is replaced by a wrapper around the real lock, so the test can act
        // at the exact moment of a given unlock.
        Field field = DbWriteQueue.class.getDeclaredField("readLock");
        field.setAccessible(true);
        Lock lock = (Lock) field.get(queue);
        AtomicInteger unlocks = new AtomicInteger();
        // The worker's second pass finds the queue empty; another thread enqueues right after it.
        field.set(queue, new ReentrantLock() {
            public void lock() { lock.lock(); }
            public void unlock() {
                lock.unlock();
                // The second unlock is taken as the worker's empty-queue check; another thread
                // enqueues right then, and joining it keeps the worker from going on before that
                // order is in.
                if (unlocks.incrementAndGet() == 2) {
                    Thread other = new Thread(() -> queue.enqueue(DbOrders.queryOrder("SELECT COUNT(*) FROM events", "events", count)));
                    other.start();
                    try { other.join(); } catch (InterruptedException e) { throw new RuntimeException(e); }
                }
            }
        });
        queue.enqueue(DbOrders.queryOrder("SELECT COUNT(*) FROM events", "events", count));
        awaitCounts(2);
        // Both counts read an empty table; the second one shows the order enqueued in the gap was
        // not left behind.
        assertEquals(List.of(0, 0), counts);
    }
}
