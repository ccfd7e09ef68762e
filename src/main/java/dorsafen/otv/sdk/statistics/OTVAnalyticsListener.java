/*
 * Turns ExoPlayer analytics callbacks into log lines and, for first-frame and network load events,
 * into entries on the event timeline through OTVEventTimeline.addToTimeline. Most callbacks format
 * their event with getEventString. That method prefixes getEventTimeString's text (seconds since
 * this listener was built, playback position, window, period and ad indices) and hands the line to
 * the overridable logi/logd/logw/loge helpers, which pass it to OTVLog. Load callbacks sort each
 * request by data type with getEventType and attach a small JSON extra holding the URI and, on
 * failure, the error message. Player, load and DRM-session-manager errors go through criticalError
 * at error level.
 */
package dorsafen.otv.sdk.statistics;

import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import dorsafen.otv.sdk.OTVLog;

import org.json.JSONException;
import org.json.JSONObject;

/** Logs events from {@link AnalyticsListener}. */
public class OTVAnalyticsListener implements AnalyticsListener {

    private static final String TAG = "OTVAnalyticsListener";
    /**
     * Shared by every instance. Locale.US keeps '.' as the decimal separator and grouping is off,
     * so 1234.5 seconds prints as 1234.50 rather than 1,234.50.
     */
    private static final NumberFormat TIME_FORMAT;

    static {
        TIME_FORMAT = NumberFormat.getInstance(Locale.US);
        TIME_FORMAT.setMinimumFractionDigits(2);
        TIME_FORMAT.setMaximumFractionDigits(2);
        TIME_FORMAT.setGroupingUsed(false);
    }

    /**
     * Read only in onTracksChanged, and may be null.
     */
    private final MappingTrackSelector trackSelector;
    /**
     * Scratch objects that Timeline.getWindow/getPeriod refill in onTimelineChanged, so each call
     * reuses them instead of allocating; their contents hold only until the next fill.
     */
    private final Timeline.Window window;
    private final Timeline.Period period;
    /**
     * Zero point for the first time column: getEventTimeString subtracts it from
     * EventTime.realtimeMs, which uses the same elapsedRealtime clock.
     */
    private final long startTimeMs;

    /**
     * trackSelector may be null; onTracksChanged then logs an empty track list.
     */
    public OTVAnalyticsListener(MappingTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
        window = new Timeline.Window();
        period = new Timeline.Period();
        startTimeMs = SystemClock.elapsedRealtime();
    }

    // Player Logs

    @Override
    public void onIsLoadingChanged(EventTime eventTime, boolean isLoading) {
        // Logged at debug level, unlike the play-state changes below, which use info.
        logd(eventTime, "loading", Boolean.toString(isLoading));
    }

