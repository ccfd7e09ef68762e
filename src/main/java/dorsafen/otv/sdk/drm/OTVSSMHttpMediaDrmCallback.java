/*
 * Supplies DRM licenses for ExoPlayer key requests, using an SSM session that authorizes them.
 * Setting the nv-authorizations key-request property starts an asynchronous SSM setup. The first
 * executeKeyRequest waits on a semaphore until the client's listener reports the result, then
 * posts the key request with the session token appended to that header. Once a license has been
 * fetched, later key requests become SSM renewals. Listener callbacks return results through
 * mSessionToken, mSsmException and two zero-permit semaphores. tearDown ends the session and, in
 * synchronous mode, waits up to 3 seconds for the server's answer.
 */
package dorsafen.otv.sdk.drm;

import android.annotation.TargetApi;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.statistics.OTVEvent;
import dorsafen.otv.sdk.statistics.OTVEventTimeline;

/**
 * {@link MediaDrmCallback} implementation that uses Secure Session Manager (SSM)
 * to acquire license
 */
@TargetApi(18)
public final class OTVSSMHttpMediaDrmCallback extends OTVCommonMediaDrmCallback {

    private OTVSSMClient     mSSMClient;
    /**
     * Starts with zero permits and gains one per setup outcome. It is drained before each new
     * setup so that only that setup's result counts.
     */
    private Semaphore        mSetupSemaphore;
    private Semaphore        mTeardownSemaphore;
    /**
     * This is the callback's own copy of the token received from setup. A non-empty value means
     * setup succeeded and that tearDown must contact the server.
     */
    private String           mSessionToken = "";
    /**
     * Holds the most recent failure from any SSM callback. It is cleared when a new setup starts
     * and after each key request that returns normally.
     */
    private SSMException     mSsmException;
    /**
     * Set only after the first license post succeeds, and reset by tearDown. While it is true,
     * executeKeyRequest renews through the SSM client.
     */
    private boolean          mIsRenew = false;
    private SSMErrorListener mOnErrorListener;
    private boolean          mTeardownSynchronousMode;

    private OTVSSMClient.SsmRequestListener mSSMRequestListener = new OTVSSMClient.SsmRequestListener() {
        @Override
        public void onSetupSuccess(String sessionToken) {
            OTVLog.i("OTVSSMDrmCallback", "Enter");
            mSessionToken = sessionToken;
            // The token is stored before the release, so the thread acquiring the permit is
            // guaranteed to see it.
            mSetupSemaphore.release();
            OTVLog.i("OTVSSMDrmCallback", "Leave");
        }

        @Override
        public void onSetupFailure(SSMException exception) {
            OTVLog.w("OTVSSMDrmCallback", "Enter with " + exception.printException());
            mSsmException = exception;
            mSetupSemaphore.release();
            OTVLog.w("OTVSSMDrmCallback", "Leave");
        }

        @Override
        public void onTeardownSuccess() {
            OTVLog.i("OTVSSMDrmCallback", "Enter");
            mTeardownSemaphore.release();
            OTVLog.i("OTVSSMDrmCallback", "Leave");
        }

        @Override
        public void onTeardownFailure(SSMException exception) {
            OTVLog.w("OTVSSMDrmCallback", "Enter with " + exception.printException());
            mSsmException = exception;
            mTeardownSemaphore.release();
            // Of all the listener callbacks, only teardown failures reach the SSMErrorListener,
            // and it runs on the client's handler thread.
            fireErrorEvent(exception.mErrorType, exception.mErrorCode);
            OTVLog.w("OTVSSMDrmCallback", "Leave");
        }

        @Override
        public void onRenewFailure(SSMException exception) {
            OTVLog.w("OTVSSMDrmCallback", "Enter with " + exception.printException());
            // No permit is released because renew runs synchronously on this thread, and
            // executeKeyRequest reads mSsmException as soon as renew returns.
            mSsmException = exception;
            OTVLog.w("OTVSSMDrmCallback", "Leave");
        }
    };

