/*
 * Builds a configured ExoPlayer wrapped in an OTVMediaPlayer, and optionally attaches a DRM
 * session manager. create() runs the steps in a fixed order: it builds the track selector, load
 * control and live speed control, then the ExoPlayer.Builder, then the DRM manager, and only then
 * builds the player. Failures are turned into a null result, or into an error callback for
 * unsupported DRM. The DRM property maps are static state shared by every call.
 * createDrmSessionManager() clears and refills them, and the media DRM provider reads them later,
 * when the session manager instantiates a FrameworkMediaDrm.
 */
package dorsafen.otv.sdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLivePlaybackSpeedControl;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.LivePlaybackSpeedControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.util.Clock;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import dorsafen.otv.sdk.drm.OTVDRM;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.utility.Utils;

final class OTVMediaPlayerFactory {
    /**
     * String properties applied to each new FrameworkMediaDrm. They are cleared and refilled from
     * the callback on every DRM-enabled create.
     */
    private static HashMap<String, String> mDrmProperties = new HashMap();
    /**
     * Byte-array properties applied to each new FrameworkMediaDrm. They follow the same
     * clear-and-refill rule as the string map.
     */
    private static HashMap<String, byte[]> mDrmByteArrayProperties = new HashMap();
    /**
     * Provider handed to DefaultDrmSessionManager, called with the chosen scheme UUID. Only the
     * Connect UUID gets the version log and the log-level property. Byte-array properties are set
     * before string properties. An unsupported UUID is logged and yields null instead of throwing.
     */
    private static ExoMediaDrm.Provider mExoMediaDrmProvider = defaultUuid -> {
        try {
            OTVLog.i("OTVMediaPlayerFactory", "UUID = " + defaultUuid.toString());
            FrameworkMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(defaultUuid);
            if (OTVDRM.CONNECT_UUID.equals(defaultUuid)) {
                OTVLog.always("OTVMediaPlayerFactory", "Connect Plugin Version: " + mediaDrm.getPropertyString("version"));
                mediaDrm.setPropertyString("dorsafenLogLevel", Utils.getConnectLogConfig());
            }
            for (Map.Entry<String, byte[]> it : mDrmByteArrayProperties.entrySet()) {
                mediaDrm.setPropertyByteArray(it.getKey(), it.getValue());
            }
            for (Map.Entry<String, String> it : mDrmProperties.entrySet()) {
                OTVLog.d("OTVMediaPlayerFactory", it.getKey() + " = " + it.getValue());
                mediaDrm.setPropertyString(it.getKey(), it.getValue());
            }
            return mediaDrm;
        } catch (UnsupportedDrmException e) {
            OTVLog.e("OTVMediaPlayerFactory", "Failed to instantiate a FrameworkMediaDrm for uuid: " + defaultUuid + ".");
            return null;
        }
    };

    /**
     * Returns null on any failure. An UnsupportedDrmException, whether thrown directly or
     * converted from a NullPointerException in prepare(), goes to errorListener as code -1356 with
     * a null MediaPlayer, if a listener was given. Other exceptions, such as invalid buffer
     * durations rejected by DefaultLoadControl.Builder, are only logged.
     */
    @Nullable
    static OTVMediaPlayer create(@NonNull Context context, @NonNull OTVPlayerConfiguration playerConfiguration, @Nullable OTVMediaDrmCallback mediaDrmCallback, @Nullable MediaPlayer.OnErrorListener errorListener, @NonNull AnalyticsListener analyticsListener, @Nullable OTVLivePlaybackSpeedControl.PlaybackSpeedChangedListener playbackSpeedChangedListener, @Nullable byte[] keySetId, boolean liveStream) {

        OTVMediaPlayer mediaPlayer = null;

        try {
            DefaultTrackSelector trackSelector = createTrackSelector(context, playerConfiguration);
            DefaultLoadControl loadControl = createLoadControl(playerConfiguration);
            // The default live control is wrapped, so that speed changes can reach
            // playbackSpeedChangedListener.
            LivePlaybackSpeedControl livePlaybackSpeedControl = new OTVLivePlaybackSpeedControl(createLivePlaybackSpeedControl(playerConfiguration), playbackSpeedChangedListener);
            ExoPlayer.Builder builder = createBuilder(context, trackSelector, loadControl, livePlaybackSpeedControl, playerConfiguration);
            // The DRM manager is built after the player builder but before build(). A DRM failure
            // therefore skips building the ExoPlayer entirely.
            DrmSessionManager drmSessionManager = createDrmSessionManager(mediaDrmCallback, keySetId);
            mediaPlayer = buildOTVMediaPlayer(context, builder, drmSessionManager, analyticsListener, liveStream);
        } catch (UnsupportedDrmException e) {
            if (errorListener != null) {
                errorListener.onError(null, -1356, 0);
            }
        } catch (Exception e) {
            OTVLog.e("OTVMediaPlayerFactory", "create OTVMediaPlayer failed: " + e.getMessage());
        }
        return mediaPlayer;
    }

