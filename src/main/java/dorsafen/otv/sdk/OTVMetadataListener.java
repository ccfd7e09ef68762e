package dorsafen.otv.sdk;

import androidx.annotation.NonNull;

/**
 * This interface defines metadata listener class to be implemented by the app to get the meta data callback.
 */
public interface OTVMetadataListener {

    /**
     * Invoked when metadata is available or changes during playback.
     * @param metaData the raw metadata string
     */
    void onMetadataChanged(@NonNull String metaData);
}
