package com.dorsafen.insight.agent;

import android.util.Log;

import com.dorsafen.insight.agent.api.ContentInformation;
import com.dorsafen.insight.agent.api.ContentQuality;
import com.dorsafen.insight.agent.api.PlaybackEvent;
import com.dorsafen.insight.agent.api.PlaybackEventFactory;
import com.dorsafen.insight.agent.api.enums.ErrorType;
import com.dorsafen.insight.agent.lib.FiniteStateMachine;
import com.dorsafen.insight.agent.lib.FsmState;
import com.dorsafen.insight.agent.lib.FsmTransition;
import com.dorsafen.insight.agent.lib.time.NetworkEventsBreakdown;
import com.dorsafen.insight.agent.lib.time.TimeManagement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Tracks one playback session as a state machine whose enter and exit actions feed the current
 * Sampler; commitSampler closes a Sampler and starts the next, carrying over its values.
 */
public class Session {
    /*
      Session stopped state: indicates that video is stopped.
     */
    private final FsmState stoppedState = new FsmState(
            "stopped",
            new Runnable() { // entered state runnable
                @Override
                public void run() {
                    // we only create a STOP event if we are coming from another state.
                    if (stoppedState.getPreviousState() != null) {
                        // The machine starts in stopped with no previous state, so this keeps the
                        // initial entry from emitting a STOP.
                        sampler.pushPlaybackEvent
                                (PlaybackEventFactory.createPlaybackEvent(PlaybackEvent.PlaybackEventType.STOP));
                    }
                }
            },
            null // no action to perform when leaving this state.
    );
    /*
      Session play state: indicates that session (playback) has started.
      In this mode, the "Time To Video Start" measurement begins.
    */
    private final FsmState playState = new FsmState(
            "play",
            new Runnable() { // entered state runnable
                @Override
                public void run() {
                    // send play event
                    sampler.pushPlaybackEvent(PlaybackEventFactory.createPlaybackEvent(PlaybackEvent.PlaybackEventType.PLAY));
                    // Starts the time-to-video-start clock; it is closed when playing is first
                    // entered from play.
                    sampler.setStartTimeToVideo();
                }
            },
            null // no action to perform when leaving this state.
    );
    private final FsmState playingState = new FsmState(
            "playing",
            new Runnable() { // entered state runnable
                @Override
                public void run() {
                    // close the pending measurement of the state we are coming from
                    FsmState previousState = playingState.getPreviousState();
                    // Without a previous state nothing is measured or pushed.
                    if (previousState != null) {
                        // Only the first playing after play ends the time-to-video-start measure.
                        if (previousState.equalsToState(playState)) {
                            sampler.setEndTimeToVideo();
                        }
                        // Coming back from buffering, the buffering exit action has already added
                        // its time and moved the mark, so this adds only the time since then.
                        if (previousState.equalsToState(bufferingState)) {
                            sampler.setAccumulativeBufferingTime();
                        }
                        sampler.pushPlaybackEvent(PlaybackEventFactory.createPlaybackEvent(PlaybackEvent.PlaybackEventType.PLAYING));
                        // Opens the playing interval that the exit action or commitSampler closes.
                        sampler.setStartPlayingTime();
                    }
                }
            },
            new Runnable() { // exit state runnable
                @Override
                public void run() {
                    // Adds the elapsed playing interval before any other state is entered.
                    sampler.setAccumulativePlayingTime();
                }
            }
    );
    /*
    Session pause state: indicates that session (playback) has been paused.
     */
    private final FsmState pausedState = new FsmState(
            "pause",
            new Runnable() { // entered state runnable
                @Override
                public void run() {
                    // push pause playback event
                    sampler.pushPlaybackEvent(PlaybackEventFactory.createPlaybackEvent(PlaybackEvent.PlaybackEventType.PAUSE));
                }
            },
            null // no action to perform when leaving this state.
    );
    /*
    Session buffering/stalled state: indicates that session (playback) is buffering.
     */
    private final FsmState bufferingState = new FsmState(
            "buffering",
            new Runnable() { // entered state runnable
                @Override
                public void run() {
                    // The start is stamped before the event is pushed, so the interval covers the
                    // whole stall.
                    sampler.setStartBufferingTime();
                    sampler.pushPlaybackEvent(PlaybackEventFactory.createPlaybackEvent(PlaybackEvent.PlaybackEventType.BUFFERING));
                }
            },
            new Runnable() { // exit state runnable
                @Override
                public void run() {
                    // Closes the buffering interval opened on entry.
                    sampler.setAccumulativeBufferingTime();
                }
            }
    );
    private final String sessionId;
    private final InsightConfig config;
    private ContentInformation content;
    /**
     * Replaced on each play() and each commitSampler(); events always go to whichever Sampler is
     * current.
     */
    private Sampler sampler = new Sampler();
    /**
     * Committed Samplers waiting for flushSamples().
     */
    private List<Sampler> samples = new ArrayList<Sampler>();
    /**
     * Bitrates given before any content is set, applied when content arrives.
     */
    private List<Integer> bitrates;
    private NetworkEventsBreakdown timeToVideoStartBreakdown = new NetworkEventsBreakdown();
    private boolean ttvsEventSentForCurrentSession;
    /**
     * Must stay below the state fields: field initializers run in order, and the machine needs
     * them built.
     */
    private final FiniteStateMachine playerFsm = initFiniteStateMachine();

