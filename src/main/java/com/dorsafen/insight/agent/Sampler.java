/*
 * Accumulates playback measurements for one sampling interval: bitrate and switch counts, frame
 * drops, playing and buffering time, start-up timestamps, position, live offset, quality and a
 * list of playback events. Time-based fields are filled from TimeManagement's current time when
 * the mark-and-accumulate methods are called. Derived values such as completion percent,
 * completion minutes, time to video start and the real interval are computed on request from the
 * stored numbers.
 */
package com.dorsafen.insight.agent;

import android.util.Log;

import com.dorsafen.insight.agent.api.ContentQuality;
import com.dorsafen.insight.agent.api.PlaybackEvent;
import com.dorsafen.insight.agent.lib.time.TimeManagement;

import java.util.ArrayList;
import java.util.List;

public class Sampler {
    /**
     * Stays 0 until the sample is closed with setSamplingTs.
     */
    private Long samplingTs = 0L;

    private Integer bitrate;

    private Long position;

    private Long playingTime = 0L;

    private Long bufferingTime = 0L;

    private Long bufferingTs = 0L;

    private Long playingTs = 0L;
    private Long beginStartToPlayTs = 0L;

    private Long endStartToPlayTs = 0L;

    private Integer framedrops;

    private Integer bitrateSwitches;

    private Integer bitrateDowngrades;

    private Long offsetFromLive;

    private final List<PlaybackEvent> playbackEvents = new ArrayList<>();

    private ContentQuality contentQuality;

    /**
     * Taken once when the object is built; it marks the start of this sample's interval.
     */
    private final Long creationTs;

    public Sampler() {
        creationTs = TimeManagement.getTimeManagement().getCurrentTime();
    }

    public void setSamplingTs(Long samplingTs) {
        this.samplingTs = samplingTs;
    }

    public Long getSamplingTs() {
        return samplingTs;
    }

    /**
     * Example: created at 1000 and sampled at 6020 gives 5020.
     */
    public Long getRealSamplingInterval() {
        return samplingTs - creationTs;
    }

    public void setPosition(Long position) {
        this.position = position;
    }

    public Long getPosition() {
        return this.position;
    }

    public void setBeginStartToPlayTs(Long timestamp) {
        this.beginStartToPlayTs = timestamp;
    }

    public Long getBeginStartToPlayTs() {
        return beginStartToPlayTs;
    }

    public void setEndStartToPlayTs(Long timestamp) {
        this.endStartToPlayTs = timestamp;
    }

    public Long getEndStartToPlayTs() {
        return endStartToPlayTs;
    }

    public List<PlaybackEvent> getPlaybackEvents() {
        return this.playbackEvents;
    }

    public Integer getCompletionMinutes() {
        // Position is in milliseconds and is floored to whole minutes; 150000 ms gives 2. A null
        // position gives null.
        return (null != this.position) ? (int)(this.position / (60 * 1000L)) : null;
    }

    public void setStartTimeToVideo() {
        this.beginStartToPlayTs = TimeManagement.getTimeManagement().getCurrentTime();
    }

    public void setEndTimeToVideo() {
        this.endStartToPlayTs = TimeManagement.getTimeManagement().getCurrentTime();
    }

    public Long getTimeToVideoStart() {
        // Both marks start at 0, so the result is 0 until both are set.
        return endStartToPlayTs - beginStartToPlayTs;
    }

    public void setStartPlayingTime() {
        this.playingTs = TimeManagement.getTimeManagement().getCurrentTime();
    }

    public void setAccumulativePlayingTime() {
        Long currentTime = TimeManagement.getTimeManagement().getCurrentTime();
        // Adds the time since the last mark and moves the mark forward, so repeated calls never
        // count a span twice. Example: mark 1000, now 4000 adds 3000, and the mark becomes 4000.
        this.playingTime += (currentTime - this.playingTs);
        this.playingTs = currentTime;
    }

    public void setStartBufferingTime() {
        this.bufferingTs = TimeManagement.getTimeManagement().getCurrentTime();
    }

    public void setAccumulativeBufferingTime() {
        Long currentTime = TimeManagement.getTimeManagement().getCurrentTime();
        this.bufferingTime += (currentTime - this.bufferingTs);
        this.bufferingTs = currentTime;
    }

    public void pushPlaybackEvent(PlaybackEvent playbackEvent) {
        Log.d("InsightAgent_Sampler", "Pushed playback event " + playbackEvent.getPlaybackEventType().toString());
        playbackEvents.add(playbackEvent);
    }

    public Integer getCompletionPercent(Long playbackDuration) {
        if ((null != this.position) && (null != playbackDuration) && (playbackDuration > 0L)) {
            // Example: position 45000 and duration 60000 give 75. The result is rounded and capped
            // at 100; null is returned when position or duration is unknown or the duration is not
            // positive.
            float percent = this.position * 100.0F / playbackDuration;
            return Math.min(Math.round(percent), 100);
        } else {
            return null;
        }
    }

    public void addFramedrops(Integer frameDrops) {
        // Stays null until the first add, then holds the running sum.
        this.framedrops = (null == this.framedrops) ? frameDrops : this.framedrops + frameDrops;
    }

    public void changeBitrate(Integer bitrate) {
        // A downgrade counts only when both the old and new bitrates are known and the new one is
        // lower.
        if ((null != this.bitrate) && (null != bitrate) && (bitrate.compareTo(this.bitrate) < 0)) {
            this.bitrateDowngrades = (null == this.bitrateDowngrades) ? 1 : this.bitrateDowngrades + 1;
        }

        // After the first change, downgrades is 0 rather than null.
        this.bitrateDowngrades = (null == this.bitrateDowngrades) ? 0 : this.bitrateDowngrades;

        this.bitrate = bitrate;
        // Every call counts as a switch, including the first. Example: null to 3000 gives switches
        // 1 and downgrades 0; 3000 to 2000 gives 2 and 1.
        this.bitrateSwitches = (null != this.bitrateSwitches) ? this.bitrateSwitches + 1 : 1;
    }

    public void setBitrate(Integer bitrate) {
        // Unlike changeBitrate, this updates no switch or downgrade counts.
        this.bitrate = bitrate;
    }

    public Integer getBitrate() {
        return this.bitrate;
    }

    public void setOffsetFromLive(Long offset) {
        this.offsetFromLive = offset;
    }

    public Long getOffsetFromLive() {
        return this.offsetFromLive;
    }

    public Long getPlayingTime() {
        return this.playingTime;
    }

    public Long getBufferingTime() {
        return this.bufferingTime;
    }

    public Integer getFramedrops() {return this.framedrops;}

    public Integer getBitrateSwitches() {
        return this.bitrateSwitches;
    }

    public Integer getBitrateDowngrades() {
        return this.bitrateDowngrades;
    }

    public void setContentQuality(ContentQuality contentQuality) {
        this.contentQuality = contentQuality;
    }

    public ContentQuality getContentQuality() {
        return this.contentQuality;
    }
}
