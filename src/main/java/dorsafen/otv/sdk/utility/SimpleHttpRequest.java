package dorsafen.otv.sdk.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVSDK;

/**
 * Class to simplify the creation and submission of a HTTP request, and wrapping up the HTTP responses, both successful
 * and failed (including exceptions).
 *
 * Use an implementation of ResponseHandler to get a callback for completed responses (both successful or failed).
 */
public class SimpleHttpRequest {

    private final static String TAG = "SimpleHttpRequest";

    /**
     * Interface for handling HTTP responses, the class implementing this must implement
     * two methods.
     */
    public interface ResponseHandler {

        /**
         * Called in the event of a successful HTTP request/response exchange.
         *
         * @param statusCode HTTP response code
         * @param responseHeaders Response headers
         * @param responseData Response data, if any
         */
        void onSuccess(int statusCode, Map<String, List<String>> responseHeaders, byte[] responseData);

        /**
         * Called in the event of a failed HTTP request, indicates either an error response code, or an exception whilst
         * performing the request/response exchange.
         *
         * @param statusCode HTTP response code, if available
         * @param responseHeaders Response headers, if available
         * @param responseData Response data, if any
         * @param exception Exception, if available
         */
        void onFailure(int statusCode, Map<String, List<String>> responseHeaders, byte[] responseData, Throwable exception);
    }

    /**
     * Acceptable HTTP request methods.
     */
    public enum HTTP_METHOD {
        PUT(0),
        GET(1),
        POST(2),
        HEAD(3);

        private final int method;

        private HTTP_METHOD(int method) {
            this.method = method;
        }

        /**
         * Maps by the stored number rather than by the constant's name; an unknown value falls
         * back to GET.
         */
        public String getMethodString() {
            switch (method) {
                case 0:
                    return "PUT";
                case 2:
                    return "POST";
                case 3:
                    return "HEAD";
                case 1:
                default:
                    return "GET";
            }
        }
    }

    private String mRequestUrl;

    private byte[] mRequestData;

    private Map<String, String> mRequestProperties;

    private HttpURLConnection mConnection;

    private ResponseHandler mResponseHandler;

    private int mResponseCode;

    private String mContentType;

    private byte[] mResponseData = new byte[0];

    private Map<String, List<String>> mResponseHeaderFields;

    private String mErrorMessage = "";

    private int mConnectTimeout;

    private int mReadTimeout;

    private SSLSocketFactory mSslSocketFactory = null;