    @Override
    public void onPlaybackStateChanged(EventTime eventTime, int state) {
        logi(eventTime, "state: " + getStateString(state));
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(EventTime eventTime, int playbackSuppressionReason) {
        // Suppression changes are logged at warning level with the label from
        // getPlaybackSuppressionReasonString.
        logw(eventTime, "playbackSuppressionReason", getPlaybackSuppressionReasonString(playbackSuppressionReason));
    }

    @Override
    public void onIsPlayingChanged(EventTime eventTime, boolean isPlaying) {
        logi(eventTime, "isPlaying", Boolean.toString(isPlaying));
    }

    @Override
    public void onRepeatModeChanged(EventTime eventTime, int repeatMode) {
        logi(eventTime, "repeatMode", getRepeatModeString(repeatMode));
    }

    @Override
    public void onPositionDiscontinuity(EventTime eventTime, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        // Only the reason is logged; the old and new positions are ignored.
        logi(eventTime, "positionDiscontinuity", getDiscontinuityReasonString(reason));
    }

    @Override
    public void onPlaybackParametersChanged(EventTime eventTime, PlaybackParameters playbackParameters) {
        // Relies on PlaybackParameters.toString for the speed and pitch text.
        logi(eventTime, "playbackParameters", playbackParameters.toString());
    }

    @Override
    public void onTimelineChanged(EventTime eventTime, int reason) {
        // Prints at most three periods and three windows, each list followed by '...' when there
        // are more. For example, 5 periods and 1 window give three period lines, '...', one window
        // line and the closing ']'. The change reason is not used.
        int periodCount = eventTime.timeline.getPeriodCount();
        int windowCount = eventTime.timeline.getWindowCount();
        for (int i = 0; i < Math.min(periodCount, 3); i++) {
            eventTime.timeline.getPeriod(i, period);
            // The duration goes through getTimeString, so a duration equal to C.TIME_UNSET prints
            // as '?'.
            logd("  period [" + getTimeString(period.getDurationMs()) + "]");
        }
        if (periodCount > 3) {
            logd("  ...");
        }
        for (int i = 0; i < Math.min(windowCount, 3); i++) {
            eventTime.timeline.getWindow(i, window);
            // Each window line shows the duration, then isSeekable and isDynamic, for example '
            // window [30.00, true, false]'.
            logd("  window [" + getTimeString(window.getDurationMs()) + ", " + window.isSeekable + ", " + window.isDynamic + "]");
        }
        if (windowCount > 3) {
            logd("  ...");
        }
        logd("]");
    }

    @Override
    public void onPlayerError(EventTime eventTime, PlaybackException error) {
        criticalError(eventTime, "playerFailed", error);
    }

    @Override
    public void onTracksChanged(AnalyticsListener.EventTime eventTime, Tracks tracks) {
        // Track details come from the selector's current mapping, and the Tracks argument is
        // ignored. With no selector, or when the selector returns no mapping, a single
        // 'tracksChanged [..., []]' line is logged.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector != null ? trackSelector.getCurrentMappedTrackInfo() : null;
        if (mappedTrackInfo == null) {
            logi(eventTime, "tracksChanged", "[]");
            return;
        }
        logi("tracksChanged [" + getEventTimeString(eventTime) + ", ");
        TrackGroupArray unassociatedGroups = mappedTrackInfo.getUnmappedTrackGroups();
        // Only track groups that no renderer was mapped to are listed. Each of their tracks is
        // printed with the fixed status '[ ]' and support 'NO'.
        if (unassociatedGroups.length > 0) {
            logi("  Renderer:None [");
            for (int internalGroupIndex = 0; internalGroupIndex < unassociatedGroups.length; internalGroupIndex++) {
                logi("    Group:" + internalGroupIndex + " [");
                TrackGroup trackGroup = unassociatedGroups.get(internalGroupIndex);
                for (int i = 0; i < trackGroup.length; i++) {
                    String status = getTrackStatusString(false);
                    String formatSupport = getFormatSupportString(C.FORMAT_UNSUPPORTED_TYPE);
                    logi("      " + status + " Track:" + i + ", " + Format.toLogString(trackGroup.getFormat(i))
                            + ", supported=" + formatSupport);
                }
                logi("     ]");
            }
            logi("     ]");
        }
        logi("     ]");
    }

    @Override
    public void onMetadata(EventTime eventTime, Metadata metadata) {
        // Each metadata entry goes on its own line, indented two spaces, between the header line
        // and ']'.
        logd("metadata [" + getEventTimeString(eventTime) + ", ");
        printMetadata(metadata, "  ");
        logd("]");
    }

    // Audio Logs

    @Override
    public void onAudioEnabled(EventTime eventTime, DecoderCounters decoderCounters) {
        logd(eventTime, "Audio Enabled");
    }

    @Override
    public void onVideoEnabled(EventTime eventTime, DecoderCounters decoderCounters) {
        logd(eventTime, "Video Enabled");
    }

    @Override
    public void onVolumeChanged(EventTime eventTime, float volume) {
        logi(eventTime, "volumeChanged", Float.toString(volume));
    }

    @Override
    public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs,
                                          long initializationDurationMs) {
        // Only the decoder name is logged; the initialization timestamp and duration are ignored.
        logd(eventTime, "Audio decoderInitialized: " + decoderName);
    }

