/*
 * Reports which DRM key systems the device supports, at which security level, and how many secure
 * decoders can play a given codec under each. getOTVDrmInfo resolves the key system (one name, or
 * all three known names when the name is empty) through queryDrmInfo. queryDrmInfo opens a
 * MediaDrm via MediaDrmFactory only long enough to read its securityLevel property, then releases
 * it. For each key system found, queryDecoderInfo extracts the single codec from the content type
 * and adds one result per decoder that supports it. Key systems that fail to open or report an
 * empty level are left out rather than raising an error.
 */
package dorsafen.otv.sdk.drm;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import dorsafen.otv.sdk.OTVLog;

/**
 * Queries the DRM key systems and decoders available on the device.
 */
public class OTVDRM {

    /**
     * Scheme UUID passed to MediaDrm for the third key-system name accepted by MediaDrmFactory.
     */
    public final static UUID CONNECT_UUID = new UUID(
            -5930083867628189075L,
            -7670962396607644779L);

    /**
     * Collects the DRM info of every known key system that reports a security level.
     *
     * @return DRM info list
     */
    private static List<OTVDrmInfo> getOTVDrmInfoForAllKeySystems() {
        // The three key systems are queried in a fixed order and each absent one is skipped, so
        // the list holds zero to three entries.
        List<OTVDrmInfo> otvDrmInfos = new ArrayList<>();

        OTVDrmInfo widevineDrmInfo = queryDrmInfo("com.widevine.alpha");
        if (widevineDrmInfo != null) {
            otvDrmInfos.add(widevineDrmInfo);
        }

        OTVDrmInfo playreadyDrmInfo = queryDrmInfo("com.microsoft.playready");
        if (playreadyDrmInfo != null) {
            otvDrmInfos.add(playreadyDrmInfo);
        }

        OTVDrmInfo connectDrmInfo = queryDrmInfo("com.dorsafen.connect");
        if (connectDrmInfo != null) {
            otvDrmInfos.add(connectDrmInfo);
        }

        return otvDrmInfos;
    }

    /**
     * Returns the DRM info of the given key system (or of all key systems when empty),
     * one entry per decoder that supports the codec of the content type.
     *
     * @param drmName    DRM name
     * @param mediaType  Media type
     * @param contentType Content type
     * @return DRM info list
     */
    public static OTVDrmInfo[] getOTVDrmInfo(String drmName, String mediaType, String contentType) {
        OTVLog.i("OTVDRM", "Enter - DRM Name: \"" + drmName + "\", " +
                "Media Type: \"" + mediaType + "\", " +
                "Content Type: \"" + contentType + "\"");

        // Only logs; a content type that is neither audio nor video is still processed.
        logIfInvalidMimeType(contentType);

        List<OTVDrmInfo> otvDrmInfos = new ArrayList<>();
        List<OTVDrmInfo> otvDrmInfosForKeySystem = getOtvDrmInfosForKeySystem(drmName);

        // A DecoderQueryException stops the loop, but entries from key systems already processed
        // are kept and returned.
        try {
            for (OTVDrmInfo otvDrmInfo: otvDrmInfosForKeySystem) {
                otvDrmInfos.addAll(queryDecoderInfo(otvDrmInfo, contentType));
            }
        } catch (MediaCodecUtil.DecoderQueryException e) {
            OTVLog.w("OTVDRM", "Failed to get decoder info - " + e.getMessage());
        }

        OTVLog.i("OTVDRM", "Leave - " + otvDrmInfos.size() + " result(s)");
        return otvDrmInfos.toArray(new OTVDrmInfo[0]);
    }

    /**
     * Lowercases before splitting, so ";CODECS=" is stripped too; e.g.
     * "Audio/MP4;codecs=mp4a.40.2" is checked as "audio/mp4".
     */
    private static void logIfInvalidMimeType(String contentType) {
        // Remove codecs (e.g. video/webm;codecs="vp.9") and keep the left
        String mimeType = contentType.toLowerCase().split(";codecs=")[0];

        if (!MimeTypes.isVideo(mimeType) && !MimeTypes.isAudio(mimeType)) {
            OTVLog.d("OTVDRM", "Invalid MIME type (" + mimeType + ") - Expected video or audio.");
        }
    }

    /**
     * Returns a codec only when the type has exactly one ";codecs=" part listing exactly one
     * codec; "video/mp4" or a list such as "avc1.64001f,ec-3" gives null.
     */
    private static String getCodec(String contentType) {
        String codec = null;
        // We expect the format: video/webm;codecs="vp9"
        String[] splittedContentType = contentType.toLowerCase().split(";codecs=");

        // A type with two ";codecs=" parts splits into three pieces and is also treated as having
        // no codec.
        if (splittedContentType.length == 2) {
            // Split codecs if there are many (e.g. `"avc1.61400D,ec-3"`)
            String[] codecs = Util.splitCodecs(splittedContentType[1]);

            if (codecs.length == 1) {
                codec = codecs[0];
            } else if (codecs.length > 1) {
                // Check that only one codec is set
                OTVLog.d("OTVDRM", "Too many codecs, only one should be provided");
            }
        } else {
            OTVLog.d("OTVDRM", "No codec found");
        }

        return codec;
    }

