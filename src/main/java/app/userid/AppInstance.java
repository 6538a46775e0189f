package app.userid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.peldetro.channel.Util;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.analysis.utils.prefs.PrefsStore;
import com.zaltavik.sdk.ALYAnalysis;

import org.json.JSONObject;

import java.util.concurrent.Semaphore;

import app.analytics.core.http.HttpHelper;
import app.cache.strings.KeyNames;
import app.db.DbConstants;
import app.db.model.DbOrders;
import app.db.model.OrderType;
import app.db.queue.DbQueue;
import app.db.queue.DbWriteQueue;
import app.event.store.EventDbSession;
import app.network.restart.GetterTaskHolder;
import app.sdk.core.db.model.OrderCallback;
import app.sdk.core.event.EventSink;
import app.sdk.core.event.SessionManager;

/**
 * The SDK's core: the application context, the customer, the event database with its session,
 * and the user id that the server gives this device.
 */
public class AppInstance {

    private static final AppInstance instance = new AppInstance();

    /** Taken before the user-id request, released by UserIdCallback. */
    final Semaphore pendingRequest = new Semaphore(1);

    private Context context;
    private String customerId;
    private String secretKey;
    private String serverUrl;
    private int channelId;
    private ALYAnalysis.TasdkinitializdListener listener;
    private IdInfo idInfo = new IdInfo();
    private DbWriteQueue dbQueue;
    private EventDbSession eventSession;
    Session session;

    public static AppInstance getInstance() {
        return instance;
    }

    /**
     * Sets up the database and session once per application, then asks the server for the user
     * id unless a request is already under way (its answer then reaches this listener).
     */
    public synchronized void init(Context context, String customerId, String secretKey,
                                  int channelId, ALYAnalysis.TasdkinitializdListener listener) {
        Context app = context.getApplicationContext();
        this.customerId = customerId;
        this.secretKey = secretKey;
        this.channelId = channelId;
        this.listener = listener;
        if (this.context != app) {
            this.context = app;
            serverUrl = readServerUrl(app);
            PrefsStore.init(app);
            idInfo = new IdInfo();
            dbQueue = new DbWriteQueue();
            dbQueue.init(app, KeyNames.DB_NAME, DbConstants.SCHEMA_VERSION);
            // Rows that an earlier run left being sent are pending again.
            dbQueue.enqueue(DbOrders.exec(KeyNames.RESET_SEND_STATE,
                    OrderType.ALYDBOrderTypeResetSendState));
            eventSession = new EventDbSession();
            session = new Session(this, dbQueue);
            eventSession.setSessionManager(session);
            GetterTaskHolder.init(app);
        }
        if (!pendingRequest.tryAcquire()) {
            return;
        }
        try {
            String body = new JSONObject()
                    .put(KeyNames.KEY_OPEN_ID, getOpenId())
                    .put(KeyNames.KEY_CHANNEL_ID, channelId)
                    .toString();
            HttpHelper.post(serverUrl + KeyNames.PATH_USER_ID, customerId, secretKey, body,
                    new UserIdCallback(session));
        } catch (Exception e) {
            pendingRequest.release();
            notifyUserId("", String.valueOf(e));
        }
    }

    /** The SDK server's address, from the manifest setting. */
    public static String readServerUrl(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(KeyNames.META_SERVER_URL);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Stores the user id and tells the init listener. */
    public void notifyUserId(String userId, String error) {
        if (!TextUtils.isEmpty(userId)) {
            idInfo.userId = userId;
        }
        if (ALYSDKConstant.DEBUG) {
            LogUtil.log("notifyUserId: " + userId + " " + error);
        }
        ALYAnalysis.TasdkinitializdListener l = listener;
        if (l == null) {
            return;
        }
        if (!TextUtils.isEmpty(userId)) {
            l.onSuccess(userId);
        } else {
            l.onFail(error);
        }
    }

    public String getOpenId() {
        return ALYAnalysis.getOpenId(context);
    }

    public Context getContext() {
        return context;
    }

    public IdInfo getIdInfo() {
        return idInfo;
    }

    public DbQueue getDbQueue() {
        return dbQueue;
    }

    public EventSink getEventSink() {
        return eventSession;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public static class IdInfo {
        public volatile String userId = "";
    }

    /**
     * What the event session asks of the SDK: the user id, the database queue and the network.
     */
    public static class Session implements SessionManager {
        final AppInstance appInstance;
        private final DbQueue queue;

        Session(AppInstance appInstance, DbQueue queue) {
            this.appInstance = appInstance;
            this.queue = queue;
        }

        @Override
        public boolean hasUser() {
            return !TextUtils.isEmpty(appInstance.idInfo.userId);
        }

        @Override
        public void query(OrderCallback callback, String keys) {
            queue.enqueue(DbOrders.execVoidCall(callback, keys));
        }

        @Override
        public boolean isConnected() {
            return Util.isNetworkAvailable(appInstance.context);
        }

        /** Events held back for want of a user id go out now; the referrer is reported. */
        void onUserIdFetched() {
            appInstance.eventSession.resumePending();
            GetterTaskHolder.referrerGetterTask.restart();
        }
    }
}