    /**
     * For live streams the player is pinned to the main looper, and the DRM event handler uses the
     * same looper. Any exception during build or DRM wiring is logged and yields null, which
     * create() returns as is.
     */
    private static OTVMediaPlayer buildOTVMediaPlayer(@NonNull Context context, @NonNull ExoPlayer.Builder builder, DrmSessionManager drmSessionManager, @NonNull AnalyticsListener analyticsListener, boolean liveStream) {

        OTVMediaPlayer mediaPlayer = null;
        try {
            if (liveStream) {
                builder.setLooper(Looper.getMainLooper());
            }
            ExoPlayer exoPlayer = builder.build();
            // Seeks snap to the nearest sync frame, trading seek precision for faster seeks.
            exoPlayer.setSeekParameters(SeekParameters.CLOSEST_SYNC);
            exoPlayer.addAnalyticsListener(analyticsListener);
            mediaPlayer = new OTVMediaPlayer(context, exoPlayer);

            // Without a DRM manager the player is returned with no DRM event listener attached.
            if (drmSessionManager != null) {
                mediaPlayer.setDrmSessionManager(drmSessionManager);
                OTVDrmSessionEventListener drmSessionEventListener = new OTVDrmSessionEventListener(mediaPlayer);
                mediaPlayer.setDrmEventListener(new Handler(getLooper(liveStream)), drmSessionEventListener);
            }
        } catch (Exception e) {
            OTVLog.e("OTVMediaPlayerFactory", "create OTVMediaPlayer failed: ", e);
            mediaPlayer = null;
        }
        return mediaPlayer;
    }

    /**
     * Picks the looper for DRM event callbacks. A live stream always uses the main looper.
     * Otherwise it uses the calling thread's looper, falling back to the main looper when the
     * calling thread has none, for example a plain worker thread.
     */
    private static Looper getLooper(boolean liveStream) {
        Looper looper = Looper.myLooper();
        if (liveStream) {
            looper = Looper.getMainLooper();
        } else if (null == looper) {
            OTVLog.i("OTVMediaPlayerFactory", "No looper associated with the current thread - defaulting to application looper");
            looper = Looper.getMainLooper();
        }
        return looper;
    }

    private static DefaultTrackSelector createTrackSelector(@NonNull Context context, @NonNull OTVPlayerConfiguration playerConfiguration) {
        // Adaptive selection thresholds come straight from the abr configuration. Clock.DEFAULT is
        // the system clock.
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(playerConfiguration.abr.minDurationForQualityIncreaseMs,
                playerConfiguration.abr.maxDurationForQualityDecreaseMs,
                playerConfiguration.abr.minDurationToRetainAfterDiscardMs,
                playerConfiguration.abr.bandwidthFraction,
                playerConfiguration.abr.bufferedFractionToLiveEdgeForQualityIncrease,
                Clock.DEFAULT);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context, trackSelectionFactory);

        // All size, frame-rate, bitrate and audio limits are set on one parameters builder. They
        // take effect together when setParameters is called at the end.
        DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();
        parametersBuilder.setMaxVideoSize(playerConfiguration.trackSelector.maxVideoWidth, playerConfiguration.trackSelector.maxVideoHeight);
        parametersBuilder.setMinVideoSize(playerConfiguration.trackSelector.minVideoWidth, playerConfiguration.trackSelector.minVideoHeight);
        parametersBuilder.setMaxVideoFrameRate(playerConfiguration.trackSelector.maxVideoFrameRate);
        parametersBuilder.setMinVideoFrameRate(playerConfiguration.trackSelector.minVideoFrameRate);
        parametersBuilder.setMaxVideoBitrate(playerConfiguration.trackSelector.maxVideoBitrate);
        parametersBuilder.setMinVideoBitrate(playerConfiguration.trackSelector.minVideoBitrate);
        parametersBuilder.setMaxAudioChannelCount(playerConfiguration.trackSelector.maxAudioChannelCount);
        parametersBuilder.setMaxAudioBitrate(playerConfiguration.trackSelector.maxAudioBitrate);
        parametersBuilder.setExceedAudioConstraintsIfNecessary(playerConfiguration.trackSelector.exceedAudioConstraintsIfNecessary);
        parametersBuilder.setAllowAudioMixedMimeTypeAdaptiveness(playerConfiguration.trackSelector.allowAudioMixedMimeTypeAdaptiveness);
        parametersBuilder.setAllowAudioMixedSampleRateAdaptiveness(playerConfiguration.trackSelector.allowAudioMixedSampleRateAdaptiveness);
        parametersBuilder.setAllowAudioMixedChannelCountAdaptiveness(playerConfiguration.trackSelector.allowAudioMixedChannelCountAdaptiveness);
        trackSelector.setParameters(parametersBuilder);

