package com.dorsafen.insight.agent.api;

import com.dorsafen.insight.agent.InsightConfig;

import java.util.List;

/**
 * Abstract class defining common properties of PlaybackMetric Json representation object
 */
public abstract class AbstractPlaybackMetric extends AbstractJsonEntity implements PlaybackMetric {
    /**
     * Unique Content Session Identification
     * Type: string
     */
    private String sessionId;

    /**
     * Timestamp of the sample
     */
    private Long timestamp;

    /**
     * Reference to the content information
     * Type: ContentInformation
     */
    private ContentInformation contentInformation;

    /**
     * Data from Sampler.
     */
    private Integer contentCompletionMinutes;

    /**
     * Computed by the Sampler from the content duration.
     */
    private Integer contentCompletionPercent;

    /**
     * Duration in second of viewing time
     * Type: integer
     */
    private Long viewingSeconds;

    /**
     * Duration in seconds of buffering time
     * Type: integer
     */
    private Long bufferingSeconds;

    /**
     * number of frame drops.
     * Type: integer
     */
    private Integer frameDrops;

    /**
     * The average bit rate of the audio and/or video delivered to the Media Consumer between heartbeats.
     * Type: integer
     */
    private Integer averageBitrate;


    /**
     * The number of times the bitrate was switched (up or down) during the period in this event
     * Type: integer
     */
    private Integer bitrateSwitches;

    /**
     * The number of times the bitrate was switched down during the period in this event
     * Type: integer
     */
    private Integer bitrateDowngrades;

    /**
     * The quality of the content
     */
    private ContentQuality contentQuality;

    /**
     * Number of event submissions with errors since the last event request
     * Type: integer
     */
    private Integer submissionFailures;

    /**
     * List of the errors encountered
     * Type: array of string
     */
    private List<String> submissionErrors;

    /**
     * Information about the user and user's device
     * Type: UserInfo
     */
    private UserInfo userInfo;

    /**
     * Data Player Context
     * Type: PlayerContext
     */
    private PlayerContext playerContext;

    /**
     * The timezone of the playback
     */
    private String playbackTimezone;

    /**
     * The agent sampling interval.
     * Type: integer
     */
    private Integer samplingInterval;

    /**
     * The real duration of the last sampling interval.
     * Type: integer
     */
    private Integer samplingIntervalMeasured;

    /**
     * The current version of the agent
     */
    private String agentVersion;


    /**
     * The config must not be null: it supplies the frame-drop switch, the timezone and the
     * sampling interval.
     */
    public AbstractPlaybackMetric(String sessionId, Long timestamp,
                                  ContentInformation contentInformation,
                                  Integer contentCompletionMinutes,
                                  Integer contentCompletionPercent,
                                  Long viewingSeconds,
                                  Long bufferingSeconds,
                                  Integer frameDrops,
                                  Integer averageBitrate,
                                  Integer bitrateSwitches,
                                  Integer bitrateDowngrades,
                                  ContentQuality contentQuality,
                                  Integer samplingIntervalMeasured,
                                  Integer submissionFailures,
                                  List<String> submissionErrors,
                                  UserInfo userInfo,
                                  PlayerContext playerContext,
                                  InsightConfig config) {
        this.sessionId = sessionId;
        this.timestamp = timestamp;
        this.contentInformation = contentInformation;
        this.contentCompletionMinutes = contentCompletionMinutes;
        this.contentCompletionPercent = contentCompletionPercent;
        this.viewingSeconds = viewingSeconds;
        this.bufferingSeconds = bufferingSeconds;
        // When frame drops are turned off, the field stays null and is left out of the JSON; when
        // turned on, a null count is sent as 0.
        if (config.getFramedropsEnabled())
            this.frameDrops = frameDrops != null ? frameDrops.intValue() : 0;
        this.averageBitrate = averageBitrate;
        this.bitrateSwitches = bitrateSwitches;
        this.bitrateDowngrades = bitrateDowngrades;
        this.contentQuality = contentQuality;
        this.submissionFailures = submissionFailures;
        this.submissionErrors = submissionErrors;
        this.userInfo = userInfo;
        this.playerContext = playerContext;
        this.playbackTimezone = config.getTimezone();
        this.samplingInterval = config.getSamplingInterval();
        this.samplingIntervalMeasured = samplingIntervalMeasured;
        // Fixed agent version reported in every metric.
        this.agentVersion = "1.2.2";
    }
}
