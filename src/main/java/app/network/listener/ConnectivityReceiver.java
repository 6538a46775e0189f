/*
 * register creates a receiver that records whether the network was usable at that moment and
 * registers it for connectivity broadcasts on the given context. On each broadcast it compares the
 * current state with the last one and passes both to every listener.
 */
package app.network.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.peldetro.channel.Util;

/** The SDK's connectivity receiver: tells its listeners of each connectivity change. */
public class ConnectivityReceiver extends BroadcastReceiver {

    private final NetworkChangeListener[] callbacks;
    /**
     * Updated on each broadcast, so isChange compares with the previous broadcast rather than with
     * the state at registration.
     */
    private boolean lastOK;

    private ConnectivityReceiver(Context context, NetworkChangeListener... callbacks) {
        this.callbacks = callbacks;
        lastOK = Util.isNetworkAvailable(context);
    }

    public static void register(Context context, NetworkChangeListener... callbacks) {
        context.registerReceiver(new ConnectivityReceiver(context, callbacks),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isOK = Util.isNetworkAvailable(context);
        boolean isChange = isOK != lastOK;
        lastOK = isOK;
        // Listeners hear every broadcast, including those where isChange is false.
        for (NetworkChangeListener callback : callbacks) {
            callback.onNetworkChanged(isOK, isChange);
        }
    }
}