    private static List<OTVDrmInfo> queryDecoderInfo(OTVDrmInfo otvDrmInfo, String contentType)
            throws MediaCodecUtil.DecoderQueryException {
        List<OTVDrmInfo> otvDrmInfos = new ArrayList<>();

        String codec = getCodec(contentType);
        String mimeType = MimeTypes.getMediaMimeType(codec);

        // A null codec, or one with no known sample MIME type, gives an empty list for this key
        // system.
        if (mimeType == null) {
            return otvDrmInfos;
        }

        Format format = new Format.Builder()
                .setSampleMimeType(mimeType)
                .setCodecs(codec)
                .build();
        // Requests secure decoders (true) without tunneling (false) for the codec's sample MIME
        // type.
        List<MediaCodecInfo> mediaCodecInfos = MediaCodecUtil.getDecoderInfos(mimeType, true, false);

        mediaCodecInfos = MediaCodecUtil.getDecoderInfosSortedByFormatSupport(mediaCodecInfos, format);

        // Decoders are sorted by format support, so stop at the first unsupported one
        for (MediaCodecInfo info : mediaCodecInfos) {
            if (info.isFormatSupported(format)) {
                // Each supporting decoder yields a separate entry with the same name, level and
                // content type; e.g. two supporting secure AVC decoders give two identical
                // entries.
                otvDrmInfos.add(new OTVDrmInfo(
                        otvDrmInfo.name(),
                        otvDrmInfo.securityLevel(),
                        contentType));
            } else {
                break;
            }
        }

        return otvDrmInfos;
    }

    private static List<OTVDrmInfo> getOtvDrmInfosForKeySystem(String keySystem) {
        List<OTVDrmInfo> otvDrmInfos = new ArrayList<>();

        // An empty name means all known key systems; a name MediaDrmFactory does not know yields
        // an empty list.
        if (keySystem.isEmpty()) {
            otvDrmInfos.addAll(getOTVDrmInfoForAllKeySystems());
        } else {
            OTVDrmInfo otvDrmInfo = queryDrmInfo(keySystem);
            if (otvDrmInfo != null) {
                otvDrmInfos.add(otvDrmInfo);
            }
        }

        return otvDrmInfos;
    }

    private static OTVDrmInfo queryDrmInfo(String keySystem) {
        OTVDrmInfo otvDrmInfo = null;
        String securityLevel = getSecurityLevel(keySystem);
        // An empty level means the DRM could not be opened or queried. Any non-empty value makes
        // an entry, and values other than L1 to L3 map to OTVDRMSL_UNKNOWN.
        if (!securityLevel.isEmpty()) {
            otvDrmInfo = new OTVDrmInfo(keySystem,
                    OTVDrmSecurityLevel.fromValue(securityLevel));
        }

        return otvDrmInfo;
    }

    private static String getSecurityLevel(String keySystem) {
        String securityLevel = "";
        MediaDrm mediaDrm = MediaDrmFactory.createMediaDrm(keySystem);

        if (mediaDrm != null) {
            try {
                securityLevel = mediaDrm.getPropertyString("securityLevel");
            } catch (MediaDrm.MediaDrmStateException e) {
                OTVLog.e("OTVDRM", "Failed to retrieve security level for "
                        + keySystem + " - " + e.getMessage());
            } finally {
                // From API 28 close() replaces the deprecated release(); the finally block frees
                // the MediaDrm even when reading the property fails.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    mediaDrm.close();
                } else {
                    mediaDrm.release();
                }
            }
        }

        return securityLevel;
    }

    static class MediaDrmFactory {
        /**
         * Maps each of the three accepted names to its scheme UUID; any other name, or an
         * UnsupportedSchemeException, gives null.
         */
        static MediaDrm createMediaDrm(String keySystem) {
            OTVLog.i("OTVDRM", "Enter with key system:" + keySystem);
            MediaDrm mediaDrm = null;
            try {
                if (keySystem.equals("com.widevine.alpha")) {
                    mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
                } else if (keySystem.equals("com.microsoft.playready")) {
                    mediaDrm = new MediaDrm(C.PLAYREADY_UUID);
                } else if (keySystem.equals("com.dorsafen.connect")) {
                    mediaDrm = new MediaDrm(OTVDRM.CONNECT_UUID);
                }
            } catch (UnsupportedSchemeException e) {
                OTVLog.w("OTVDRM", "UnsupportedSchemeException (" + keySystem + "): "
                        + e.getMessage());
            }

            OTVLog.i("OTVDRM", "Leave");
            return mediaDrm;
        }
    }
}
