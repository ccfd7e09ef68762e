/*
 * A RelativeLayout video view that wraps an OTVMediaPlayer behind the platform MediaController
 * control interface and relays the player's callbacks to application listeners. Setting a source
 * records a timeline event, disposes any current player through stopPlayback, creates a new one
 * through the factory, registers this view's internal listeners on it, picks a DASH or HLS
 * thumbnail parser and then hands it the URI. The internal listeners update shared statistics
 * objects, the caption renderer and the surface view. They then dispatch to application listeners
 * kept in an integer-keyed event map. Manifest updates drive thumbnail parsing, and for HLS the
 * first rendered frame starts a separate I-frame player whose source follows stream bitrate
 * changes. Configuration, caps, the DRM callback and the SSL factory are stored in fields and
 * applied to each new player, so they belong before the source is set.
 */
package dorsafen.otv.sdk;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.text.Cue;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import dorsafen.otv.sdk.caption.CaptionRenderer;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.drm.OTVSSMHttpMediaDrmCallback;
import dorsafen.otv.sdk.drm.SSMErrorListener;
import dorsafen.otv.sdk.statistics.OTVAnalyticsListener;
import dorsafen.otv.sdk.statistics.OTVEvent;
import dorsafen.otv.sdk.statistics.OTVEventTimeline;
import dorsafen.otv.sdk.statistics.OTVNetworkStatistics;
import dorsafen.otv.sdk.statistics.OTVPlaybackStatistics;
import dorsafen.otv.sdk.statistics.OTVRenderingStatistics;
import dorsafen.otv.sdk.thumbnail.DashThumbnailParser;
import dorsafen.otv.sdk.thumbnail.IFrameTrackThumbnailParser;
import dorsafen.otv.sdk.thumbnail.IOTVThumbnailListener;
import dorsafen.otv.sdk.thumbnail.OTVIFramePlayer;
import dorsafen.otv.sdk.thumbnail.OTVIFrameThumbnailView;
import dorsafen.otv.sdk.thumbnail.OTVThumbnail;
import dorsafen.otv.sdk.thumbnail.OTVThumbnailView;
import dorsafen.otv.sdk.utility.ContentTypeHelper;
import dorsafen.otv.sdk.utility.RawDashManifestParser;
import dorsafen.otv.sdk.utility.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view outlives its players: listeners, statistics, caps and configuration are fields kept
 * across sources, while mPlayer is replaced on each new source and cleared by stopPlayback.
 */
public class OTVVideoView extends RelativeLayout implements MediaController.MediaPlayerControl, OTVPlayerInterface {
    private static final String CLASS_NAME = OTVVideoView.class.getSimpleName();

    /**
     * Null until the first source is set and again after stopPlayback; most public methods return
     * a default or do nothing while it is null.
     */
    private volatile OTVMediaPlayer mPlayer = null;
    private OTVVideoSurfaceView mSurfaceView = null;
    private OTVMediaDrmCallback mMediaDrmCallback = null;
    private MediaController mMediaController = null;
    private CaptionRenderer mCaptionRenderer = null;
    private Handler mUiThreadHandler = null;
    private boolean mCanPause = true;
    private boolean mCanSeekBack = true;
    private boolean mCanSeekForward = true;
    /**
     * Set when playback completes so the next start() seeks to 0 before playing; cleared by that
     * seek, by any completed seek and by setting up a new source.
     */
    private boolean mNeedResetPos = false;
    /**
     * Keys are event types, and the code casts each list to match its key: 1 info, 2 error, 3
     * completion, 4 seek complete, 5 OnPlaybackListener, 6 prepared, 7 video size, 8 scaling mode.
     * Values are stored as Object, so a listener registered under a key of a different type fails
     * with ClassCastException only when that event fires.
     */
    private final Map<Integer, ArrayList<Object>> mEventMap = new HashMap<>();
    /**
     * Handed to the factory on every player creation; initVideoView sets it only when running
     * under CI tests.
     */
    private boolean mForceUseMainLooper = false;
    /**
     * Zero in any of these three caps means the view sets no cap; setupExistingPlayer then falls
     * back to the configuration's track selector value.
     */
    private int mMaxVideoBandwidth = 0;
    private int mMaxVideoWidth = 0;
    private int mMaxVideoHeight = 0;
    private int mScalingMode = MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT;
    private String mCurrentUri;
    /**
     * Both timestamps are System.currentTimeMillis values; getTimeToVideoStart subtracts them.
     */
    private long mTimeSetUrl;
    private long mTimeFirstFrameRendered;

    /**
     * Reassigned in initVideoView, so it is not final unlike the rendering statistics.
     */
    private OTVPlaybackStatistics mPlaybackStatistics = new OTVPlaybackStatistics();
    private final OTVRenderingStatistics mRenderingStatistics = new OTVRenderingStatistics();
    private OTVNetworkStatistics mNetworkStatistics = new OTVNetworkStatistics();

    private DashThumbnailParser mThumbnailParser;
    private IFrameTrackThumbnailParser mIFrameTrackThumbnailParser;
    private final ArrayList<OTVMetadataListener> mMetadataListenersList = new ArrayList<>();
    private IOTVThumbnailListener mThumbnailListener;
    /**
     * Passed to the DASH thumbnail parser on each DASH source; -1 leaves the choice to the SDK,
     * per setThumbnailListener.
     */
    private int mThumbnailBandwidth = -1;

    private NetworkConnectionStateMonitor mNetworkMonitor;
    private OTVPlayerConfiguration mConfiguration = new OTVPlayerConfiguration.Builder().build();

    private volatile OTVIFramePlayer mIFramePlayer = null;
    private OTVIFrameThumbnailView mIFrameThumbnailView = null;
    private String mThumbnailUri;
    private IntegrationLogo mIntegrationLogo;
    private SSLSocketFactory mSslSocketFactory;

    /**
     * Records each new stream bitrate and, once an I-frame thumbnail player exists, moves it to
     * the I-frame track for that bitrate. The source is replaced only when the URI differs
     * ignoring case, so a bitrate change that maps to the same track does not reload the thumbnail
     * player.
     */
    private final OTVMediaPlayer.SourceBitrateChangedListener mSourceBitrateChangedListener = sourceBitrate -> {
        mPlaybackStatistics.streamBitrateChanged(sourceBitrate);
        OTVLog.i(CLASS_NAME, "Video bitrate changes to: " + sourceBitrate);
        if (mIFramePlayer != null) {
            String newUrl = mIFrameTrackThumbnailParser.getThumbnailUri(sourceBitrate);
            if (!newUrl.equalsIgnoreCase(mThumbnailUri)) {
                mThumbnailUri = newUrl;
                mIFramePlayer.setSource(newUrl);
            }
        }
    };

