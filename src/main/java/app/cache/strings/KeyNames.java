/*
 * Holds constants only; the SQL fragments, paths and query strings here are joined with values by
 * the code that uses them, so the spaces at their ends decide whether the joined text is valid.
 */
package app.cache.strings;

/**
 * Names and strings shared by the SDK's parts: reflection names, JSON keys, SQL and settings.
 */
public class KeyNames {
    // reflection names (Unity bridge, current activity)
    public static final String BRIDGE_CLASS_NAME = "com.unity3d.player.UnityPlayer";
    public static final String BRIDGE_ACTIVITY_FIELD = "currentActivity";
    public static final String ACTIVITY_CLASS_NAME = "android.app.Activity";
    public static final String SEND_MESSAGE_METHOD = "UnitySendMessage";
    public static final String THREAD_CLASS_NAME = "android.app.ActivityThread";
    public static final String CURRENT_THREAD_METHOD = "currentActivityThread";
    public static final String ACTIVITIES_FIELD = "mActivities";
    public static final String TRACE_KEY = "trace";

    // JSON keys
    public static final String KEY_EVENT = "event";
    public static final String KEY_PARAM = "param";
    public static final String KEY_EXTRA = "extra";
    public static final String KEY_SUCCESS = "success";
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_CODE = "code";
    public static final String KEY_OPEN_ID = "openId";
    public static final String KEY_CHANNEL_ID = "channelId";
    public static final String KEY_EVENTS = "events";
    public static final String KEY_DATA = "data";
    public static final String KEY_LOGIN = "login";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_SECONDS = "seconds";
    public static final String KEY_APP_ID = "appId";
    public static final String KEY_VERSION_CODE = "versionCode";

    // events table
    public static final String TABLE = "events";
    /**
     * These names must match the columns in SQL_CREATE_TABLE; RowBatch.getIds reads COLUMN_ID from
     * each row map.
     */
    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_VALUE = "value";
    /**
     * sendState 2 marks a row being sent and 0 a pending one, as WHERE_START and RESET_SEND_STATE
     * use them; SET_FAILTIME raises extra_int and sets failtime on each failed send.
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE
            + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT, level INTEGER,"
            + " date INTEGER, failtime INTEGER DEFAULT 0, sendState INTEGER DEFAULT 0,"
            + " extra_int INTEGER DEFAULT 0)";
    /**
     * Indexes the two columns that the send query filters on, sendState and failtime.
     */
    public static final String SQL_CREATE_INDEX = "CREATE INDEX IF NOT EXISTS " + TABLE
            + "_send ON " + TABLE + " (sendState, failtime)";
    /**
     * Both end in a space, so the table name follows directly, e.g. DELETE_FROM + TABLE gives
     * "DELETE FROM events".
     */
    public static final String SELECT_COUNT_FROM = "SELECT COUNT(*) FROM ";
    public static final String DELETE_FROM = "DELETE FROM ";
    /** Rows not being sent; the caller appends the failtime test and closes the bracket. */
    public static final String WHERE_START = " WHERE sendState<>2 AND (";
    /**
     * Spaces on both sides let the count follow directly, e.g. LIMIT + 50 gives " LIMIT 50".
     */
    public static final String LIMIT = " LIMIT ";
    /** Followed by the fail time and a WHERE clause. */
    public static final String SET_FAILTIME = " SET sendState=0, extra_int=extra_int+1, failtime=";
    /**
     * Four placeholders bound in the order key, value, level, date; failtime, sendState and
     * extra_int take their defaults of 0.
     */
    public static final String INSERT_EVENT = "INSERT INTO " + TABLE
            + " (key, value, level, date) VALUES (?, ?, ?, ?)";
    /**
     * Matches only rows in state 2, so pending rows and their failure counts are left as they are.
     */
    public static final String RESET_SEND_STATE = "UPDATE " + TABLE
            + " SET sendState=0 WHERE sendState=2";
    public static final String DB_NAME = "aly_events.db";

    // user id
    public static final String ACTION_USER_ID = "com.zaltavik.analysis.action.USER_ID";
    public static final String EXTRA_USER_ID = "userId";
    public static final String PREF_USER_ID_STATUS = "user_id_status";
    public static final String EVENT_USER_ID = "aly_user_id";
    public static final String EVENT_USER_ID_SUCCESS = "success";
    public static final String EVENT_USER_ID_FAILURE = "failure";
    public static final String VALUE_COUNT = "count";
    public static final String EVENT_LOGIN = "login";
    public static final String EVENT_AF_ID = "aly_af_id";
    public static final String EVENT_FIREBASE_ID = "aly_firebase_id";
    /** The UUID that stands for ANDROID_ID once privacy information is not to be read. */
    public static final String PREF_OPEN_ID = "open_id";

    // server
    public static final String META_SERVER_URL = "com.zaltavik.analysis.SERVER_URL";
    /**
     * Each path is appended directly to the server URL read from the manifest, so a base ending in
     * "/" yields a double slash.
     */
    public static final String PATH_USER_ID = "/user/id";
    public static final String PATH_EVENTS = "/events";
    public static final String PATH_CONVERSION = "/data/conversion";
    public static final String PATH_DL = "/data/dl";
    public static final String PATH_AD_LAYER = "/data/adlayer";
    public static final String PATH_PAY_LAYER = "/data/paylayer";
    public static final String PATH_AB_TEST = "/data/abtest";
    public static final String PATH_LOG = "/log";
    /**
     * Ends in "=", so the caller appends the key value to complete the query string.
     */
    public static final String PATH_HELP = "/help?key=";
    /**
     * HttpHelper sets both headers on every post: the customer id, and the hex HMAC of the body
     * made with the secret key.
     */
    public static final String HEADER_CUSTOMER_ID = "X-Customer-Id";
    public static final String HEADER_SIGNATURE = "X-Signature";
    public static final String PREFS_NAME = "aly_analysis";

    // referrer report
    public static final String KEY_REFERRER = "referrer";
    public static final String PATH_REFERRER = "/referrer";
}
