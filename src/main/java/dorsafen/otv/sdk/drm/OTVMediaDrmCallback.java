package dorsafen.otv.sdk.drm;

import com.google.android.exoplayer2.drm.MediaDrmCallback;

import java.util.HashMap;

/**
 * Adds the DRM type, session mode and server property maps to the player's license callback.
 */
public interface OTVMediaDrmCallback extends MediaDrmCallback {

    String getDrmType();

    boolean isMultiSession();

    /**
     * Method to return various server-specific collateral in the form of a Map keyType to String.
     * The String contains the collateral that was sent from metadata.
     * @return Contents of the KeyRequest options.
     */
    HashMap<String,String> getKeyRequestOptions();

    /**
     * Method to return various server-specific collateral in the form of a Map keyType to String.
     * The String contains the collateral that was sent from metadata.
     * @return The DRM Properties.
     */
    HashMap<String,String> getDrmPropertyStrings();

    /**
     * Method to return various server-specific collateral in the form of a Map keyType to byte[].
     * This is used to process the byte[] information from metadata.
     * @return The server's received drm information.
     */
    HashMap<String,byte[]>  getDrmPropertyByteArray();
}
