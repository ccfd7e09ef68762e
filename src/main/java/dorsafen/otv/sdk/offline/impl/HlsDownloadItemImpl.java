/*
 * Prepares and downloads an HLS video-on-demand stream through ExoPlayer's DownloadHelper and
 * HlsDownloader. Once the helper has loaded the playlists, handlePreparedEvent rejects live
 * streams, builds stream keys for each video variant and for each audio and subtitle rendition,
 * and estimates each variant's size. It then fills the asset with duration, media infos and
 * key-URI data, stores the item and moves it to the prepared state. createDownloader builds an
 * HlsDownloader limited to whatever key list it is given.
 */
package dorsafen.otv.sdk.offline.impl;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.Downloader;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.offline.HlsDownloader;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadListener;
import dorsafen.otv.sdk.offline.OTVDownloadMediaInfo;
import dorsafen.otv.sdk.offline.OTVDownloadState;
import dorsafen.otv.sdk.offline.database.DownloadRepository;

import org.json.JSONException;
import org.json.JSONObject;

public class HlsDownloadItemImpl extends DownloadItemImpl {

    private static final String TAG = "HlsDownloadItemImpl";

    /**
     * Sum in bytes of the audio and subtitle estimates; it is added to every video variant's
     * estimate after all renderers are scanned.
     */
    private long mSizeWithoutVideo;

    HlsDownloadItemImpl(Context context, OTVDownloadItem dlItem, OTVMediaDrmCallback mediaDrmCallback, OTVDownloadListener dlListener) {
        OTVLog.i(TAG, "Enter");

        mContext = context;
        mDlItem = dlItem;
        mDlListener = dlListener;
        mDBRepository = new DownloadRepository(context);

        mMediaDrmCallback = mediaDrmCallback;
        mDlHelpCallback = new DownloadHelperCallback(this);

        OTVLog.i(TAG, "Leave");
    }

