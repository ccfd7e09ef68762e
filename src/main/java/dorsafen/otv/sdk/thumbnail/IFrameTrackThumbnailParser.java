/*
 * Finds an HLS trick-play (I-frame) variant in a multivariant playlist and answers lookups about
 * it by bitrate. parse records the reduced aspect ratios of the variants it scans and stops at the
 * first trick-play variant. It stores that variant's bitrate and tells the listener whether
 * thumbnails exist. getThumbnailUri and getAspectRatio then snap a requested bitrate to the
 * nearest stored one and search the playlist again for it. parse must first run with an
 * HlsManifest that has a trick-play variant, because the lookups read the first stored bitrate.
 */
package dorsafen.otv.sdk.thumbnail;

import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist.Variant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;

public class IFrameTrackThumbnailParser {

    private static final String TAG = "IFrameTrackThumbnailParser";

    // The bitrate values of the available I-Frame tracks
    private List<Integer> mIframeBitrateList = new ArrayList<>();
    // The HLS manifest of the current video
    private Object mManifest = null;

    /**
     * Set only by parse and never cleared, so a later parse without trick-play variants still
     * reports true here.
     */
    private boolean mHasIFrameTracks = false;

    // Reduced aspect ratio of each variant, keyed by bitrate
    private HashMap<Integer, Pair<Integer, Integer>> mBitrateResolutionMapping = new HashMap<Integer, Pair<Integer, Integer>>();

    // Map to store common resolutions and their respective widths and heights for a set of I-Frame tracks
    @SuppressWarnings("serial")
    private HashMap<Pair<Integer, Integer>, Pair<Integer, Integer>> mIFrameThumbnailHashMap = new HashMap<Pair<Integer, Integer>, Pair<Integer, Integer>>() {
        {
            // Keys are reduced width:height ratios; values are the thumbnail size in pixels used
            // for that ratio.
            put(new Pair<Integer, Integer>(4, 3), new Pair<Integer, Integer>(320, 240));
            put(new Pair<Integer, Integer>(5, 4), new Pair<Integer, Integer>(320, 256));
            put(new Pair<Integer, Integer>(11, 5), new Pair<Integer, Integer>(363, 165));
            put(new Pair<Integer, Integer>(16, 9), new Pair<Integer, Integer>(320, 180));
            put(new Pair<Integer, Integer>(2, 1), new Pair<Integer, Integer>(360, 180));
            put(new Pair<Integer, Integer>(37, 20), new Pair<Integer, Integer>(370, 200));
            put(new Pair<Integer, Integer>(47, 20), new Pair<Integer, Integer>(470, 200));
        }
    };

    public IFrameTrackThumbnailParser() {
        OTVLog.d(TAG, "Enter");
        OTVLog.d(TAG, "Leave");
    }

    /**
     * Euclid's algorithm: 1920 and 1080 give 120, which reduces the size to 16:9.
     */
    private int greatestCommonFactor(int a, int b) {
        return (b == 0) ? a : greatestCommonFactor(b, a % b);
    }

    public void parse(Object manifest, IOTVThumbnailListener listener) {
        OTVLog.d(TAG, "Enter");
        mManifest = manifest;
        // Step 1. Parse the master playlist
        // and Step 2.1 Store the bitrate of the first I-Frame track
        for (Variant variant : ((HlsManifest) mManifest).multivariantPlaylist.variants) {
            // Each variant scanned up to and including the first trick-play one has its reduced
            // ratio stored under its bitrate; a later variant with the same bitrate overwrites an
            // earlier one.
            if (variant.format.height > 0 && variant.format.width > 0) {
                // Step 2.2 Store resolutions based on the bitrate for aspect ratio purposes
                int gcd = greatestCommonFactor(variant.format.width, variant.format.height);
                mBitrateResolutionMapping.put(variant.format.bitrate, new Pair<Integer, Integer>(
                        variant.format.width / gcd, variant.format.height / gcd));
            }
            // The loop stops at the first trick-play variant, so one call stores at most one
            // bitrate, though repeated calls append more.
            if (variant.format.roleFlags == C.ROLE_FLAG_TRICK_PLAY) {
                mIframeBitrateList.add(variant.format.bitrate);
                mHasIFrameTracks = true;
                break;
            }
        }
        if (!mHasIFrameTracks) {
            // The listener is called directly here, so it must be non-null.
            listener.noThumbnails();
        } else {
            listener.preparing();
        }
        OTVLog.d(TAG, "Leave");
    }

    /**
     * Returns the URL of the trick-play variant at the nearest stored bitrate, or an empty string
     * when no manifest is set or none matches.
     */
    public String getThumbnailUri(int bitrate) {
        bitrate = getNearestBitrate(bitrate);
        if (mManifest != null) {
            for (Variant variant : ((HlsManifest) mManifest).multivariantPlaylist.variants) {
                if (variant.format.roleFlags == C.ROLE_FLAG_TRICK_PLAY && variant.format.bitrate == bitrate) {
                    return variant.url.toString();
                }
            }
        }
        return "";
    }

    /**
     * Uses the matched variant's own reduced ratio when it has dimensions, otherwise the ratio
     * recorded by parse for that bitrate, and looks it up in the size table. An unlisted ratio or
     * no match falls back to 320x180. Example: 1280x720 reduces by 80 to 16:9.
     */
    public Pair<Integer, Integer> getAspectRatio(int bitrate) {
        bitrate = getNearestBitrate(bitrate);
        Pair<Integer, Integer> pair = null;
        if (mManifest != null) {
            for (Variant variant : ((HlsManifest) mManifest).multivariantPlaylist.variants) {
                if (variant.format.roleFlags == C.ROLE_FLAG_TRICK_PLAY && variant.format.bitrate == bitrate) {
                    if (variant.format.width > 0 && variant.format.height > 0) {
                        int gcd = greatestCommonFactor(variant.format.width, variant.format.height);
                        OTVLog.d(TAG, "" + variant.format.height + " " + variant.format.width + " " + gcd);
                        pair = mIFrameThumbnailHashMap.get(new Pair<Integer, Integer>(
                                variant.format.width / gcd, variant.format.height / gcd));
                    } else {
                        pair = mIFrameThumbnailHashMap.get(mBitrateResolutionMapping.get(bitrate));
                    }
                    break;
                }
            }
        }
        if (null == pair) {
            // give default value
            pair = new Pair<Integer, Integer>(320, 180);
        }
        return pair;
    }


    /**
     * Linear scan for the stored bitrate with the smallest absolute difference; ties keep the
     * earlier entry. The list must not be empty, or get(0) throws.
     */
    private int getNearestBitrate(int bitrate) {
        int min;
        int current;
        int finalIndex = 0;

        min = Math.abs(mIframeBitrateList.get(0) - bitrate);
        for (int i = 1; i < mIframeBitrateList.size(); i++) {
            current = Math.abs(mIframeBitrateList.get(i) - bitrate);
            if (current < min) {
                min = current;
                finalIndex = i;
            }
        }
        return mIframeBitrateList.get(finalIndex);

    }

    public boolean hasIFrameTracks() {
        return mHasIFrameTracks;
    }
}
