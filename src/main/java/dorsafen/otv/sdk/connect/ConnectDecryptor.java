/*
 * Decrypts PRM-protected content through the MediaDrm that OTVConnectManager shares. Opening a
 * session for a signalization string opens a reference-counted DRM session, gets an AES/CBC crypto
 * session for it, and requests a license using the prm value parsed from the signalization.
 * MediaDrm key status events store the latest key list for each session and wake any decrypt call
 * that is waiting. decryptData waits up to 30 seconds for a usable first key, then decrypts with
 * that key's id, adding an end-of-stream flag byte to the IV. Failures are thrown as
 * PRMRuntimeException with codes from -3001 to -3005.
 */
package dorsafen.otv.sdk.connect;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;

import com.google.android.exoplayer2.util.Util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.hls.PRMDecryptor;
import dorsafen.otv.sdk.utility.ReferenceCount;

@TargetApi(23)
public class ConnectDecryptor implements PRMDecryptor {
    private MediaDrm mConnectMediaDrm;
    /**
     * Replaced with a new zero-permit semaphore before each wait; the listener releases whichever
     * instance is current.
     */
    private volatile Semaphore mWaitAccessSemaphore = null;

    /**
     * Not a synchronized map, because it is only read and written from the synchronized public
     * methods and the helpers they call.
     */
    private final Map<String, SessionIdWrapper> mSignalizationToIdMap = new LinkedHashMap<>();
    /**
     * Synchronized because the key status listener and resetRefObject touch it, as well as the
     * locked methods. Keys are session ids decoded as ISO-8859-1, which maps each byte to exactly
     * one char, so the bytes can be recovered exactly.
     */
    private final Map<String, Crypto> mIdToCryptoMap = Collections.synchronizedMap(new LinkedHashMap<>());

    public ConnectDecryptor() {
        OTVLog.i("ConnectDecryptor", "Enter");

        mConnectMediaDrm = OTVConnectManager.getInstance().getMediaDrm();
        // mKeyChangedListener is declared lower down but is already set here, because instance
        // field initializers run before the constructor body.
        mConnectMediaDrm.setOnKeyStatusChangeListener(mKeyChangedListener, null);

    }

    class SessionIdWrapper extends ReferenceCount<String> {

        SessionIdWrapper(String sessionId) {
            super(sessionId);
        }

        @Override
        protected void resetRefObject() {
            try {
                mConnectMediaDrm.closeSession(mRefObject.getBytes(StandardCharsets.ISO_8859_1));
                mIdToCryptoMap.remove(mRefObject);
                OTVLog.i("ConnectDecryptor", "Close Connect DRM session.");
            } catch (Exception e) {
                OTVLog.w("ConnectDecryptor", e.getMessage());
            }
        }
    }

    static class Crypto {
        MediaDrm.CryptoSession mCryptoSession;
        /**
         * Stays null until the first key status event for this session arrives. It is volatile
         * because the listener writes it while decryptData reads it on another thread.
         */
        volatile List<MediaDrm.KeyStatus> mKeyStatusList;

        Crypto(MediaDrm.CryptoSession cryptoSession, List<MediaDrm.KeyStatus> keyStatusList) {
            mCryptoSession = cryptoSession;
            mKeyStatusList = keyStatusList;
        }
    }

    // open one Descrambling Session by signalization
    @Override
    public synchronized boolean openDescramblingSession(String signalization) {
        OTVLog.i("ConnectDecryptor", "Enter with " + signalization);
        // A repeated signalization shares its existing session and only raises its reference
        // count; a key mapped to null fails with false.
        if (mSignalizationToIdMap.containsKey(signalization)) {
            SessionIdWrapper sessionIdWrapper = mSignalizationToIdMap.get
                    (signalization);
            if (sessionIdWrapper != null) {
                sessionIdWrapper.incRef();
                OTVLog.i("ConnectDecryptor", "Leave - session already exists for this signalization");
                return true;
            } else {
                OTVLog.w("ConnectDecryptor", "Connect DRM Session is invalid ");
                return false;
            }
        }

        try {
            byte[] sessionId = mConnectMediaDrm.openSession();
            OTVLog.i("ConnectDecryptor", "Open Session with ID: " + Util.fromUtf8Bytes(sessionId));

            mSignalizationToIdMap.put(signalization, new SessionIdWrapper(new String(sessionId, StandardCharsets.ISO_8859_1)));

            MediaDrm.CryptoSession crypto = mConnectMediaDrm.getCryptoSession
                    (sessionId, "AES/CBC/PKCS7", "HmacSHA256");

            // The key status list starts as null, so decryptData blocks until the license response
            // brings key statuses.
            mIdToCryptoMap.put(new String(sessionId, StandardCharsets.ISO_8859_1), new Crypto(crypto, null));

            String prmSyntax = parseSyntax(signalization);
            // Returns before the license arrives; the result comes back later as a key status
            // event. An empty prm value is still sent when the signalization has no match.
            // getBytes uses the default charset.
            OTVConnectManager.getInstance().requestLicense(sessionId, prmSyntax.getBytes());
        } catch (NotProvisionedException ex) {
            OTVLog.e("ConnectDecryptor", "The device is not provisioned. " + ex.getMessage());
            // throwConnectException never returns, so the return true below is reached only when
            // opening succeeds.
            throwConnectException(-3004, "The device is not provisioned");
        } catch (ResourceBusyException ex) {
            OTVLog.e("ConnectDecryptor", "Resource is busy: " + ex.getMessage());
            throwConnectException(-3001, "Resource is busy");
        }

        return true;
    }