    public Session(InsightConfig config) {
        this.sessionId = UUID.randomUUID().toString();
        this.config = config;
    }

    private FiniteStateMachine initFiniteStateMachine() {
        List<FsmState> initStates;
        List<FsmTransition> possibleTransitions;

        // Setup initial states (all possible)
        initStates = new ArrayList<FsmState>(Arrays.asList(stoppedState, playState, playingState, pausedState, bufferingState));

        // Setup initial transitions (all possible)
        possibleTransitions = new ArrayList<FsmTransition>();
        possibleTransitions.add(new FsmTransition(playState, playingState)); // Play --> Playing
        possibleTransitions.add(new FsmTransition(playState, pausedState)); // Play --> Paused
        possibleTransitions.add(new FsmTransition(playState, stoppedState)); // Play --> Stopped
        possibleTransitions.add(new FsmTransition(playingState, bufferingState)); // Playing --> Buffering
        possibleTransitions.add(new FsmTransition(playingState, pausedState)); // Playing --> Paused
        possibleTransitions.add(new FsmTransition(playingState, stoppedState)); // Playing --> Stopped
        possibleTransitions.add(new FsmTransition(bufferingState, playingState)); // Buffering --> Playing
        possibleTransitions.add(new FsmTransition(bufferingState, pausedState)); // Buffering --> Paused
        possibleTransitions.add(new FsmTransition(bufferingState, stoppedState)); // Buffering --> Stopped
        possibleTransitions.add(new FsmTransition(pausedState, playingState)); // Paused --> Playing
        possibleTransitions.add(new FsmTransition(pausedState, bufferingState)); // Paused --> Buffering
        possibleTransitions.add(new FsmTransition(pausedState, stoppedState)); // Paused --> Stopped
        possibleTransitions.add(new FsmTransition(stoppedState, playState)); // Stopped --> Play
        // Transitions not listed here, such as stopped to playing, are left to FiniteStateMachine
        // to handle.
        return new FiniteStateMachine(initStates, stoppedState, possibleTransitions);
    }

    public ContentInformation getContent() {
        return content;
    }

