package dorsafen.otv.sdk;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLivePlaybackSpeedControl;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;

/**
 * Player settings read when the player is created and a source is prepared. Every default equals
 * ExoPlayer's own; max* limits are Integer.MAX_VALUE, which means "no limit".
 */
public class OTVPlayerConfiguration {

    public static class Abr {
        public int minDurationForQualityIncreaseMs = AdaptiveTrackSelection.DEFAULT_MIN_DURATION_FOR_QUALITY_INCREASE_MS;
        public int maxDurationForQualityDecreaseMs = AdaptiveTrackSelection.DEFAULT_MAX_DURATION_FOR_QUALITY_DECREASE_MS;
        public int minDurationToRetainAfterDiscardMs = AdaptiveTrackSelection.DEFAULT_MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS;
        public float bandwidthFraction = AdaptiveTrackSelection.DEFAULT_BANDWIDTH_FRACTION;
        public float bufferedFractionToLiveEdgeForQualityIncrease = AdaptiveTrackSelection.DEFAULT_BUFFERED_FRACTION_TO_LIVE_EDGE_FOR_QUALITY_INCREASE;
    }

    public static class TrackSelector {
        public int maxVideoWidth = Integer.MAX_VALUE;
        public int maxVideoHeight = Integer.MAX_VALUE;
        public int minVideoWidth = 0;
        public int minVideoHeight = 0;
        public int maxVideoFrameRate = Integer.MAX_VALUE;
        public int minVideoFrameRate = 0;
        public int maxVideoBitrate = Integer.MAX_VALUE;
        public int minVideoBitrate = 0;
        public int maxAudioChannelCount = Integer.MAX_VALUE;
        public int maxAudioBitrate = Integer.MAX_VALUE;
        public boolean exceedAudioConstraintsIfNecessary = true;
        public boolean allowAudioMixedMimeTypeAdaptiveness = false;
        public boolean allowAudioMixedSampleRateAdaptiveness = false;
        public boolean allowAudioMixedChannelCountAdaptiveness = false;
    }

    public static class LivePlaybackSpeedControl {
        public float fallbackMinPlaybackSpeed = DefaultLivePlaybackSpeedControl.DEFAULT_FALLBACK_MIN_PLAYBACK_SPEED;
        public float fallbackMaxPlaybackSpeed = DefaultLivePlaybackSpeedControl.DEFAULT_FALLBACK_MAX_PLAYBACK_SPEED;
        public long minUpdateIntervalMs = DefaultLivePlaybackSpeedControl.DEFAULT_MIN_UPDATE_INTERVAL_MS;
        public float proportionalControlFactor = DefaultLivePlaybackSpeedControl.DEFAULT_PROPORTIONAL_CONTROL_FACTOR;
        public long maxLiveOffsetErrorMsForUnitSpeed = DefaultLivePlaybackSpeedControl.DEFAULT_MAX_LIVE_OFFSET_ERROR_MS_FOR_UNIT_SPEED;
        public long targetLiveOffsetIncrementOnRebufferMs = DefaultLivePlaybackSpeedControl.DEFAULT_TARGET_LIVE_OFFSET_INCREMENT_ON_REBUFFER_MS;
        public float minPossibleLiveOffsetSmoothingFactor = DefaultLivePlaybackSpeedControl.DEFAULT_MIN_POSSIBLE_LIVE_OFFSET_SMOOTHING_FACTOR;
    }

    /** Unset values leave the stream's own live settings in force. */
    public static class LiveConfiguration {
        public float liveMaxPlaybackSpeed = C.RATE_UNSET;
        public float liveMinPlaybackSpeed = C.RATE_UNSET;
        public long liveMaxOffsetMs = C.TIME_UNSET;
        public long liveMinOffsetMs = C.TIME_UNSET;
        public long liveTargetOffsetMs = C.TIME_UNSET;
    }

    public static class BufferingControl {
        public int minBufferMs = DefaultLoadControl.DEFAULT_MIN_BUFFER_MS;
        public int maxBufferMs = DefaultLoadControl.DEFAULT_MAX_BUFFER_MS;
        public int bufferForPlaybackMs = DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS;
        public int bufferForPlaybackAfterRebufferMs = DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS;
    }

    public static class ExperimentalConfiguration {
        public boolean enableSynchronizeCodecInteractionsWithQueueing = false;
        public boolean enableAsynchronousBufferQueueing = false;
    }

    public static class DashLiveStart {
        public long livePresentationDelayMs = DashMediaSource.DEFAULT_FALLBACK_TARGET_LIVE_OFFSET_MS;
        public boolean livePresentationDelayOverridesManifest = false;
    }

    /** C.INDEX_UNSET starts live HLS where ExoPlayer chooses. */
    public static class HlsLiveStart {
        public int startSegmentIndex = C.INDEX_UNSET;
    }

    public static class HttpDataSource {
        public int connectTimeoutMillis = DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS;
        public int readTimeoutMillis = DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS;
        public boolean allowCrossProtocolRedirects = false;
        public int minimumLoadableRetryCount = DefaultLoadErrorHandlingPolicy.DEFAULT_MIN_LOADABLE_RETRY_COUNT;
    }

    public final Abr abr = new Abr();
    public final TrackSelector trackSelector = new TrackSelector();
    public final LivePlaybackSpeedControl livePlaybackSpeedControl = new LivePlaybackSpeedControl();
    public final LiveConfiguration liveConfiguration = new LiveConfiguration();
    public final BufferingControl bufferingControl = new BufferingControl();
    public final ExperimentalConfiguration experimentalConfiguration = new ExperimentalConfiguration();
    public final DashLiveStart dashLiveStart = new DashLiveStart();
    public final HlsLiveStart hlsLiveStart = new HlsLiveStart();
    public final HttpDataSource httpDataSource = new HttpDataSource();

    private OTVPlayerConfiguration() {
    }

    public static class Builder {
        private final OTVPlayerConfiguration mConfiguration = new OTVPlayerConfiguration();

        public Builder setLivePresentationDelayMs(long delayMs) {
            mConfiguration.dashLiveStart.livePresentationDelayMs = delayMs;
            return this;
        }

        public Builder setLivePresentationDelayOverridesManifest(boolean overrides) {
            mConfiguration.dashLiveStart.livePresentationDelayOverridesManifest = overrides;
            return this;
        }

        public OTVPlayerConfiguration build() {
            return mConfiguration;
        }
    }
}
