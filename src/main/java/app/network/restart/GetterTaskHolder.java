package app.network.restart;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONObject;

import app.analytics.core.http.HttpCallback;
import app.analytics.core.http.HttpHelper;
import app.cache.strings.KeyNames;
import app.network.listener.ConnectivityReceiver;
import app.userid.AppInstance;

/**
 * Holds the referrer task, which reports this install's referrer (the installing package that
 * PackageManager records) for the user to the SDK's server.
 */
public class GetterTaskHolder {

    public static GetterTask referrerGetterTask;

    /**
     * A new idle task for the application, and the SDK's connectivity receiver, whose
     * NetworkRestartListener restarts the task when the network is back.
     */
    public static void init(Context context) {
        referrerGetterTask = new GetterTask();
        ConnectivityReceiver.register(context, new NetworkRestartListener());
    }

    public static class GetterTask implements HttpCallback {
        private volatile boolean running;

        public boolean isRunning() {
            return running;
        }

        /** Reports the referrer; the task is idle again once the report succeeded or failed. */
        public void restart() {
            running = true;
            AppInstance sdk = AppInstance.getInstance();
            try {
                String pkg = sdk.getContext().getPackageName();
                PackageManager pm = sdk.getContext().getPackageManager();
                String referrer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? pm.getInstallSourceInfo(pkg).getInstallingPackageName()
                        : pm.getInstallerPackageName(pkg);
                String body = new JSONObject()
                        .put(KeyNames.KEY_USER_ID, sdk.getIdInfo().userId)
                        .put(KeyNames.KEY_REFERRER, referrer)
                        .toString();
                HttpHelper.post(sdk.getServerUrl() + KeyNames.PATH_REFERRER, sdk.getCustomerId(),
                        sdk.getSecretKey(), body, this);
            } catch (Exception e) {
                running = false;
            }
        }

        @Override
        public void onRequestCompleted(String result, int httpCode) {
            running = false;
        }

        @Override
        public void onRequestFailed(String msg, int errorCode) {
            running = false;
        }
    }
}
