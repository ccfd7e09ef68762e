/*
 * Builds one payload of playback events for a session. The constructor takes the session id and
 * content from the Session, and the sampling timestamp and event list from the Sampler. It takes
 * the timezone from InsightConfig and stores the given user and player context as they are.
 */
package com.dorsafen.insight.agent.api;

import com.dorsafen.insight.agent.InsightConfig;
import com.dorsafen.insight.agent.Sampler;
import com.dorsafen.insight.agent.Session;
import com.dorsafen.insight.agent.annotation.ContainsJsonEntities;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class PlaybackEvents extends AbstractJsonEntity {

    private String sessionId;
    private Long timestamp;
    private ContentInformation contentInformation;
    private UserInfo userInfo;
    private PlayerContext playerContext;
    private String playbackTimezone;

    /**
     * The list starts empty, so it stays non-null when the sampler supplies no events.
     */
    @ContainsJsonEntities
    private List<PlaybackEvent> events = new ArrayList<>();

    public PlaybackEvents(Session session, Sampler sampler, UserInfo userInfo, PlayerContext playerContext, InsightConfig config) {
        this.sessionId = session.getSessionId();
        this.timestamp = sampler.getSamplingTs();
        this.contentInformation = session.getContent();
        this.userInfo = userInfo;
        this.playerContext = playerContext;
        this.playbackTimezone = config.getTimezone();

        if (sampler != null) {
            List<PlaybackEvent> playbackEvents = sampler.getPlaybackEvents();
            // A null or empty event list from the sampler leaves events empty; otherwise all its
            // events are appended in order.
            if (playbackEvents != null && playbackEvents.size() > 0) {
                events.addAll(playbackEvents);
            }
        }
    }
}
