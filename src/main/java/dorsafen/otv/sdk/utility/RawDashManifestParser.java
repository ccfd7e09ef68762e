package dorsafen.otv.sdk.utility;

import android.net.Uri;

import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the text of each DASH manifest it parses, which stock ExoPlayer's DashManifest does not
 * hold; {@link #getRawManifest} gives it back.
 */
public class RawDashManifestParser extends DashManifestParser {
    private static final Map<DashManifest, String> sRawManifests = Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    public DashManifest parse(Uri uri, InputStream inputStream) throws IOException {
        byte[] bytes = Util.toByteArray(inputStream);
        DashManifest manifest = super.parse(uri, new ByteArrayInputStream(bytes));
        sRawManifests.put(manifest, Util.fromUtf8Bytes(bytes));
        return manifest;
    }

    /** The manifest's text, or "" when this parser did not read it. */
    public static String getRawManifest(DashManifest manifest) {
        String raw = sRawManifests.get(manifest);
        return raw == null ? "" : raw;
    }
}
