/*
 * Sends DRM provisioning and license requests as HTTP POSTs and turns the results into bytes or
 * exceptions for ExoPlayer's MediaDrmCallback contract. Subclasses build a key request and call
 * executePost. executePost creates a SimpleHttpRequest with 30-second timeouts and runs it. It
 * reads the outcome through a response handler that records any IOException in the shared field
 * mHttpException. A 2xx response yields the body; any other code goes to handleError, which throws
 * on every path and builds an SSPException when the error body carries an errorCode or message.
 * Header fields, key request options and DRM properties live in maps owned by the instance and
 * handed out directly by the getters.
 */
package dorsafen.otv.sdk.drm;

import android.annotation.TargetApi;
import android.util.Base64;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.statistics.OTVEvent;
import dorsafen.otv.sdk.statistics.OTVEventTimeline;
import dorsafen.otv.sdk.utility.SimpleHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(18)
public abstract class OTVCommonMediaDrmCallback implements OTVMediaDrmCallback{
    /**
     * Header fields for key requests, guarded by the map's own monitor in the setter and the
     * clearer, and copied by the HTTP subclass before each request.
     */
    protected final Map<String, String> mKeyRequestProperties;
    /**
     * The getters below return these map objects themselves, not copies, so entries a caller adds
     * are seen by every later reader.
     */
    protected final HashMap<String, String> mKeyRequestOptions;
    protected final HashMap<String, String> mDrmProperties;
    protected final HashMap<String,byte[]>  mDrmByteArrayProperties;
    protected final String mDefaultLicenseUrl;
    protected String mDrmType = "Widevine";
    protected boolean mIsMultiSession = false;
    /**
     * Failure of the latest HTTP request, written by mResponseHandler and read by executePost
     * right after makeRequest; null means no IOException was reported.
     */
    protected IOException mHttpException;
    private SimpleHttpRequest.ResponseHandler mResponseHandler =
            new SimpleHttpRequest.ResponseHandler() {
                @Override
                public void onSuccess(int responseCode,
                                      Map<String, List<String>> responseHeaders,
                                      byte[] responseData) {
                    OTVLog.i("OTVCommonMediaDrmCB", "Http Request success");
                    mHttpException = null;
                }

                @Override
                public void onFailure(int responseCode,
                                      Map<String, List<String>> responseHeaders,
                                      byte[] responseData,
                                      Throwable cause) {
                    OTVLog.w("OTVCommonMediaDrmCB", "Http Request fail");
                    // Only IOException causes are kept; any other cause leaves mHttpException
                    // null, so executePost falls through to the response-code check.
                    if (cause instanceof IOException) {
                        mHttpException = (IOException) cause;
                    }
                }
            };

    public OTVCommonMediaDrmCallback(String defaultUrl) {
        OTVLog.i("OTVCommonMediaDrmCB", "Enter with defaultLicenseUrl = " + defaultUrl);
        mDefaultLicenseUrl = defaultUrl;
        mKeyRequestProperties = new HashMap<>();
        mKeyRequestOptions = new HashMap<>();
        mDrmProperties = new HashMap<>();
        mDrmByteArrayProperties = new HashMap<>();

        OTVLog.i("OTVCommonMediaDrmCB", "Leave");
    }

    public String getDrmType() {
        return mDrmType;
    }

