package com.dorsafen.insight.agent.api;

import com.dorsafen.insight.agent.annotation.JsonIgnoreField;
import com.dorsafen.insight.agent.lib.time.TimeManagement;

import java.util.Map;

public class PlaybackEvent extends AbstractJsonEntity {
    @JsonIgnoreField
    public static final String NAME_PROPERTY = "name";

    public enum PlaybackEventType {
        PLAY("play"),
        PLAYING("playing"),
        /**
         * The buffering state is reported under the wire name "stalled".
         */
        BUFFERING("stalled"),
        SEEKING("seeking"),
        SEEKED("seeked"),
        PAUSE("pause"),
        STOP("stop"),
        ERROR("error"),
        TIME_TO_START("timeToVideoStart"),
        BITRATE_CHANGED("selectedBitrateChanged"),

        AUDIO_LANGUAGE_CHANGED("audioLanguageChanged"),
        SUBTITLE_LANGUAGE_CHANGED("subtitleLanguageChanged"),
        CONTENT_QUALITY_CHANGED("contentQualityChanged"),
        NETWORK("network"),

        NAMED("named");

        private final String name;

        /**
         * Enum names are mapped to the event names that are sent.
         */
        PlaybackEventType(String name) {
            this.name = name;
        }

        public String toString() {
            return this.name;
        }
    }

    /**
     * Type of Playback Event
     */
    @JsonIgnoreField
    private PlaybackEventType playbackEventType;

    /**
     * Name of the Playback event
     */
    private String name;

    /**
     * Timestamp (time when the event has been captured inside the application)
     * Type: long
     */
    private Long timestamp;

    /**
     * A optional set of properties bound to the playbackEventType.
     */
    private Map<String, Object> properties;

    PlaybackEvent(PlaybackEventType playbackEventType) {
        this(playbackEventType, null);
    }

    /**
     * The properties map is stored, not copied, and it is changed here, so it must be mutable.
     */
    PlaybackEvent(PlaybackEventType playbackEventType, Map<String, Object> properties) {
        this.playbackEventType = playbackEventType;
        this.properties = properties;

        // A "name" property overrides the event name and is removed from the properties.
        if (properties != null && properties.containsKey(NAME_PROPERTY)) {
            this.name = (String) properties.get(NAME_PROPERTY);
            this.properties.remove(NAME_PROPERTY);
        } else
            this.name = playbackEventType.toString();
        // Timestamped when the event is created, not when it is sent.
        this.timestamp = TimeManagement.getTimeManagement().getCurrentTime();
    }

    public PlaybackEventType getPlaybackEventType() {
        return this.playbackEventType;
    }
}
