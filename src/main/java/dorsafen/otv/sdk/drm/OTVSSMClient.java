/*
 * Manages a session with a session-manager server over HTTP on behalf of a DRM license flow. Setup
 * and teardown are posted as messages to a dedicated handler thread and report their outcome to
 * one listener. Renew runs synchronously on the caller's thread and returns the decoded license
 * bytes. Setup sends the content token and stores the returned session token. Renew sends that
 * token and replaces it with the one in the response. A successful teardown sends it and clears
 * it. Handler work and renew lock the client instance, so these shared tokens are never changed by
 * two requests at once. setContentToken and addListener must be called before setup.
 */
package dorsafen.otv.sdk.drm;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.google.android.exoplayer2.drm.ExoMediaDrm;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.statistics.OTVEventTimeline;
import dorsafen.otv.sdk.utility.SimpleHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

class OTVSSMClient{
    private final String mSSMSetupUrl;
    private final String mSSMTearDownUrl;
    private final String mSSMRenewUrl;

    /**
     * Starts empty and is set only by setContentToken. doSetup sends it as the nv-authorizations
     * header, and it is written into every timeline event.
     */
    private String         mContentToken = "";
    /**
     * An empty value means no live session. doSetup fills it, renew replaces it with the server's
     * renewed token, and a successful doTearDown empties it again.
     */
    private String         mSessionToken = "";
    protected MessageHandler mMessageHandler;
    private SsmRequestListener mListener;

    /**
     * Cleared by createHttpPostObject before every request and set only by mRenewResponseHandler.
     * Setup and teardown pass a null handler, so only renew ever sees a value here.
     */
    private IOException mHttpException = null;

    /**
     * Used only by renew. A success needs no action because renew reads the response from the
     * request object after makeRequest returns.
     */
    private SimpleHttpRequest.ResponseHandler mRenewResponseHandler = new SimpleHttpRequest.ResponseHandler(){
        @Override
        public void onSuccess(int responseCode, Map<String, List<String>> responseHeaders, byte[] responseBody) {
            // Nothing to do
            OTVLog.i("OTVSSMClient","Http Request success");
        }

        @Override
        public void onFailure(int responseCode, Map<String, List<String>> responseHeaders, byte[] responseBody, Throwable error) {
            // Http error has occurred
            OTVLog.w("OTVSSMClient","Http Request fail");
            // Kept so that renew can check it once makeRequest has returned and turn it into an
            // SSMException.
            mHttpException = (IOException)error;
        }
    };

    /**
     * Setup and teardown callbacks run on SSMHandlerThread. onRenewFailure runs on the thread that
     * called renew. A successful renew has no callback because the license is the return value.
     */
    public interface SsmRequestListener {
        void onSetupSuccess(String sessionToken);
        void onSetupFailure(SSMException exception);
        void onTeardownSuccess();
        void onTeardownFailure(SSMException exception);
        void onRenewFailure(SSMException exception);
    }

    /**
     * Each endpoint is the base URL plus a fixed path, so a base of "X" gives
     * "X/v1/sessions/setup".
     */
    public OTVSSMClient(String ssmServerBaseUrl) {
        OTVLog.i("OTVSSMClient", "Enter with ssm server base url = " + ssmServerBaseUrl);
        mSSMSetupUrl    = ssmServerBaseUrl + "/v1/sessions/setup";
        mSSMTearDownUrl = ssmServerBaseUrl + "/v1/sessions/teardown";
        mSSMRenewUrl    = ssmServerBaseUrl + "/v1/renewal-license-wv";

        // The thread is started before the handler is built so that its looper exists for the
        // constructor to bind to.
        HandlerThread thread = new HandlerThread("SSMHandlerThread");
        thread.start();
        mMessageHandler = new MessageHandler(thread.getLooper());
        OTVLog.i("OTVSSMClient", "Leave");
    }

    /**
     * Returns at once. Message 0 runs doSetup later on the handler thread, which reads
     * mContentToken at that moment, and the outcome arrives through the listener.
     */
    void setup() {
        // setup is processed in a thread
        mMessageHandler.sendEmptyMessage(0);

    }

    /**
     * Message 1 runs doTearDown on the handler thread after any setup posted earlier.
     */
    void tearDown() {
        // teardown is processed in a thread
        mMessageHandler.sendEmptyMessage(1);
    }

    /**
     * Holds a single listener, so a second call replaces the first.
     */
    void addListener(SsmRequestListener listener) {
        mListener = listener;
    }

