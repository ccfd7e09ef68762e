/*
 * Picks the playback metric class from the type of the session's content and passes every input on
 * unchanged.
 */
package com.dorsafen.insight.agent.api;

import com.dorsafen.insight.agent.InsightConfig;
import com.dorsafen.insight.agent.Sampler;
import com.dorsafen.insight.agent.Session;

public class PlaybackMetricFactory {

    public static PlaybackMetric createPlaybackMetric(Session session, Sampler sampler, UserInfo userInfo, PlayerContext playerContext, InsightConfig config) {
        PlaybackMetric playbackMetric = null;

        ContentInformation content = session.getContent();

        // VodContent gives a VodPlaybackMetric and LiveContent a LivePlaybackMetric; any other
        // content type, or null content, returns null.
        if (content instanceof VodContent) {
            playbackMetric = new VodPlaybackMetric(content, session, sampler, userInfo, playerContext, config);
        } else if (content instanceof LiveContent) {
            playbackMetric = new LivePlaybackMetric(content, session, sampler, userInfo, playerContext, config);
        }

        return playbackMetric;
    }
}
