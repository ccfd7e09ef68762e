/*
 * Turns player callbacks from one OTVVideoView into state calls on an Insight agent. The
 * constructor registers the listeners on the view, and stop() removes each one again and drops the
 * agent and view references. onInfoListener and onPlaybackListener share the isBuffering flag, so
 * a pause that arrives while buffering does not replace the buffering state. The network
 * statistics listener keeps its own URL and flags, and reports the selected bitrate only when a
 * selection change is followed by a URL change. Video size events become a content quality, but
 * only when auto content quality is enabled.
 */
package dorsafen.insight.agent;

import android.media.MediaPlayer;

import com.dorsafen.insight.agent.api.ContentQuality;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import dorsafen.insight.agent.utils.AgentUtil;
import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVVideoView;
import dorsafen.otv.sdk.statistics.OTVNetworkStatisticsListener;

/**
 * Sets up all player listeners needed to connect to the Insight Agent.
 * Listeners from player events that will be monitored are:<br>
 *     <li><i>Stalled, Start buffering</i> reports as <i>buffering</i> into the Insight Agent</li>
 *     <li><i>Video rendering start, Buffering end</i> reports as <i>playing</i> into the Insight Agent</li>
 *     <li><i>Player error</i> reports as <i>error</i> into the Insight Agent</li>
 *     <li><i>Video size change</i> reports as <i>content quality</i> into the Insight Agent</li>
 *     <li><i>Player Completion</i> reports as <i>stop</i> into the Insight Agent</li>
 */
public class PlayerEventsListeners {

    /**
     * Thresholds for videoSizeListener, checked height first: 720x576 gives SD, 1920x1080 gives
     * HD, 3840x2160 gives Q4K and 7680x4320 gives Q8K.
     */
    private static final Integer HD_HEIGHT = 720;
    private static final Integer Q4K_WIDTH = 3840;
    private static final Integer Q8K_WIDTH = 7680;
    private com.dorsafen.insight.agent.Agent agent;
    private OTVVideoView videoView;
    private boolean autoSetContentQuality;
    /**
     * Set by MEDIA_INFO_BUFFERING_START and cleared by MEDIA_INFO_BUFFERING_END; while it is true,
     * PLAYBACK_EVENT_PAUSE is not forwarded to the agent.
     */
    private boolean isBuffering = false;