    @Override
    public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs,
                                          long initializationDurationMs) {
        logd(eventTime, "Video decoderInitialized: " + decoderName);
    }

    @Override
    public void onAudioDisabled(EventTime eventTime, DecoderCounters decoderCounters) {
        logd(eventTime, "Audio Disabled");
    }

    @Override
    public void onVideoDisabled(EventTime eventTime, DecoderCounters decoderCounters) {
        logd(eventTime, "Video Disabled");
    }

    @Override
    public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        // The values are, in order: the output buffer size in bytes, the buffer duration in ms,
        // and the ms since the audio track was last fed.
        logw(eventTime, "audioTrackUnderrun", bufferSize + ", " + bufferSizeMs + ", " + elapsedSinceLastFeedMs + "]");
    }

    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
        // Rate uses float division: 30 frames over 2000 ms prints '30 frames in 2.0 seconds (15.0
        // fps)'. With elapsedMs of zero it prints Infinity (NaN with zero frames) instead of
        // throwing. The default locale here means the decimal separator can differ from
        // TIME_FORMAT's.
        logw(eventTime, "droppedFrames", String.format(Locale.getDefault(), "%d frames in %.1f seconds (%.1f fps)", droppedFrames, elapsedMs / 1000f, droppedFrames / (float)elapsedMs * 1000f));
    }

    @Override
    public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
        logi(eventTime, "videoSizeChanged", videoSize.width + ", " + videoSize.height);
    }

    @Override
    public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
        logd(eventTime, "renderedFirstFrame", String.valueOf(output));
        // Records the first rendered frame on the timeline with no extra; addToTimeline turns the
        // null into an empty string.
        OTVEventTimeline.addToTimeline("PLAYBACK", "firstframe", null);
    }

    // Media Source Logs

    @Override
    public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        // Each load start, error, cancel and completion adds one timeline entry whose type comes
        // from getEventType; for example, a manifest fetch gives MANIFEST_DL with 'network_start'.
        OTVEventTimeline.addToTimeline(getEventType(mediaLoadData), "network_start", buildNetworkEventExtraJson(loadEventInfo, null));
    }

    @Override
    public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error,
                            boolean wasCanceled) {
        OTVEventTimeline.addToTimeline(getEventType(mediaLoadData), "network_error", buildNetworkEventExtraJson(loadEventInfo, error));
        // Besides the timeline entry, this logs at error level, with the exception attached, the
        // URI, every response header, the bytes loaded, and the data and track type, format,
        // selection reason and media time range.
        criticalError(eventTime, "loadError", "\nload event info:" + getLoadEventInfoString(loadEventInfo) +
                "\nmedia load data:" + getMediaLoadDataString(mediaLoadData) +
                "\nwasCanceled = " + wasCanceled, error);
    }

    @Override
    public void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        OTVEventTimeline.addToTimeline(getEventType(mediaLoadData), "network_cancel", buildNetworkEventExtraJson(loadEventInfo, null));
        // The URI is followed directly by the tab-indented media-load block from
        // getMediaLoadDataString.
        logw(eventTime, "loadCanceled", "\n" + loadEventInfo.uri.toString() + getMediaLoadDataString(mediaLoadData));
    }

    @Override
    public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        OTVEventTimeline.addToTimeline(getEventType(mediaLoadData), "network_complete", buildNetworkEventExtraJson(loadEventInfo, null));

        // Loads longer than 4000 ms get ' too long' appended; for example, loadDurationMs 5200
        // ends the line with 'load time: 5200 too long'. Content-Length is the header's value
        // list, so it prints like [1024], or null when the header is missing. These lines call
        // OTVLog directly, so overriding logi does not affect them.
        long time = loadEventInfo.loadDurationMs;
        if (time > 4000) {
            OTVLog.i(TAG, "Load End: " + loadEventInfo.uri.toString() + ", load byte: " + loadEventInfo.bytesLoaded + ", Content-Length: " + loadEventInfo.responseHeaders.get("Content-Length") + ", load time: " + time + " too long");
        }
        else {
            OTVLog.i(TAG, "Load End: " + loadEventInfo.uri.toString() + ", load byte: " + loadEventInfo.bytesLoaded + ", Content-Length: " + loadEventInfo.responseHeaders.get("Content-Length") + ", load time: " + time);
        }
    }

    @Override
    public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded,
                                    long bitrateEstimate) {
        // Do nothing.
    }

    // Surface Logs

    @Override
    public void onSurfaceSizeChanged(EventTime eventTime, int width, int height) {
        // Width and height are the output surface size, in pixels.
        logi(eventTime, "surfaceSizeChanged", width + ", " + height);
    }

    // MediaSource Logs

    @Override
    public void onDownstreamFormatChanged(EventTime eventTime, MediaLoadData mediaLoadData) {
        // Logs only the format of the newly selected downstream track, not the rest of the load
        // data.
        logi(eventTime, "downstreamFormatChanged", Format.toLogString(mediaLoadData.trackFormat));
    }

    @Override
    public void onUpstreamDiscarded(EventTime eventTime, MediaLoadData mediaLoadData) {
        logd(eventTime, "upstreamDiscarded", Format.toLogString(mediaLoadData.trackFormat));
    }

    // DRM Logs

    @Override
    public void onDrmSessionAcquired(EventTime eventTime, int state) {
        // The state is logged as its raw int, not as a label.
        logd(eventTime, "drmSessionAcquired with state " + state);
    }

    @Override
    public void onDrmSessionManagerError(EventTime eventTime, Exception e) {
        criticalError(eventTime, "drmSessionManagerError", e);
    }

    @Override
    public void onDrmKeysRestored(EventTime eventTime) {
        logi(eventTime, "drmKeysRestored");
    }

    @Override
    public void onDrmKeysRemoved(EventTime eventTime) {
        logi(eventTime, "drmKeysRemoved");
    }

    @Override
    public void onDrmKeysLoaded(EventTime eventTime) {
        logi(eventTime, "drmKeysLoaded");
    }

    @Override
    public void onDrmSessionReleased(EventTime eventTime) {
        logd(eventTime, "drmSessionReleased");
    }

    // Internal logging methods.

    protected void logi(String msg) {
        // These four are the output sinks for the event helpers below. onLoadCompleted and the
        // JSON warning in buildNetworkEventExtraJson call OTVLog directly and bypass them.
        OTVLog.i(TAG, msg);
    }

    protected void logd(String msg) {
        OTVLog.d(TAG, msg);
    }

    protected void logw(String msg) {
        OTVLog.w(TAG, msg);
    }

    protected void loge(String msg, Throwable tr) {
        OTVLog.e(TAG, msg, tr);
    }

    private void logi(EventTime eventTime, String eventDescription) {
        // The EventTime overloads build the line with getEventString and then call the matching
        // sink, so a subclass sees finished text.
        logi(getEventString(eventTime, eventDescription));
    }

    private void logi(EventTime eventTime, String eventDescription, String eventMessage) {
        logi(getEventString(eventTime, eventDescription, eventMessage));
    }

    private void logd(EventTime eventTime, String eventDescription) {
        logd(getEventString(eventTime, eventDescription));
    }

    private void logd(EventTime eventTime, String eventDescription, String eventMessage) {
        logd(getEventString(eventTime, eventDescription, eventMessage));
    }

    private void logw(EventTime eventTime, String eventDescription, String eventMessage) {
        logw(getEventString(eventTime, eventDescription, eventMessage));
    }

    private void loge(EventTime eventTime, String eventDescription, String eventMessage,
                      @Nullable Throwable throwable) {
        loge(getEventString(eventTime, eventDescription, eventMessage), throwable);
    }

    private void criticalError(EventTime eventTime, String eventDescription, @Nullable Exception e) {
        // Produces 'criticalError [<time>, playerFailed]': the event name becomes the message, and
        // the possibly null exception goes to loge as the throwable.
        loge(eventTime, "criticalError", eventDescription, e);
    }

    private void criticalError(EventTime eventTime, String eventDescription, String eventMessage, @Nullable Exception e) {
        // The message starts on a new line after the event name; for example, 'loadError' is
        // followed by the load details.
        loge(eventTime, "criticalError", eventDescription + "\n" + eventMessage, e);
    }

    private void printMetadata(Metadata metadata, String prefix) {
        for (int i = 0; i < metadata.length(); i++) {
            // Each entry is printed with its own toString.
            logd(prefix + metadata.get(i));
        }
    }

    // Internal methods.

    private String getEventString(EventTime eventTime, String eventDescription) {
        // Formats as 'description [time]', for example 'drmKeysLoaded [2.50, 1.00, window=0]'.
        return eventDescription + " [" + getEventTimeString(eventTime) + "]";
    }

    private String getEventString(EventTime eventTime, String eventDescription, String eventMessage) {
        // Formats as 'description [time, message]', for example 'isPlaying [2.50, 1.00, window=0,
        // true]'.
        return eventDescription + " [" + getEventTimeString(eventTime) + ", " + eventMessage + "]";
    }

    private String getEventTimeString(EventTime eventTime) {
        // A period index is added only when the event belongs to a media period, and ad group and
        // ad indices only for ad periods. For example, an event 2500 ms after construction, at
        // position 1000 ms in window 0 and period 0, gives '2.50, 1.00, window=0, period=0'.
        String windowPeriodString = "window=" + eventTime.windowIndex;
        if (eventTime.mediaPeriodId != null) {
            windowPeriodString += ", period=" + eventTime.timeline.getIndexOfPeriod(eventTime.mediaPeriodId.periodUid);
            if (eventTime.mediaPeriodId.isAd()) {
                windowPeriodString += ", adGroup=" + eventTime.mediaPeriodId.adGroupIndex;
                windowPeriodString += ", ad=" + eventTime.mediaPeriodId.adIndexInAdGroup;
            }
        }

        return getTimeString(eventTime.realtimeMs - startTimeMs) + ", " + getTimeString(eventTime.currentPlaybackPositionMs) + ", " + windowPeriodString;
    }

    private static String getTimeString(long timeMs) {
        // C.TIME_UNSET prints '?'. Any other value is milliseconds shown as seconds with two
        // decimals, for example 1500 becomes '1.50'.
        return timeMs == C.TIME_UNSET ? "?" : TIME_FORMAT.format((timeMs) / 1000f);
    }

    private static String getTrackTypeString(int trackType) {
        // The default branch is listed first but runs only when no case matches. Unmatched values
        // at or above C.TRACK_TYPE_CUSTOM_BASE print as 'custom (n)', and lower ones as '?'.
        switch (trackType) {
            default:
                return trackType >= C.TRACK_TYPE_CUSTOM_BASE ? "custom (" + trackType + ")" : "?";
            case C.TRACK_TYPE_VIDEO:
                return "video";
            case C.TRACK_TYPE_AUDIO:
                return "audio";
            case C.TRACK_TYPE_TEXT:
                return "text";
            case C.TRACK_TYPE_METADATA:
                return "metadata";
            case C.TRACK_TYPE_CAMERA_MOTION:
                return "camera motion";
            case C.TRACK_TYPE_NONE:
                return "none";
            case C.TRACK_TYPE_DEFAULT:
                return "default";
        }
    }

    private String getMediaLoadDataString(MediaLoadData mediaLoadData) {
        // Data types and selection reasons not handled below keep the label 'UNKNOWN'.
        String strDataType = "UNKNOWN";
        switch (mediaLoadData.dataType) {
            case C.DATA_TYPE_MEDIA:
                strDataType = "MEDIA";
                break;
            case C.DATA_TYPE_MANIFEST:
                strDataType = "MANIFEST";
                break;
            case C.DATA_TYPE_MEDIA_INITIALIZATION:
                strDataType = "MEDIA_INITIALIZATION";
                break;
            case C.DATA_TYPE_AD:
                strDataType = "AD";
                break;
            case C.DATA_TYPE_TIME_SYNCHRONIZATION:
                strDataType = "TIME_SYNCHRONIZATION";
                break;
            case C.DATA_TYPE_DRM:
                strDataType = "DRM";
                break;
        }
        String strTrackType = getTrackTypeString(mediaLoadData.trackType);
        String strTrackFormat = Format.toLogString(mediaLoadData.trackFormat);
        String strSelectionReason = "UNKNOWN";
        switch (mediaLoadData.trackSelectionReason) {
            case C.SELECTION_REASON_ADAPTIVE:
                strSelectionReason = "ADAPTIVE";
                break;
            case C.SELECTION_REASON_INITIAL:
                strSelectionReason = "INITIAL";
                break;
            case C.SELECTION_REASON_MANUAL:
                strSelectionReason = "MANUAL";
                break;
            case C.SELECTION_REASON_TRICK_PLAY:
                strSelectionReason = "TRICK_PLAY";
                break;
        }
        // Builds a tab-indented block, one field per line. Media times are printed as raw
        // millisecond numbers without getTimeString, so an unset time shows as the constant's
        // number.
        return "\n\tdataType:         " + strDataType +
                "\n\ttrackType:        " + strTrackType +
                "\n\ttrackFormat:      " + strTrackFormat +
                "\n\tselectionReason:  " + strSelectionReason +
                "\n\tmediaStartTimeMs: " + mediaLoadData.mediaStartTimeMs +
                "\n\tmediaEndTimeMs:   " + mediaLoadData.mediaEndTimeMs;
    }

    private String getLoadEventInfoString(LoadEventInfo loadEventInfo) {
        // Each header line lists its values, each followed by ', ', for example 'Content-Type:
        // video/mp4, '. Headers appear in the order of the map's key set.
        StringBuilder message = new StringBuilder("\n\turi:         " + loadEventInfo.uri.toString());
        message.append("\n\tHeaders:");
        Set<String> keys = loadEventInfo.responseHeaders.keySet();
        for (String key : keys) {
            List<String> values = loadEventInfo.responseHeaders.get(key);
            message.append("\n\t  ").append(key).append(": ");
            for (String value : values) {
                message.append(value).append(", ");
            }
        }
        message.append("\n\tbytesLoaded: ").append(loadEventInfo.bytesLoaded);
        return message.toString();
    }

    private String getEventType(MediaLoadData mediaLoadData){
        // Groups load types for the timeline: media and initialization segments both map to
        // SEGMENT_DL, and any other type, such as ads or time sync, stays UNKNOWN.
        String strEventType = "UNKNOWN";
        switch (mediaLoadData.dataType){
            case C.DATA_TYPE_MEDIA:
            case C.DATA_TYPE_MEDIA_INITIALIZATION:
                strEventType = "SEGMENT_DL";
                break;
            case C.DATA_TYPE_MANIFEST:
                strEventType = "MANIFEST_DL";
                break;
            case C.DATA_TYPE_DRM:
                strEventType = "DRM_DL";
                break;
        }

        return strEventType;
    }

    private String buildNetworkEventExtraJson(LoadEventInfo loadEventInfo, Exception e) {
        // Returns an object with the URI under 'url' and, only when e is non-null, its message
        // under 'error'. On a JSONException a warning is logged and whatever was already added is
        // still returned.
        JSONObject root = new JSONObject();
        try {
            root.put("url", loadEventInfo.uri);
            if (e != null)
                root.put("error", e.getMessage());
        } catch (JSONException e1) {
            OTVLog.w("OTVAnalyticsListener", "Timeline network event extra could not be built");
        }
        return root.toString();
    }

    private static String getDiscontinuityReasonString(int reason) {
        // The labels do not all match the constant names: AUTO_TRANSITION prints PERIOD_TRANSITION
        // and SKIP prints AD_INSERTION. Unknown reasons print '?'.
        switch (reason) {
            case Player.DISCONTINUITY_REASON_AUTO_TRANSITION:
                return "PERIOD_TRANSITION";
            case Player.DISCONTINUITY_REASON_SEEK:
                return "SEEK";
            case Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT:
                return "SEEK_ADJUSTMENT";
            case Player.DISCONTINUITY_REASON_SKIP:
                return "AD_INSERTION";
            case Player.DISCONTINUITY_REASON_INTERNAL:
                return "INTERNAL";
            default:
                return "?";
        }
    }

    private static String getFormatSupportString(int formatSupport) {
        // UNSUPPORTED_SUBTYPE prints NO_UNSUPPORTED_TYPE, while UNSUPPORTED_TYPE prints plain NO,
        // the only value onTracksChanged passes.
        switch (formatSupport) {
            case C.FORMAT_HANDLED:
                return "YES";
            case C.FORMAT_EXCEEDS_CAPABILITIES:
                return "NO_EXCEEDS_CAPABILITIES";
            case C.FORMAT_UNSUPPORTED_DRM:
                return "NO_UNSUPPORTED_DRM";
            case C.FORMAT_UNSUPPORTED_SUBTYPE:
                return "NO_UNSUPPORTED_TYPE";
            case C.FORMAT_UNSUPPORTED_TYPE:
                return "NO";
            default:
                return "?";
        }
    }

    private static String getPlaybackSuppressionReasonString(int playbackSuppressionReason) {
        // Only two reasons are named; every other value prints REASON_UNKNOWN.
        switch (playbackSuppressionReason) {
            case Player.PLAYBACK_SUPPRESSION_REASON_NONE:
                return "NOT_SUPPRESSED";
            case Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS:
                return "TRANSIENT_AUDIO_FOCUS_LOSS";
            default:
                return "REASON_UNKNOWN";
        }
    }

    private static String getRepeatModeString(@Player.RepeatMode int repeatMode) {
        switch (repeatMode) {
            case Player.REPEAT_MODE_ALL:
                return "ALL";
            case Player.REPEAT_MODE_OFF:
                return "OFF";
            case Player.REPEAT_MODE_ONE:
                return "ONE";
            default:
                return "?";
        }
    }

    private static String getStateString(int state) {
        switch (state) {
            case Player.STATE_BUFFERING:
                return "BUFFERING";
            case Player.STATE_ENDED:
                return "ENDED";
            case Player.STATE_IDLE:
                return "IDLE";
            case Player.STATE_READY:
                return "READY";
            default:
                return "?";
        }
    }

    private static String getTrackStatusString(boolean enabled) {
        // onTracksChanged only passes false, so its lines always show '[ ]'.
        return enabled ? "[X]" : "[ ]";
    }
}
