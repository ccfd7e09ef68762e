/*
 * Prepares and downloads a DASH stream for offline use. A DownloadHelper built around a DASH
 * source is prepared, and when the manifest arrives its first period is checked for protection, a
 * license is fetched if needed, and each video, audio and text representation becomes a stream
 * key; non trick-play video ones also become media infos with a size estimate. The item, its asset
 * and those media infos are then stored through the repository and the state moves to prepared.
 * createDownloader later fetches the stream keys it is given, and renewLicense re-reads the
 * manifest from memory or the cache to request a new license and save the asset.
 */
package dorsafen.otv.sdk.offline.impl;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.Downloader;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.offline.DashDownloader;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.offline.OTVDownloadAsset;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadListener;
import dorsafen.otv.sdk.offline.OTVDownloadMediaInfo;
import dorsafen.otv.sdk.offline.OTVDownloadState;
import dorsafen.otv.sdk.offline.database.DownloadRepository;
import dorsafen.otv.sdk.utility.MpdParser;
import dorsafen.otv.sdk.utility.RawDashManifestParser;

public class DashDownloadItemImpl extends DownloadItemImpl {
    /**
     * Raw manifest text, empty until preparation finds an asset on the item or renewLicense reads
     * it back from the cache.
     */
    private String mManifest = "";

    /**
     * The helper callback holds this object only weakly, so preparation events stop arriving once
     * the item has been collected.
     */
    DashDownloadItemImpl(Context context, OTVDownloadItem dlItem, OTVMediaDrmCallback mediaDrmCallback,
                         OTVDownloadListener dlListener) {
        OTVLog.i("DashDownloadItemImpl", "Enter");
        mContext = context;
        mDlItem = dlItem;
        mDlListener = dlListener;
        mDBRepository = new DownloadRepository(context);
        mMediaDrmCallback = mediaDrmCallback;
        mDlHelpCallback = new DownloadHelperCallback(this);
        OTVLog.i("DashDownloadItemImpl", "Leave");
    }

    @Override
    protected void handlePreparedEvent(DownloadHelper downloadHelper) {
        // A null manifest ends handling silently: nothing is stored and the state stays as it was.
        DashManifest manifest = (DashManifest)downloadHelper.getManifest();
        if (manifest == null) {
            return;
        }

        updateWithDashManifest(manifest);
    }

    /**
     * Estimated bytes of all audio and text representations, added on top of each video estimate
     * because a playable download needs those tracks too.
     */
    private long mSizeWithoutVideo;

    private void updateWithDashManifest(DashManifest manifest) {
        // Integer division drops the fraction, so a manifest of 600500 ms gives 600 seconds for
        // all estimates and the stored duration.
        long assetDurationInSeconds = manifest.durationMs / C.MILLIS_PER_SECOND;
        mSizeWithoutVideo = 0;

        // Only handle 1st period.
        Period period = manifest.getPeriod(0);
        // A failed license step returns before anything is stored or the state changes;
        // requestLicense has already reported the error.
        if (!requestLicense(period, mMediaDrmCallback)) {
            return;
        }

        List<AdaptationSet> adaptationSets = period.adaptationSets;
        // The loop index a is the adaptation set's position in the period, used as the group index
        // of every stream key built from it.
        for (int a = 0; a < adaptationSets.size(); a++) {
            AdaptationSet adaptationSet = adaptationSets.get(a);
            switch (adaptationSet.type) {
                case C.TRACK_TYPE_VIDEO:
                case C.TRACK_TYPE_AUDIO:
                case C.TRACK_TYPE_TEXT:
                    updateStreamKeys(a, adaptationSet, assetDurationInSeconds);
                    break;
                default:
                    break;
            }
        }

        for (OTVDownloadMediaInfo videoMediaInfo : mVideoMediaInfos) {
            // Example: 600 s of 2000000 bit/s video is 150000000 bytes; with one 128000 bit/s
            // audio track adding 9600000 bytes, the media info shows 159600000.
            videoMediaInfo.mTotalSizeInBytesEstimate += mSizeWithoutVideo;
        }

        if (mDlItem.mAsset != null) {
            mManifest = RawDashManifestParser.getRawManifest(manifest);
            OTVDownloadAsset asset = mDlItem.mAsset;
            asset.mDuration = assetDurationInSeconds;
            // The asset gets new media info objects built from the video list, one per video
            // representation, in the order they were met in the manifest.
            asset.mMediasInfo = new OTVDownloadMediaInfo[mVideoMediaInfos.size()];
            for (int index = 0; index < mVideoMediaInfos.size(); index++) {
                mDlItem.mAsset.mMediasInfo[index] = new OTVDownloadMediaInfo(mVideoMediaInfos.get(index));
            }
        }
        // The insert result is not used here, so the state moves to prepared even when the uuid
        // was already stored.
        mDBRepository.insertDownloadItem(mDlItem);

        updateState(OTVDownloadState.STATE_PREPARED);
    }

