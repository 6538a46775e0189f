package app.network.listener;

/** Told by the SDK's connectivity receiver whenever connectivity changes. */
public interface NetworkChangeListener {
    /** isOK: the network is usable now; isChange: that differs from the last broadcast's. */
    void onNetworkChanged(boolean isOK, boolean isChange);
}