    /**
     * For example, 204 returns true, while 301 and 404 return false.
     */
    private boolean checkResponseCode(SimpleHttpRequest httpRequestObject) {
        int responseCode = httpRequestObject.getResponseCode();

        // HTTP response codes in the range [200-299] represent success
        return responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299 ;
    }

    /**
     * Parses the error body as JSON and turns it into one listener callback chosen by cbErrorCode:
     * -1354 calls onTeardownFailure, -1352 calls onSetupFailure, and any other value calls
     * onRenewFailure. A body such as {"errorCode":7,"message":"m"} gives SSM error code 7 and
     * message "m". A body that is not JSON throws JSONException to the caller, whose own catch
     * then reports the failure.
     */
    private void handleSSMError(SimpleHttpRequest httpRequestObject, int cbErrorCode) throws JSONException {
        OTVLog.i("OTVSSMClient", "Enter");
        byte[] data = httpRequestObject.getResponseData();
        int httpResponseCode = httpRequestObject.getResponseCode();
        String responseStr = new String(data);
        OTVLog.w("OTVSSMClient", "responseStr = " + responseStr);

        JSONObject jsonObj = createJSONObject(responseStr);
        // Stays 0 when the body has no errorCode field, and 0 is what goes into the SSMException.
        int errorCode = 0;

        if(jsonObj.has("errorCode")) {
            errorCode = jsonObj.getInt("errorCode");
        }

        String errorMessage = "";
        if(jsonObj.has("errorMessage")) {
            errorMessage = jsonObj.getString("errorMessage");
        }

        // "message" is read only when "errorMessage" is absent or empty.
        if(errorMessage.isEmpty() && jsonObj.has("message")) {
            errorMessage = jsonObj.getString("message");
        }

        if (mListener != null) {
            if (cbErrorCode == -1354) {
                mListener.onTeardownFailure(new SSMException("SSM TEARDOWN FAILURE", cbErrorCode, errorCode));
            } else if (cbErrorCode == -1352) {
                mListener.onSetupFailure(new SSMException("SSM SETUP FAILURE", cbErrorCode, errorCode));
            } else {
                OTVLog.e("OTVSSMClient", "Renewing SSM license failed.");
                mListener.onRenewFailure(new SSMException("SSM RENEW FAILURE", cbErrorCode, errorCode));
            }
        }
        OTVLog.e("OTVSSMClient", "HTTP error code = " + httpResponseCode + ", SSM error code = " + errorCode + ", message = " + errorMessage);

        OTVLog.i("OTVSSMClient", "Leave");
    }

    /**
     * Returns null when the request has no response data. An empty body becomes an empty
     * JSONObject, so the caller's later getString throws JSONException.
     */
    private JSONObject generateJSObjWithResponse(SimpleHttpRequest httpRequestObject) throws JSONException {
        byte[] data = httpRequestObject.getResponseData();
        if(data  != null) {
            String responseStr = new String(data);
            OTVLog.d("OTVSSMClient", "setup responseStr = " + responseStr);

            return createJSONObject(responseStr);
        }

        return null;
    }

    /**
     * Built fresh for each request. The token is sent in the nv-authorizations header.
     */
    private Map<String,String> generateRequestProperties(String token) {
        Map<String, String> properties = new HashMap<>();
        properties.put("Content-Type", "application/json");
        properties.put("nv-authorizations", token);

        return properties;
    }