    /**
     * Returns false after reporting through the download error or license failure handlers; true
     * for clear content, or for protected content once the license call returned, with a null
     * license leaving the stored keyset as it was.
     */
    private boolean requestLicense(Period period, OTVMediaDrmCallback mediaDrmCallback) {
        boolean isProtected;
        try {
            isProtected = OfflineLicenseDownloader.isAssetProtected(period);
        } catch (IOException e) {
            // Init data that can't be loaded fails the item as any download error does.
            handleDownloadException(e);
            return false;
        }
        if (isProtected) {
            mDlItem.getAsset().mIsProtected = true;

            byte[] license;
            try {
                license = OfflineLicenseDownloader.downloadLicense(period, mediaDrmCallback);
            } catch (DrmSession.DrmSessionException e) {
                reportDownloadLicenseFailure(e);
                return false;
            } catch (IOException e) {
                handleDownloadException(e);
                return false;
            }

            if (license != null) {
                // A copy of the license bytes is kept as the keyset id, so later changes to the
                // returned array do not reach the asset.
                mDlItem.getAsset().mOfflineKeysetId = license.clone();
            }
        }
        return true;
    }

    private void updateStreamKeys(int groupIndex, AdaptationSet adaptationSet, long assetDurationInSeconds) {
        for (int s = 0; s < adaptationSet.representations.size(); s++) {
            // Period index 0, the adaptation set index and the representation index together name
            // one representation for the downloader.
            StreamKey streamKey = new StreamKey(0, groupIndex, s);

            Format fmt = adaptationSet.representations.get(s).format;
            switch (adaptationSet.type) {
                case C.TRACK_TYPE_VIDEO:
                    updateVideoStreamKeys(assetDurationInSeconds, streamKey, fmt);
                    break;
                case C.TRACK_TYPE_AUDIO:
                    mAudioStreamKeys.add(streamKey);
                    if (fmt.bitrate > 0) {
                        // A representation without a known bitrate adds nothing, so the estimate
                        // can be low; for example 600 s at 128000 bit/s adds 600 * 128000 / 8 =
                        // 9600000 bytes.
                        mSizeWithoutVideo += assetDurationInSeconds * fmt.bitrate / C.BITS_PER_BYTE;
                    }
                    break;
                case C.TRACK_TYPE_TEXT:
                    mSubtitleStreamKeys.add(streamKey);
                    if (fmt.bitrate > 0) {
                        mSizeWithoutVideo += assetDurationInSeconds * fmt.bitrate / C.BITS_PER_BYTE;
                    }
                    break;
            }
        }
    }

    private void updateVideoStreamKeys(long assetDurationInSeconds, StreamKey streamKey, Format fmt) {
        // Trick-play representations get no stream key and no media info, so they are never
        // offered or downloaded.
        boolean isTrickPlayTrack = (fmt.roleFlags & C.ROLE_FLAG_TRICK_PLAY) != 0;
        if (!isTrickPlayTrack) {
            // Keyed by bitrate, so a later video representation with the same bitrate replaces the
            // earlier key while both still get a media info.
            mVideoBitrateStreamKeyMap.put(fmt.bitrate, streamKey);

            // for downloading, just put the whole stream URI in to download item
            String resolution = fmt.width + "x" + fmt.height;
            // Every media info carries the item's manifest uri rather than a per-representation
            // uri.
            OTVDownloadMediaInfo mediaInfo = new OTVDownloadMediaInfo(
                    fmt.bitrate, resolution, mDlItem.uri
            );

            if (fmt.bitrate > 0) {
                mediaInfo.mTotalSizeInBytesEstimate =
                        assetDurationInSeconds * fmt.bitrate / C.BITS_PER_BYTE;
            }

            mVideoMediaInfos.add(mediaInfo);
        }
    }