    /**
     * Constructs an instance.
     *
     * @param defaultDrmLicenseUrl URL for {@link com.google.android.exoplayer2.drm.DefaultDrmSessionManager} 
     *                             to acquire license.
     * @param ssmLicenseUrl        Base URL of the SSM server used for setup, teardown and license renewal
     * @param teardownSynchronousMode     true if the thread would be blocked until TEARDOWN process is complete
     */
    public OTVSSMHttpMediaDrmCallback(String defaultDrmLicenseUrl, String ssmLicenseUrl, boolean teardownSynchronousMode) {
        super(defaultDrmLicenseUrl);
        OTVLog.i("OTVSSMDrmCallback", "Enter with defaultLicenseUrl = " + defaultDrmLicenseUrl + ",ssmLicenseUrl = " + ssmLicenseUrl + ",teardownSyncMode = " + teardownSynchronousMode);
        mTeardownSynchronousMode = teardownSynchronousMode;
        // Both semaphores start with zero permits, so the first wait blocks until a listener
        // callback releases one.
        mSetupSemaphore    = new Semaphore(0);
        mTeardownSemaphore = new Semaphore(0);
        mSSMClient         = new OTVSSMClient(ssmLicenseUrl);
        mSSMClient.addListener(mSSMRequestListener);
        OTVLog.i("OTVSSMDrmCallback", "Leave");
    }

    /**
     * Constructs an instance with synchronous teardown enabled.
     *
     * @param defaultDrmLicenseUrl URL for {@link com.google.android.exoplayer2.drm.DefaultDrmSessionManager} 
     *                             to acquire license.
     * @param ssmLicenseUrl        Base URL of the SSM server used for setup, teardown and license renewal
     */
    public OTVSSMHttpMediaDrmCallback(String defaultDrmLicenseUrl, String ssmLicenseUrl) {
        this(defaultDrmLicenseUrl, ssmLicenseUrl, true);
    }

    @Override
    public void setKeyRequestProperty(String name, String value) {
        OTVLog.d("OTVSSMDrmCallback", "Enter");
        super.setKeyRequestProperty(name, value);

        // The header name is matched case-insensitively, and each such call starts a fresh setup.
        // Other properties are only stored.
        if (name.equalsIgnoreCase("nv-authorizations")) {
            OTVLog.i("OTVSSMDrmCallback","Start to setup SSM");
            // Drains a permit left by an earlier setup so it cannot satisfy the wait for this one.
            mSetupSemaphore.drainPermits();
            // Clears any old setup failure so that waitSSMSetupFinish does not stop early on it.
            mSsmException = null;
            // For example, "abc,def" sends only "abc" to setup.
            mSSMClient.setContentToken(tokenWorkaroundForSSMServer(value));
            mSSMClient.setup();
        }
        OTVLog.d("OTVSSMDrmCallback", "Leave");
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        OTVLog.i("OTVSSMDrmCallback", "Enter");
        byte[] drmLicenseResponseData = new byte[0];

        if (!mIsRenew) {
            // Waits up to 60 seconds. If setup fails without recording an exception, an SSM setup
            // failure is thrown.
            boolean setupResult = waitSSMSetupFinish(60);
            // A true result with an empty token can still happen when the client made no callback
            // but a stale permit was available.
            if (setupResult && !mSessionToken.isEmpty()) {
                drmLicenseResponseData = postKeyRequest(request);
            } else {
                OTVLog.w("OTVSSMDrmCallback", "executeKeyRequest leave with setupResult: " + setupResult + ", has session token: " + !mSessionToken.isEmpty());
                if (mSsmException != null) {
                    throw generateDrmCBException(mSsmException);
                }
                throw generateDrmCBException(new SSMException("SSM setup gave no session token", -1352, 0));
            }
        } else {
            drmLicenseResponseData = renewLicense(request);
            // renew returns empty data after a server error and records it through onRenewFailure.
            // That recorded failure is thrown here.
            if (mSsmException != null) {
                OTVLog.w("OTVSSMDrmCallback", "Renew SSM got exception. "
                        + mSsmException.printException());
                throw generateDrmCBException(mSsmException);
            }
        }

        // Clearing the field ensures a failure already handled is not thrown by the next key
        // request.
        mSsmException = null;
        OTVLog.i("OTVSSMDrmCallback", "Leave");
        return drmLicenseResponseData;
    }

