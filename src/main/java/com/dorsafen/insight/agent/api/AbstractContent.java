package com.dorsafen.insight.agent.api;

import com.dorsafen.insight.agent.annotation.JsonIgnoreField;

import java.util.List;

/**
 * Abstract Content Information class
 */
public abstract class AbstractContent extends AbstractJsonEntity implements ContentInformation {
    /**
     * Type of the content:  may indicate that the Media Consumer was watching video content on VOD, Live, etc.
     */
    protected ContentType type;

    /**
     * Content genre
     * Type: string
     */
    protected List<String> genre;

    /**
     * The available bit rates of audio or video just before becoming able to render this data.
     * Type: integer
     */
    protected List<Integer> bitrates;

    /**
     * Specifies duration in minutes of the content
     * Type: integer
     */
    protected Integer duration; // rounded duration

    /**
     * Specifies the URI of the content
     * Type: string
     */
    protected String uri;

    /**
     * Indicates the media resolution  nominal frame rate frames per second
     * Type: integer
     */
    protected Integer framesPerSecondNominal;

    /**
     * Content duration in Ms
     */
    @JsonIgnoreField
    protected Long durationInMs;

    /**
     * The duration is in milliseconds; setDuration also derives whole minutes.
     */
    public AbstractContent(ContentType contentType, List<String> genre, List<Integer> availableBitrates, Long duration, String uri, Integer framePerSeconds) {
        this.type = contentType;
        this.genre = genre;
        this.bitrates = availableBitrates;
        setDuration(duration);
        this.uri = uri;
        this.framesPerSecondNominal = framePerSeconds;
    }

    public ContentType getContentType() {
        return type;
    }

    public List<Integer> getBitrates() {
        return bitrates; // returned as is, not copied
    }

    public void setBitrates(List<Integer> bitrates) {
        this.bitrates = bitrates;
    }

    public void setDuration(Long duration) {
        // A null duration leaves both duration fields unset.
        if (duration != null) {
            this.durationInMs = duration;
            // Rounds to the nearest minute, for example 90000 ms gives 1.5, which rounds to 2.
            this.duration = (int) Math.round(durationInMs / 60000D);
        }
    }

    public Long getDuration() {
        return durationInMs;
    }
}
