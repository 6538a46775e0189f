/*
 * Restarts the shared referrer getter task once the network reports usable, but only if that task
 * exists, is idle and a user ID is set.
 */
package app.network.restart;

import android.text.TextUtils;

import app.network.listener.NetworkChangeListener;
import app.userid.AppInstance;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.LogUtil;

class NetworkRestartListener implements NetworkChangeListener {

    @Override
    public void onNetworkChanged(boolean isOK, boolean isChange) {
        //重新启动网络拉取任务
        if (isOK) {
            // A null task is skipped, a running task is not restarted, and an empty user ID blocks
            // the restart; isChange is never read.
            if (GetterTaskHolder.referrerGetterTask != null && !GetterTaskHolder.referrerGetterTask.isRunning()
                    && !TextUtils.isEmpty(AppInstance.getInstance().getIdInfo().userId)) {
                //network changed callback is ok,then restart
                if (ALYSDKConstant.DEBUG) {
                    LogUtil.log("===> Reffer GetterTask will restart after network ok.");
                }
                GetterTaskHolder.referrerGetterTask.restart();
            }
        }
    }

}
