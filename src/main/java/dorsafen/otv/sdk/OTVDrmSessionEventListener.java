/*
 * Receives DRM session events from ExoPlayer and turns session manager errors into a pair of error
 * code and extension, which it stores on the owning OTVMediaPlayer. Lifecycle events such as
 * acquire, keys loaded, restored, removed and release are only logged at verbose level. An error
 * is classified first by its own exception type and, for a MediaDrmCallbackException, by its
 * cause. This lets SSP failures pass their own code as the extension and SSM failures supply both
 * values. A null error is ignored, and anything unrecognised maps to -1361 with extension 0.
 */
package dorsafen.otv.sdk;

import android.util.Pair;

import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.source.MediaSource;

import dorsafen.otv.sdk.drm.ProvisionException;
import dorsafen.otv.sdk.drm.SSMException;
import dorsafen.otv.sdk.drm.SSPException;

public class OTVDrmSessionEventListener implements DrmSessionEventListener  {
    private static final String TAG = "OTVDrmSessionEventList";
    /**
     * Player that receives every error pair. It is set once in the constructor and used without a
     * null check.
     */
    private OTVMediaPlayer mMediaPlayer;

    OTVDrmSessionEventListener (OTVMediaPlayer otvmediaPlayer) {
        mMediaPlayer = otvmediaPlayer;
    }

    @Override
    public void onDrmSessionAcquired(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, int state) {
        OTVLog.v(TAG, "Drm Session Acquired " + state);
    }

    @Override
    public void onDrmKeysLoaded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
        OTVLog.v(TAG, "Drm Keys Loaded");
    }

    @Override
    public void onDrmSessionManagerError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, Exception e) {
        // A null error leaves the player's latest error untouched.
        if (e == null){
            return;
        }
        // The first matching type decides the code, so a new branch must come before any branch
        // for a type it extends, or it is never reached.
        if (e instanceof KeysExpiredException) {
            OTVLog.e(TAG, "DRM license keys have expired: " + e.getMessage());
            handleDrmSessionManagerError(-1358, 0);
        }
        else if (e instanceof DrmSession.DrmSessionException){
            // The cause's message is preferred in the log when there is one, since the session
            // exception usually wraps the real failure.
            Throwable throwable = e.getCause();
            OTVLog.e(TAG, "DRM Session Exception: " + (throwable == null ? e.getMessage() : throwable.getMessage()));
            handleDrmSessionManagerError(-1359, 0);
        }
        else if (e instanceof DefaultDrmSessionManager.MissingSchemeDataException){
            OTVLog.e(TAG, "Missing Scheme data for session: " + e.getMessage());
            handleDrmSessionManagerError(-1360, 0);
        }
        else if (e instanceof MediaDrmCallbackException){
            OTVLog.e(TAG, "MediaDrmCallback Exception: " + e.getMessage());
            // The callback exception wraps the failure raised while talking to the licence or
            // provisioning side, so the cause's type picks the code.
            Throwable c = e.getCause();
            if (c instanceof SSPException) {
                int code = ((SSPException) c).getErrorCode();
                OTVLog.e(TAG, "SSP error: code = " + code + "  error message: " + c.getMessage());
                // The SSP code becomes the extension: an SSPException with code 42 is reported as
                // the pair (-3100, 42).
                handleDrmSessionManagerError(-3100, code);
            } else if (c instanceof ProvisionException) {
                OTVLog.e(TAG, "Got provision failure");
                handleDrmSessionManagerError(-3200, 0);
            } else if (c instanceof SSMException) {
                OTVLog.e(TAG, "SSM error: " + ((SSMException) c).printException());
                // The SSM exception supplies both halves of the pair directly from its own fields.
                handleDrmSessionManagerError(((SSMException) c).mErrorType, ((SSMException) c).mErrorCode);
            } else {
                // Reached also when the cause is null; the exception's own message is logged then.
                OTVLog.e(TAG, "Unknown  MediaDrmCallback error: " + (c == null ? e.getMessage() : c.getMessage()));
                handleDrmSessionManagerError(-1361, 0);
            }
        }
        else {
            OTVLog.e(TAG, "Drm session manager error: " + e.getMessage());
            handleDrmSessionManagerError(-1361, 0);
        }
    }

    /**
     * Replaces any earlier pair on the player. OTVEventListener later clears it to null when
     * playback starts.
     */
    private void handleDrmSessionManagerError(int errorCode, int errorCodeExtension){
        // report error to upper layer

        mMediaPlayer.setLatestError(new Pair<>(errorCode, errorCodeExtension));
    }

    @Override
    public void onDrmKeysRestored(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
        OTVLog.v(TAG, "Drm Keys Restored");
    }

    @Override
    public void onDrmKeysRemoved(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
        OTVLog.v(TAG, "Drm Keys Removed");
    }

    @Override
    public void onDrmSessionReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
        OTVLog.v(TAG, "Drm Session Released");
    }
}
