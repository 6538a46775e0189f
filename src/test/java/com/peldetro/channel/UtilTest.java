package com.peldetro.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowConnectivityManager cm =
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

    private NetworkInfo use(int type, int subType) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subType, true, NetworkInfo.State.CONNECTED);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, type == ConnectivityManager.TYPE_WIFI ? info : null);
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, type == ConnectivityManager.TYPE_MOBILE ? info : null);
        cm.setActiveNetworkInfo(info);
        return info;
    }

    @Test
    public void networkTypesAndAvailability() {
        use(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("WIFI", Util.getNetworkSubTypeName(context));
        assertTrue(Util.isNetworkAvailable(context));

        use(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(Util.TYPE_4G, Util.getNetworkType(context));
        assertEquals("4G", Util.getNetworkSubTypeName(context));
        use(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals("3G", Util.getNetworkSubTypeName(context));
        use(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("2G", Util.getNetworkSubTypeName(context));

        // A mobile network that is known but not connected counts as no network.
        NetworkInfo info = use(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        assertEquals(Util.TYPE_NONE, Util.getNetworkSubType(context));
        assertEquals("NONE", Util.getNetworkSubTypeName(context));
        assertFalse(Util.isNetworkAvailable(context));
        cm.setActiveNetworkInfo(null);
        assertFalse(Util.isNetworkAvailable(context));
    }
}
