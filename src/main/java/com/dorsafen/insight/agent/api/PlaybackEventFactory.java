/*
 * Builds PlaybackEvent objects, attaching a property map for error, time-to-start, bitrate and
 * quality events; the event constructor stamps each with the current time. Session pushes these
 * into its current sampler.
 */
package com.dorsafen.insight.agent.api;

import com.dorsafen.insight.agent.api.enums.ErrorType;
import com.dorsafen.insight.agent.lib.time.NetworkEventsBreakdown;
import com.dorsafen.insight.agent.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class PlaybackEventFactory {

    public static PlaybackEvent createPlaybackEvent(PlaybackEvent.PlaybackEventType playbackEventType) {
        return new PlaybackEvent(playbackEventType);
    }

    public static PlaybackEvent createErrorPlaybackEvent(String errorCode, String errorMessage, ErrorType errorType) {
        // Each event gets its own mutable HashMap because the PlaybackEvent constructor removes
        // any "name" key from it.
        Map<String, Object> properties = new HashMap<>();
        properties.put("errorCode", errorCode);
        // Only the message is passed through the length limit; the code is stored as given and the
        // type as its string form.
        properties.put("errorMessage", StringUtils.limitStringLengthIfTooLong(errorMessage));
        properties.put("errorType", errorType.toString());
        return new PlaybackEvent(PlaybackEvent.PlaybackEventType.ERROR, properties);
    }

    public static PlaybackEvent createTimeToStartPlaybackEvent(Long timeToVideoStart, NetworkEventsBreakdown timeToVideoStartBreakdown) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("time", timeToVideoStart);
        // The breakdown is attached only when it has entries, otherwise the event carries just the
        // time; Session clears the breakdown after sending.
        if (timeToVideoStartBreakdown != null && !timeToVideoStartBreakdown.isEmpty())
            properties.put("breakdown", timeToVideoStartBreakdown.toJson());
        return new PlaybackEvent(PlaybackEvent.PlaybackEventType.TIME_TO_START, properties);
    }

    public static PlaybackEvent createBitrateChangedPlaybackEvent(Integer bitrate) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("selectedBitrate", bitrate);
        return new PlaybackEvent(PlaybackEvent.PlaybackEventType.BITRATE_CHANGED, properties);
    }

    public static PlaybackEvent createContentQualityChangedPlaybackEvent(ContentQuality contentQuality) {
        Map<String, Object> properties = new HashMap<>();
        // The quality is stored as its label, e.g. Q4K as "4K".
        properties.put("contentQuality", contentQuality.toString());
        return new PlaybackEvent(PlaybackEvent.PlaybackEventType.CONTENT_QUALITY_CHANGED, properties);
    }
}