    /**
     * Only logs the metadata it receives.
     */
    private final OnMetadataOutput onMetadataOutput = metadata -> {
        OTVLog.d(CLASS_NAME, "onMetadataOutput " + metadata.toString());
    };

    /**
     * Routes the player's network events into mNetworkStatistics, which stopPlayback resets on
     * each stop.
     */
    private final OnNetworkStatisticsListener mOnNetworkStatisticsListener = new OnNetworkStatisticsListener() {
        @Override
        public void onUrlChanged(String originalUrl, String finalUrl) {
            // The current URI is replaced only when the reported original equals it, so a chain of
            // redirects is followed step by step, for example a to b and then b to c. Changes
            // reported for other URLs leave it alone; the final URI is later passed to the DASH
            // thumbnail parser.
            OTVLog.d(CLASS_NAME, "Enter");
            // Monitor the current url changes from multiple ways for an example redirect
            if (mCurrentUri.equals(originalUrl) && !originalUrl.equals(finalUrl)) {
                // Overwrite the current url
                mCurrentUri = finalUrl;
                OTVLog.i(CLASS_NAME, "Redirect happened. original url: " + originalUrl + ", final url: " + finalUrl);
            }
            // Statistics record every URL change, whether or not it matched the current URI.
            mNetworkStatistics.urlChanged(originalUrl, finalUrl);
            OTVLog.d(CLASS_NAME, "Leave");
        }

        @Override
        public void onHttpError(int errorCode, String url) {
            OTVLog.i(CLASS_NAME, "Enter");
            mNetworkStatistics.httpErrorChanged(errorCode, url);
            OTVLog.i(CLASS_NAME, "Leave");
        }

        @Override
        public void onSelectedBitrateChange(int selectedBitrate) {
            OTVLog.i(CLASS_NAME, "Enter");
            // Bitrates from the player are stored unchanged in the adaptive streaming section of
            // the statistics.
            mNetworkStatistics.getAdaptiveStreaming().setSelectedBitrate(selectedBitrate);
            OTVLog.i(CLASS_NAME, "Leave");
        }

        @Override
        public void onAvailableBitrateChange(int[] availableBitrateArray) {
            OTVLog.i(CLASS_NAME, "Enter");
            mNetworkStatistics.getAdaptiveStreaming().setAvailableBitrates(availableBitrateArray);
            OTVLog.i(CLASS_NAME, "Leave");
        }

        @Override
        public void onBandwidthChange(int bytesDownloaded, int downloadBitrate) {
            OTVLog.d(CLASS_NAME, "Enter");
            // Both usage values are overwritten, not summed, on each report.
            mNetworkStatistics.getUsage().setBytesDownloaded(bytesDownloaded);
            mNetworkStatistics.getUsage().setDownloadBitrate(downloadBitrate);
            OTVLog.d(CLASS_NAME, "Leave");
        }
    };

    /**
     * Relays onPlayback to the listeners under key 5. It is called by the player and also directly
     * by seekTo with what 102 and by stopPlayback with what 103.
     */
    private final OnPlaybackListener mPlaybackListener = new OnPlaybackListener() {
        @Override
        public boolean onPlayback(int what, int extra) {
            OTVLog.i(CLASS_NAME, "Enter with what = " + what + ", extra = " + extra);
            if (mEventMap.containsKey(5)) {
                // Iterating a copy lets a listener add or remove registrations during dispatch
                // without a ConcurrentModificationException.
                for (Object listener : new ArrayList<>(mEventMap.get(5))) {
                    ((OnPlaybackListener) listener).onPlayback(what, extra);
                }
            }
            OTVLog.i(CLASS_NAME, "Leave");
            // Returns true whatever the relayed listeners return.
            return true;
        }

        @Override
        public void onPlaybackSpeedChanged(float playbackSpeed) {
            OTVLog.i(CLASS_NAME, "Enter");
            // Speed changes only update statistics and are not relayed to the key 5 listeners.
            mPlaybackStatistics.playbackSpeedChanged(playbackSpeed);
            OTVLog.i(CLASS_NAME, "Leave");
        }
    };

    /**
     * Read only when a player is created and configured, so it must be set before the source to
     * take effect.
     */
    public void setMediaDrmCallback(OTVMediaDrmCallback drmCallback) {
        OTVLog.i(CLASS_NAME, "Enter");
        mMediaDrmCallback = drmCallback;
        OTVLog.i(CLASS_NAME, "Leave");
    }

    public OTVVideoView(Context context) {
        super(context);

        OTVLog.i(CLASS_NAME, "Enter");
        initVideoView(context, null);
        OTVLog.i(CLASS_NAME, "Leave");
    }

    /**
     * The handler is bound to the main looper so runOnUiThread posts there from any thread. The
     * surface is inserted at child index 0 so views added later, such as captions or the logo, sit
     * above the video.
     */
    private void initVideoView(Context context, AttributeSet attrs) {
        OTVLog.d(CLASS_NAME, "Enter");
        OTVSDK.outputDeviceInfo();
        mUiThreadHandler = new Handler(context.getMainLooper());
        setBackgroundColor(Color.BLACK);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) generateDefaultLayoutParams();
        if (lp != null) {
            lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        }

        if (mSurfaceView == null) {
            mSurfaceView = new OTVVideoSurfaceView(context, attrs);
        }
        mSurfaceView.setLayoutParams(lp);
        SurfaceHolder sh = mSurfaceView.getHolder();
        if (sh != null) {
            OTVLog.i(CLASS_NAME, "Register a callback with SurfaceHolder.");
            sh.addCallback(mSHCallback);
        }
        // A secure SurfaceView keeps its content out of screenshots and off non-secure displays.
        mSurfaceView.setSecure(true);
        addView(mSurfaceView, 0);

        if (mCaptionRenderer == null) {
            mCaptionRenderer = new CaptionRenderer(context, this);
        }

        if (Utils.isCITest()) {
            mForceUseMainLooper = true;
        }
        // Starts empty so the redirect comparison in onUrlChanged has a non-null value before any
        // source is set.
        mCurrentUri = "";
        mPlaybackStatistics = new OTVPlaybackStatistics();

        if (mIntegrationLogo == null) {
            mIntegrationLogo = new IntegrationLogo();
        }

