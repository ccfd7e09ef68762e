package dorsafen.otv.sdk.connect;

import android.media.MediaDrm;

/**
 * Connect Manager instance to request the license information from Connect server.<br/>
 * Get the Connect Manager instance to use requestLicense() and getMediaDrm() methods.
 */
public class OTVConnectManager {
    /**
     * Nothing in the code shown assigns this instance, so getInstance returns null until something
     * sets it.
     */
    private static OTVConnectManager gConnectManagerInstance;

    /**
     * @return OTVConnectManager instance
     */
    public static OTVConnectManager getInstance() {
        return gConnectManagerInstance;
    }

    /**
     * @return MediaDrm instance used for the Connect DRM sessions
     */
    MediaDrm getMediaDrm() {
        // In the code shown this returns null, so the ConnectDecryptor constructor would throw
        // when it sets the listener.
        return null;
    }

    /**
     * Request License from the Connect server
     * @param keyRequest : session id of the DRM session
     * @param authorization : prm syntax data
     */
    void requestLicense(byte[] keyRequest, byte[] authorization) {
    }
}
