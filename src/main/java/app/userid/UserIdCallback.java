/*
 * Handles the response to a user-id HTTP request for one session. Each completion or failure first
 * releases the app instance's pending request. A parsed success then broadcasts the id within the
 * app's own package, stores a status flag, tracks an event, notifies listeners and tells the
 * session. Any other outcome notifies listeners with an empty id and a reason.
 */
package app.userid;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.EventTracker;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.analysis.utils.prefs.PrefsStore;

import org.json.JSONObject;

import app.analytics.core.http.HttpCallback;
import app.cache.strings.KeyNames;

class UserIdCallback implements HttpCallback {

    final AppInstance.Session session;

    UserIdCallback(AppInstance.Session session) {
        this.session = session;
    }

    @Override
    public void onRequestCompleted(String result, int httpCode) {
        if (ALYSDKConstant.DEBUG) {
            LogUtil.log("UserId onHttpRequestCompleted: " + result);
        }
        // Released before any parsing, so the pending request is freed even when the body is empty
        // or the JSON throws.
        session.appInstance.pendingRequest.release();
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                boolean success = jsonObject.getBoolean(KeyNames.KEY_SUCCESS);
                if (success) {
                    String userId = jsonObject.getString(KeyNames.KEY_USER_ID);
                    Context context = AppInstance.getInstance().getContext();

                    // setPackage limits delivery of this broadcast to receivers in this app.
                    context.sendBroadcast(new Intent(KeyNames.ACTION_USER_ID)
                            .setPackage(context.getPackageName())
                            .putExtra(KeyNames.EXTRA_USER_ID, userId));

                    if (!PrefsStore.isInitialized()) {
                        PrefsStore.init(context);
                    }
                    // The stored flag is "1" only when the body's code equals 200, so a code of
                    // 500 stores "0". A missing code throws here after the broadcast has gone out,
                    // and control ends in the catch.
                    int rsRtn = jsonObject.getInt(KeyNames.KEY_CODE);
                    PrefsStore.putString(KeyNames.PREF_USER_ID_STATUS, rsRtn == 200 ? "1" : "0");


                    EventTracker.track(
                            KeyNames.EVENT_USER_ID,
                            KeyNames.EVENT_USER_ID_SUCCESS
                    );

                    //事件回调
                    AppInstance.getInstance().notifyUserId(userId, "");
                    // Reached only on the success path, after listeners have the id.
                    session.onUserIdFetched();

                } else {
                    //事件回调
                    AppInstance.getInstance().notifyUserId("", "json has error");
                    EventTracker.track(
                            KeyNames.EVENT_USER_ID,
                            KeyNames.EVENT_USER_ID_FAILURE
                    );
                }
            } catch (Exception e) {
                //事件回调
                AppInstance.getInstance().notifyUserId("", "json has error : " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            //事件回调
            AppInstance.getInstance().notifyUserId("", "empty result");
        }
    }

    @Override
    public void onRequestFailed(String msg, int errorCode) {
        // Released first, as in onRequestCompleted, so a failed request frees it too.
        session.appInstance.pendingRequest.release();
        if (ALYSDKConstant.DEBUG) {
            LogUtil.log("UserId onHttpRequestFail: " + msg);
        }
        //事件回调
        AppInstance.getInstance().notifyUserId("", msg);
    }
}