    private byte[] postKeyRequest(ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        byte[] drmLicenseResponseData;
        // The default URL is used when the request carries no license server URL.
        String url = request.getLicenseServerUrl().isEmpty() ? mDefaultLicenseUrl : request.getLicenseServerUrl();
        try {
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST",
                                           "key_request_start",
                                           OTVEvent.buildEventExtraJson(url, null));
            drmLicenseResponseData = executePost(url, request.getData(), generateRequestProperties());
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST",
                                           "key_request_success",
                                           OTVEvent.buildEventExtraJson(url, null));
        } catch (IOException exp) {
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST",
                                           "key_request_failure",
                                           OTVEvent.buildEventExtraJson(url, exp.getMessage()));
            throw generateDrmCBException(exp);
        }
        // Set only after a successful post, so a failed first request is retried as a normal
        // license request and not as a renewal.
        mIsRenew = true;
        return drmLicenseResponseData;
    }

    private byte[] renewLicense(ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        OTVLog.i("OTVSSMDrmCallback", "Enter");
        try {
            byte[] drmLicenseResponseData = mSSMClient.renew(request);
            OTVLog.i("OTVSSMDrmCallback", "Leave");
            return drmLicenseResponseData;
        } catch (IOException exp) {
            OTVLog.w("OTVSSMDrmCallback", "got IOException: " + exp.getMessage());
            throw generateDrmCBException(exp);
        }
    }

    /**
     * Tears down the SSM session, if one has been set up.
     *
     * @return false if a synchronous teardown timed out or was interrupted, true otherwise.
     */
    public boolean tearDown() {
        OTVLog.i("OTVSSMDrmCallback", "Enter");
        boolean result = true;
        // When setup never produced a token, nothing is sent and the method returns true.
        if(!mSessionToken.isEmpty()) {
            // A permit left by an earlier teardown that timed out is cleared so the wait only
            // counts the result of this teardown.
            mTeardownSemaphore.drainPermits();
            mSSMClient.tearDown();
            // The token is cleared before the server answers, so a second call returns true
            // immediately without sending anything.
            mSessionToken = "";
            mIsRenew = false;

            //if synchronous mode is enabled wait for TD request response
            if (mTeardownSynchronousMode) {
                try {
                    // The wait is 3 seconds; a result that arrives later releases a permit that
                    // the next teardown clears.
                    result = waitSSMTeardownFinish(3);
                } catch (InterruptedException e) {
                    OTVLog.w("OTVSSMDrmCallback", "SSM teardown thread interrupted: " + e.getMessage());
                    Thread.currentThread().interrupt();
                    result = false;
                }
                OTVLog.i("OTVSSMDrmCallback", "Leave with " + result);
            }
        }
        OTVLog.i("OTVSSMDrmCallback", "Leave");

        return result;
    }

    /**
     * Used to add a listener for SSM error events.
     *
     * @param listener An implementation of the listener.
     * @see SSMErrorListener
     */
    public void setOnErrorListener(SSMErrorListener listener) {
        mOnErrorListener = listener;
    }

    private Map<String, String> generateRequestProperties() {
        // The stored properties are copied so they stay unchanged. A stored header "c" with
        // session token "s" is sent as "c,s".
        Map<String,String> properties = new HashMap<>(mKeyRequestProperties);
        String authToken = properties.get("nv-authorizations");
        authToken = authToken + "," + mSessionToken;
        properties.put("nv-authorizations",authToken);
        return properties;
    }

    private String tokenWorkaroundForSSMServer(String token) {
        // Keeps the text before the first comma. A token with no comma is returned unchanged.
        return token.split(",")[0];
    }

    private void fireErrorEvent(int errorType, int errorCode) {
        if (mOnErrorListener != null) {
            OTVLog.w("OTVSSMDrmCallback", "Fire error event...");
            mOnErrorListener.onError(errorType, errorCode);
        }
    }

    private boolean waitSSMSetupFinish (int timeoutSeconds) {
        // Returns at once when setup has already produced a token, without touching the semaphore.
        if (!mSessionToken.isEmpty()) {
            OTVLog.d("OTVSSMDrmCallback", "Setup finished because the session token is not empty.");
            return true;
        }

        // Returns false at once when a setup failure is already recorded, without waiting.
        if (mSsmException != null && mSsmException.mErrorType == -1352) {
            OTVLog.e("OTVSSMDrmCallback", "Got SSM setup exception.");
            return false;
        }

        boolean result = false;
        try {
            // Returns false when no permit arrives within the timeout.
            result = mSetupSemaphore.tryAcquire(timeoutSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            OTVLog.w("OTVSSMDrmCallback", e.getMessage());
            // Restores the interrupt flag and leaves result false, so the caller treats the setup
            // as failed.
            Thread.currentThread().interrupt();
        }

        if (!result) {
            OTVLog.w("OTVSSMDrmCallback", "SSM client setup has timed out beyond " + timeoutSeconds + " seconds");
        }
        return result;
    }

    private boolean waitSSMTeardownFinish (int timeoutSeconds) throws InterruptedException {
        boolean result = mTeardownSemaphore.tryAcquire(timeoutSeconds, TimeUnit.SECONDS);
        if (!result) {
            OTVLog.w("OTVSSMDrmCallback", "SSM client teardown has timed out beyond " + timeoutSeconds + " seconds");
        }
        return result;
    }
}