    public boolean isMultiSession() {
        return mIsMultiSession;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request)
            throws MediaDrmCallbackException {
        OTVLog.i("OTVCommonMediaDrmCB", "Enter");
        // The signed request data is appended as a UTF-8 query parameter after "&", so the default
        // URL is expected to already carry a query string; the POST body is empty.
        String url = request.getDefaultUrl() + "&signedRequest=" + Util.fromUtf8Bytes(request.getData());
        byte[] response;
        try {
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_start",
                    OTVEvent.buildEventExtraJson(url, null));
            response = executePost(url, Util.EMPTY_BYTE_ARRAY, null);
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_success",
                    OTVEvent.buildEventExtraJson(url, null));
        } catch (IOException e) {
            OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_failure",
                    OTVEvent.buildEventExtraJson(url, e.getMessage()));
            OTVLog.e("OTVCommonMediaDrmCB", e.getMessage());
            // Any IOException is reported to the player as a ProvisionException with a fixed
            // message; the original message reaches only the log and the timeline.
            throw generateDrmCBException(new ProvisionException("Provision failure"));
        }

        OTVLog.i("OTVCommonMediaDrmCB", "Leave");
        return response;
    }

    /**
     * @param name            The name of the header field.
     * @param value           The value of the field.
     */
    public void setKeyRequestProperty(String name, String value) {
        OTVLog.d("OTVCommonMediaDrmCB", "Enter");

        Assertions.checkNotNull(name);
        Assertions.checkNotNull(value);
        synchronized (mKeyRequestProperties) {
            mKeyRequestProperties.put(name, value);
        }

        OTVLog.d("OTVCommonMediaDrmCB", "Leave");
    }

    /**
     * Clears the header fields set by {@link #setKeyRequestProperty(String, String)}.
     */
    public void clearAllKeyRequestProperties() {
        OTVLog.d("OTVCommonMediaDrmCB", "Enter");

        synchronized (mKeyRequestProperties) {
            mKeyRequestProperties.clear();
        }

        OTVLog.d("OTVCommonMediaDrmCB", "Leave");
    }

    /**
     * Returns the body for any 2xx code. For other codes handleError throws.
     */
    protected byte[] executePost(String url, byte[] data, Map<String, String> requestProperties)
            throws IOException {
        OTVLog.i("OTVCommonMediaDrmCB", "Enter with licenseServerUrl = " + url);
        OTVLog.i("OTVCommonMediaDrmCB", "payload: " + Base64.encodeToString(data, Base64.NO_WRAP));
        if (requestProperties != null) {
            for (Map.Entry<String, String> e : requestProperties.entrySet()) {
                OTVLog.d("OTVCommonMediaDrmCB", e.getKey() + " = " + e.getValue());
            }
        }

        byte[] responseData = new byte[0];

        SimpleHttpRequest httpReq = createHttpRequestObj(url, requestProperties, data, mResponseHandler);
        // Cleared before the request so a failure left over from an earlier call is not thrown for
        // this one; the check below relies on makeRequest having invoked the handler before it
        // returns.
        mHttpException = null;
        httpReq.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);

        if (mHttpException != null) {
            OTVLog.w("OTVCommonMediaDrmCB", "Http request failed: " + mHttpException.getMessage());
            throw mHttpException;
        }

        // A 200 returns the response body. A 403 never reaches the return, because handleError
        // throws on every path.
        if (checkResponseCode(httpReq)) {
            responseData = httpReq.getResponseData();
        } else {
            handleError(httpReq);
        }

        OTVLog.i("OTVCommonMediaDrmCB", "Leave");
        return responseData;
    }

    static SimpleHttpRequest createHttpRequestObj(
            String url,
            Map<String, String> requestProperties,
            byte[] postData,
            SimpleHttpRequest.ResponseHandler responseHandler) {
        SimpleHttpRequest request = new SimpleHttpRequest(url, requestProperties, postData, responseHandler);
        // 30 * 1000 ms = 30 seconds, applied to both connecting and reading.
        int timeout = 30*1000;
        request.setConnectTimeout(timeout);
        request.setReadTimeout(timeout);

        return request;
    }

    private boolean checkResponseCode(SimpleHttpRequest httpReq) {
        final int httpCode = httpReq.getResponseCode();
        // Inclusive range, so 200 and 299 both count as success and 300 does not.
        return httpCode >= 200 && httpCode <= 299;
    }

    /**
     * Builds the exception for a non-2xx reply. A body {"errorCode":401,"message":"denied"} throws
     * SSPException("denied", 401). A body of {} or an empty one leaves both defaults and throws
     * IOException("Generic IO Error"). An HTML body or a non-integer errorCode raises
     * JSONException and ends in the same generic IOException.
     */
    private void handleError(SimpleHttpRequest httpReq) throws IOException {
        byte[] responseBytes = httpReq.getResponseData();
        int httpCode = httpReq.getResponseCode();
        String responseStr = "";
        int errorCode = 0;
        String errorMessage = "";

        // A null body is treated as the empty string, which createJSONObject turns into an empty
        // object.
        if (responseBytes != null) {
            responseStr = new String(responseBytes);
        }
        OTVLog.w("OTVCommonMediaDrmCB", "Http code = " + httpCode + ",responseStr = " + responseStr);

        try {
            JSONObject jsonResponse = createJSONObject(responseStr);

            if (jsonResponse.has("errorCode")) {
                errorCode = jsonResponse.getInt("errorCode");
            }
            if (jsonResponse.has("message")) {
                errorMessage = jsonResponse.getString("message");
            }

            // Either a non-zero code or a non-empty message is enough;
            // {"errorCode":0,"message":""} counts as no detail.
            if (errorCode !=0 || !errorMessage.isEmpty()) {
                throw new SSPException(errorMessage, errorCode);
            } else {
                throw new IOException("Generic IO Error");
            }
        } catch (JSONException e) {
            OTVLog.w("OTVCommonMediaDrmCB", e.getMessage());
            throw new IOException("Generic IO Error");
        }
    }

    static JSONObject createJSONObject(String str) throws JSONException {
        JSONObject jsonResponse;
        // The JSONObject parser rejects an empty string, so an empty body is mapped to an empty
        // object instead of a parse error.
        if (str.isEmpty()) {
            jsonResponse = new JSONObject();
        } else {
            jsonResponse = new JSONObject(str);
        }

        return jsonResponse;
    }

    @Override
    public HashMap<String,String> getKeyRequestOptions() {
        return mKeyRequestOptions;
    }

    @Override
    public HashMap<String,String> getDrmPropertyStrings() {
        return mDrmProperties;
    }

    public HashMap<String, byte[]> getDrmPropertyByteArray() {
        return mDrmByteArrayProperties;
    }

    protected MediaDrmCallbackException generateDrmCBException(IOException e) {
        // Wraps e as the cause, with no data spec, URI or headers and zero bytes loaded.
        return new MediaDrmCallbackException(null, null, null, 0, e);
    }
}
