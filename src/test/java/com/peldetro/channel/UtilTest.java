/*
 * Tests Util's network helpers by faking ConnectivityManager state. typeOn builds a NetworkInfo
 * for a transport, subtype and state and installs it as the active network and in its own
 * transport slot. It then asks Util for the subtype name, and the test checks the names for Wi-Fi
 * and three mobile generations and whether a network counts as available.
 */
package com.peldetro.channel;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String typeOn(int type, int subType, NetworkInfo.State state) {
        // The detailed state is looked up by the coarse state's name, so CONNECTED becomes
        // DetailedState.CONNECTED; the true argument marks the info as available.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), type, subType, true, state);
        ShadowConnectivityManager cm = shadowOf(context.getSystemService(ConnectivityManager.class));
        // Only the slot matching the type gets the info and the other is cleared, so a network
        // from an earlier call cannot linger.
        cm.setNetworkInfo(TYPE_WIFI, type == TYPE_WIFI ? info : null);
        cm.setNetworkInfo(TYPE_MOBILE, type == TYPE_MOBILE ? info : null);
        cm.setActiveNetworkInfo(info);
        return Util.getNetworkSubTypeName(context);
    }

    @Test
    public void networkTypesAndAvailability() {
        NetworkInfo.State on = NetworkInfo.State.CONNECTED;
        assertEquals("WIFI", typeOn(TYPE_WIFI, 0, on));
        assertTrue(Util.isNetworkAvailable(context));
        // LTE maps to "4G", and getNetworkType agrees with the TYPE_4G constant for the same
        // state.
        assertEquals("4G", typeOn(TYPE_MOBILE, NETWORK_TYPE_LTE, on));
        assertEquals(Util.TYPE_4G, Util.getNetworkType(context));
        assertEquals("3G", typeOn(TYPE_MOBILE, NETWORK_TYPE_UMTS, on));
        assertEquals("2G", typeOn(TYPE_MOBILE, NETWORK_TYPE_EDGE, on));
        // The disconnected LTE info is still installed as active, yet the name becomes "NONE" and
        // availability turns false.
        assertEquals("NONE", typeOn(TYPE_MOBILE, NETWORK_TYPE_LTE, NetworkInfo.State.DISCONNECTED));
        assertFalse(Util.isNetworkAvailable(context));
    }
}