    @Override
    protected DownloadHelper createDownloadHelper() {
        MediaItem.Builder builder = new MediaItem.Builder();
        builder.setUri(mDlItem.uri);
        builder.setMimeType(MimeTypes.APPLICATION_MPD);
        MediaItem mediaItem = builder.build();

        DefaultTrackSelector.Parameters trackSelectorParameters = DownloadHelper.getDefaultTrackSelectorParameters(mContext);
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(mContext);
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        httpDataSourceFactory.setUserAgent("d2g");
        // The DASH source is made here so that its parser keeps the manifest text.
        return new DownloadHelper(mediaItem, new DashMediaSource.Factory(httpDataSourceFactory).setManifestParser(new RawDashManifestParser()).createMediaSource(mediaItem),
                trackSelectorParameters, DownloadHelper.getRendererCapabilities(renderersFactory));
    }

    @Override
    protected Downloader createDownloader(Uri contentUri, List<StreamKey> list) {
        MediaItem.Builder builder = new MediaItem.Builder();
        builder.setUri(contentUri);
        builder.setStreamKeys(list);
        MediaItem mediaItem = builder.build();

        // The stream keys limit the download to the listed representations; segments go into the
        // cache from generateCacheFactory and are fetched on the executor from
        // generateSegmentExecutor.
        return new DashDownloader(mediaItem, generateCacheFactory(), generateSegmentExecutor());
    }

    @Override
    protected boolean renewLicense(OTVMediaDrmCallback mediaDrmCallback)  {
        OTVLog.i("DashDownloadItemImpl", "Enter");
        // After a restart the text is no longer in memory, so it is read from the cache filled
        // during the download.
        if (mManifest.isEmpty()) {
            mManifest = getManifestStringFromCache();
        }

        DashManifest manifest = MpdParser.parseDashManifest(mDlItem.uri, mManifest);
        if (!requestLicense(manifest.getPeriod(0), mediaDrmCallback)) {
            OTVLog.i("DashDownloadItemImpl", "Leave with false");
            return false;
        }

        // The new keyset id set by requestLicense reaches the database only through this asset
        // update.
        mDBRepository.updateAsset(mDlItem);
        OTVLog.i("DashDownloadItemImpl", "Leave with true");
        return true;
    }

    /**
     * Returns the manifest text read through the cache, with HTTP as the upstream for data not
     * cached, or an empty string when reading fails.
     */
    private String getManifestStringFromCache() {
        SimpleCache cache = mCache;
        boolean shouldCloseCache = false;
        String strManifest = "";
        // Without a live cache the item's local directory is opened as a cache for this read only,
        // and released again below.
        if (cache == null) {
            cache = new SimpleCache(
                    new File(mDlItem.getLocalURI()),
                    new NoOpCacheEvictor(), new StandaloneDatabaseProvider(mContext));

            shouldCloseCache = true;
        }

        CacheDataSource.Factory factory = new CacheDataSource.Factory();
        factory.setCache(cache);
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        dataSourceFactory.setUserAgent("d2g");
        factory.setUpstreamDataSourceFactory(dataSourceFactory);
        CacheDataSource dataSource = factory.createDataSource();

        DataSpec.Builder dataSpecBuilder = new DataSpec.Builder();
        dataSpecBuilder.setUri(mDlItem.getURI());
        dataSpecBuilder.setUriPositionOffset(0);
        dataSpecBuilder.setPosition(0);
        // Allowing gzip lets a compressed manifest response be accepted as well.
        dataSpecBuilder.setFlags(DataSpec.FLAG_ALLOW_GZIP);
        DataSpec dataSpec = dataSpecBuilder.build();

        DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec);
        try {
            byte[] bytes = Util.toByteArray(inputStream);
            strManifest = Util.fromUtf8Bytes(bytes);
        } catch (IOException e) {
            OTVLog.e("DashDownloadItemImpl", "exception " + e.getMessage());
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                OTVLog.e("DashDownloadItemImpl", "get exception " + e.getMessage());
            }
        }

        // Only a cache opened here is released; a cache owned by the item is left open for its
        // other users.
        if (shouldCloseCache) {
            cache.release();
        }
        return strManifest;
    }
}
