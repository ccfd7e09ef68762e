/*
 * Builds one live-playback metric from a committed Sampler, its Session and the content,
 * converting the sampler's millisecond values to seconds and adding the offset from live. The
 * package-private constructor means instances are only made inside this package.
 */
package com.dorsafen.insight.agent.api;

import com.dorsafen.insight.agent.InsightConfig;
import com.dorsafen.insight.agent.Sampler;
import com.dorsafen.insight.agent.Session;

/**
 * Internal use only
 */
public class LivePlaybackMetric extends AbstractPlaybackMetric {
    /**
     * The difference between the current live time and the playing content's time
     * Type: integer, seconds
     */
    private Long offsetFromLive;

    /**
     * The content must be non-null because its duration feeds the completion percent; playing,
     * buffering and measured interval times round to the nearest second, e.g. 1,499 ms gives 1 and
     * 1,500 gives 2, while submission failures and errors stay null.
     */
    LivePlaybackMetric(ContentInformation contentInformation, Session session,
                       Sampler sampler, UserInfo userInfo, PlayerContext playerContext, InsightConfig config) {
        // sampler times are in milliseconds and are sent rounded to seconds
        super(session.getSessionId(),
                sampler.getSamplingTs(),
                contentInformation,
                sampler.getCompletionMinutes(),
                sampler.getCompletionPercent(contentInformation.getDuration()),
                Math.round(sampler.getPlayingTime() / 1000.0),
                Math.round(sampler.getBufferingTime() / 1000.0),
                sampler.getFramedrops(),
                sampler.getBitrate(),
                sampler.getBitrateSwitches(),
                sampler.getBitrateDowngrades(),
                sampler.getContentQuality(), (int) Math.round(sampler.getRealSamplingInterval() / 1000.0),
                null,
                null,
                userInfo,
                playerContext, config);

        Long lastOffsetFromLive = sampler.getOffsetFromLive();
        if (lastOffsetFromLive != null) {
            // Integer division truncates, so 2,999 ms becomes 2 seconds; a null offset leaves the
            // field null and out of the JSON.
            this.offsetFromLive = lastOffsetFromLive / 1000;
        }
    }

}
