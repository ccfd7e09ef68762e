package dorsafen.otv.sdk.drm;

import java.io.IOException;

import dorsafen.otv.sdk.OTVLog;

/**
 * Thrown when DRM provisioning fails.
 */

public class ProvisionException extends IOException {
    /**
     * Constructs an instance.
     *
     * @param   message   The detail message.
     */
    public ProvisionException(String message) {
        // The detail message is passed on as is; logging here has no effect on it.
        super(message);
        OTVLog.i("ProvisionException", "Enter");
        OTVLog.i("ProvisionException", "Leave");
    }
}