    @Override
    protected void handlePreparedEvent(DownloadHelper downloadHelper) {
        OTVLog.i(TAG, "Enter");
        HlsManifest manifest = (HlsManifest) downloadHelper.getManifest();
        HlsMediaPlaylist mediaPlaylist = manifest.mediaPlaylist;
        // duration in seconds
        long durationInSec = mediaPlaylist.durationUs / C.MICROS_PER_SECOND;

        if (manifest == null || mediaPlaylist == null) {
            OTVLog.e(TAG, "The manifest is not available for stream: " + mDlItem.getURI());
            return;
        }

        // Live stream is not supported, a VOD MediaPlaylist contains the EXT-X-ENDLIST tag.
        if(!mediaPlaylist.hasEndTag) {
            //Error when downloading Live HLS stream
            mDlItem.mErrorWhat = -4000;
            mDlItem.mErrorExtra = -4002;

            updateState(OTVDownloadState.STATE_FAILED);
            OTVLog.e(TAG, "Live stream can not be supported for D2G: " + mDlItem.getURI());
            return;
        }

        // Reset because generateStreamKeysFromRenditions only adds to it.
        mSizeWithoutVideo = 0;
        MappingTrackSelector.MappedTrackInfo mappingTrackInfo = downloadHelper.getMappedTrackInfo(0);

        //There is only one period for VOD content.
        for (int i = 0; i < mappingTrackInfo.getRendererCount(); i++) {
            // Renderer order does not matter: the audio and subtitle total is added to the video
            // estimates only after this loop.
            switch (mappingTrackInfo.getRendererType(i)) {
                case C.TRACK_TYPE_VIDEO:
                    OTVLog.i(TAG, "Generate VIDEO stream keys");
                    generateVideoStreamKeys(manifest, durationInSec);
                    break;
                case C.TRACK_TYPE_AUDIO:
                    OTVLog.i(TAG, "Generate AUDIO stream keys");
                    //Assuming groupIndex is 1 for AUDIO renditions !!
                    generateStreamKeysFromRenditions(manifest.multivariantPlaylist.audios, 1, mAudioStreamKeys, durationInSec);
                    break;
                case C.TRACK_TYPE_TEXT:
                    OTVLog.i(TAG, "Generate SUBTITLE stream keys");
                    //Assuming groupIndex is 2 for TEXT renditions !!
                    generateStreamKeysFromRenditions(manifest.multivariantPlaylist.subtitles, 2, mSubtitleStreamKeys, durationInSec);
                    break;
                default:
                    OTVLog.w(TAG, "The track type is unknown.");
                    break;
            }
        }

        // Example: a 600 s variant at 2,000,000 bps estimates 150,000,000 bytes; one 128,000 bps
        // audio rendition adds 9,600,000, giving 159,600,000.
        for (OTVDownloadMediaInfo mediaInfo: mVideoMediaInfos) {
            mediaInfo.mTotalSizeInBytesEstimate += mSizeWithoutVideo;
        }

        //Update asset
        if (mDlItem.mAsset != null) {
            mDlItem.mAsset.mDuration = durationInSec;
            // The asset gets its own array of new OTVDownloadMediaInfo objects built from the
            // list, one per non-trick-play variant.
            mDlItem.mAsset.mMediasInfo = new OTVDownloadMediaInfo[mVideoMediaInfos.size()];
            for(int i = 0; i < mVideoMediaInfos.size(); i++) {
                mDlItem.mAsset.mMediasInfo[i] = new OTVDownloadMediaInfo(mVideoMediaInfos.get(i));
            }

            //Update DRM Info: assuming the segments has the same protection scheme
            if (!manifest.mediaPlaylist.segments.isEmpty()) {
                // Only the first segment's key URI is read; if it is null, the asset's protection
                // fields are left unchanged.
                String encryptionKeyUri = manifest.mediaPlaylist.segments.get(0).fullSegmentEncryptionKeyUri;
                if (encryptionKeyUri != null) {
                    mDlItem.mAsset.mIsProtected = true;
                    OTVLog.i(TAG, "encryptionKeyUri: " + encryptionKeyUri);
                    Map<String, String> result = extractPrmSyntaxAndContentId(encryptionKeyUri);
                    mDlItem.mAsset.mPrmContentId = result.get("contentID");
                    mDlItem.mAsset.mPrmSyntax = result.get("prmSyntax");
                }
            }
        }

        // The item is inserted before the state becomes prepared.
        mDBRepository.insertDownloadItem(mDlItem);
        updateState(OTVDownloadState.STATE_PREPARED);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Both map keys are always present, with empty strings when nothing is found. With a "prm="
     * marker, prmSyntax is the text after the first marker, up to any second one, and the content
     * ID is decoded from it. Without one, the text between the first and second '=' becomes the
     * content ID.
     */
    private Map<String, String> extractPrmSyntaxAndContentId(String encryptionKeyUri) {
        Map<String, String> result = new HashMap<>();
        String prmSyntax = "";
        String contentId = "";

        if (encryptionKeyUri.contains("prm=")) {
            prmSyntax = encryptionKeyUri.split("prm=")[1];
            contentId = decodeExtractContentId(prmSyntax);
        } else if(encryptionKeyUri.contains("=")) {
            //other prmSignalization
            contentId = encryptionKeyUri.split("=")[1];
        } else {
            OTVLog.e(TAG, "prmSignalization not supported: " + encryptionKeyUri);
        }

        result.put("prmSyntax", prmSyntax);
        result.put("contentID", contentId);
        return result;
    }

    /**
     * Decodes the Base64 text, parses it as a JSON object and reads its "contentId" string; a
     * parse failure or a missing field is logged and yields an empty string.
     */
    private String decodeExtractContentId(String prmSyntax){
        String result = "";
        byte [] decodedBytes = Base64.decode(prmSyntax, Base64.DEFAULT);
        try {
            JSONObject prmJsonObject = new JSONObject(new String(decodedBytes));
            result = prmJsonObject.getString("contentId");
            OTVLog.i(TAG, "contentId: " + result);
        } catch (JSONException e) {
            OTVLog.e(TAG, "extract contentId exception: " + e.toString());
        }

        return result;
    }

    private void generateVideoStreamKeys(HlsManifest manifest, long durationInSec) {
        int groupIndex = 0; //only 0 will be used for HLS download.
        // Advances for every variant, trick-play ones included, so a key's index matches the
        // variant's position in the list: for variants [A, I-frame, B] the keys are (0,0,0) and
        // (0,0,2).
        int trackIndex = 0; //for each stream(variant), the track index is from 0 to N.
        for (HlsMultivariantPlaylist.Variant variant: manifest.multivariantPlaylist.variants) {
            Format format = variant.format;
            OTVLog.i(TAG, "Variant [" + trackIndex + "]: " + format.toString());
            //filter out trickplay mode I-frame variants
            if (format.roleFlags != C.ROLE_FLAG_TRICK_PLAY) {
                StreamKey videoStreamKey = new StreamKey(0, groupIndex, trackIndex);
                mVideoBitrateStreamKeyMap.put(format.bitrate, videoStreamKey);

                //Get resolution
                String resolution = "";
                if (format.width > 0 && format.height > 0) {
                    resolution = format.width + "x" + format.height;
                }
                OTVDownloadMediaInfo mediaInfo = new OTVDownloadMediaInfo(format.bitrate, resolution, mDlItem.uri);
                if (format.bitrate > 0) {
                    // bitrate is an int but durationInSec is a long, so the product is computed in
                    // long; without a known bitrate, the estimate is left as constructed.
                    mediaInfo.mTotalSizeInBytesEstimate = format.bitrate * durationInSec / C.BITS_PER_BYTE;
                }
                //Add into mVideoMediaInfos
                mVideoMediaInfos.add(mediaInfo);
            }
            trackIndex++;
        }
    }

    /**
     * Adds one key per rendition, numbered by its position in the list, to targetStreamKeys. Each
     * rendition with a known bitrate also adds its size to mSizeWithoutVideo; a rendition without
     * one still gets a key but adds no size.
     */
    private void generateStreamKeysFromRenditions(List<HlsMultivariantPlaylist.Rendition> renditions, int groupIndex, List<StreamKey> targetStreamKeys, long durationInSec) {
        List<StreamKey> localStreamKeys = new ArrayList<>();

        int trackIndex = 0;
        for (HlsMultivariantPlaylist.Rendition r: renditions) {
            OTVLog.i(TAG, "Rendition [" + trackIndex + "]: " + r.format.toString());
            localStreamKeys.add(new StreamKey(0, groupIndex, trackIndex++));
            if (r.format.bitrate > 0) {
                mSizeWithoutVideo += r.format.bitrate * durationInSec / C.BITS_PER_BYTE;
            }
        }

        targetStreamKeys.addAll(localStreamKeys);
    }

    @Override
    protected DownloadHelper createDownloadHelper() {
        MediaItem.Builder builder = new MediaItem.Builder();
        builder.setUri(mDlItem.uri);
        // The M3U8 MIME type makes the helper treat the URI as HLS, whatever its extension.
        builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        MediaItem mediaItem = builder.build();

        DefaultTrackSelector.Parameters trackSelectorParam = DownloadHelper.getDefaultTrackSelectorParameters(mContext);

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(mContext);

        DefaultHttpDataSource.Factory dataSource = new DefaultHttpDataSource.Factory();
        dataSource.setUserAgent("d2g");

        return DownloadHelper.forMediaItem(mediaItem, trackSelectorParam, renderersFactory, dataSource, null);
    }

    @Override
    protected Downloader createDownloader(Uri uri, List<StreamKey> streamKeys) {
        MediaItem.Builder builder = new MediaItem.Builder();
        builder.setUri(uri);
        // The keys restrict the download to the listed variants and renditions.
        builder.setStreamKeys(streamKeys);
        MediaItem mediaItem = builder.build();

        return new HlsDownloader(mediaItem,
            generateCacheFactory(),
            generateSegmentExecutor());
    }
}