    /**
     * Synchronized on the client, so it waits for any setup or teardown running on the handler
     * thread. A transport failure is thrown out of renew. A non-2xx response goes to the listener
     * through handleSSMError, and JSON errors go to the listener from the catch. In both of those
     * cases the result is an empty array. A 2xx response with no body also returns an empty array.
     */
    public synchronized byte[] renew(ExoMediaDrm.KeyRequest keyRequest) throws IOException {
        OTVLog.i("OTVSSMClient", "Enter");
        byte[] byteArray = new byte[0];

        try {
            addToOTVEventTimeline("ssm_renewal_start", mContentToken, mSessionToken, null);

            // NO_WRAP keeps line breaks out of the encoded challenge, so it fits in one JSON
            // string value.
            String challenge = Base64.encodeToString(keyRequest.getData(), Base64.NO_WRAP);
            if (challenge == null) challenge = "";
            // An empty string yields a new empty JSONObject, giving a body of
            // {"challenge":"<base64>"}.
            JSONObject jsonObj = createJSONObject("");
            jsonObj.put("challenge", challenge);
            SimpleHttpRequest httpRequestObject = createHttpPostObject(mSSMRenewUrl, mSessionToken, jsonObj.toString().getBytes(), mRenewResponseHandler);
            httpRequestObject.setConnectTimeout(30000);
            httpRequestObject.setReadTimeout(30_000);
            httpRequestObject.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);

            // This exception is thrown rather than passed to the listener, because the catch below
            // handles only JSONException.
            if (mHttpException != null) {
                OTVLog.w("OTVSSMClient", "Renewing license failed: " + mHttpException.getMessage() );
                throw new SSMException(mHttpException.getMessage(), -1353, 0);
            }

            if(checkResponseCode(httpRequestObject)) {
                JSONObject responseJson = generateJSObjWithResponse(httpRequestObject);
                if (responseJson != null) {
                    String license = responseJson.getString("license");
                    // The renewed token replaces the old one and is sent with the next renew or
                    // teardown.
                    mSessionToken = responseJson.getString("sessionToken");
                    // license.getBytes() relies on the default charset, which is enough for base64
                    // text.
                    byteArray = Base64.decode(license.getBytes(), Base64.NO_WRAP);
                    OTVLog.i("OTVSSMClient", "Renewal successful");
                    addToOTVEventTimeline("ssm_renewal_success", mContentToken, mSessionToken, null);
                } else {
                    addToOTVEventTimeline("ssm_renewal_failure", mContentToken, mSessionToken, "Response was not valid.");
                }
            } else {
                addToOTVEventTimeline("ssm_renewal_failure", mContentToken, mSessionToken, httpRequestObject.getResponseCode());
                // handleSSMError calls onRenewFailure because -1353 matches neither the setup code
                // nor the teardown code.
                handleSSMError(httpRequestObject, -1353);
            }
        } catch (JSONException exp) {
            OTVLog.e("OTVSSMClient", "Renew Exception = " + exp.getMessage());
            addToOTVEventTimeline("ssm_renewal_failure", mContentToken, mSessionToken, exp.getMessage());
            if(mListener != null) {
                mListener.onRenewFailure(new SSMException(exp.getMessage(), -1353, 0));
            }
        }
        OTVLog.i("OTVSSMClient", "Leave");
        return byteArray;
    }

    void setContentToken(String contentToken) {
        mContentToken = contentToken;
    }

    /**
     * Resetting mHttpException here ensures a failure stored by an earlier renew is not read as
     * this request's result.
     */
    protected SimpleHttpRequest createHttpPostObject(String request, String token, byte[] data, SimpleHttpRequest.ResponseHandler handler) {
        mHttpException = null;
        return new SimpleHttpRequest(request, generateRequestProperties(token), data, handler);
    }

    /**
     * The empty-string check keeps JSONObject from throwing on "" and returns an object that
     * callers can fill in.
     */
    protected JSONObject createJSONObject(String string) throws JSONException {
        return string.isEmpty() ? (new JSONObject()) : new JSONObject(string);
    }

    /**
     * Adds sessionToken and error only when they are non-null. If nothing was added, the timeline
     * gets null extras instead of "{}".
     */
    private void addToOTVEventTimeline(String event, String contentToken, String sessionToken, String error) {
        JSONObject json = new JSONObject();
        try {
            json.put("contentToken", contentToken);
            if (sessionToken != null) {
                json.put("sessionToken", sessionToken);
            }
            if (error != null) {
                json.put("error", error);
            }
        } catch (JSONException e) {
            OTVLog.e("OTVSSMClient", "Failed to build \"extras\" for the OTVEvent: " + e.getMessage());
        }
        OTVEventTimeline.addToTimeline("SESSION_MANAGEMENT", event, json.length() != 0 ? json.toString() : null);
    }

    /**
     * For example, 403 becomes the error text "Response Code 403".
     */
    private void addToOTVEventTimeline(String event, String contentToken, String sessionToken, int responseCode) {
        addToOTVEventTimeline(event, contentToken, sessionToken, "Response Code " + responseCode);
    }

    /**
     * Runs on SSMHandlerThread, so setup and teardown are serialized in the order they were
     * posted; the client's lock keeps them apart from a renew on the caller's thread.
     */
    protected class MessageHandler extends Handler {
        private MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            OTVLog.d("OTVSSMClient", "Enter with msg.what: " + msg.what);
            // Uses the same lock as renew, so a renew call blocks until this message finishes.
            synchronized (OTVSSMClient.this) {
                // Any other message value is ignored.
                switch(msg.what) {
                    case 0:
                        doSetup();
                        break;
                    case 1:
                        doTearDown();
                        break;
                }
            }
        }

        private void doSetup() {
            OTVLog.i("OTVSSMClient", "Enter");
            // The session token is passed as null, so the start event carries only the content
            // token.
            addToOTVEventTimeline("ssm_setup_start", mContentToken, null, null);
            try {
                long startTime = System.currentTimeMillis();
                // The content token goes in the header with an empty body and a null handler, so
                // mHttpException is untouched.
                SimpleHttpRequest httpRequestObject = createHttpPostObject(mSSMSetupUrl, mContentToken, new byte[0], null);
                httpRequestObject.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);
                OTVLog.d("OTVSSMClient", "SSM client setup time: " + (System.currentTimeMillis() - startTime) + "ms");
                if(checkResponseCode(httpRequestObject)) {
                    JSONObject jsonObj = generateJSObjWithResponse(httpRequestObject);
                    // When the response has no body, no listener callback is made, so a caller
                    // waiting on setup sees only its own timeout.
                    if (jsonObj != null) {
                        // A response without "sessionToken" throws JSONException, which the catch
                        // below reports as a setup failure.
                        mSessionToken = jsonObj.getString("sessionToken");
                        if (mListener != null) {
                            mListener.onSetupSuccess(mSessionToken);
                        }
                        addToOTVEventTimeline("ssm_setup_success", mContentToken, mSessionToken, null);
                        OTVLog.i("OTVSSMClient", "SSM Setup is successful.");
                    }
                } else {
                    addToOTVEventTimeline("ssm_setup_failure", mContentToken, null, httpRequestObject.getResponseCode());
                    handleSSMError(httpRequestObject, -1352);
                }
            } catch (Exception exp) {
                OTVLog.e("OTVSSMClient", "Setup Exception = " + exp.getMessage());
                addToOTVEventTimeline("ssm_setup_failure", mContentToken, null, exp.getMessage());
                if (mListener != null) {
                    mListener.onSetupFailure(new SSMException(exp.getMessage(), -1352, 0));
                }
            }
            OTVLog.i("OTVSSMClient", "Leave");
        }

        private void doTearDown() {
            OTVLog.i("OTVSSMClient", "Enter");

            // No listener callback is made here, so a caller waiting on teardown gets no release.
            if (mSessionToken.isEmpty()) {
                OTVLog.w("OTVSSMClient", "Leave with no need to teardown as no setup before ....");
            } else {
                addToOTVEventTimeline("ssm_teardown_start", mContentToken, mSessionToken, null);
                try {
                    long startTime = System.currentTimeMillis();
                    SimpleHttpRequest httpRequestObject = createHttpPostObject(mSSMTearDownUrl, mSessionToken, new byte[0], null);
                    httpRequestObject.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);
                    OTVLog.d("OTVSSMClient", "SSM client teardown time: " + (System.currentTimeMillis() - startTime) + "ms");

                    if(checkResponseCode(httpRequestObject)) {
                        // The success event is logged before the token is cleared, so it still
                        // records which session ended.
                        addToOTVEventTimeline("ssm_teardown_success", mContentToken, mSessionToken, null);
                        mSessionToken = "";
                        if (mListener != null) {
                            mListener.onTeardownSuccess();
                        }
                        OTVLog.d("OTVSSMClient", "SSM teardown is successful.");
                    } else {
                        addToOTVEventTimeline("ssm_teardown_failure", mContentToken, mSessionToken, httpRequestObject.getResponseCode());
                        // The session token is kept on failure, so a later tearDown sends it
                        // again.
                        handleSSMError(httpRequestObject, -1354);
                    }
                } catch (Exception exp) {
                    //network error, timeout..
                    OTVLog.e("OTVSSMClient", "Teardown Exception = " + exp.getMessage());
                    addToOTVEventTimeline("ssm_teardown_failure", mContentToken, mSessionToken, exp.getMessage());
                    if (mListener != null) {
                        mListener.onTeardownFailure(new SSMException(exp.getMessage(), -1354, 0));
                    }
                }
            }
            OTVLog.i("OTVSSMClient", "Leave");
        }
    }
}