        // Under unit tests no network monitor exists, so the enable and disable calls in
        // setupMediaPlayer and stopPlayback are skipped.
        if (!isRunInUT()) {
            mNetworkMonitor = new NetworkConnectionStateMonitor(context, this);
            mIntegrationLogo.display(this);
        }
        OTVLog.d(CLASS_NAME, "Leave");
    }

    private boolean isRunInUT() {
        return Utils.isUTTest();
    }

    /**
     * Passes a null context and skips initVideoView, so the UI handler, surface view, caption
     * renderer and integration logo stay unset.
     */
    public OTVVideoView() {
        super(null);
    }

    /**
     * Requires a live player: a source must have been set and not stopped.
     */
    public Timeline getCurrentTimeline() {
        return mPlayer.getCurrentTimeline();
    }

    @Override
    public String toString() {
        return "Dorsafen " + "OTVVideoView - super = " + super.toString();
    }

    /**
     * The same statistics object is returned across sources; setupExistingPlayer binds it to each
     * new player and stopPlayback detaches it.
     */
    public OTVPlaybackStatistics getPlaybackStatistics() {
        OTVLog.d(CLASS_NAME, "Enter & Leave");
        return mPlaybackStatistics;
    }

    /**
     * This object is reset, not replaced, by stopPlayback, so a held reference sees cleared values
     * after a stop.
     */
    public OTVNetworkStatistics getNetworkStatistics() {
        OTVLog.d(CLASS_NAME, "Enter & Leave");
        return mNetworkStatistics;
    }

    public OTVRenderingStatistics getRenderingStatistics() {
        OTVLog.d(CLASS_NAME, "Enter & Leave");
        return mRenderingStatistics;
    }

    /**
     * The content type is detected by the player from the URI.
     */
    public void setVideoPath(String path) {
        OTVLog.i(CLASS_NAME, "Enter with path:" + path);
        setVideoURI(Uri.parse(path));
        OTVLog.i(CLASS_NAME, "Leave");
    }

    /**
     * Forces the player to use the given content type instead of detecting it.
     */
    public void setVideoPath(String path, int contentType) {
        OTVLog.i(CLASS_NAME, "Enter with path:" + path + " with content type: " + contentType);
        setVideoURI(Uri.parse(path), contentType, true);
        OTVLog.i(CLASS_NAME, "Leave");
    }

    public void setVideoURI(Uri uri) {
        OTVLog.i(CLASS_NAME, "Enter");
        setVideoURI(uri, -1, false);
        OTVLog.i(CLASS_NAME, "Leave");
    }

    /**
     * Order matters: the URI and timeline event come first, then setupMediaPlayer disposes the old
     * player and builds a new one. A thumbnail parser is chosen next, and only then is the source
     * given to the player. Parsers are made only when a thumbnail listener is already set, so
     * setThumbnailListener must precede this call.
     */
    private void setVideoURI(Uri uri, int contentType, boolean isForceContentType) {
        OTVLog.i(CLASS_NAME, "Enter with uri: " + uri.toString() + " with type: " + contentType + " isForcedType: " + isForceContentType);
        mCurrentUri = uri.toString();
        generateSetUrlTimelineEvent(uri.toString());
        setupMediaPlayer(null);
        // Detection uses the URI string alone; a forced content type does not affect which
        // thumbnail parser is made.
        int type = ContentTypeHelper.getContentType(uri.toString());
        // 1: DASH, 0: HLS
        if (type == 1) {
            if (mThumbnailListener != null) {
                if (!isRunInUT()) {
                    mThumbnailParser = new DashThumbnailParser(getContext());
                }
                // Under unit tests no new DASH parser is made here and setupMediaPlayer does not
                // clear the existing one, so that parser is reused.
                mThumbnailParser.setBandwidth(mThumbnailBandwidth);
            }
        } else if (type == 0) {
            if ((mThumbnailListener != null) && (!isRunInUT())) {
                mIFrameTrackThumbnailParser = new IFrameTrackThumbnailParser();
            }
        }

        if (mPlayer != null) {
            // If the factory returned null, no source is set and the error was already logged.
            if (!isForceContentType) {
                mPlayer.setSource(uri);
            } else {
                mPlayer.setSource(uri, contentType);
            }
        }

        OTVLog.i(CLASS_NAME, "Leave");
    }

    private void generateSetUrlTimelineEvent(String path) {
        // If the put fails, the event is still recorded with an empty JSON object.
        JSONObject jsonExtra = new JSONObject();
        try {
            jsonExtra.put("url", path);
        } catch (JSONException e) {
            OTVLog.w(CLASS_NAME, "No URI path info added to timeline extra: " + e.getMessage());
        }
        OTVEventTimeline.addToTimeline("PLAYBACK", "seturl", jsonExtra.toString());
    }

    /**
     * Create and setup OTVMediaPlayer for the given source.
     */
    private void setupMediaPlayer(byte[] storageKey) {
        // Called with a null storage key from setVideoURI. The timestamp is taken first, so time
        // to video start includes teardown and player creation. Outside unit tests an existing
        // player is disposed, which forces the factory to create a fresh one; under unit tests the
        // old player is kept and only reconfigured. The DASH thumbnail parser of the previous
        // source is cancelled.
        OTVLog.i(CLASS_NAME, "Enter");
        mTimeSetUrl = System.currentTimeMillis();

        if ((mPlayer != null) && (!isRunInUT())){
            OTVLog.i(CLASS_NAME, "Call Stopping playback before setting new stream");
            stopPlayback();
        }
        if ((mThumbnailParser != null) && (!isRunInUT())) {
            mThumbnailParser.cancelParse();
            mThumbnailParser = null;
        }
        if (mPlayer == null) {
            OTVLog.i(CLASS_NAME, "OTVMediaPlayer object is null! Create OTVMediaPlayer.");
            mPlayer = OTVMediaPlayerFactory.create(getContext(), mConfiguration, mMediaDrmCallback,
                    mErrorListener, new OTVAnalyticsListener(null), mPlaybackSpeedChangedListener, storageKey, mForceUseMainLooper);
        }

        if (mPlayer != null) {
            setupExistingPlayer();
        } else {
            OTVLog.e(CLASS_NAME, "OTVMediaPlayerFactory failure - OTVMediaPlayer object is null!");
        }

        // A new source starts at its own beginning, so a rewind left pending by a previous
        // completion is dropped.
        mNeedResetPos = false;

        if (mNetworkMonitor != null) {
            mNetworkMonitor.enable();
        }
        if (mCaptionRenderer != null) {
            mCaptionRenderer.start();
        }

        OTVLog.i(CLASS_NAME, "Leave");
    }

    /**
     * Setup OTVMediaPlayer APIs with existing instance of OTVMediaPlayer
     */
    private void setupExistingPlayer() {
        // Registers every internal listener on the player so its events flow through this view.
        // Each cap uses the view value when positive, else the configuration value: with
        // mMaxVideoBandwidth 0 the configuration's maxVideoBitrate applies. An SSM DRM callback
        // gets an error bridge that reports into mErrorListener. Statistics are rebound and the
        // SSL factory, which may be null, is passed on.
        mPlayer.setConfiguration(mConfiguration);
        mPlayer.setVideoSurfaceView(mSurfaceView);
        mPlayer.setOnPreparedListener(mPreparedListener);
        mPlayer.setOnCompletionListener(mCompletionListener);
        mPlayer.setOnErrorListener(mErrorListener);
        mPlayer.setOnInfoListener(mInfoListener);
        mPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
        mPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
        mPlayer.setOnCuesListener(mSubtitleListener);
        mPlayer.setMetadataListener(mMetadataListener);
        mPlayer.setSourceBitrateChangedListener(mSourceBitrateChangedListener);
        mPlayer.setOnNetworkStatisticsListener(mOnNetworkStatisticsListener);
        mPlayer.setOnPlaybackListener(mPlaybackListener);
        mPlayer.setMaxBandwidth(mMaxVideoBandwidth > 0 ? mMaxVideoBandwidth : mConfiguration.trackSelector.maxVideoBitrate);
        mPlayer.setMaxResolution(mMaxVideoWidth > 0 ? mMaxVideoWidth : mConfiguration.trackSelector.maxVideoWidth,
                mMaxVideoHeight > 0 ? mMaxVideoHeight : mConfiguration.trackSelector.maxVideoHeight);

        if (mMediaDrmCallback instanceof OTVSSMHttpMediaDrmCallback) {
            SSMErrorListener errorListener = new SSMErrorListener(mPlayer);
            errorListener.setErrorListener(mErrorListener);
            ((OTVSSMHttpMediaDrmCallback) mMediaDrmCallback).setOnErrorListener(errorListener);
        }

        mPlaybackStatistics.setMediaPlayer(mPlayer);
        mRenderingStatistics.setMediaPlayer(mPlayer);
        mPlayer.setMutualAuthentication(mSslSocketFactory);

    }

    /**
     * After a completion the position is rewound to 0 before play; the seek also notifies playback
     * listeners and records a seek timeline event.
     */
    @Override
    public void start() {
        OTVLog.i(CLASS_NAME, "Enter");
        if (mPlayer != null) {
            OTVEventTimeline.addToTimeline("PLAYBACK", "start", null);
            if (mNeedResetPos) {
                OTVLog.i(CLASS_NAME, "seek to 0");
                seekTo(0);
                mNeedResetPos = false;
            }
            mPlayer.play();
        }
        OTVLog.i(CLASS_NAME, "Leave");
    }

    @Override
    public void pause() {
        OTVLog.i(CLASS_NAME, "Enter");
        if (mPlayer != null) {
            mPlayer.pause();
        }
        OTVLog.i(CLASS_NAME, "Leave");
    }

    /**
     * Same as start but never rewinds, even after a completion.
     */
    public void resume() {
        OTVLog.i(CLASS_NAME, "Enter");
        if (mPlayer != null) {
            OTVEventTimeline.addToTimeline("PLAYBACK", "start", null);
            mPlayer.play();
        }
        OTVLog.i(CLASS_NAME, "Leave");
    }

    /**
     * Statistics are detached before the player is disposed so they stop referring to it. The
     * I-frame player and HLS thumbnail parser go with it, and the next HLS source builds new ones.
     * SSM teardown, caption clearing, monitor disabling and the statistics reset run even when no
     * player exists.
     */
    public void stopPlayback() {
        OTVLog.i(CLASS_NAME, "Enter");
        if (mPlayer != null) {
            OTVEventTimeline.addToTimeline("PLAYBACK", "stop", null);
            mPlaybackStatistics.setMediaPlayer(null);
            mRenderingStatistics.setMediaPlayer(null);
            mPlayer.dispose();
            mPlayer = null;

            if (mIFramePlayer != null) {
                mIFramePlayer.dispose();
                mIFramePlayer = null;
            }
            mIFrameTrackThumbnailParser = null;
            mPlaybackListener.onPlayback(103, 0);
        }
        if (mMediaDrmCallback instanceof OTVSSMHttpMediaDrmCallback) {
            if (!((OTVSSMHttpMediaDrmCallback) mMediaDrmCallback).tearDown()) {
                OTVLog.e(CLASS_NAME, "SSM teardown operation failed");
            }
        }
        if (mCaptionRenderer != null) {
            // Clearing captions is posted to the main looper, so it runs after this method returns
            // even when called on the main thread.
            runOnUiThread(() -> mCaptionRenderer.renderCaption(null));
            mCaptionRenderer.stop();
        }
        if (mNetworkMonitor != null) {
            mNetworkMonitor.disable();
        }
        mNetworkStatistics.reset();
        OTVLog.i(CLASS_NAME, "Leave");
    }

    private void runOnUiThread(Runnable runnable) {
        mUiThreadHandler.post(runnable);
    }

    /**
     * Returns a two-element start and end range, or null when there is no player or the player
     * reports none.
     */
    public long[] getSeekableRangeInfo() {
        OTVLog.i(CLASS_NAME, "Enter");
        long[] seekableRangeInfo = null;
        if (mPlayer != null) {
            seekableRangeInfo = mPlayer.getSeekableRangeInfo();
        }
        OTVLog.i(CLASS_NAME, "Leave - seekable range: "
                + ((seekableRangeInfo == null) ? "null" : ("[" + seekableRangeInfo[0] + ", " + seekableRangeInfo[1] + "]")));
        return seekableRangeInfo;
    }

    public int getDuration() {
        OTVLog.d(CLASS_NAME, "Enter");
        // -1 signals that no player exists; the prepared handler treats a duration of 0 or less as
        // having none.
        int duration = -1;
        if (mPlayer != null) {
            duration = mPlayer.getDuration();
        }
        OTVLog.d(CLASS_NAME, "Leave");
        return duration;
    }

    public int getCurrentPosition() {
        OTVLog.d(CLASS_NAME, "Enter");
        int currentPosition = 0;
        if (mPlayer != null) {
            currentPosition = mPlayer.getCurrentPosition();
        }
        OTVLog.d(CLASS_NAME, "Leave");
        return currentPosition;
    }

    public int getBufferPercentage() {
        OTVLog.i(CLASS_NAME, "Enter and Leave");
        return (mPlayer != null) ? mPlayer.getBufferPercentage() : 0;
    }

    /**
     * Playback listeners receive what 102 right after the seek is issued, not when it completes;
     * completion arrives through mSeekCompleteListener.
     */
    public void seekTo(int msec) {
        OTVLog.i(CLASS_NAME, "Enter with msec : " + msec);
        if (mPlayer != null) {
            OTVEventTimeline.addToTimeline("PLAYBACK",
                    "seek_start", OTVEvent.buildEventExtraJson(
                            new AbstractMap.SimpleImmutableEntry<>("msec", Integer.toString(msec)), null));
            mPlayer.seekTo(msec);
            mPlaybackListener.onPlayback(102, 0);
        }
        OTVLog.i(CLASS_NAME, "Leave");
    }

    public void selectTrack(int trackType) {
        OTVLog.i(CLASS_NAME, "Enter - select track : " + trackType);
        if (mPlayer != null) {
            mPlayer.selectTrack(trackType);
        }
        OTVLog.i(CLASS_NAME, "Leave");
    }

    public void deselectTrack(int trackType) {
        OTVLog.i(CLASS_NAME, "Enter - deselect track : " + trackType);
        if (mPlayer != null) {
            mPlayer.deselectTrack(trackType);
        }
        OTVLog.i(CLASS_NAME, "Leave");
    }

    public OTVTrackInfo[] getOTVTrackInfo() {
        OTVLog.i(CLASS_NAME, "Enter");
        OTVTrackInfo[] trackInfoList = (mPlayer != null) ? mPlayer.getOTVTrackInfo() : null;
        OTVLog.i(CLASS_NAME, "Leave");
        return trackInfoList;
    }

    /**
     * Each of these set methods adds to the listener list for its key rather than replacing it; a
     * second call with a different listener keeps both, and a listener already present is ignored.
     * Use removeEventListener with the same key to drop one.
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        OTVLog.i(CLASS_NAME, "Enter");
        addEventListener(6, listener);
        OTVLog.i(CLASS_NAME, "Leave");
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        OTVLog.i(CLASS_NAME, "Enter");
        addEventListener(3, listener);
        OTVLog.i(CLASS_NAME, "Leave");
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        OTVLog.i(CLASS_NAME, "Enter");
        addEventListener(1, listener);
        OTVLog.i(CLASS_NAME, "Leave");
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        OTVLog.i(CLASS_NAME, "Enter");
        addEventListener(2, listener);
        OTVLog.i(CLASS_NAME, "Leave");
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        OTVLog.i(CLASS_NAME, "Enter");
        addEventListener(4, listener);
        OTVLog.i(CLASS_NAME, "Leave");
    }

    public void addOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        OTVLog.i(CLASS_NAME, "Enter");
        addEventListener(7,listener);
        OTVLog.i(CLASS_NAME, "Leave");
    }

    public void removeOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener){
        OTVLog.i(CLASS_NAME, "Enter");
        removeEventListener(7,listener);
        OTVLog.i(CLASS_NAME, "Leave");
    }

    public boolean isPlaying() {
        OTVLog.d(CLASS_NAME, "Enter");
        boolean isPlaying = ((mPlayer != null) && mPlayer.isPlaying());
        OTVLog.d(CLASS_NAME, "Leave with " + isPlaying);
        return isPlaying;
    }

    /**
     * These flags start true and are recomputed on each prepare.
     */
    public boolean canPause() {
        OTVLog.d(CLASS_NAME, "Enter & Leave");
        return mCanPause;
    }

    public boolean canSeekBackward() {
        OTVLog.d(CLASS_NAME, "Enter & Leave");
        return mCanSeekBack;
    }

    public boolean canSeekForward() {
        OTVLog.d(CLASS_NAME, "Enter");
        OTVLog.d(CLASS_NAME, "Leave - can seek forward = " + mCanSeekForward);
        return mCanSeekForward;
    }

    public int getAudioSessionId() {
        OTVLog.i(CLASS_NAME, "Enter");
        int audioSessionId = 0;
        OTVLog.i(CLASS_NAME, "Leave - audio session id = " + audioSessionId);
        return audioSessionId;
    }

    /**
     * For example, a URL set at 1000 ms and a first frame rendered at 1850 ms give 850 ms.
     */
    public long getTimeToVideoStart() {
        OTVLog.i(CLASS_NAME, "Enter");
        long timeToVideoStart = mTimeFirstFrameRendered - mTimeSetUrl;
        OTVLog.i(CLASS_NAME, "Leave - time to video start = " + timeToVideoStart + " ms");
        return timeToVideoStart;
    }

    /**
     * Returns the value stored by this view, with 0 meaning no cap from the view, not the cap the
     * player is using.
     */
    public int getMaxBandwidth() {
        OTVLog.i(CLASS_NAME, "Enter");
        OTVLog.i(CLASS_NAME, "Leave - max bandwidth = " + mMaxVideoBandwidth);
        return mMaxVideoBandwidth;
    }

    public int getBufferSize() {
        OTVLog.d(CLASS_NAME, "Enter & Leave");
        return 0;
    }

    public int getSourceTimeout() {
        OTVLog.d(CLASS_NAME, "Enter & Leave");
        return 0;
    }

    /**
     * Negative values clamp to 0. On a live player 0 becomes Integer.MAX_VALUE, so no cap, while
     * on a later player setupExistingPlayer replaces 0 with the configuration value. For example,
     * -5 stores 0, and 3000000 is passed as is.
     */
    public void setMaxBandwidth(int bandwidth) {
        OTVLog.i(CLASS_NAME, "Enter with bandwidth " + bandwidth);
        mMaxVideoBandwidth = Math.max(bandwidth, 0);
        if (mPlayer != null) {
            mPlayer.setMaxBandwidth(mMaxVideoBandwidth > 0 ? mMaxVideoBandwidth : Integer.MAX_VALUE);
        }
        OTVLog.i(CLASS_NAME, "Leave");
    }

    /**
     * Each dimension is clamped and replaced separately: 1280 by 0 gives the player 1280 by
     * Integer.MAX_VALUE.
     */
    public void setMaxResolution(int width, int height) {
        OTVLog.i(CLASS_NAME, "Enter with resolution " + width + "x" + height);
        mMaxVideoWidth = Math.max(width, 0);
        mMaxVideoHeight = Math.max(height, 0);
        if (mPlayer != null) {
            mPlayer.setMaxResolution(mMaxVideoWidth > 0 ? mMaxVideoWidth : Integer.MAX_VALUE,
                    mMaxVideoHeight > 0 ? mMaxVideoHeight : Integer.MAX_VALUE);
        }
        OTVLog.i(CLASS_NAME, "Leave");
    }

    public void setSourceTimeout(int timeout) {
        OTVLog.d(CLASS_NAME, "Enter & Leave");
    }

    /**
     * Hides the previous controller; the new one is only stored, not attached or shown here.
     */
    public void setMediaController(MediaController controller) {
        OTVLog.i(CLASS_NAME, "Enter");
        if (mMediaController != null) {
            mMediaController.hide();
        }
        mMediaController = controller;
        OTVLog.i(CLASS_NAME, "Leave");
    }

    /**
     * Handed to the thumbnail parsers and the I-frame player. Each method reads mThumbnailListener
     * at call time, so replacing or clearing the app listener takes effect even for a parse
     * already running.
     */
    private final IOTVThumbnailListener mLocalThumbnailListener = new IOTVThumbnailListener() {
        @Override
        public void noThumbnails() {
            OTVLog.i(CLASS_NAME, "Enter");
            if (mThumbnailListener != null) {
                mThumbnailListener.noThumbnails();
            }
            OTVLog.i(CLASS_NAME, "Leave");
        }

        @Override
        public void preparing() {
            OTVLog.i(CLASS_NAME, "Enter");
            if (mThumbnailListener != null) {
                mThumbnailListener.preparing();
            }
            OTVLog.i(CLASS_NAME, "Leave");
        }

        @Override
        public void prepared(OTVThumbnailView thumbnail) {
            OTVLog.i(CLASS_NAME, "Enter");
            if (mThumbnailListener != null) {
                mThumbnailListener.prepared(thumbnail);
            }
            OTVLog.i(CLASS_NAME, "Leave");
        }

        @Override
        public void prepared(OTVIFrameThumbnailView thumbnail) {
            OTVLog.i(CLASS_NAME, "Enter");
            if (mThumbnailListener != null) {
                mThumbnailListener.prepared(thumbnail);
            }
            OTVLog.i(CLASS_NAME, "Leave");
        }

        @Override
        public void error(int reason) {
            OTVLog.i(CLASS_NAME, "Enter,reason: " + reason);
            if (mThumbnailListener != null) {
                mThumbnailListener.error(reason);
            }
            OTVLog.i(CLASS_NAME, "Leave");
        }

        @Override
        public void thumbnailsUpdate(List<OTVThumbnail> thumbnails, int newLatestFilePeriodNo) {
            OTVLog.i(CLASS_NAME, "Enter");
            if (mThumbnailListener != null) {
                mThumbnailListener.thumbnailsUpdate(thumbnails, newLatestFilePeriodNo);
            }
            OTVLog.i(CLASS_NAME, "Leave");
        }
    };

    /**
     * Runs its body only while no I-frame player exists, that is, once per source. It creates the
     * player and a secure thumbnail view, then picks the I-frame URI and fixed surface size for
     * the current stream bitrate. It reports the view as prepared last. Requires the HLS parser,
     * which the info handler checks before calling.
     */
    private void fireIFrameThumbnailPrepared() {
        if (mIFramePlayer == null) {
            mIFramePlayer = new OTVIFramePlayer(getContext());
            mIFramePlayer.createIFramePlayer();
            mIFrameThumbnailView = new OTVIFrameThumbnailView(getContext());
            mIFrameThumbnailView.setSecure(true);
            mIFramePlayer.setSurfaceView(mIFrameThumbnailView);
            mThumbnailUri = mIFrameTrackThumbnailParser.getThumbnailUri(mPlaybackStatistics.getStreamBitrate());
            mIFramePlayer.setListener(mLocalThumbnailListener);
            mIFramePlayer.setSource(mThumbnailUri);
            Pair<Integer, Integer> resolution = mIFrameTrackThumbnailParser.getAspectRatio(mPlaybackStatistics.getStreamBitrate());
            mIFrameThumbnailView.getHolder().setFixedSize(resolution.first, resolution.second);
            mLocalThumbnailListener.prepared(mIFrameThumbnailView);
        }
    }

    /**
     * Captions depend on the view's size, so their display area is recomputed whenever layout
     * changes it.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        OTVLog.i(CLASS_NAME, "surface w " + w + ", h" + h + ", oldw " + oldw + ", oldh " + oldh);
        if (mCaptionRenderer != null)
            mCaptionRenderer.updateVideoDisplayArea();
    }

    /**
     * Logs surface lifecycle events.
     */
    private final SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            OTVLog.d(CLASS_NAME, "Got surface created event.");
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            OTVLog.d(CLASS_NAME, "Got surface changed event.");
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            OTVLog.d(CLASS_NAME, "Got surface destroyed event.");
        }
    };

    /**
     * Dispatches to the listeners under one key, using a copy so listeners may change
     * registrations meanwhile, and skips null entries. The what and extra values reach only info
     * and error listeners. Keys 5, 7 and 8 are dispatched by their own handlers, and any other key
     * logs one warning per listener.
     */
    private void fireEvents(int eventType, MediaPlayer player, int what, int extra) {
        if (mEventMap.containsKey(eventType)) {
            for (Object listener : new ArrayList<>(mEventMap.get(eventType))) {
                if (listener != null) {
                    switch (eventType) {
                        case 6:
                            ((MediaPlayer.OnPreparedListener)listener).onPrepared(player);
                            break;
                        case 3:
                            ((MediaPlayer.OnCompletionListener)listener).onCompletion(player);
                            break;
                        case 1:
                            ((MediaPlayer.OnInfoListener)listener).onInfo(player, what, extra);
                            break;
                        case 2:
                            ((MediaPlayer.OnErrorListener)listener).onError(player, what, extra);
                            break;
                        case 4:
                            ((MediaPlayer.OnSeekCompleteListener)listener).onSeekComplete(player);
                            break;
                        default:
                            OTVLog.w(CLASS_NAME, "The event type is not supported");
                    }
                }
            }
        }
    }
    /**
     * Public and accepts any key; the listener's type is only checked by the cast when that key
     * fires. Duplicates are detected with equals.
     */
    public void addEventListener(int eventType, Object listener) {
        OTVLog.i(CLASS_NAME, "Enter with event type: " + eventType);
        if (mEventMap.containsKey(eventType)) {
            if (!mEventMap.get(eventType).contains(listener)) {
                mEventMap.get(eventType).add(listener);
            } else {
                OTVLog.i(CLASS_NAME, "The listener already exists");
            }
        } else {
            ArrayList<Object> listenerList = new ArrayList<>();
            listenerList.add(listener);
            mEventMap.put(eventType, listenerList);
        }
        OTVLog.i(CLASS_NAME, "Leave");
    }

    /**
     * Does nothing when the listener is absent; an emptied list stays in the map, so dispatch then
     * loops over nothing.
     */
    public void removeEventListener(int eventType, Object listener) {
        OTVLog.i(CLASS_NAME, "Enter with event type: " + eventType);
        if (mEventMap.containsKey(eventType) && mEventMap.get(eventType).contains(listener)) {
            mEventMap.get(eventType).remove(listener);
        }
        OTVLog.i(CLASS_NAME, "Leave");
    }

    public void setVolume(float leftVolume, float rightVolume) {
        OTVLog.i(CLASS_NAME, "Enter");
        if (mPlayer != null) {
            mPlayer.setVolume(leftVolume,rightVolume);
        }
        OTVLog.i(CLASS_NAME, "Leave");
    }

    /**
     * The surface view and caption renderer are updated before app listeners run; both must exist,
     * which initVideoView guarantees.
     */
    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener = (mp, width, height) -> {
        OTVLog.i(CLASS_NAME, "Enter with width = " + width + " height = " + height);
        mSurfaceView.setVideoSize(width, height);
        mCaptionRenderer.updateVideoDisplayArea(width, height);
        if (mPlaybackStatistics != null)
            mPlaybackStatistics.resolutionChanged(width, height);

        if(mEventMap.containsKey(7)) {
            for (Object listener : new ArrayList<>(mEventMap.get(7))) {
                ((MediaPlayer.OnVideoSizeChangedListener) listener).onVideoSizeChanged(mp, width, height);
            }
        }
        OTVLog.i(CLASS_NAME, "Leave");
    };

    /**
     * Updates playback speed statistics whenever the live playback speed changes.
     */
    private OTVLivePlaybackSpeedControl.PlaybackSpeedChangedListener mPlaybackSpeedChangedListener = playbackSpeed -> mPlaybackStatistics.playbackSpeedChanged(playbackSpeed);

    /**
     * Capabilities are set before app prepared listeners fire, so they can query canPause and the
     * seek flags. A positive duration or any seekable range enables all three, so a live stream
     * with duration -1 but a seekable window can pause and seek. If both are missing, all three
     * are false, pausing included.
     */
    private final MediaPlayer.OnPreparedListener mPreparedListener = mp -> {
        OTVLog.i(CLASS_NAME, "Enter OnPrepared");

        if (mMediaDrmCallback != null) {
            OTVLog.w(CLASS_NAME, "Current DRM type: " + mMediaDrmCallback.toString());
        }

        // Content without a duration can still be seekable when it has a seekable range
        if ((getDuration() > 0) || (getSeekableRangeInfo() != null)) {
            // Both getters used in the condition return their no-player defaults, -1 and null, if
            // the player was disposed meanwhile.
            mCanSeekForward = true;
            mCanSeekBack = true;
            mCanPause = true;
        } else {
            mCanSeekForward = false;
            mCanSeekBack = false;
            mCanPause = false;
        }

        fireEvents(6, mp, 0, 0);
        OTVLog.i(CLASS_NAME, "Leave");
    };

    /**
     * Pauses before notifying listeners so they observe a paused player.
     */
    private final MediaPlayer.OnCompletionListener mCompletionListener = mp -> {
        OTVLog.i(CLASS_NAME, "Enter OnCompletion");
        pause();
        fireEvents(3, mp, 0, 0);
        // Need to reset position
        mNeedResetPos = true;
        // The rewind flag is set after listeners return, so a start() called from inside a
        // completion listener plays without rewinding.
        OTVLog.i(CLASS_NAME, "Leave");
    };

    /**
     * On the first rendered video frame the first-frame time is recorded and, for HLS content with
     * I-frame tracks, thumbnail playback is started. Always returns true after relaying to key 1
     * listeners.
     */
    private final MediaPlayer.OnInfoListener mInfoListener = (mp, what, extra) -> {
        OTVLog.i(CLASS_NAME, "Enter OnInfo with what = " + what + ", extra = " + extra);

        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            mTimeFirstFrameRendered = System.currentTimeMillis();
            if ((mIFrameTrackThumbnailParser != null) && mIFrameTrackThumbnailParser.hasIFrameTracks()) {
                fireIFrameThumbnailPrepared();
            }
        }

        fireEvents(1, mp, what, extra);
        OTVLog.i(CLASS_NAME, "Leave");
        return true;
    };

    /**
     * Also registered through the factory and the SSM error bridge, so player and DRM errors all
     * reach the key 2 listeners.
     */
    private final MediaPlayer.OnErrorListener mErrorListener = (mp, what, extra) -> {
        OTVLog.i(CLASS_NAME, "Enter OnError with what = " + what + ", extra = " + extra);
        fireEvents(2, mp, what, extra);
        OTVLog.i(CLASS_NAME, "Leave");
        return true;
    };

    /**
     * Clearing the flag lets an app seek made after completion take precedence: completion sets
     * it, seekTo(5000) completes and clears it, and start() then plays from 5000.
     */
    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = mp -> {
        OTVLog.i(CLASS_NAME, "Enter OnSeekComplete");
        OTVEventTimeline.addToTimeline("PLAYBACK", "seek_complete", null);
        fireEvents(4,mp,0,0);

        mNeedResetPos = false;
        OTVLog.i(CLASS_NAME, "Leave");
    };

    /**
     * A null cue list, as posted by stopPlayback, clears the rendered captions.
     */
    private final OnCuesListener mSubtitleListener = cues -> {
        OTVLog.d(CLASS_NAME, "Enter");
        if (mCaptionRenderer != null) {
            mCaptionRenderer.renderCaption(cues);
        }
        OTVLog.d(CLASS_NAME, "Leave");
    };

    /**
     * Currently scaling mode supports {@code VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING}
     * and {@code VIDEO_SCALING_MODE_SCALE_TO_FIT}.
     * Switch scaling mode between {@code VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING} and
     * {@code VIDEO_SCALING_MODE_SCALE_TO_FIT}
     */
    public void setVideoScalingMode(int mode) {
        // Validation runs before any state changes, so an unsupported mode throws and leaves the
        // current mode in place. Listeners are notified even when the mode is unchanged.
        OTVLog.i(CLASS_NAME, "Enter,mode: " + mode);
        // Check the input scaling mode
        if (mode != MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT &&
                mode != MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
            throw new IllegalArgumentException("Scaling mode " + mode + " is not supported");
        // Set different scaling mode for SurfaceView and Caption
        mScalingMode = mode;
        if (mSurfaceView != null)
            mSurfaceView.setVideoScalingMode(mScalingMode);
        if (mCaptionRenderer != null)
            mCaptionRenderer.setVideoScalingMode(mScalingMode);
        // Notify video scaling mode changed
        notifyScalingModeChanged();
        OTVLog.i(CLASS_NAME, "Leave");
    }

    /**
     * return current scaling mode.
     */
    public int getVideoScalingMode() {
        return mScalingMode;
    }

    /**
     * Listeners under key 8 are notified only while the surface view is visible, so a change made
     * while it is hidden reaches no one.
     */
    private void notifyScalingModeChanged() {
        OTVLog.i(CLASS_NAME, "Enter");
        if (mEventMap.containsKey(8) &&
                mSurfaceView.getVisibility() == VISIBLE) {
            for (Object listener : new ArrayList<>(mEventMap.get(8))) {
                ((OnScalingModeChangedListener) listener).onScalingModeChanged(mScalingMode);
            }
        }
        OTVLog.i(CLASS_NAME, "Leave");
    }

    /**
     * Acts only when the player's source state equals MediaPlayer.MEDIA_ERROR_IO; otherwise it
     * does nothing.
     */
    void recoverPlayback() {
        if (mPlayer != null && mPlayer.getSourceState() == MediaPlayer.MEDIA_ERROR_IO) {
            mPlayer.recoverPlayback(false);
        }
    }

    public interface OnMetadataOutput {
        void onMetadata(Metadata metadata);
    }

    private final MetadataListener mMetadataListener = (metadata) -> notifyMetadataChanged(metadata);

    /**
     * Converts the manifest to text: raw XML for DASH, the multivariant playlist's string form for
     * HLS, and an empty string for any other type. Every metadata listener receives that text,
     * even when empty. Thumbnail parsing then starts only if a parser was made for this source and
     * an app thumbnail listener is still set.
     */
    private void notifyMetadataChanged(Object metadata) {
        OTVLog.d(CLASS_NAME, "Got metadata changed event");

        String metadataString = "";
        if (metadata instanceof DashManifest) {
            metadataString = RawDashManifestParser.getRawManifest((DashManifest) metadata);
        } else if (metadata instanceof HlsManifest) {
            metadataString = ((HlsManifest) metadata).multivariantPlaylist.toString();
        }

        for(OTVMetadataListener listener : mMetadataListenersList) {
            listener.onMetadataChanged(metadataString);
        }
        if(metadata instanceof DashManifest){
            if(mThumbnailParser != null && mThumbnailListener != null ) {
                OTVLog.d(CLASS_NAME, "Using metadata to look for thumbnails");
                // Uses the current URI, which may already hold a redirect target, and needs a live
                // player for getCurrentTimeline.
                mThumbnailParser.parse(mCurrentUri, metadataString, mLocalThumbnailListener, getCurrentTimeline());
            }
        } else if (metadata instanceof HlsManifest) {
            if ((mIFrameTrackThumbnailParser != null) && (mThumbnailListener != null)) {
                OTVLog.d(CLASS_NAME, "Parsing for IFrame tracks to show thumbnails");
                mIFrameTrackThumbnailParser.parse(metadata, mLocalThumbnailListener);
            }
        }
    }

    /**
     * Allow client(Application UI) set bandwidth for thumbnails.
     * @param listener: IOTVThumbnailListener
     * @param thumbnailBandwidth: applicable only when streaming protocol is DASH;
     *                            use -1 for bandwidth by SDK.
     */
    public void setThumbnailListener(IOTVThumbnailListener listener, int thumbnailBandwidth ) {
        // Parsers are created in setVideoURI, so a new listener or bandwidth affects the next
        // source, while forwarding through mLocalThumbnailListener switches to the new listener at
        // once. Passing null stops forwarding, and later sources skip thumbnail parsing.
        OTVLog.i(CLASS_NAME, "Enter & Leave,Bandwidth: " + thumbnailBandwidth);
        mThumbnailListener = listener;
        mThumbnailBandwidth = thumbnailBandwidth;
    }

    /**
     * For HLS, SDK will look for I-frame tracks and use them to generate thumbnails;
     * For DASH, the previously set thumbnail bandwidth is kept.
     *
     * @param listener: IOTVThumbnailListener
     */
    public void setThumbnailListener(IOTVThumbnailListener listener) {
        // Keeps the earlier thumbnail bandwidth, which is -1 if none was ever set.
        OTVLog.i(CLASS_NAME, "Enter");
        setThumbnailListener(listener, mThumbnailBandwidth);
        OTVLog.i(CLASS_NAME, "Leave");
    }
    /**
     * Stored only and applied when the next player is created and configured, not pushed to the
     * current player. The log line dereferences the configuration, so null is not accepted.
     */
    public void setPlayerConfiguration(OTVPlayerConfiguration configuration) {
        OTVLog.i(CLASS_NAME, "Enter");
        OTVLog.i(CLASS_NAME, "Experimental MediaCode Async Mode is enabled "
                + configuration.experimentalConfiguration.enableAsynchronousBufferQueueing);
        mConfiguration = configuration;
        OTVLog.i(CLASS_NAME, "Leave");
    }
    public OTVPlayerConfiguration getPlayerConfiguration() {
        OTVLog.i(CLASS_NAME, "Enter & Leave");
        return mConfiguration;
    }

    /**
     * Stored only and passed to each player in setupExistingPlayer; a player already running keeps
     * the factory it was given.
     */
    public void setMutualAuthentication(SSLSocketFactory sslSocketFactory) {
        mSslSocketFactory = sslSocketFactory;
    }

    /**
     * Implemented by mSubtitleListener and registered on each player.
     */
    interface OnCuesListener {
        void onCues(List<Cue> cues);
    }

    /**
     * The metadata is typed as Object so DASH and HLS manifests share one callback;
     * notifyMetadataChanged tells them apart with instanceof.
     */
    interface MetadataListener {
        void onMetadataChanged(Object metadata);
    }

    /**
     * Listener for video scaling mode changed
     */
    public interface OnScalingModeChangedListener {
        /**
         * Video scaling mode changed
         * @param mode the current scaling mode
         */
        void onScalingModeChanged(int mode);
    }

    /**
     * Apps register implementations with addEventListener(5, listener); only onPlayback is relayed
     * to them, while speed changes stay inside this view.
     */
    public interface OnPlaybackListener {
        boolean onPlayback(int what, int extra);
        void onPlaybackSpeedChanged(float playbackSpeed);
    }

    /**
     * Implemented by mOnNetworkStatisticsListener and registered on each player, which reports
     * URL, error, bitrate and usage changes through it.
     */
    interface OnNetworkStatisticsListener {
        void onUrlChanged(String sourceUrl, String finalUrl);
        void onHttpError(int errorCode, String url);
        void onSelectedBitrateChange(int selectedBitrate);
        void onAvailableBitrateChange(int[] availableBitrateArray);
        void onBandwidthChange(int bytesDownloaded, int downloadBitrate);
    }

}
