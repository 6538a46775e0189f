/*
 * Integer settings for the database layer; the shown code reads only the worker's start delay and
 * the version threshold for recreating tables on upgrade.
 */
package app.db;

public class DbConstants {
    public static final int SCHEMA_VERSION = 3;
    public static final int CURSOR_SIZE = 16;
    public static final int FLAG_MASK = 0xC000;

    public static final boolean DEBUG = false;

    // internals
    public final static int BATCH_LIMIT = 100;
    /**
     * Milliseconds enqueue waits before posting the worker, so orders added in that window are
     * handled by the same run.
     */
    public final static int WRITE_DELAY_MS = 50;
    public final static int DEFAULT_CAPACITY = 16;
    public final static int FLAG_BIT = 0x4000;
    public final static int RETRY_COUNT = 10;
    public final static int TIMEOUT_MS = 6000;
    public final static int PAGE_SIZE = 200;

    /**
     * onUpgrade recreates tables only from versions below this, e.g. 3 to 5 does, 4 to 5 does not.
     */
    public final static int MIGRATE_FROM_VERSION = 4;
}
