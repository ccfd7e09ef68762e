/*
 * Parses a DASH manifest from an already downloaded response string, using the URI as its base. If
 * parsing throws, it logs the error and returns null.
 */
package dorsafen.otv.sdk.utility;

import android.net.Uri;

import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;

import java.io.ByteArrayInputStream;

import dorsafen.otv.sdk.OTVLog;

public class MpdParser {

    private static final String TAG = "MpdParser";
    private static DashManifest sDummyParsedManifest;

    public static DashManifest parseDashManifest(final String uri, final String response) {
        // When Utils.isUTTest() is true, no parsing happens and the static sDummyParsedManifest is
        // returned as it is.
        if (Utils.isUTTest()) {
            return sDummyParsedManifest;
        }
        DashManifestParser dashParser = new DashManifestParser();
        DashManifest dashManifest = null;
        try {
            dashManifest = dashParser.parse(Uri.parse(uri), new ByteArrayInputStream(response.getBytes()));
            OTVLog.d(TAG, dashManifest.toString());
        } catch (Exception e) {
            OTVLog.e(TAG, e.getMessage(), e);
        }
        return dashManifest;
    }
}