    /**
     * Behavior when player call onInfo event and match can be:
     * 1. MEDIA_INFO_STALLED - report as buffering
     * 2. MEDIA_INFO_VIDEO_RENDERING_START - report as playing
     *
     * @return handle the onInfo event
     */
    private final MediaPlayer.OnInfoListener onInfoListener = (mp, what, extra) -> {
        OTVLog.d("PlaybackSession", "What: (onInfo) " + what + "," + "Extra: " + extra);
        // videoView is needed as well because BUFFERING_END asks it whether it is playing; after
        // stop() both references are null, so late callbacks only log.
        if (agent != null && videoView != null) {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    agent.playing();
                    OTVLog.d("PlaybackSession", "OnInfoListener:MEDIA_INFO_VIDEO_RENDERING_START");
                    break;
                case 798: // MEDIA_INFO_LOAD_START
                    agent.play();
                    OTVLog.d("PlaybackSession", "OnInfoListener:MEDIA_INFO_LOAD_START");
                    break;
                case 799: // MEDIA_INFO_STALLED
                    agent.buffering();
                    OTVLog.d("PlaybackSession", "OnInfoListener:MEDIA_INFO_STALLED");
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    isBuffering = true;
                    agent.buffering();
                    OTVLog.d("PlaybackSession", "OnInfoListener:MEDIA_INFO_BUFFERING_START");
                    break;
                // Once buffering ends, the view's current state decides the report: pause if it is
                // not playing, otherwise playing.
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    isBuffering = false;
                    if (!videoView.isPlaying()) {
                        agent.pause();
                    } else {
                        agent.playing();
                    }
                    OTVLog.d("PlaybackSession", "OnInfoListener:MEDIA_INFO_BUFFERING_END");
                    break;
                default:
                    break;
            }
        }else {
            if(agent == null && videoView == null){
                OTVLog.w("PlaybackSession", "agent and videoView are null");
            }else if(agent == null){
                OTVLog.w("PlaybackSession", "agent is null");
            }else if(videoView == null){
                OTVLog.w("PlaybackSession", "videoView is null");
            }
        }
        // True is returned for every info code, whether handled, unknown or arriving after stop().
        return true;
    };

    /**
     * Behavior when the player calls onError event: the error is reported to the agent.
     *
     * @return handle the onError event
     */
    private final MediaPlayer.OnErrorListener onErrorListener = (mp, what, extra) -> {
        if (agent != null) {
            // The error codes and the MediaPlayer are passed unchanged to AgentUtil, which builds
            // the report.
            AgentUtil.reportMediaPlayerError(agent, mp, what, extra);
        }else {
            OTVLog.w("PlaybackSession", "agent is null");
        }
        return true;
    };

    /**
     * Behavior when the player calls onCompletion event
     *
     * @return handle the onCompletion event
     */
    private final MediaPlayer.OnCompletionListener onCompletionListener = mp -> {
        OTVLog.d("PlaybackSession", "onCompletion: ");
        if(agent != null) {
            agent.stop();
        }else {
            OTVLog.w("PlaybackSession", "agent is null");
        }
    };

    /**
     * Behavior when the player calls onSeekCompleted event
     *
     * @return handle the onSeekCompleted event
     */
    private final MediaPlayer.OnSeekCompleteListener onSeekCompleteListener = mp -> {
        OTVLog.d("PlaybackSession", "onSeekComplete: ");
        if(agent != null) {
            // The position is read from the callback's player after the seek completes, so the
            // agent gets where playback landed.
            agent.seekTo((long) mp.getCurrentPosition());
        }else {
            OTVLog.w("PlaybackSession", "agent is null");
        }
    };

    /**
     * Behavior when the player calls onPlayback event and match can be:
     * 1. PLAYBACK_EVENT_PAUSE - report as pause
     * 2. PLAYBACK_EVENT_PLAY - report as playing
     * 3. PLAYBACK_EVENT_SEEKING - report as seeking
     * 4. PLAYBACK_EVENT_ABORT - report as stop
     *
     * @return handle the onPlayback event
     */
    private final OTVVideoView.OnPlaybackListener onPlaybackListener = new OTVVideoView.OnPlaybackListener() {
        @Override
        public boolean onPlayback(final int what, final int extra) {
            OTVLog.d("PlaybackSession", "onInfo: " + "what: " + what + ", extra: " + extra);
            if(agent != null) {
                switch (what) {
                    case 101: // PLAYBACK_EVENT_PAUSE
                        // A pause during buffering is skipped so the agent keeps the buffering
                        // state; BUFFERING_END later reports pause or playing.
                        if(!isBuffering) {
                            agent.pause();
                            OTVLog.d("PlaybackSession", "OnPlaybackListener:PLAYBACK_EVENT_PAUSE");
                        }
                        break;
                    case 100: // PLAYBACK_EVENT_PLAY
                        agent.playing();
                        OTVLog.d("PlaybackSession", "OnPlaybackListener:PLAYBACK_EVENT_PLAY");
                        break;
                    case 102: // PLAYBACK_EVENT_SEEKING
                        agent.seeking();
                        OTVLog.d("PlaybackSession", "OnPlaybackListener:PLAYBACK_EVENT_SEEKING");
                        break;
                    case 103: // PLAYBACK_EVENT_ABORT
                        agent.stop();
                        OTVLog.d("PlaybackSession", "OnPlaybackListener:PLAYBACK_EVENT_ABORT");
                        break;
                    default:
                        break;
                }
            }else {
                OTVLog.w("PlaybackSession", "agent is null");
            }
            return true;
        }

        // Speed changes are not forwarded to the agent.
        @Override
        public void onPlaybackSpeedChanged(final float speed) {

        }
    };

    /**
     * Behavior when the player calls networkStatisticsListener event
     *
     * @return handle the networkStatisticsListener events
     */
    private OTVNetworkStatisticsListener networkStatisticsListener = new OTVNetworkStatisticsListener() {
        // Set on every selected bitrate change and cleared only after a bitrate is reported in
        // urlChanged.
        private AtomicBoolean selectedBitrateChangedReceived = new AtomicBoolean();
        // Starts empty and keeps the last content server URL containing ';' seen at selection
        // time.
        private String videoURL = "";
        private boolean sendEvent = false;

        @Override
        public void availableBitratesChanged(int[] bitrateList) {
            // Boxes each entry in the same order; an empty array gives an empty list.
            List<Integer> availableBitRateList = new ArrayList<>();
            for (int bitrate : bitrateList) {
                availableBitRateList.add(bitrate);
            }
            agent.setAvailableBitrates(availableBitRateList);
        }

        @Override
        public void selectedBitrateChanged(int bitrate) {
            // The URL comes from the view's content server rather than from the callback, and only
            // URLs containing ';' replace videoURL.
            String url = videoView.getNetworkStatistics().getContentServer().getUrl();
            if (url != null) {
                if (url.contains(";")) {
                    videoURL = url;
                }
            } else {
                OTVLog.d("PlaybackSession", "selectedBitrateChanged: " + "URL is NULL!");
            }
            selectedBitrateChangedReceived.set(true);
        }

        @Override
        public void urlChanged(String newURL, String oldURL) {
            // A new URL containing ';' that equals videoURL sends nothing; any other URL sends.
            // For example, after selection stored "a;b", urlChanged to "a;b" leaves the flag set,
            // and a later change to "c" reports.
            if (newURL.contains(";")) {
                if (videoURL.equals(newURL)) {
                    sendEvent = false;
                } else {
                    sendEvent = true;
                }
            } else {
                sendEvent = true;
            }
            if (selectedBitrateChangedReceived.get() && sendEvent) {
                // The bitrate is re-read from the adaptive streaming statistics rather than taken
                // from selectedBitrateChanged, and the flag is reset so the next report needs
                // another selection.
                int bitrate = videoView.getNetworkStatistics().getAdaptiveStreaming().getSelectedBitrate();
                agent.setBitrate(bitrate);
                selectedBitrateChangedReceived.set(false);
            }
        }

        @Override
        public void errorChanged(int error, String txt) {
            // Network errors are only logged.
            OTVLog.d("PlaybackSession", "NetworkStatisticsListener:ERROR_CHANGED");
        }
    };

    /**
     * Behavior when the player calls videoSize event.
     * The content quality is derived from the height and the width of the content.
     * @return the content quality
     */
    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener = (mp, width, height) -> {
        if (agent != null && videoView != null) {
            // Height is checked before width, so 3840x600 is SD and 1920x800 is HD.
            if (height < HD_HEIGHT) {
                agent.setContentQuality(ContentQuality.SD);
            } else if (width < Q4K_WIDTH) {
                agent.setContentQuality(ContentQuality.HD);
            } else if (width < Q8K_WIDTH) {
                agent.setContentQuality(ContentQuality.Q4K);
            } else if (width >= Q8K_WIDTH) {
                agent.setContentQuality(ContentQuality.Q8K);
            } else {
                agent.setContentQuality(ContentQuality.UNKNOWN);
            }
        }else {
            if(agent == null && videoView == null){
                OTVLog.w("PlaybackSession", "agent and videoView are null");
            }else if(agent == null){
                OTVLog.w("PlaybackSession", "agent is null");
            }else if(videoView == null){
                OTVLog.w("PlaybackSession", "videoView is null");
            }
        }
    };

    /**
     * Registering happens here, so the view must be non-null; Agent.startSession stops the
     * previous instance before creating a new one.
     */
    public PlayerEventsListeners(com.dorsafen.insight.agent.Agent agent, OTVVideoView videoView, AgentConfig config) {
        this.agent = agent;
        this.videoView = videoView;
        // A null config leaves auto content quality off; the same field later decides whether
        // stop() removes the size listener, so the add and the remove always match.
        autoSetContentQuality = config != null ? config.getAutoSetContentQuality() : false;
        // Each listener is registered under an id, and stop() removes it under that same id.
        this.videoView.addEventListener(1, onInfoListener);
        this.videoView.addEventListener(2, onErrorListener);
        this.videoView.addEventListener(3, onCompletionListener);
        this.videoView.addEventListener(4, onSeekCompleteListener);
        this.videoView.addEventListener(5, onPlaybackListener);
        if (autoSetContentQuality) {
            this.videoView.addOnVideoSizeChangedListener(videoSizeListener);
        }
        // The statistics listener is set only if the view has a statistics object; stop() clears
        // it by setting null.
        if (this.videoView.getNetworkStatistics() != null) {
            this.videoView.getNetworkStatistics().setNetworkStatisticsListener(networkStatisticsListener);
        }
    }

    /**
     * Undoes the registrations made by the constructor; calling it again only logs a warning,
     * because videoView is already null.
     */
    public void stop() {
        if(videoView != null) {
            videoView.removeEventListener(1, onInfoListener);
            videoView.removeEventListener(2, onErrorListener);
            videoView.removeEventListener(3, onCompletionListener);
            videoView.removeEventListener(4, onSeekCompleteListener);
            videoView.removeEventListener(5, onPlaybackListener);
            if (autoSetContentQuality) {
                videoView.removeOnVideoSizeChangedListener(videoSizeListener);
            }
            if (videoView.getNetworkStatistics() != null) {
                videoView.getNetworkStatistics().setNetworkStatisticsListener(null);
            }
        }else {
            OTVLog.w("PlaybackSession", "Error while stopping, videoView is null");
        }

        // Clearing the references makes the listeners that check them log a warning instead of
        // reporting to an agent whose session has ended.
        agent = null;
        videoView = null;
    }
}