    @Override
    public synchronized void closeDescramblingSession(String signalization) {
        OTVLog.i("ConnectDecryptor", "Enter with " + signalization);

        SessionIdWrapper sessionIdWrapper = mSignalizationToIdMap.get(signalization);
        if (sessionIdWrapper != null) {
            sessionIdWrapper.decRef();
            // The entry is removed only when the count reaches zero; earlier closes just lower the
            // count.
            if (sessionIdWrapper.getRefCount() == 0) {
                mSignalizationToIdMap.remove(signalization);
                OTVLog.i("ConnectDecryptor", "Drm session is closed which signalization is " + signalization);
            } else {
                OTVLog.i("ConnectDecryptor", "Drm session reference count is " + sessionIdWrapper
                        .getRefCount());
            }
        }

        OTVLog.i("ConnectDecryptor", "Leave");
    }

    @Override
    public synchronized byte[] decryptData(byte[] encryptedData, String signalization, byte[] iv, DecryptionParameters parameters) {
        OTVLog.d("ConnectDecryptor", "Enter with inputEncryptedData.len = " + encryptedData.length);
        byte[] decryptedData = new byte[0];

        // The method holds the object lock while checkAndWaitAccess waits, so open and close calls
        // on other threads wait too. The listener is not synchronized, so it can still wake the
        // waiter.
        if (checkAndWaitAccess(signalization)) {
            Crypto crypto = getCrypto(signalization);
            if (crypto != null) {
                byte[] keyId = getKeyId(signalization);
                MediaDrm.CryptoSession cryptoSession = crypto.mCryptoSession;

                try {
                    // An empty key id yields the empty result without an exception. A decrypt
                    // failure instead becomes error -3005.
                    if (keyId.length != 0) {
                        decryptedData = decryptChunk(cryptoSession, keyId, encryptedData, iv, parameters.mIsEnd);
                    } else {
                        OTVLog.w("ConnectDecryptor", "The key id is invalid");
                    }
                } catch (IllegalStateException e) {
                    OTVLog.w("ConnectDecryptor", "Got decryption error: " + e.getMessage());
                    throwConnectException(-3005, e.getMessage());
                }
            } else {
                OTVLog.e("ConnectDecryptor", "The Crypto Session is invalid");
            }

            OTVLog.d("ConnectDecryptor", "Leave - Clear data length = " + decryptedData.length);
        } else {
            OTVLog.i("ConnectDecryptor", "Leave with empty as no access to decrypt the data ...");
        }

        // The result is empty, not null, when there is no session, no access or no key id.
        return decryptedData;
    }

    /*
    *
    * When the key status is changed, update the key status list and leave the blocking state.
    *
    * */
    private final MediaDrm.OnKeyStatusChangeListener mKeyChangedListener = (mediaDrm, sessionId, keyStatusList, hasNewUsableKey) -> {
        String id = new String(sessionId, StandardCharsets.ISO_8859_1);
        // Only the first key status is logged here, and only the first is ever checked elsewhere.
        MediaDrm.KeyStatus keyStatus = keyStatusList.get(0);
        OTVLog.i("ConnectDecryptor", "session id: " + id +
                " key id : " + Util.fromUtf8Bytes(keyStatus.getKeyId()) +
                " key status: " + keyStatus.getStatusCode());

        updateCryptoInfo(keyStatusList, id);

        // Reads the field once into a local, so a wait that swaps in a new semaphore cannot change
        // the instance between the null check and release.
        Semaphore waitAccessSemaphore = mWaitAccessSemaphore;
        if (waitAccessSemaphore != null) {
            waitAccessSemaphore.release();
        }
    };

    private void updateCryptoInfo(List<MediaDrm.KeyStatus> keyStatusList, String sessionId) {
        // Events for a session that is no longer in the map are ignored.
        if (mIdToCryptoMap.containsKey(sessionId)) {
            Crypto crypto = mIdToCryptoMap.get(sessionId);
            if (crypto != null) {
                crypto.mKeyStatusList = keyStatusList;
            }
        }
    }

