/*
 * Classifies media into the integer codes 0, 1, 2 and -1, either from the extension of a URL or
 * path or from a MIME type string. The two public methods are independent, and each logs its
 * result, with a warning for -1.
 */
package dorsafen.otv.sdk.utility;

import dorsafen.otv.sdk.OTVLog;

public class ContentTypeHelper {
    private static final String TAG = "ContentTypeHelper";

    // Returned types: 0 = HLS, 1 = DASH, 2 = MP4, -1 = unknown
    public static int getContentType(final String path) {
        int ret = -1;
        // A null path, or one with no dot at all, skips matching and falls through to -1.
        if((path != null) && path.contains(".")) {
            String pathWithoutQuery = path.substring(0, (path.lastIndexOf('?') == -1)?path.length():path.lastIndexOf('?'));
            // The extension runs from the last dot to the end, so "a.b/c" yields ".b/c" and stays
            // unknown; a dot only inside the query leaves no extension and stays unknown too.
            String extension = (pathWithoutQuery.lastIndexOf('.') == -1)?"":pathWithoutQuery.substring(pathWithoutQuery.lastIndexOf('.'));
            // Matching ignores case, so ".MPD" and ".M3U8" are accepted; any other extension, such
            // as ".ts", leaves ret at -1.
            if(extension.equalsIgnoreCase(".mpd")) {
                ret = 1;
                OTVLog.d(TAG, "return value is DASH");
            } else if(extension.equalsIgnoreCase(".m3u8") || extension.equalsIgnoreCase(".m3u")) {
                ret = 0;
                OTVLog.d(TAG, "return value is HLS");
            } else if(extension.equalsIgnoreCase(".mp4")) {
                ret = 2;
                OTVLog.d(TAG, "return value is MP4");
            }
        }
        // Both ways of reaching -1 in this method, null input and an unmatched extension, end here
        // with a single warning.
        if(ret == -1) {
            OTVLog.w(TAG, "return value is UNKNOWN");
        }
        return ret;
    }

    public static int getContentTypeFromMime(final String contentType) {
        int ret = -1;
        // The whole string must equal one listed type, ignoring case, so a header value with
        // parameters such as "video/mp4; codecs=avc1" returns -1.
        if(contentType != null) {
            if(isHLS(contentType)) {
                ret = 0;
                OTVLog.d(TAG, "return value is HLS");
            } else if(isDASH(contentType)) {
                ret = 1;
                OTVLog.d(TAG, "return value is DASH");
            } else if(isProgressiveMP4(contentType)) {
                ret = 2;
                OTVLog.d(TAG, "return value is MP4");
            }
        }
        if(ret == -1) {
            OTVLog.w(TAG, "return value is UNKNOWN");
        }
        return ret;
    }

    private static boolean isHLS(final String contentType) {
        return contentType.equalsIgnoreCase("application/vnd.apple.mpegurl") || contentType.equalsIgnoreCase("application/x-mpegurl") || // m3u8
                contentType.equalsIgnoreCase("application/mpegurl") ||
                contentType.equalsIgnoreCase("video/x-mpegurl") ||
                contentType.equalsIgnoreCase("video/mpegurl") ||
                contentType.equalsIgnoreCase("audio/x-mpegurl") ||
                contentType.equalsIgnoreCase("audio/mpegurl");
    }

    private static boolean isDASH(final String contentType) {
        return contentType.equalsIgnoreCase("application/dash+xml");
    }

    private static boolean isProgressiveMP4(final String contentType) {
        return contentType.equalsIgnoreCase("video/mp4") ||
                contentType.equalsIgnoreCase("audio/mp4");
    }
}
