package com.dorsafen.insight.agent;

import android.content.Context;
import android.util.Log;

import com.dorsafen.insight.agent.api.PlaybackEvents;
import com.dorsafen.insight.agent.api.PlaybackMetric;
import com.dorsafen.insight.agent.api.PlaybackMetricFactory;
import com.dorsafen.insight.agent.api.PlayerContext;
import com.dorsafen.insight.agent.api.UserInfo;
import com.dorsafen.insight.agent.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Buffers metrics and events built from session samples until submitReport sends them. It is used
 * from the main thread and is not synchronised.
 */
public class Reporter {
    private final Context context;
    private final List<PlaybackMetric> metrics;
    private final List<PlaybackEvents> events;
    private final UserInfo userInfo;
    private final InsightConfig config;
    private final PlayerContext playerContext;

    public Reporter(Context context, InsightConfig config, UserInfo userInfo) {
        this.context = context;
        // Building a Reporter replaces the config held by the shared CollectorService.
        CollectorService.getInstance().setConfig(config);
        this.userInfo = userInfo;
        this.config = config;
        playerContext = new PlayerContext(this.config);
        metrics = new ArrayList<>();
        events = new ArrayList<>();
    }

    /**
     * Flush all buffered samples to metrics from the session
     * @param session the session to flush
     */
    public void flushSession(Session session) {
        if (session != null) {
            // The network type is refreshed once per flush, so every sample in the batch carries
            // the connection type at flush time.
            List<Sampler> samplers = session.flushSamples();
            setNetwork();
            for (Sampler sampler : samplers) {
                PlaybackMetric playbackMetric = makeMetrics(session, sampler);
                if (playbackMetric != null) {
                    this.metrics.add(playbackMetric);
                }
                PlaybackEvents event = makeEvents(session, sampler);
                if (null != event) {
                    this.events.add(event);
                }
            }
        } else {
            Log.e("InsightAgent_Collector", "The session shouldn't be null!");
        }
    }

    /**
     * Submit all buffered metrics to the collector
     */
    public void submitReport() {
        // Copies are submitted before clearing, so the service never sees a list that is emptied
        // afterwards. An empty buffer still leads to a submit call.
        CollectorService.getInstance().submitPlaybackMetrics(new ArrayList<>(this.metrics));
        metrics.clear();
        CollectorService.getInstance().submitPlaybackEvents(new ArrayList<>(this.events));
        events.clear();
    }

    /**
     * Make a created sampler object and session object into a metric object
     * @param session the session object associated with this sampler
     * @param sampler sampler object to be converted
     * @return metric object
     */
    private PlaybackMetric makeMetrics(Session session, Sampler sampler) {
        return PlaybackMetricFactory.createPlaybackMetric(session, sampler, this.userInfo, this.playerContext, this.config);
    }

    /**
     * Make a created sampler object and session object into an events object
     * @param session the session object associated with this sampler
     * @param sampler sampler object to be converted
     * @return events object, or null if the sampler has no playback events
     */
    private PlaybackEvents makeEvents(Session session, Sampler sampler) {
        PlaybackEvents event = null;
        // Samplers with no playback events add a metric but no events entry.
        if (sampler.getPlaybackEvents().size() > 0) {
            event = new PlaybackEvents(session, sampler, this.userInfo, this.playerContext, this.config);
        }
        return event;
    }

    private void setNetwork() {
        String connectionType = NetworkUtils.getConnectionType(context);
        PlayerContext.Network network = playerContext.getNetwork();
        if (network != null) {
            network.setConnection(connectionType);
        } else {
            network = new PlayerContext.Network(connectionType);
            playerContext.setNetwork(network);
        }
    }
}
