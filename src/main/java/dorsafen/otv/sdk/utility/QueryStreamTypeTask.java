package dorsafen.otv.sdk.utility;

import android.os.AsyncTask;

import java.net.HttpURLConnection;

import dorsafen.otv.sdk.OTVLog;

/**
 * AsyncTask implementation to query a stream type by content-type headers on a stream URL.
 */
public class QueryStreamTypeTask extends AsyncTask<String, Void, Void> {

    private static final String TAG = "QueryStreamTypeTask";

    /**
     * Class containing stream information.
     */
    public class StreamTypeData {

        private String mPath;
        private int mStreamType;

        StreamTypeData(String path, int streamType) {
            mPath = path;
            mStreamType = streamType;
        }

        public String getPath() {
            return mPath;
        }

        public int getStreamType() {
            return mStreamType;
        }
    }

    /**
     * Interface to safely notify that we have reported the source stream type for the playback session.
     */
    public interface OnStreamTypeReportedListener {

        /**
         * Listener management.
         *
         * @param streamTypeData The data for the reported stream type.
         */
        void onStreamTypeReported(StreamTypeData streamTypeData);
    }

    private OnStreamTypeReportedListener mListener;

    /**
     * Constructor with result listener.
     *
     * @param listener The listener to notify when a stream type is reported.
     */
    public QueryStreamTypeTask(OnStreamTypeReportedListener listener) {
        mListener = listener;
    }

    @Override
    protected Void doInBackground(String... urlArray) {
        // Only the first URL is used; extra arguments are ignored.
        String url = urlArray[0];

        OTVLog.i(TAG, "Enter - URL: " + url);

        // No response handler is passed, so results are read back through the getters after
        // makeRequest returns.
        SimpleHttpRequest httpRequest = new SimpleHttpRequest(
                url,
                null,
                null);

        // A HEAD request is enough because only the status code and Content-Type header are
        // needed.
        httpRequest.makeRequest(SimpleHttpRequest.HTTP_METHOD.HEAD);

        int streamType = -1;
        // Any status other than exactly 200, including other 2xx codes and failed requests with
        // code 0, reports -1.
        if (httpRequest.getResponseCode() == HttpURLConnection.HTTP_OK) {
            streamType = ContentTypeHelper.getContentTypeFromMime(httpRequest.getContentType());
        }

        // A cancelled task skips the callback entirely, so the listener may never hear back for
        // that URL.
        if (!isCancelled()) {
            // Runs on the background thread, not the main thread, since this is called from
            // doInBackground.
            mListener.onStreamTypeReported(new StreamTypeData(url, streamType));
        }

        OTVLog.i(TAG, "Leave with content-type " + streamType);
        return null;
    }
}