        return trackSelector;
    }

    /**
     * Builds the default live speed controller from the livePlaybackSpeedControl settings. It then
     * gives the controller an initial live configuration (speed range and min, max and target
     * offsets) from liveConfiguration, so those limits are in place before any media item supplies
     * its own.
     */
    private static DefaultLivePlaybackSpeedControl createLivePlaybackSpeedControl(@NonNull OTVPlayerConfiguration playerConfiguration) {
        DefaultLivePlaybackSpeedControl.Builder livePlaybackSpeedControlBuilder = new DefaultLivePlaybackSpeedControl.Builder();
        livePlaybackSpeedControlBuilder.setFallbackMinPlaybackSpeed(playerConfiguration.livePlaybackSpeedControl.fallbackMinPlaybackSpeed);
        livePlaybackSpeedControlBuilder.setFallbackMaxPlaybackSpeed(playerConfiguration.livePlaybackSpeedControl.fallbackMaxPlaybackSpeed);
        livePlaybackSpeedControlBuilder.setMinUpdateIntervalMs(playerConfiguration.livePlaybackSpeedControl.minUpdateIntervalMs);
        livePlaybackSpeedControlBuilder.setProportionalControlFactor(playerConfiguration.livePlaybackSpeedControl.proportionalControlFactor);
        livePlaybackSpeedControlBuilder.setMaxLiveOffsetErrorMsForUnitSpeed(playerConfiguration.livePlaybackSpeedControl.maxLiveOffsetErrorMsForUnitSpeed);
        livePlaybackSpeedControlBuilder.setTargetLiveOffsetIncrementOnRebufferMs(playerConfiguration.livePlaybackSpeedControl.targetLiveOffsetIncrementOnRebufferMs);
        livePlaybackSpeedControlBuilder.setMinPossibleLiveOffsetSmoothingFactor(playerConfiguration.livePlaybackSpeedControl.minPossibleLiveOffsetSmoothingFactor);
        DefaultLivePlaybackSpeedControl livePlaybackSpeedControl = livePlaybackSpeedControlBuilder.build();

        MediaItem.LiveConfiguration.Builder configurationBuilder = new MediaItem.LiveConfiguration.Builder();
        configurationBuilder.setMaxPlaybackSpeed(playerConfiguration.liveConfiguration.liveMaxPlaybackSpeed);
        configurationBuilder.setMinPlaybackSpeed(playerConfiguration.liveConfiguration.liveMinPlaybackSpeed);
        configurationBuilder.setMaxOffsetMs(playerConfiguration.liveConfiguration.liveMaxOffsetMs);
        configurationBuilder.setMinOffsetMs(playerConfiguration.liveConfiguration.liveMinOffsetMs);
        configurationBuilder.setTargetOffsetMs(playerConfiguration.liveConfiguration.liveTargetOffsetMs);
        livePlaybackSpeedControl.setLiveConfiguration(configurationBuilder.build());
        return livePlaybackSpeedControl;
    }

    /**
     * DefaultLoadControl.Builder checks the four durations against each other, for example that
     * maxBufferMs is at least minBufferMs. An inconsistent configuration throws here and reaches
     * create()'s generic catch.
     */
    private static DefaultLoadControl createLoadControl(@NonNull OTVPlayerConfiguration playerConfiguration) {
        DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
        builder.setBufferDurationsMs(playerConfiguration.bufferingControl.minBufferMs,
                playerConfiguration.bufferingControl.maxBufferMs,
                playerConfiguration.bufferingControl.bufferForPlaybackMs,
                playerConfiguration.bufferingControl.bufferForPlaybackAfterRebufferMs);
        return builder.build();
    }

    private static ExoPlayer.Builder createBuilder(@NonNull Context context, @NonNull DefaultTrackSelector trackSelector, @NonNull DefaultLoadControl loadControl, @NonNull LivePlaybackSpeedControl livePlaybackSpeedControl, @NonNull OTVPlayerConfiguration playerConfiguration) {
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
        // Extension renderers are disabled, so only the built-in platform-codec renderers are
        // created.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        renderersFactory.experimentalSetSynchronizeCodecInteractionsWithQueueingEnabled(playerConfiguration.experimentalConfiguration.enableSynchronizeCodecInteractionsWithQueueing);
        // The builder is returned unbuilt so that buildOTVMediaPlayer can still set the looper for
        // live streams.
        ExoPlayer.Builder builder = new ExoPlayer.Builder(context, renderersFactory);
        builder.setLoadControl(loadControl);
        builder.setLivePlaybackSpeedControl(livePlaybackSpeedControl);
        builder.setTrackSelector(trackSelector);
        return builder;
    }

    /**
     * Returns null when neither a callback nor a key set id is given, meaning the player has no
     * DRM. The type is matched case-insensitively. For example "playready" maps to the PlayReady
     * UUID, while "ClearKey" or any unknown name throws UnsupportedDrmException.
     */
    @Nullable
    private static DrmSessionManager createDrmSessionManager(@Nullable OTVMediaDrmCallback mediaDrmCallback, @Nullable byte[] keySetId) throws UnsupportedDrmException {
        if (mediaDrmCallback == null && keySetId == null){
            return null;
        }

        String type;
        if (keySetId != null) {
            // A key set id always selects Widevine.
            type = "Widevine";
        } else {
            type = mediaDrmCallback.getDrmType();
        }

        // Multi-session support is only read from the callback. With just a key set id it stays
        // false.
        boolean isMultiSession = false;
        if (mediaDrmCallback != null) {
            isMultiSession = mediaDrmCallback.isMultiSession();
        }
        OTVLog.i("OTVMediaPlayerFactory", "multiple session support is " + isMultiSession);

        // CLEARKEY_UUID serves as the "no match" value: any type not matched below throws instead
        // of producing a ClearKey manager.
        UUID uuid = C.CLEARKEY_UUID;
        if (type.equalsIgnoreCase("Widevine")) {
            uuid = C.WIDEVINE_UUID;
        } else if (type.equalsIgnoreCase("PlayReady")) {
            uuid = C.PLAYREADY_UUID;
        } else if (type.equalsIgnoreCase("Connect")) {
            uuid = OTVDRM.CONNECT_UUID;
        }
        if (C.CLEARKEY_UUID.equals(uuid)) {
            OTVLog.w("OTVMediaPlayerFactory", "Could not create a DRM session manager for callback of type " + type);
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
        }

        // The static maps are cleared before refilling, so properties from a previous player's
        // callback do not carry over.
        mDrmProperties.clear();
        mDrmByteArrayProperties.clear();

        if (mediaDrmCallback != null) {
            setDrmProperties(mediaDrmCallback);
        }

        DefaultDrmSessionManager.Builder builder = createDrmSessionManagerBuilder(mediaDrmCallback, uuid, isMultiSession);
        // The callback is passed in as the license callback. It can be null when only a key set id
        // was given.
        DefaultDrmSessionManager drmSessionManager =  builder.build(mediaDrmCallback);

        try {
            // prepare() acquires the media DRM through the provider. A NullPointerException from
            // it is reported as an unsupported scheme, so create() sends it to the error listener.
            drmSessionManager.prepare();
        } catch (NullPointerException e) {
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
        }

        // With a stored key set id, the manager is put in playback mode so the previously saved
        // keys are used.
        if (keySetId != null) {
            drmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, keySetId);
        }

        return drmSessionManager;
    }

    /**
     * Ties the scheme UUID to the shared provider. Key request options are applied only when the
     * callback returns a non-null map.
     */
    @NonNull
    private static DefaultDrmSessionManager.Builder createDrmSessionManagerBuilder(@Nullable OTVMediaDrmCallback mediaDrmCallback, UUID uuid, boolean isMultiSession) {
        DefaultDrmSessionManager.Builder builder = new DefaultDrmSessionManager.Builder();
        builder.setUuidAndExoMediaDrmProvider(uuid, mExoMediaDrmProvider);
        builder.setMultiSession(isMultiSession);
        if (mediaDrmCallback != null) {
            HashMap<String, String> keyRequestParameters = mediaDrmCallback.getKeyRequestOptions();

            if (keyRequestParameters != null) {
                builder.setKeyRequestParameters(keyRequestParameters);
            }
        }
        return builder;
    }

    /**
     * Copies the callback's string and byte-array properties into the static maps. Null or empty
     * maps are skipped. Keys already present are overwritten by the callback's values.
     */
    private static void setDrmProperties(OTVMediaDrmCallback mediaDrmCallback) {
        HashMap<String, String> drmProperties = mediaDrmCallback.getDrmPropertyStrings();
        if (drmProperties != null && !drmProperties.isEmpty()) {
            mDrmProperties.putAll(drmProperties);
        }

        HashMap<String, byte[]> drmByteArrayProperties = mediaDrmCallback.getDrmPropertyByteArray();
        if (drmByteArrayProperties != null && !drmByteArrayProperties.isEmpty()) {
            mDrmByteArrayProperties.putAll(drmByteArrayProperties);
        }
    }
}
