package com.zaltavik.sdk.ext;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.cache.strings.KeyNames;
import app.userid.AppInstance;

/**
 * The help centre: a page of the SDK server for the key, opened in the browser.
 */
public class TaSdkHelper {

    public static void showHepler(Activity activity, String keyId, String secretKey) {
        String url = AppInstance.readServerUrl(activity) + KeyNames.PATH_HELP + Uri.encode(keyId);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
