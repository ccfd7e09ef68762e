/*
 * Watches for cellular and Wi-Fi networks through ConnectivityManager and asks the video view to
 * recover playback whenever a matching network becomes available. The request is built once in the
 * constructor and reused by enable and disable, which register and unregister this callback. A
 * flag makes repeated enable or disable calls do nothing. The view is held weakly, so once it has
 * been collected an available network is only logged. Losing a network is only logged.
 */
package dorsafen.otv.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.lang.ref.WeakReference;

class NetworkConnectionStateMonitor extends ConnectivityManager.NetworkCallback {
    private Context mContext;
    private final NetworkRequest mNetworkRequest;
    /**
     * Tracks registration so the callback is never registered twice or unregistered while absent,
     * both of which ConnectivityManager rejects with an exception.
     */
    private boolean mNetworkCallbackRegistered = false;
    private WeakReference<OTVVideoView> mVideoView;

    NetworkConnectionStateMonitor(Context context, OTVVideoView videoView) {
        OTVLog.i("NetworkStateMonitor", "Enter");
        mContext = context;
        mVideoView = new WeakReference<>(videoView);
        // Transport types added to one request are alternatives, so a network matches if it uses
        // either cellular or Wi-Fi.
        mNetworkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        OTVLog.i("NetworkStateMonitor", "Leave");
    }

    void enable() {
        if (!mNetworkCallbackRegistered) {
            getConnectivityManager().registerNetworkCallback(mNetworkRequest, this);
            mNetworkCallbackRegistered = true;
        }
    }

    void disable() {
        if (mNetworkCallbackRegistered) {
            getConnectivityManager().unregisterNetworkCallback(this);
            mNetworkCallbackRegistered = false;
        }
    }

    /**
     * Looks up the system service on every call rather than caching it, using the context given to
     * the constructor.
     */
    ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void onAvailable(Network network) {
        OTVLog.i("NetworkStateMonitor", "Connected to Network (" + network.toString() + ")");
        // Null once the view has been garbage collected, in which case no recovery is attempted.
        OTVVideoView videoView = mVideoView.get();
        if (videoView != null) {
            videoView.recoverPlayback();
        }
    }

    @Override
    public void onLost(Network network) {
        OTVLog.i("NetworkStateMonitor", "Disconnected from Network (" + network.toString() + ")");
    }
}
