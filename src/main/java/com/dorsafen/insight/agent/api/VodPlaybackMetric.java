package com.dorsafen.insight.agent.api;

import com.dorsafen.insight.agent.InsightConfig;
import com.dorsafen.insight.agent.Sampler;
import com.dorsafen.insight.agent.Session;

/**
 * Metric for on-demand content; the last two positional values are passed as null.
 */
public class VodPlaybackMetric extends AbstractPlaybackMetric {

    VodPlaybackMetric(ContentInformation contentInformation, Session session, Sampler sampler, UserInfo userInfo, PlayerContext playerContext, InsightConfig config) {
        // Times are converted from milliseconds to seconds with rounding, for example 1499 ms
        // gives 1 and 1500 ms gives 2. The sampling interval is narrowed to int after rounding.
        super(session.getSessionId(),
                sampler.getSamplingTs(),
                contentInformation,
                sampler.getCompletionMinutes(),
                sampler.getCompletionPercent(contentInformation.getDuration()),
                Math.round(sampler.getPlayingTime() / 1000d), // Milliseconds to seconds, rounded to the nearest whole value
                Math.round(sampler.getBufferingTime() / 1000d), // Milliseconds to seconds, rounded to the nearest whole value
                sampler.getFramedrops(),
                sampler.getBitrate(),
                sampler.getBitrateSwitches(),
                sampler.getBitrateDowngrades(),
                sampler.getContentQuality(),
                (int) Math.round(sampler.getRealSamplingInterval() / 1000d), // Milliseconds to seconds, rounded to the nearest whole value
                null,
                null,
                userInfo,
                playerContext,
                config
        );
    }
}