    private boolean checkAndWaitAccess(String signalization) {
        OTVLog.d("ConnectDecryptor", "Enter");
        String sessionId = getSessionIdBySignalization(signalization);
        if (sessionId == null) {
            OTVLog.e("ConnectDecryptor", "Leave - no DRM session for this key = " + signalization);
            return false;
        }

        Crypto crypto = mIdToCryptoMap.get(sessionId);
        if (crypto == null) {
            OTVLog.e("ConnectDecryptor", " Leave with Crypto Session is invalid");
            return false;
        }

        boolean returnValue = false;

        // Fast path: when the first key is already usable, there is no wait.
        if (crypto.mKeyStatusList == null || crypto.mKeyStatusList.get(0).getStatusCode() != MediaDrm.KeyStatus.STATUS_USABLE) {
            try {
                mWaitAccessSemaphore = new Semaphore(0);
                if (mWaitAccessSemaphore.tryAcquire(30, TimeUnit.SECONDS)) {

                    // Any key status event wakes the wait, also one for another session, whose list
                    // may still be null here. A status other than usable or the three fatal ones,
                    // or no status yet, returns false without throwing.
                    List<MediaDrm.KeyStatus> keyStatusList = crypto.mKeyStatusList;
                    int keyStatus = keyStatusList == null ? MediaDrm.KeyStatus.STATUS_PENDING : keyStatusList.get(0).getStatusCode();
                    OTVLog.i("ConnectDecryptor", "updated key status :" + keyStatus);

                    if (keyStatus == MediaDrm.KeyStatus.STATUS_EXPIRED ||
                            keyStatus == MediaDrm.KeyStatus.STATUS_INTERNAL_ERROR ||
                            keyStatus == MediaDrm.KeyStatus.STATUS_OUTPUT_NOT_ALLOWED) {
                        throwConnectException(-3003, "The key state is not available");
                    } else if (keyStatus == MediaDrm.KeyStatus.STATUS_USABLE) {
                        returnValue = true;
                    }
                } else {
                    OTVLog.w("ConnectDecryptor", "Waiting for access granted time out after 30 seconds");
                    throwConnectException(-3002, "Timeout for fetching license");
                }

            } catch (InterruptedException e) {
                OTVLog.e("ConnectDecryptor", e.getMessage());
                // Restores the interrupt flag that the wait cleared; the method then returns false
                // and the caller gets empty data.
                Thread.currentThread().interrupt();
            }
        } else {
            returnValue = true;
        }

        OTVLog.d("ConnectDecryptor", "Leave With " + returnValue);
        return returnValue;
    }

    private byte[] getKeyId(String signalization) {
        String sessionId = getSessionIdBySignalization(signalization);
        if (sessionId == null) {
            return new byte[0];
        }

        Crypto crypto = mIdToCryptoMap.get(sessionId);
        if (crypto == null) {
            return new byte[0];
        }

        // Uses only the first key's id.
        return crypto.mKeyStatusList.get(0).getKeyId();
    }

    private Crypto getCrypto(String signalization) {

        String sessionId = getSessionIdBySignalization(signalization);
        if (sessionId == null) {
            return null;
        }

        return mIdToCryptoMap.get(sessionId);
    }

    // parse the prm syntax string.
    private String parseSyntax(String prmInput) {
        String prmSyntax = "";
        // Case-insensitive, and captures everything after prm= up to the first double quote. For
        // PRM=abc123" it returns abc123; without a match it returns the empty string.
        final String prmSyntaxPattern = "(?i)prm=([^\"]+)";
        Pattern pattern = Pattern.compile(prmSyntaxPattern);
        Matcher matcher = pattern.matcher(prmInput);
        if (matcher.find()) {
            OTVLog.d("ConnectDecryptor", "prmSyntax: " + matcher.group(1));
            prmSyntax = matcher.group(1);
        }
        return prmSyntax;
    }

    private void throwConnectException(int errorCode, String errorMsg) {
        // Always throws; callers rely on this to leave their method.
        throw new PRMRuntimeException(2, errorCode, errorMsg);
    }

    private byte[] decryptChunk(MediaDrm.CryptoSession cryptoSession, byte[] keyId, byte[] inputData, byte[] iv, boolean isEnd) {

        try {
            OTVLog.d("ConnectDecryptor", "Encrypted data size : " + inputData.length);
            // copyOf pads with one zero byte, so the flag byte is 0 for normal chunks. A 16-byte
            // IV becomes 17 bytes, and index 16 is set to 1 only for the last chunk.
            byte[] ivWithEndFlag = Arrays.copyOf(iv, iv.length + 1);

            // set the appended last byte of the iv to 0x1
            if (isEnd) {
                ivWithEndFlag[ivWithEndFlag.length - 1] = 1;
            }

            byte[] decryptedData = cryptoSession.decrypt(keyId, inputData, ivWithEndFlag);

            OTVLog.d("ConnectDecryptor", "Decryption successful. Clear data " + decryptedData.length + " bytes");

            return decryptedData;

        } catch (IllegalStateException e) {
            OTVLog.w("ConnectDecryptor", "Couldn't decrypt chunk: " + e.getMessage());
            // Rethrown after logging so that decryptData can turn it into error -3005.
            throw e;
        }
    }

    private String getSessionIdBySignalization(String signalization) {
        SessionIdWrapper sessionIdWrapper = mSignalizationToIdMap.get
                (signalization);
        if (sessionIdWrapper == null) {
            OTVLog.e("ConnectDecryptor", "Leave - no descramblingSession for this key = " + signalization);
            return null;
        }

        // Returns the ISO-8859-1 string form of the session id, which is also the key into
        // mIdToCryptoMap.
        return sessionIdWrapper.get();
    }

}