    public void setContent(ContentInformation content) {
        // A null content is ignored and the previous content is kept.
        if (content != null) {
            this.content = content;
            // Bitrates stored earlier are applied only when the new content has none of its own.
            if (bitrates != null && content.getBitrates() == null)
                content.setBitrates(bitrates);
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    /*
    Starts a new playback; only taken into account when the Session is in the "stopped" state.
     */
    public void play() {
        // Outside stopped, repeated play() calls do not reset the sampler or the
        // time-to-video-start flag.
        if (playerFsm.getCurrentState().equalsToState(stoppedState)) {
            // Lets a commit after playing send a new time-to-video-start event for this playback.
            ttvsEventSentForCurrentSession = false;
            sampler = new Sampler();
            playerFsm.transition(playState);
        }
    }

    public void playing() {
        playerFsm.transition(playingState);
    }

    public void setPosition(Long position) {
        // Only logs; the position is still written to the sampler.
        if (playerFsm.getCurrentState().equalsToState(stoppedState)) {
            Log.w("IA_Session", "setPosition has been called while the agent is in 'stopped' state. Please check that the setPosition operation is not called when the playback has been stopped!");
        }
        sampler.setPosition(position);
    }

    public void seeking() {
        sampler.pushPlaybackEvent(PlaybackEventFactory.createPlaybackEvent(PlaybackEvent.PlaybackEventType.SEEKING));
    }

    public void seekedTo(Long position) {
        sampler.pushPlaybackEvent(PlaybackEventFactory.createPlaybackEvent(PlaybackEvent.PlaybackEventType.SEEKED));
        sampler.setPosition(position);
    }

    public void pause() {
        playerFsm.transition(pausedState);
    }

    public void buffering() {
        playerFsm.transition(bufferingState);
    }

    public void stop() {
        playerFsm.transition(stoppedState);
    }

    /**
     * Order matters: the time-to-start event is pushed and open intervals are closed before the
     * sampler is stamped and stored.
     */
    public void commitSampler() {
        // Sent once per playback, in the first sampler committed after playing has been reached
        // (the end of the measure is set).
        if (!ttvsEventSentForCurrentSession && sampler.getEndStartToPlayTs() != 0) {
            sampler.pushPlaybackEvent(PlaybackEventFactory.createTimeToStartPlaybackEvent(sampler.getTimeToVideoStart(), timeToVideoStartBreakdown));
            ttvsEventSentForCurrentSession = true;
            timeToVideoStartBreakdown.clear();
        }
        Log.d("IA_Session", "Committing Session Sampler");
        // Closes the open playing interval so this sample counts the time up to now.
        if (playerFsm.getCurrentState().equalsToState(playingState))
            sampler.setAccumulativePlayingTime();
        if (playerFsm.getCurrentState().equalsToState(bufferingState)) {
            sampler.setAccumulativeBufferingTime();
        }
        // The sampling timestamp is set after the intervals are closed.
        sampler.setSamplingTs(TimeManagement.getTimeManagement().getCurrentTime());

        samples.add(sampler);

        // start a new sampler carrying over the current playback values
        Sampler savedSampler = sampler;
        // Counters start from zero in the new sampler; only the fields copied below carry over.
        sampler = new Sampler();
        sampler.setBeginStartToPlayTs(savedSampler.getBeginStartToPlayTs());
        sampler.setEndStartToPlayTs(savedSampler.getEndStartToPlayTs());
        sampler.setBitrate(savedSampler.getBitrate());
        sampler.setOffsetFromLive(savedSampler.getOffsetFromLive());
        sampler.setPosition(savedSampler.getPosition());
        sampler.setContentQuality(savedSampler.getContentQuality());
        // Reopens the interval in the new sampler, because the state machine has not changed
        // state.
        if (playerFsm.getCurrentState().equalsToState(playingState))
            sampler.setStartPlayingTime();
        if (playerFsm.getCurrentState().equalsToState(bufferingState))
            sampler.setStartBufferingTime();
    }

    /**
     * Hands over the pending list and starts an empty one, so each Sampler is returned only once.
     */
    public List<Sampler> flushSamples() {
        List<Sampler> currentSamples = samples;
        samples = new ArrayList<>();
        return currentSamples;
    }

    public void addFramedrops(Integer frameDrops) {
        // With no config, frame drops are always recorded.
        if (config != null && !config.getFramedropsEnabled())
            Log.w("IA_Session", "Trying to add framedrops when this feature is disabled.");
        else
            sampler.addFramedrops(frameDrops);
    }

    public void addErrorEvent(String errorCode, String errorMessage, ErrorType errorType) {
        sampler.pushPlaybackEvent(PlaybackEventFactory.createErrorPlaybackEvent(errorCode, errorMessage, errorType));
    }

    public void setBitrate(Integer bitrate) {
        // A null or unchanged bitrate records no switch and pushes no event.
        if (bitrate != null && !bitrate.equals(sampler.getBitrate())) {
            sampler.changeBitrate(bitrate);
            sampler.pushPlaybackEvent(PlaybackEventFactory.createBitrateChangedPlaybackEvent(bitrate));
        }
    }

    public void setOffsetFromLive(Long offsetFromLive) {
        sampler.setOffsetFromLive(offsetFromLive);
    }

    /**
     * Without content yet, the list is kept and applied by setContent.
     */
    public void setAvailableBitrates(List<Integer> bitrates) {
        if (content != null)
            content.setBitrates(bitrates);
        else
            this.bitrates = bitrates;
    }

    /**
     * An unchanged quality pushes no event.
     */
    public void setContentQuality(ContentQuality contentQuality) {
        if (contentQuality != sampler.getContentQuality()) {
            sampler.setContentQuality(contentQuality);
            sampler.pushPlaybackEvent(PlaybackEventFactory.createContentQualityChangedPlaybackEvent(contentQuality));
        }
    }
}
