/*
 * Wraps an ExoPlayer behind the android.media.MediaPlayer API. A source URI is classified as HLS,
 * DASH or MP4, either locally or by an asynchronous query. It is then turned into a matching media
 * source factory and a media item built from the current OTVPlayerConfiguration, handed to the
 * player and prepared. Player and media-source callbacks go to OTVEventListener and
 * OTVMediaSourceEventListener; both are created in the constructor and receive the listeners
 * registered through the setOn… methods. Track lists from the player are flattened into an
 * OTVTrackInfo array whose indices drive selectTrack and deselectTrack. The configuration, DRM
 * manager and DRM listener are read when the source is built, so they must be set before
 * setSource.
 */
package dorsafen.otv.sdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.impl.DownloadManagerImpl;
import dorsafen.otv.sdk.utility.ContentTypeHelper;
import dorsafen.otv.sdk.utility.RawDashManifestParser;
import dorsafen.otv.sdk.utility.PlaybackExceptionHelper;
import dorsafen.otv.sdk.utility.QueryStreamTypeTask;
import dorsafen.otv.sdk.utility.StartSegmentPlaylistParserFactory;
import dorsafen.otv.sdk.utility.Utils;

/**
 *
 * 对ExoPlayer的封装. 处理ExoPlayer的Callback, 向OTVVideoView分发事件.
 *
 */
public class OTVMediaPlayer extends MediaPlayer {
    private static final String TAG = "OTVMediaPlayer";

    /**
     * Only passed through setSourceBitrateChangedListener to the media-source listener; this class
     * never calls it itself.
     */
    public interface SourceBitrateChangedListener {
        void onBitrateChanged(int bitrate);
    }

    /**
     * Created in the constructor and registered on the player. The setOn… listener setters forward
     * to it, and seekTo calls it directly to signal an end.
     */
    private OTVEventListener mExoPlayerEventListener;

    private Context mContext;
    private ExoPlayer mExoPlayer;
    private DefaultBandwidthMeter mBandwidthMeter;
    /**
     * Error pair as given to setLatestError; this class only stores and returns it.
     */
    private Pair<Integer, Integer> latestError = null;
    private SurfaceView mSurfaceView = null;

    /**
     * Cache相关
     */
    private SimpleCache mSimpleCache;
    /**
     * Decides how dispose frees mSimpleCache: true releases it here, while false hands it back to
     * the download manager for mDownloadItem.
     */
    private boolean mPlayOwnsCache = false;

    /**
     * 统计信息监听器
     */
    private OTVVideoView.OnNetworkStatisticsListener mInternalNetworkStatisticsListener;

    /**
     * 当前轨道信息
     */
    private OTVTrackInfo[] mTracks = null;

    /**
     * 统计信息框相关
     */
    private BandwidthMeter.EventListener mBandwidthListener = (elapsedMs, bytesTransferred, bitrateEstimate) -> {
        // Bandwidth samples reach the statistics listener only while one is set; the long byte
        // count and the estimate are narrowed to int.
        if (mInternalNetworkStatisticsListener != null) {
            mInternalNetworkStatisticsListener.onBandwidthChange((int) bytesTransferred, (int) bitrateEstimate);
        }
    };

    /**
     * 各类请求监听器
     */
    private OTVMediaSourceEventListener mExoMediaSourceListener = null;
    private MediaPlayer.OnErrorListener mOnErrorListener = null;

    /**
     * SDK的DATA状态
     */
    private int mSourceState = 0;
    /**
     * Identifies which download's cache dispose returns to the download manager when the player
     * does not own the cache.
     */
    private OTVDownloadItem mDownloadItem = null;
    /**
     * Caption mode read by isTrackValid for HLS. 1 lists CEA-608, 2 lists CEA-708 and 3 lists
     * both; any other value, such as the default 0, hides both.
     */
    private int mCCTrackInfo = 0;

    /**
     * 当前流的类型, 见 setSource()
     */
    private int mContentType = -1;

    /**
     * DRM Session Manager
     */
    private DrmSessionManager mDrmSessionManager = null;
    /**
     * Handler and listener are set together by setDrmEventListener. createMediaSource attaches
     * them to each new source only when the listener is non-null.
     */
    private Handler mDrmEventHandler = null;
    private DrmSessionEventListener mDrmEventListener = null;

    /**
     * 当前配置项 (DASH, HLS...)
     */
    private OTVPlayerConfiguration mConfiguration = new OTVPlayerConfiguration.Builder().build();

    /**
     * node: 自定义 HTTP Timeout Factory & SSL Factory
     */
    private static DefaultHttpDataSource.Factory mDefaultHttpDataSourceFactory ;
    /**
     * Its presence alone is what isMutualAuthenticationEnabled tests.
     */
    private SSLSocketFactory mSslSocketFactory ;
    /**
     * Replaced on each setSource, and configured by configMediaSourceFactory before any source is
     * created from it.
     */
    private MediaSource.Factory mMediaSourceFactory ;
    private MediaSource mMediaSource ;


    /**
     * The bandwidth meter is built here and kept for the object's lifetime. Listeners are attached
     * at once, so the setters that forward to them work even before setSource.
     */
    public OTVMediaPlayer(Context context, ExoPlayer exoPlayer) {
        OTVLog.i(TAG, "Enter");
        mContext = context;
        mExoPlayer = exoPlayer;
        mBandwidthMeter = new DefaultBandwidthMeter.Builder(mContext).build();
        addEventListeners();
        OTVLog.i(TAG, "Leave");
    }