    /**
     * Constructor, with a separate ResponseHandler implementation.
     *
     * @param url Full URL to the end-point
     * @param requestHeaders Request headers, if any
     * @param requestData Request data, if any
     * @param responseHandler Handler for response data.
     */
    public SimpleHttpRequest(final String url,
                             final Map<String, String> requestHeaders,
                             final byte[] requestData,
                             final ResponseHandler responseHandler) {

        OTVLog.i(TAG, "Enter with requestUrl: " + url);

        mRequestUrl = url;
        // A null header map becomes an empty one so the loop in makeRequest needs no null check.
        mRequestProperties = (requestHeaders == null) ? new HashMap<String, String>() : requestHeaders;
        mRequestData = requestData;
        mResponseHandler = responseHandler;

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Constructor, without a ResponseHandler.
     *
     * @param url Full URL to the end-point
     * @param requestHeaders Request headers, if any
     * @param requestData Request data, if any
     */
    public SimpleHttpRequest(final String url,
                             final Map<String, String> requestHeaders,
                             final byte[] requestData) {
        this(url, requestHeaders, requestData, null);
    }

    /**
     * Set the connection timeout.
     *
     * @param connectTimeout Timeout, in milliseconds
     */
    public void setConnectTimeout(int connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    /**
     * Set the read timeout.
     *
     * @param readTimeout Timeout, in milliseconds
     */
    public void setReadTimeout(int readTimeout) {
        mReadTimeout = readTimeout;
    }

    public void makeRequest(HTTP_METHOD method) {
        mErrorMessage = "";
        try {
            // The connection is opened only once and reused if makeRequest is called again, even
            // though it is disconnected in the finally block.
            if (mConnection == null) {
                mConnection = (HttpURLConnection) new URL(mRequestUrl).openConnection();
            }

            if (mSslSocketFactory != null && mConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) mConnection).setSSLSocketFactory(mSslSocketFactory);
            }
            // Output is enabled only when there is a body to send.
            mConnection.setDoOutput(mRequestData != null);
            mConnection.setDoInput(true);

            // Values of zero or below leave the connection's default timeouts in place.
            if (mConnectTimeout > 0) {
                mConnection.setConnectTimeout(mConnectTimeout);
            }

            if (mReadTimeout > 0) {
                mConnection.setReadTimeout(mReadTimeout);
            }

            // Caller headers are applied after the SDK User-Agent, so a "User-Agent" entry in them
            // overrides it.
            mConnection.setRequestProperty("User-Agent", OTVSDK.getUserAgent());
            Iterator<Map.Entry<String, String>> it = mRequestProperties.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pair = it.next();
                mConnection.setRequestProperty(pair.getKey(), pair.getValue());
            }

            // The method must be set before connect or getResponseCode, which both start the
            // request.
            mConnection.setRequestMethod(method.getMethodString());
            if (mRequestData != null) {
                mConnection.connect();
                OutputStream outputStream = mConnection.getOutputStream();
                outputStream.write(mRequestData);
                outputStream.flush();
            }

            // getResponseCode sends the request when no body was written.
            mResponseCode = mConnection.getResponseCode();
            mResponseHeaderFields = mConnection.getHeaderFields();
            mContentType = mConnection.getContentType();
            // Reading the body comes after the code because the code decides between the input and
            // error streams.
            mResponseData = getConnectionResponse();

            // Any 2xx counts as success; every other code, including redirects left unfollowed,
            // goes to the failure handler with a null exception.
            if (mResponseCode >= 200 && mResponseCode <= 299) { // success
                successResponse(mResponseCode, mResponseHeaderFields, mResponseData);
            } else { // Something else
                failureResponse(mResponseCode, mResponseHeaderFields, mResponseData, null);
            }
        } catch (SocketTimeoutException ex) {
            OTVLog.e(TAG, "Connection timed out - " +
                    ex.getMessage() + ", response data: " +
                    byteArrayToString(mResponseData));
            failureResponse(mResponseCode, mResponseHeaderFields, mResponseData, ex);
        } catch (Exception ex) {
            OTVLog.e(TAG, ex.getMessage() + ", response data: " + byteArrayToString(mResponseData));
            failureResponse(mResponseCode, mResponseHeaderFields, mResponseData, ex);
        } finally {
            // Always runs, whether the request succeeded or not.
            if (mConnection != null) {
                mConnection.disconnect();
            }
        }
    }

    private String byteArrayToString(final byte[] byteArray) {
        // new String uses the platform default charset.
        return (byteArray != null && byteArray.length != 0) ? new String(byteArray) : "none";
    }

    private byte[] getConnectionResponse() throws IOException {
        byte[] responseData = new byte[0];
        try {
            if (mResponseCode >= 200 && mResponseCode <= 299) {
                responseData = readResponseStream(mConnection.getInputStream());
            } else {
                // getErrorStream can return null, which readResponseStream turns into an empty
                // array.
                responseData = readResponseStream(mConnection.getErrorStream());
            }
        } catch (IOException ex) {
            OTVLog.e(TAG, "I/O Error: " + ex.getMessage());
            throw ex;
        }

        return responseData;
    }

    /**
     * Read errors are logged and thrown to the caller, as are errors closing the stream.
     */
    private byte[] readResponseStream(InputStream inputStream) throws IOException {
        byte[] responseData = new byte[0];
        if (inputStream != null) {
            try {
                try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    //Allocate byte array and define initial length to read chunks of the response data
                    byte[] byteArray = new byte[1024];
                    int length;
                    // Stream the response data into our byte array
                    while ((length = inputStream.read(byteArray)) != -1) {
                        buffer.write(byteArray, 0, length);
                    }
                    // Convert the ByteArrayOutputStream buffer to byte array
                    responseData = buffer.toByteArray();
                }
            } catch (IOException ex) {
                OTVLog.e(TAG, "I/O Error: " + ex.getMessage());
                throw ex;
            } finally {
                inputStream.close();
            }
        }

        return responseData;
    }

    private void successResponse(final int statusCode,
                                 final Map<String, List<String>> responseHeaders,
                                 final byte[] responseData) {
        if (mResponseHandler != null) {
            mResponseHandler.onSuccess(statusCode, responseHeaders, responseData);
        }
    }

    private void failureResponse(final int statusCode,
                                 final Map<String, List<String>> responseHeaders,
                                 final byte[] responseData,
                                 final Throwable exception) {
        // Logging problems are swallowed so the handler is always called below.
        try {
            if (exception != null) {
                // Keeps the message for the last failure; makeRequest clears it at the start.
                mErrorMessage = exception.getMessage();
            }
            OTVLog.w(TAG, String.format(
                    Locale.UK, "Failure - statusCode = %d, failureResponse: %s, Exception: %s",
                    statusCode, byteArrayToString(responseData), mErrorMessage));
        } catch (Exception ex) {
            OTVLog.w(TAG, "Exception thrown while handling the failure response: " + ex.getMessage());
        }

        if (mResponseHandler != null) {
            mResponseHandler.onFailure(statusCode, responseHeaders, responseData, exception);
        }
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getContentType() {
        return mContentType;
    }

    public byte[] getResponseData() {
        return mResponseData;
    }
}