    public void setLatestError(Pair<Integer, Integer> err) {
        this.latestError = err;
    }

    public Pair<Integer, Integer> getLatestError() {
        return latestError;
    }

    /**
     * 通过传入的 contentType 等参数, 创建对应的 MediaSource 工厂, 如 DASH / HLS 工厂
     * contentType: 0 = HLS, 1 = DASH, 2 = MP4
     */
    static MediaSource.Factory createMediaSourceFactory(int contentType, DefaultBandwidthMeter bandwidthMeter, OTVPlayerConfiguration configuration) {
        OTVLog.i(TAG, "Enter - contentType: " + contentType);
        MediaSource.Factory sourceFactory = null;
        // DASH gives the bandwidth meter only to the chunk data source, so segment downloads feed
        // the estimate while manifest requests do not. HLS feeds the meter from every request, and
        // MP4 from none. An unknown type leaves the factory null.
        switch (contentType) {
            case 1:
                OTVLog.i(TAG, "Creating DASH source factory");
                sourceFactory = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(
                        createHttpDataSourceFactory(bandwidthMeter, configuration)), createHttpDataSourceFactory(null, configuration));
                // The configured presentation delay becomes the fallback target live offset, used
                // when the manifest sets none. The raw manifest parser replaces the default DASH
                // parser.
                OTVLog.i(TAG, "DASH live PresentationDelayMs: " + configuration.dashLiveStart.livePresentationDelayMs + " , DASH live PresentationDelayOverridesManifest : " + configuration.dashLiveStart.livePresentationDelayOverridesManifest);
                ((DashMediaSource.Factory) sourceFactory).setFallbackTargetLiveOffsetMs(configuration.dashLiveStart.livePresentationDelayMs);
                ((DashMediaSource.Factory) sourceFactory).setManifestParser(new RawDashManifestParser());
                break;
            case 0:
                OTVLog.i(TAG, "Creating HLS source factory");
                sourceFactory = new HlsMediaSource.Factory(createHttpDataSourceFactory(bandwidthMeter, configuration));
                OTVLog.i(TAG, "HLS live startSegmentIndex: " + configuration.hlsLiveStart.startSegmentIndex);
                // An index left as C.INDEX_UNSET keeps the default HLS playlist parser; any other
                // value installs a parser factory built with that start segment index.
                if (configuration.hlsLiveStart.startSegmentIndex != C.INDEX_UNSET) {
                    ((HlsMediaSource.Factory) sourceFactory).setPlaylistParserFactory(new StartSegmentPlaylistParserFactory(configuration.hlsLiveStart.startSegmentIndex));
                }
                break;
            case 2:
                OTVLog.i(TAG, "Creating MP4 source factory");
                sourceFactory = new ProgressiveMediaSource.Factory(createHttpDataSourceFactory(null, configuration));
                break;
            default:
                OTVLog.e(TAG, "Content type unknown");
                break;
        }
        OTVLog.i(TAG, "Leave");
        return sourceFactory;
    }

    /**
     * 释放资源
     */
    void dispose() {
        OTVLog.i(TAG, "Enter");
        // Listeners are removed before stop, so the state changes caused by stop and release are
        // not dispatched to the event listener.
        if (mExoPlayer != null) {
            removeEventListeners();
            mExoPlayer.stop();
            mExoPlayer.release();
        }
        if (mDrmSessionManager != null) {
            mDrmSessionManager.release();
        }
        // The cache is freed by whichever side owns it. The field is cleared either way, so a
        // second dispose does not touch it again.
        if (mSimpleCache != null) {
            if (mPlayOwnsCache) {
                mSimpleCache.release();
            } else if (mDownloadItem != null) {
                DownloadManagerImpl.gGetInstance(mContext).releaseSimpleCache(mDownloadItem);
            }
            mSimpleCache = null;
        }
        // Clears the keep-screen-on flag while mSurfaceView is still set, because the method does
        // nothing once the view reference is dropped.
        updateSurfaceScreenWake(false);
        mSurfaceView = null;
        if (mBandwidthMeter != null) {
            mBandwidthMeter.removeEventListener(mBandwidthListener);
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * 设置播放URL
     */
    public void setSource(Uri uri) {
        OTVLog.i(TAG, "Enter - URI: " + uri.toString());
        // A -1 from the helper means the type could not be told from the URI string. The type is
        // then queried asynchronously, and this call returns before any source is set.
        int contentType = ContentTypeHelper.getContentType(uri.toString());
        if (contentType != -1) {
            setSource(uri, contentType);
        } else {
            requestContentTypeAndSetDataSourceAsync(uri.toString());
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * 设置播放URL with STT
     **/
    public void setSource(Uri dataUri, int otvStreamType) {
        OTVLog.i(TAG, "Enter - URI: " + dataUri.toString() + ", contentType: " + otvStreamType);
        // Only the three known type codes build a source; anything else reports
        // MEDIA_ERROR_MALFORMED to the error listener instead of throwing.
        switch (otvStreamType) {
            case 1:
            case 0:
            case 2:
                mMediaSourceFactory = createMediaSourceFactory(otvStreamType, mBandwidthMeter, mConfiguration);
                if (isMutualAuthenticationEnabled()) {
                    // Stock ExoPlayer's DefaultHttpDataSource.Factory is final and takes no
                    // SSLSocketFactory, so the client certificate cannot be handed to it.
                    OTVLog.w(TAG, "Mutual authentication is not supported by the HTTP data source");
                }
                // The retry policy and DRM provider must be set on the factory before
                // createMediaSource, since they only apply to sources it creates afterwards.
                configMediaSourceFactory();

                // Stored before the source is built, because isTrackValid uses it to filter
                // caption tracks once tracks arrive.
                this.mContentType = otvStreamType;
                MediaItem mediaItem = createMediaItem(dataUri);
                createMediaSource(mediaItem);
                break;
            default:
                OTVLog.w(TAG, "The content type is not supported: " + otvStreamType);
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
                }
                break;
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * node: 创建 MediaSource
     */
    private void createMediaSource(MediaItem mediaItem) {
        // Each call replaces the player's media source and prepares it; playback still waits for
        // play to set playWhenReady. Source and bandwidth callbacks are posted to the main looper
        // through getHandler.
        if (mMediaSourceFactory != null) {
            mMediaSource = mMediaSourceFactory.createMediaSource(mediaItem);
            if (mMediaSource != null) {
                mMediaSource.addEventListener(getHandler(), mExoMediaSourceListener);
                if (mDrmEventListener != null) {
                    mMediaSource.addDrmEventListener(mDrmEventHandler, mDrmEventListener);
                }
                if (mBandwidthMeter != null) {
                    mBandwidthMeter.addEventListener(getHandler(), mBandwidthListener);
                }
                mExoPlayer.setMediaSource(mMediaSource);
                mExoPlayer.prepare();
            }
        }
    }

    private MediaItem createMediaItem(Uri dataUri) {
        // 如果 targetOffsetConfig 未设置且 livePresentationDelayOverridesManifest 为 true，使用 livePresentationDelayMs
        long targetOffsetConfig = mConfiguration.liveConfiguration.liveTargetOffsetMs;
        // Example: with liveTargetOffsetMs left as C.TIME_UNSET, the override flag on and
        // livePresentationDelayMs 30000, the target is 30000 ms. An explicit target, or the flag
        // off, keeps the configured value.
        long targetOffset = (mConfiguration.dashLiveStart.livePresentationDelayOverridesManifest && targetOffsetConfig == C.TIME_UNSET) ?
                mConfiguration.dashLiveStart.livePresentationDelayMs : targetOffsetConfig;


        MediaItem.LiveConfiguration liveConfiguration = new MediaItem.LiveConfiguration.Builder()
                // 实时流中媒体期望偏移的目标时间
                .setTargetOffsetMs(targetOffset)
                // 最小偏移
                .setMinOffsetMs(mConfiguration.liveConfiguration.liveMinOffsetMs)
                // 最大偏移
                .setMaxOffsetMs(mConfiguration.liveConfiguration.liveMaxOffsetMs)
                // 实时直播速率配置
                .setMinPlaybackSpeed(mConfiguration.liveConfiguration.liveMinPlaybackSpeed)
                .setMaxPlaybackSpeed(mConfiguration.liveConfiguration.liveMaxPlaybackSpeed)
                .build();

        // 配置Uri 和 LiveConfig
        return new MediaItem.Builder()
                .setUri(dataUri)
                .setLiveConfiguration(liveConfiguration)
                .build();
    }

    /**
     * 通过 AsyncTask 请求 Content Type
     */
    private void requestContentTypeAndSetDataSourceAsync(String dataSource) {
        OTVLog.i(TAG, "Enter");
        // The result arrives through mOnStreamTypeReportedListener, declared at the end of the
        // class, which calls the two-argument setSource.
        new QueryStreamTypeTask(mOnStreamTypeReportedListener).execute(new String[]{dataSource});
        OTVLog.i(TAG, "Leave");
    }

    /**
     * 添加一个SurfaceView
     */
    public void setVideoSurfaceView(SurfaceView surfaceView) {
        OTVLog.i(TAG, "Enter");
        // The view is kept so play and dispose can toggle its keep-screen-on flag; setSurface
        // records no view.
        mSurfaceView = surfaceView;
        mExoPlayer.setVideoSurfaceView(surfaceView);
        OTVLog.i(TAG, "Leave");
    }

    Timeline getCurrentTimeline() {
        if (mExoPlayer != null) {
            return mExoPlayer.getCurrentTimeline();
        }
        return null;
    }

    /**
     * 添加Surface, 内部调用 mExoPlayer.setVideoSurface()
     */
    @Override
    public void setSurface(Surface surface) {
        OTVLog.i(TAG, "Enter");
        mExoPlayer.setVideoSurface(surface);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * 开始播放
     */
    public void play() {
        OTVLog.i(TAG, "Enter");
        // The screen stays on from play until dispose; pause leaves the flag as it is.
        updateSurfaceScreenWake(true);
        mExoPlayer.setPlayWhenReady(true);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * 暂停播放
     */
    @Override
    public void pause() {
        OTVLog.i(TAG, "Enter");
        mExoPlayer.setPlayWhenReady(false);
        OTVLog.i(TAG, "current live actual offset: " + mExoPlayer.getCurrentLiveOffset());
        OTVLog.i(TAG, "Leave");
    }

    /**
     * 跳至播放点
     *
     * @param msec 播放点毫秒
     */
    @Override
    public void seekTo(int msec) {
        OTVLog.i(TAG, "Enter - location: " + msec);
        // A seek at or past a known duration is reported as ended straight to the event listener.
        // Example: duration 60000 and seekTo(60000) dispatches STATE_ENDED. For live or unresolved
        // items getDuration returns -1, so nothing is dispatched.
        mExoPlayer.seekTo(msec);
        int duration = getDuration();
        if (duration >= 0 && duration <= msec) {
            mExoPlayerEventListener.onPlaybackStateChanged(Player.STATE_ENDED);
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * 获取当前OTVTrackInfo
     */
    public OTVTrackInfo[] getOTVTrackInfo() {
        // A copy of the array is returned, so callers cannot reorder the list whose indices
        // selectTrack and deselectTrack use. The OTVTrackInfo objects themselves are shared.
        return mTracks != null ? mTracks.clone() : null;
    }

    /**
     * 获取当前播放进度ms
     *
     * @return 当前播放进度ms
     */
    @Override
    public int getCurrentPosition() {
        // -1 means no player is attached.
        int currentPosition = -1;
        if (mExoPlayer != null) {
            currentPosition = (int) mExoPlayer.getCurrentPosition();
        }
        OTVLog.d(TAG, "current position: " + currentPosition);
        return currentPosition;
    }

    /**
     * 获取MP时长
     *
     * @return 多媒体时长ms
     */
    @Override
    public int getDuration() {
        long duration = -1;
        if (mExoPlayer != null) {
            // Live items always report -1, as does a duration ExoPlayer has not resolved yet
            // (C.TIME_UNSET).
            if (!isLive()) {
                duration = mExoPlayer.getDuration();
                if (duration == C.TIME_UNSET) {
                    OTVLog.w(TAG, "duration is unset yet");
                    duration = -1;
                }
            }
        }
        OTVLog.d(TAG, "duration: " + duration);
        return (int) duration;
    }

    /**
     * 判断当前是否处于直播状态
     *
     * @return true/false
     */
    private boolean isLive() {
        return mExoPlayer.isCurrentMediaItemLive();
    }

    /**
     * 获取Seekable Range.
     *
     * @return long[0]为startTime, long[1]为endTime
     */
    public long[] getSeekableRangeInfo() {
        // The range is [0, duration] whenever the duration is known, live or not. It is null while
        // the duration is unset or without a player.
        if (mExoPlayer != null) {
            long duration = mExoPlayer.getDuration();
            if (duration != C.TIME_UNSET) {
                return new long[]{0, duration};
            }
        }
        return null;
    }

    /**
     * 是否循环播放
     *
     * @param looping true/false
     */
    @Override
    public void setLooping(boolean looping) {
        mExoPlayer.setRepeatMode(looping ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
    }

    /**
     * 是否已经设置循环播放
     *
     * @return true/false
     */
    @Override
    public boolean isLooping() {
        return mExoPlayer.getRepeatMode() == Player.REPEAT_MODE_ALL;
    }

    /**
     * 设置音量
     *
     * @param leftVolume  left
     * @param rightVolume right
     */
    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // Both channels are averaged and clamped to [0, 1] because ExoPlayer takes one volume.
        // Example: 0.6 and 1.0 give 0.8, while 1.5 and 1.5 give 1.0.
        float volume = (float) Math.max(0.0, Math.min(1.0, (leftVolume + rightVolume) / 2.0F));
        mExoPlayer.setVolume(volume);
    }

    /**
     * 获取视频宽度
     *
     * @return 视频宽度
     */
    @Override
    public int getVideoWidth() {
        // Returns 0 while the player reports no video format.
        if (mExoPlayer.getVideoFormat() != null) {
            OTVLog.i(TAG, "width: " + mExoPlayer.getVideoFormat().width);
            return mExoPlayer.getVideoFormat().width;
        }
        return 0;
    }

    /**
     * 获取视频高度
     *
     * @return 视频高度
     */
    @Override
    public int getVideoHeight() {
        if (mExoPlayer.getVideoFormat() != null) {
            OTVLog.i(TAG, "height: " + mExoPlayer.getVideoFormat().height);
            return mExoPlayer.getVideoFormat().height;
        }
        return 0;
    }

    /**
     * ExoPlayer 是否在播放
     *
     * @return true/false
     */
    @Override
    public boolean isPlaying() {
        return mExoPlayer != null && mExoPlayer.isPlaying();
    }

    /**
     * 跟随Surface的使用，防止屏幕关闭
     */
    private void updateSurfaceScreenWake(boolean useSurface) {
        // Does nothing when only a raw Surface was given through setSurface.
        if (mSurfaceView != null) {
            SurfaceHolder surfaceHolder = mSurfaceView.getHolder();
            if (surfaceHolder != null) {
                surfaceHolder.setKeepScreenOn(useSurface);
            }
        }
    }

    /**
     * 添加播放器监听
     */
    private void addEventListeners() {
        // Only the player listener is registered on the player here; the media-source listener is
        // attached to each source in createMediaSource.
        mExoPlayerEventListener = new OTVEventListener(this);
        mExoPlayer.addListener(mExoPlayerEventListener);
        mExoMediaSourceListener = new OTVMediaSourceEventListener(this);
    }


    /**
     * 移除播放器监听
     */
    private void removeEventListeners() {
        if (mExoPlayerEventListener != null) {
            mExoPlayer.removeListener(mExoPlayerEventListener);
        }
    }

    /**
     * 通过 exoPlayer 获取缓存buffer的百分比
     *
     * @return 缓存 buffer的百分比
     */
    public int getBufferPercentage() {
        OTVLog.d(TAG, "Enter and Leave");
        return mExoPlayer.getBufferedPercentage();
    }


    /**
     * 通过 exoPlayer 获取缓存Duration, TotalBufferedDuration.
     *
     * @return 缓存时长(秒)
     */
    public long getBufferedDuration() {
        if (mExoPlayer == null) {
            return 0;
        }
        // Milliseconds are divided by 1000 with truncation, so 2500 ms reports 2.
        return mExoPlayer.getTotalBufferedDuration() / 1000;
    }

    public void setMaxBandwidth(int bitrate) {
        OTVLog.i(TAG, "Enter - bandwidth: " + bitrate);
        TrackSelectionParameters.Builder parametersBuilder = mExoPlayer.getTrackSelectionParameters().buildUpon();
        // Zero or a negative value lifts the cap by using Integer.MAX_VALUE.
        parametersBuilder.setMaxVideoBitrate(bitrate <= 0 ? Integer.MAX_VALUE : bitrate);
        mExoPlayer.setTrackSelectionParameters(parametersBuilder.build());
        OTVLog.i(TAG, "Leave");
    }

    public void setMaxResolution(int width, int height) {
        OTVLog.i(TAG, "Enter - max resolution: " + width + "x" + height);

        TrackSelectionParameters.Builder parametersBuilder = mExoPlayer.getTrackSelectionParameters().buildUpon();

        // A limit applies only when both sides are positive and neither is Integer.MAX_VALUE. For
        // example, 1280x0 clears any earlier size limit instead of setting one.
        if (width > 0 && height > 0 && width != Integer.MAX_VALUE && height != Integer.MAX_VALUE) {
            parametersBuilder.setMaxVideoSize(width, height);
        } else {
            parametersBuilder.clearVideoSizeConstraints();
        }

        mExoPlayer.setTrackSelectionParameters(parametersBuilder.build());

        OTVLog.i(TAG, "Leave");
    }

    public int getFrameRenderCount() {
        int renderCount = 0;
        if (mExoPlayer != null) {
            // Counts come from the player's video decoder counters and stay 0 while it reports
            // none.
            DecoderCounters decoderCounters = mExoPlayer.getVideoDecoderCounters();
            if (decoderCounters != null) {
                renderCount = decoderCounters.renderedOutputBufferCount;
            }
        }
        return renderCount;
    }

    public int getFrameDropCount() {
        int dropCount = 0;
        if (mExoPlayer != null) {
            // The decoder's skipped output buffer count is what this method reports as dropped
            // frames.
            DecoderCounters decoderCounters = mExoPlayer.getVideoDecoderCounters();
            if (decoderCounters != null) {
                dropCount = decoderCounters.skippedOutputBufferCount;
            }
        }
        return dropCount;
    }

    /**
     * 注册MediaplayCallback
     */
    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        // Forwards to OTVEventListener, which exists from construction, so registering before
        // setSource takes effect.
        if (mExoPlayerEventListener != null) {
            mExoPlayerEventListener.setOnPreparedListener(listener);
        }
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        if (mExoPlayerEventListener != null) {
            mExoPlayerEventListener.setOnCompletionListener(listener);
        }
    }

    @Override
    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
        if (mExoPlayerEventListener != null) {
            mExoPlayerEventListener.setOnVideoSizeChangedListener(listener);
        }
    }

    @Override
    public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
        if (mExoPlayerEventListener != null) {
            mExoPlayerEventListener.setOnSeekCompleteListener(listener);
        }
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        // Kept here rather than forwarded, because this class raises errors itself: from setSource
        // for unknown types and from handlePlaybackError.
        this.mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(final OnInfoListener listener) {
        // Info events can come from both the player and the media sources, so the listener is
        // given to both.
        if (mExoPlayerEventListener != null) {
            mExoPlayerEventListener.setOnInfoListener(listener);
        }
        if (mExoMediaSourceListener != null) {
            mExoMediaSourceListener.setOnInfoListener(listener);
        }
    }

    public void setOnCuesListener(final OTVVideoView.OnCuesListener listener) {
        if (mExoPlayerEventListener != null) {
            mExoPlayerEventListener.setOnCuesListener(listener);
        }
    }

    public void setMetadataListener(final OTVVideoView.MetadataListener listener) {
        if (mExoPlayerEventListener != null) {
            mExoPlayerEventListener.setMetadataListener(listener);
        }
    }

    /*********************************
     * 统计信息相关, 注册/反注册监听
     *********************************/
    void setSourceBitrateChangedListener(SourceBitrateChangedListener listener) {
        if (mExoMediaSourceListener != null) {
            mExoMediaSourceListener.setSourceBitrateChangedListener(listener);
        }
    }

    void setOnNetworkStatisticsListener(OTVVideoView.OnNetworkStatisticsListener listener) {
        if (mExoMediaSourceListener != null) {
            mExoMediaSourceListener.setNetworkStatisticsListener(listener);
        }
        // Also stored here, so bandwidth samples and available-bitrate lists reach it; passing
        // null stops both.
        mInternalNetworkStatisticsListener = listener;
    }

    /**
     * fundamental playback listeners setup
     */
    void setOnPlaybackListener(final OTVVideoView.OnPlaybackListener listener) {
        if (mExoPlayerEventListener != null) {
            mExoPlayerEventListener.setPlaybackListener(listener);
        }
    }

    /*********************************
     * Track相关, 及相关的 ALG
     *********************************/
    synchronized void updateTracks(Tracks tracksInfo) {
        // Rebuilds mTracks from scratch, so an index held by a caller refers to the previous list
        // after a rebuild. The method is synchronized so two rebuilds do not interleave.
        if (tracksInfo == null) {
            return;
        }

        // ALG: ExoPlayer TrackInfo -> OTV TrackInfo
        List<OTVTrackInfo> tracks = new ArrayList<>();
        List<Tracks.Group> trackGroups = tracksInfo.getGroups();
        // Example: an audio group with three supported formats adds one entry, and a CEA-608 group
        // with two valid tracks adds two. A group with no valid track adds none.
        for (int i = 0; i < trackGroups.size(); i++) {
            Tracks.Group trackGroup = trackGroups.get(i);
            for (int index = 0; index < trackGroup.length; index++) {
                OTVTrackInfo track = exoTrackGroupToOtvTrackInfo(trackGroup, index);
                if (track != null) {
                    tracks.add(track);
                    if (trackGroup.getType() == C.TRACK_TYPE_VIDEO) {
                        // Runs each time a valid track of a video group is added; for a non-CC
                        // video group that is once, because of the break below.
                        updateNetworkStatisticInfo(trackGroup.getMediaTrackGroup());
                    }
                    if (!isCCEncodeType(track.getEncodeType())) {
                        /**
                         * A non-CC TrackGroup is represented by its first valid track only,
                         * while every valid track of a Closed CC TrackGroup is translated.
                         */
                        break;
                    }
                }
            }
        }
        mTracks = tracks.toArray(new OTVTrackInfo[tracks.size()]);
    }

    /**
     * ExoPlayer TrackGroupInfo 中的单个 Track -> OTV TrackInfo
     */
    private OTVTrackInfo exoTrackGroupToOtvTrackInfo(Tracks.Group trackGroup, int exoTrackIndex) {
        // Unsupported audio tracks are dropped before any other check. Other track types rely on
        // isTrackValid, and video formats are filtered in extractVideoTrackInfos.
        if (trackGroup.getType() == C.TRACK_TYPE_AUDIO && !trackGroup.isTrackSupported(exoTrackIndex)) {
            return null;
        }
        Format format = trackGroup.getMediaTrackGroup().getFormat(exoTrackIndex);
        TrackGroup exoTrackGroup = trackGroup.getMediaTrackGroup();
        int trackType = Utils.convertTrackType(trackGroup.getType());
        // 检测轨道类型和格式是否有效
        if (!isTrackValid(trackType, format)) {
            return null;
        }
        int encodeType = Utils.convertTrackEncodeType(format);
        boolean isTrackSelected;
        // CC tracks carry their own selection state. Any other track counts as selected when its
        // group is, matching the single entry kept per group.
        if (isCCEncodeType(encodeType)) {
            isTrackSelected = trackGroup.isTrackSelected(exoTrackIndex);
        } else {
            isTrackSelected = trackGroup.isSelected();
        }
        // The language doubles as the id; a null language gives an empty string for both.
        String trackId = (format.language == null) ? "" : format.language;
        String trackLanguage = trackId;
        String trackRole = Utils.translateRoleFlags(format.roleFlags);

        List<OTVVideoTrackInfo> videoTrackInfos = null;
        // Only entries of type 1 carry per-format details from extractVideoTrackInfos.
        if (trackType == 1) {
            videoTrackInfos = extractVideoTrackInfos(trackGroup);
        }

        OTVTrackInfo otvTrack = new OTVTrackInfo(trackType, encodeType, trackId, trackLanguage, trackRole, videoTrackInfos, isTrackSelected);
        OTVLog.i(TAG, "New Track Info : " + otvTrack.toString());
        // The group and index are stored so selectTrack and deselectTrack can build overrides from
        // this entry.
        otvTrack.setExoTrackGroup(exoTrackGroup, exoTrackIndex);
        return otvTrack;
    }

    /**
     * ALG: ExoPlayer TrackGroupInfo -> OTV VideoTrackInfos
     */
    private List<OTVVideoTrackInfo> extractVideoTrackInfos(Tracks.Group trackGroup) {
        List<OTVVideoTrackInfo> videoTrackInfo = new ArrayList<>();
        TrackGroup trackGroupInf = trackGroup.getMediaTrackGroup();
        for (int i = 0; i < trackGroupInf.length; i++) {
            Format trackFormat = trackGroupInf.getFormat(i);
            // Only formats the device supports are listed.
            if (trackGroup.isTrackSupported(i)) {
                videoTrackInfo.add(new OTVVideoTrackInfo(trackFormat.bitrate, trackFormat.width, trackFormat.height, trackFormat.frameRate, trackFormat.codecs, trackFormat.pixelWidthHeightRatio));
            }
        }
        return videoTrackInfo;
    }

    /**
     * 统计信息：更新码率等数据回调
     */
    private void updateNetworkStatisticInfo(TrackGroup trackGroup) {
        int[] videoBitrateArr;
        // A null group yields an empty bitrate array. Otherwise every format of the group is
        // listed, supported or not.
        if (trackGroup != null) {
            videoBitrateArr = new int[trackGroup.length];
            for (int i = 0; i < trackGroup.length; i++) {
                Format trackFormat = trackGroup.getFormat(i);
                OTVLog.d(TAG, "Available video bitrate: " + trackFormat.bitrate);
                videoBitrateArr[i] = trackFormat.bitrate;
            }
        } else {
            videoBitrateArr = new int[0];
        }

        if (mInternalNetworkStatisticsListener != null) {
            mInternalNetworkStatisticsListener.onAvailableBitrateChange(videoBitrateArr);
        }
    }

    void setCCTrackInfo(int cc) {
        // An unchanged mode returns early. Otherwise tracks are rebuilt and re-announced only if a
        // list already exists; a mode set earlier is simply used by the next rebuild.
        if (cc == mCCTrackInfo) {
            return;
        }
        mCCTrackInfo = cc;
        if (mTracks != null && mTracks.length > 0) {
            updateTracks(mExoPlayer.getCurrentTracks());
            if (mExoPlayerEventListener != null) {
                mExoPlayerEventListener.onTracksChanged(mExoPlayer.getCurrentTracks());
            }
        }
    }

    private boolean isCCEncodeType(int encodeType) {
        // Encode types 1 and 2 count as closed captions: they are listed per track and selected
        // one track at a time.
        return (encodeType == 1 || encodeType == 2);
    }

    private boolean isTrackValid(int trackType, Format format) {
        // Only type codes 1, 2 and 3 are ever listed.
        if ((trackType != 2) && (trackType != 1) && (trackType != 3)) {
            return false;
        }

        // Trick-play tracks are never listed.
        if ((format.roleFlags & C.ROLE_FLAG_TRICK_PLAY) != 0) {
            return false;
        }

        // HLS 流中按 CC 模式过滤 cea-608 / cea-708 轨道
        if (null != format.sampleMimeType && mContentType == 0) {
            if (format.sampleMimeType.equals(MimeTypes.APPLICATION_CEA608)) {
                if (mCCTrackInfo != 1 && mCCTrackInfo != 3) {
                    return false;
                }
            }

            if (format.sampleMimeType.equals(MimeTypes.APPLICATION_CEA708)) {
                if (mCCTrackInfo != 2 && mCCTrackInfo != 3) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void selectTrack(int trackIndex) {
        OTVLog.i(TAG, "Enter with index = " + trackIndex);
        // Indices refer to mTracks as last built; a missing list or an out-of-range index is
        // logged and ignored.
        if (mTracks == null || trackIndex < 0 || trackIndex >= mTracks.length) {
            OTVLog.w(TAG, "The index is invalid");
            OTVLog.i(TAG, "Leave");
            return;
        }

        TrackSelectionOverride trackSelectionOverride;
        OTVTrackInfo selTrack = mTracks[trackIndex];
        OTVLog.i(TAG, "Select track: " + selTrack.toString());

        // An already active track is left alone, so the existing override is not rewritten.
        if (selTrack.isActive()) {
            OTVLog.i(TAG, "The track has been activated. return directly");
            return;
        }

        // A CC entry selects only its own track. Any other entry overrides with every track of its
        // group, so adaptive switching within the group keeps working.
        if (isCCEncodeType(selTrack.getEncodeType())) {
            List<Integer> tracks = new ArrayList<>();
            tracks.add(selTrack.getExoTrackIndex());
            trackSelectionOverride = new TrackSelectionOverride(selTrack.getExoTrackGroup(), tracks);
        } else {
            List<Integer> tracks = new ArrayList<>();
            for (int i = 0; i < selTrack.getExoTrackGroup().length; i++) {
                tracks.add(i);
            }
            trackSelectionOverride = new TrackSelectionOverride(selTrack.getExoTrackGroup(), tracks);
        }

        // setOverrideForType clears other overrides for the same track type, so a new selection
        // replaces the previous one for that type.
        mExoPlayer.setTrackSelectionParameters(mExoPlayer.getTrackSelectionParameters().buildUpon().setOverrideForType(trackSelectionOverride).build());
        OTVLog.i(TAG, "Leave");
    }

    @Override
    public void deselectTrack(int trackIndex) {
        OTVLog.i(TAG, "Enter with index = " + trackIndex);

        if (mTracks == null || trackIndex < 0 || trackIndex >= mTracks.length) {
            OTVLog.w(TAG, "The index is invalid");
            OTVLog.i(TAG, "Leave");
            return;
        }

        OTVTrackInfo selTrack = mTracks[trackIndex];
        OTVLog.i(TAG, "Select track: " + selTrack.toString());

        if (!selTrack.isActive()) {
            OTVLog.i(TAG, "The track has NOT been activated. return directly");
            return;
        }

        // 空的 track 列表表示关闭该 TrackGroup
        List<Integer> tracks = new ArrayList<>();
        TrackSelectionOverride trackSelectionOverride = new TrackSelectionOverride(selTrack.getExoTrackGroup(), tracks);

        mExoPlayer.setTrackSelectionParameters(mExoPlayer.getTrackSelectionParameters().buildUpon().setOverrideForType(trackSelectionOverride).build());
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Recovery Player Error Callback
     */
    void handlePlaybackError(ExoPlaybackException playbackException) {
        OTVLog.w(TAG, "Enter with playbackException.type = " + playbackException.type + ", message = " + playbackException.getMessage());
        // Recoverable errors restart from the default position without notifying the error
        // listener. Other errors are reported, and source errors also set mSourceState to
        // MEDIA_ERROR_IO until recoverPlayback resets it.
        if (PlaybackExceptionHelper.isRecoverableException(playbackException)) {
            recoverPlayback(true);
        } else {
            PlaybackExceptionHelper.fireErrorEvents(this, mOnErrorListener, playbackException);
            if (PlaybackExceptionHelper.isSourceException(playbackException)) {
                mSourceState = MediaPlayer.MEDIA_ERROR_IO;
            }
        }
        OTVLog.w(TAG, "Leave");
    }

    /**
     * reset source state and prepare
     */
    void recoverPlayback(boolean resetPosition) {
        OTVLog.i(TAG, "Enter reset Position: " + resetPosition);
        // The state is cleared before prepare, so getSourceState reports 0 while the retry runs.
        // Without resetPosition, the retry prepares at the current position.
        mSourceState = 0;
        if (resetPosition) {
            mExoPlayer.seekToDefaultPosition();
        }
        mExoPlayer.prepare();
        OTVLog.i(TAG, "Leave");
    }

    void setDrmSessionManager(DrmSessionManager drmSessionManager) {
        mDrmSessionManager = drmSessionManager;
    }

    void setDrmEventListener(Handler handler, DrmSessionEventListener listener) {
        mDrmEventHandler = handler;
        mDrmEventListener = listener;
    }

    Object getManifest() {
        return mExoPlayer != null ? mExoPlayer.getCurrentManifest() : null;
    }

    int getSourceState() {
        return this.mSourceState;
    }

    void setConfiguration(OTVPlayerConfiguration configuration) {
        this.mConfiguration = configuration;
    }

    private static DefaultHttpDataSource.Factory createHttpDataSourceFactory(TransferListener transferListener, OTVPlayerConfiguration configuration) {
        // Each call builds a new factory with the SDK user agent, the configured timeouts and the
        // redirect rule. A non-null transfer listener is what reports downloads to the bandwidth
        // meter.
        String userAgent = OTVSDK.getUserAgent();
        OTVLog.i(TAG, "current user agent: " + userAgent);
        DefaultHttpDataSource.Factory httpDataSourceFactory = (new DefaultHttpDataSource.Factory())
                .setUserAgent(userAgent)
                .setTransferListener(transferListener)
                .setConnectTimeoutMs(configuration.httpDataSource.connectTimeoutMillis)
                .setReadTimeoutMs(configuration.httpDataSource.readTimeoutMillis)
                .setAllowCrossProtocolRedirects(configuration.httpDataSource.allowCrossProtocolRedirects);
        OTVMediaPlayer.mDefaultHttpDataSourceFactory = httpDataSourceFactory;
        return httpDataSourceFactory;
    }

    /**
     * Configuration for MediaSourceFactory
     * node: DefaultLoadErrorHandlingPolicy 用户自定义
     */
    private void configMediaSourceFactory() {
        if (mMediaSourceFactory != null) {
            // The configured minimum retry count sets how many times a failed load is retried
            // before the error is raised.
            mMediaSourceFactory.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(mConfiguration.httpDataSource.minimumLoadableRetryCount));
            if (mDrmSessionManager != null) {
                // The provider is installed only if a manager is already set; the lambda returns
                // the current mDrmSessionManager whenever the factory asks.
                mMediaSourceFactory.setDrmSessionManagerProvider(item -> mDrmSessionManager);
            }
        }
    }

    /**
     * 默认Android主线程 UI Handler
     */
    private Handler getHandler() {
        // Creates a new Handler on the main looper per call, so source and bandwidth callbacks
        // arrive on the main thread.
        return new Handler(Looper.getMainLooper());
    }

    /**
     * node: Mutual Authentication 开启/关闭
     *
     * @return enable or disable
     */
    private boolean isMutualAuthenticationEnabled() {
        return mSslSocketFactory != null;
    }

    /**
     * node: Mutual Authentication 设置 SSL Factory
     */
    public void setMutualAuthentication(SSLSocketFactory sslSocketFactory) {
        this.mSslSocketFactory = sslSocketFactory;
    }

    /**
     * Callback for STT Type, all changes wrapper here
     */
    private QueryStreamTypeTask.OnStreamTypeReportedListener mOnStreamTypeReportedListener = new QueryStreamTypeTask.OnStreamTypeReportedListener() {
        @Override
        public void onStreamTypeReported(QueryStreamTypeTask.StreamTypeData data) {
            // The callback sets the source with the type the task reported. An unsupported type
            // goes to the error branch of setSource. The task reports from its worker thread, and
            // the player may only be used on its own thread.
            new Handler(mExoPlayer.getApplicationLooper()).post(() -> setSource(Uri.parse(data.getPath()), data.getStreamType()));
        }
    };
}
