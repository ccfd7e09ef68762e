/*
 * Collects playback telemetry through one shared agent. Player calls such as play, pause or
 * setBitrate go through withSession, which creates a Session and Reporter when needed, snapshots
 * the agent's fields into a CurrentState and posts the action to the main looper, so all session
 * work runs there in call order. The first play starts a single-thread scheduler with two
 * repeating ticks: one commits the session's current sampler, and the other flushes samples into
 * the Reporter and submits them. initialise must come before any event. stop, or a new initialise,
 * submits what was collected and clears the session, so the next event begins a fresh one.
 */
package com.dorsafen.insight.agent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorsafen.insight.agent.api.ContentInformation;
import com.dorsafen.insight.agent.api.ContentQuality;
import com.dorsafen.insight.agent.api.ContentType;
import com.dorsafen.insight.agent.api.LiveContent;
import com.dorsafen.insight.agent.api.UserInfo;
import com.dorsafen.insight.agent.api.VodContent;
import com.dorsafen.insight.agent.api.enums.ErrorType;

import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class InsightAgent implements Agent {
    /**
     * Created lazily on the first getInstance call; later calls return this same object.
     */
    private static InsightAgent instance = null;
    private Context context;
    private InsightConfig config;
    private Session session;
    private Reporter reporter;
    /**
     * Bound to the main looper. Every action from withCurrentState is posted here, so the session
     * and reporter are touched on the main thread in the order the calls were made.
     */
    private Handler updateHandler;
    /**
     * Becomes true only at the end of a startReporting that passed its check, and false in
     * stopReporting. play reads it on the main thread to decide whether the timers still need
     * starting.
     */
    private boolean isReporting = false;

    /**
     * Handles to the two repeating ticks. They are kept so that stopReporting can cancel them
     * through its snapshot.
     */
    private ScheduledFuture samplerTask, reportTask;
    private UserInfo userInfo;
    private ScheduledExecutorService scheduler;

    private InsightAgent() {
        // The handler is tied to the main looper whichever thread first calls getInstance.
        updateHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * return instance of Insight Agent
     *
     * @return Insight Agent
     */
    public static InsightAgent getInstance() {
        if (instance == null) {
            instance = new InsightAgent();
        }
        return instance;
    }

    /**
     * Initialise the Insight Agent
     *
     * @param context    application context
     * @param config     insight agent configuration
     * @param userInfo   insight agent user info
     */
    public void initialise(Context context, InsightConfig config, UserInfo userInfo) {
        this.context = context;
        this.config = config;
        this.userInfo = userInfo;

        // Clears any earlier session, reporter and timers so a re-initialise starts clean. If a
        // run was active, its samples are first flushed and submitted through the old reporter.
        stopReporting();

        // The new reporter is assigned when this posted action runs on the main thread, not before
        // initialise returns. It is built from the context, config and user info captured in the
        // snapshot here.
        withCurrentState(new CurrentStateRunnable() {
            @Override
            public void run() {
                reporter = new Reporter(currentState.getContext(), currentState.getConfig(), currentState.getUserInfo());
            }
        });
    }

    /**
     * Setup jitter, so we don't exactly follow the defined interval
     *
     * @return value between -10% and +10% of the reporting interval, in milliseconds
     */
    private Long getJitter() {
        // nextInt(21) yields 0 to 20, so the jitter is a whole percent from -10 to +10.
        Integer jitter = (new Random().nextInt(21) - 10);
        double jitterFloat = jitter / 100.0;
        // Example: a 30 s interval is 30000 ms; a jitter of 5 gives 30000 * 0.05 = 1500 ms, and
        // -10 gives -3000 ms. The reporting interval is unboxed here, so it must not be null.
        return (long) ((this.config.getReportingInterval() * 1000L) * jitterFloat);
    }

    /**
     * Start reporting from the player
     */
    private synchronized void startReporting() {
        // An executor from an earlier start is shut down first, even when the check below then
        // returns.
        if (scheduler != null) {
            scheduler.shutdown();
        }
        // Without a config and reporter nothing is scheduled and isReporting stays false, so the
        // next play tries again.
        if (this.config == null|| this.reporter == null) {
            Log.e("InsightAgent","Insight agent not initialised. Call Initialise first!");
            return;
        }
        // One thread drives both timers. Each tick only posts work to the main handler, so the
        // actual sampling and flushing run on the main thread.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        Runnable reportTaskRunnable = new Runnable() {
            @Override
            public void run() {
                withCurrentState(new CurrentStateRunnable() {
                    @Override
                    public void run() {
                        // Reads the live fields rather than the snapshot, so a tick that runs
                        // after stopReporting has cleared the reporter does nothing.
                        if (config != null && reporter != null) {
                            reporter.flushSession(currentState.getSession());
                            reporter.submitReport();
                        }
                    }
                });
            }
        };
        // The jitter is drawn once per start, so the period stays fixed for the whole run.
        // Example: 30000 ms + 1500 ms gives a first report after 31500 ms and one every 31500 ms
        // after that. scheduleAtFixedRate rejects a period of zero or less, so the configured
        // interval must be positive.
        Long reportingInterval = this.config.getReportingInterval() * 1000L + getJitter();
        reportTask = scheduler.scheduleAtFixedRate(reportTaskRunnable, reportingInterval, reportingInterval, TimeUnit.MILLISECONDS);
        Runnable samplerTaskRunnable = new Runnable() {
            @Override
            public void run() {
                withCurrentState(new CurrentStateRunnable() {
                    @Override
                    public void run() {
                        // After stopReporting a tick finds no session and creates none.
                        if (currentState.getSession() != null) currentState.getSession().commitSampler();
                    }
                });
            }
        };
        // The sampling interval is in seconds and gets no jitter. It is used as both the initial
        // delay and the period, so it must be non-null and positive.
        Long samplingInterval = this.config.getSamplingInterval() * 1000L;
        samplerTask = scheduler.scheduleAtFixedRate(samplerTaskRunnable, samplingInterval, samplingInterval, TimeUnit.MILLISECONDS);
        // Set only after both ticks are scheduled.
        isReporting = true;
    }
    /**
     * Stop reporting and submit what was collected so far
     */
    private synchronized void stopReporting() {
        // Tasks and session are wound down only if a run was started. Otherwise only the fields
        // below are cleared.
        if (isReporting) {
            // The action reads everything from the snapshot because the fields are nulled right
            // after posting, before the main thread runs it.
            withCurrentState(new CurrentStateRunnable() {
                @Override
                public void run() {
                    ScheduledFuture samplerTask = currentState.getSamplerTask();
                    if (samplerTask != null) {
                        // cancel(false) stops future ticks but lets a running one finish;
                        // shutdownNow then ends the executor thread itself.
                        samplerTask.cancel(false);
                    }
                    ScheduledFuture reportTask = currentState.getReportTask();
                    if (reportTask != null) {
                        reportTask.cancel(false);
                    }
                    ScheduledExecutorService scheduler = currentState.getScheduler();
                    if (scheduler != null) {
                        scheduler.shutdownNow();
                    }
                    Session session = currentState.getSession();
                    if (session != null) {
                        // The session is stopped and its current sampler committed so that the
                        // last partial interval is among the samples flushed next.
                        session.stop();
                        session.commitSampler();
                    }

                    Reporter reporter = currentState.getReporter();
                    if (reporter != null) {
                        // With no session, flushSession only logs, and submitReport still sends
                        // whatever metrics and events the reporter had buffered.
                        reporter.flushSession(session);
                        reporter.submitReport();
                    }
                }
            });
        }

        // Cleared in every case, so the next event through withSession builds a fresh Session and
        // Reporter.
        session = null;
        samplerTask = null;
        reportTask = null;
        scheduler = null;
        reporter = null;
        isReporting = false;
    }

    /**
     * Signal play event from the player
     */
    public void play() {
        Log.d("InsightAgent","Play");
        withSession(new CurrentStateRunnable() {
            @Override
            public void run() {
                // Runs on the main thread, so isReporting is read when the action runs. The first
                // play after initialise or stop starts the timers.
                if (!isReporting) {
                    startReporting();
                }
                // The snapshot session cannot be null here, because withSession creates one before
                // taking the snapshot.
                currentState.getSession().play();
            }
        });

    }

    /**
     * Signal playing event from the player
     */
    public void playing() {
        Log.d("InsightAgent","Playing");
        withSession(new CurrentStateRunnable() {
            @Override
            public void run() {
                currentState.getSession().playing();
            }
        });
    }

    /**
     * Signal buffering event from the player
     */
    public void buffering() {
        Log.d("InsightAgent","Buffering");
        withSession(new CurrentStateRunnable() {
            @Override
            public void run() {
                currentState.getSession().buffering();
            }
        });
    }

    /**
     * Signal seeking event from the player
     */
    public void seeking() {
        Log.d("InsightAgent","Seeking");
        withSession(new CurrentStateRunnable() {
            @Override
            public void run() {
                currentState.getSession().seeking();
            }
        });
    }

    /**
     * Signal seeked to pos event from the player
     *
     * @param pos pos to seek to
     */
    public void seekTo(final Long pos) {
        Log.d("InsightAgent","SeekTo");
        withSession(new CurrentStateRunnable() {
            @Override
            public void run() {
                currentState.getSession().seekedTo(pos);
            }
        });
    }

    /**
     * Signal pause event from the player
     */
    public void pause() {
        Log.d("InsightAgent","Pause");
        withSession(new CurrentStateRunnable() {
            @Override
            public void run() {
                currentState.getSession().pause();
            }
        });
    }

    /**
     * Signal stop event from the player
     */
    public void stop() {
        Log.d("InsightAgent","Stop");
        // Ends the session as a whole: the next player event starts a new Session and Reporter.
        stopReporting();
    }

    private void handleContentUpdateError(String message) {
        // A null integration mode counts as off, so mismatches are only logged.
        Boolean integrationMode = config.getIntegrationMode();
        if (integrationMode != null && integrationMode) {
            // Thrown on the main thread inside the posted action, not in the caller of
            // setContentInformation. It also skips the setContent that follows.
            throw new RuntimeException(message);
        } else {
            Log.e("InsightAgent",  message);
        }
    }

    /**
     * Set information about the content which is being played
     *
     * @param content information about the content
     */
    public void setContentInformation(final ContentInformation content) {
        Log.d("InsightAgent","SetContentInformation");
        withSession(new CurrentStateRunnable() {
            @Override
            public void run() {
                // Checks apply only when the session already holds content; the first call just
                // stores it.
                ContentInformation contentInformation = currentState.getSession().getContent();
                if (contentInformation != null) {
                    ContentType currentType = contentInformation.getContentType();
                    ContentType updatedType = content.getContentType();
                    if (currentType.equals(updatedType)) {
                        if (updatedType.equals(ContentType.LIVE)) {

                            // A null new channelId counts as unchanged. Example: with stored "a",
                            // a new null passes and a new "b" reports an error.
                            String newChannelId = ((LiveContent)content).getChannelId();
                            if ((newChannelId != null) && !newChannelId.equals(((LiveContent) contentInformation).getChannelId())) {
                                handleContentUpdateError("The channelId changed while updating the content");
                            }

                        } else if (updatedType.equals(ContentType.VOD)) {

                            String newContentId = ((VodContent)content).getContentId();
                            if ((newContentId != null) && !newContentId.equals(((VodContent) contentInformation).getContentId())) {
                                handleContentUpdateError("The contentId changed while updating the content");
                            }

                        } else {

                            // Any type other than LIVE and VOD is read as LiveContent, and both
                            // channelId and eventId are compared. When both differ, one combined
                            // message is given.
                            String newChannelId = ((LiveContent)content).getChannelId();
                            String newEventId = ((LiveContent)content).getEventId();
                            boolean channelHasChanged = (newChannelId != null) && !newChannelId.equals(((LiveContent) contentInformation).getChannelId());
                            boolean eventHasChanged = (newEventId != null) && !newEventId.equals(((LiveContent)contentInformation).getEventId());

                            if (channelHasChanged && eventHasChanged) {
                                handleContentUpdateError("The channelId and the eventId changed while updating the content");
                            } else if (channelHasChanged) {
                                handleContentUpdateError("The channelId changed while updating the content");
                            } else if (eventHasChanged) {
                                handleContentUpdateError("The eventId changed while updating the content");
                            }
                        }
                    } else {
                        // Raised when the stored and new content types differ.
                        handleContentUpdateError("Trying to update the content information with a different content type");
                    }
                }
                // Also reached after a logged error, so outside integration mode the new content
                // replaces the old one even when IDs or type differ.
                currentState.getSession().setContent(content);
            }
        });
    }

    /**
     * Set the current playback position from the player
     *
     * @param positionMs position in milliseconds
     */
    public void setPosition(final Long positionMs) {
        Log.d("InsightAgent","SetPosition");
        withSession(new CurrentStateRunnable() {
            @Override
            public void run() {
                currentState.getSession().setPosition(positionMs);
            }
        });
    }

    /**
     * Set time offset from live in milliseconds for live playlist
     *
     * @param offset offset in milliseconds
     */
    public void setOffsetFromLive(final Long offset) {
        Log.d("InsightAgent","SetOffsetFromLive");
        withSession(new CurrentStateRunnable() {
            @Override
            public void run() {
                currentState.getSession().setOffsetFromLive(offset);
            }
        });
    }

    /**
     * Set available bit rates list from player
     *
     * @param bitrates player available bit rates list
     */
    public void setAvailableBitrates(final List<Integer> bitrates) {
        Log.d("InsightAgent","SetAvailableBitrates");
        withSession(new CurrentStateRunnable() {
            @Override
            public void run() {
                currentState.getSession().setAvailableBitrates(bitrates);
            }
        });
    }

    /**
     * Add playback frame-drops from the last add
     *
     * @param count frames dropped count since the last time this function was called
     * @see #setBitrate
     */
    public void addFramedrops(final Integer count) {
        Log.d("InsightAgent","AddFramedrops");
        withSession(new CurrentStateRunnable() {
            @Override
            public void run() {
                // The count is the number of drops since the previous call, not a running total.
                currentState.getSession().addFramedrops(count);
            }
        });
    }

    /**
     * Set player bit rate
     *
     * @param bitrate current player bit rate
     * @see #addFramedrops
     */
    public void setBitrate(final Integer bitrate) {
        Log.d("InsightAgent","SetBitrate");
        withSession(new CurrentStateRunnable() {
            @Override
            public void run() {
                currentState.getSession().setBitrate(bitrate);
            }
        });
    }

    /**
     * Set content quality
     *
     * @param contentQuality current content quality
     */
    public void setContentQuality(final ContentQuality contentQuality) {
        Log.d("InsightAgent","SetContentQuality");
        withSession(new CurrentStateRunnable() {
            @Override
            public void run() {
                currentState.getSession().setContentQuality(contentQuality);
            }
        });
    }

    /**
     * Add error from the player with error type specified
     *
     * @param code    error code that occurred
     * @param message additional information about the playback error
     * @see ErrorType
     */
    public void addErrorEvent(final String code, final String message, final ErrorType type) {
        Log.d("InsightAgent","AddErrorEventWithType");
        withSession(new CurrentStateRunnable() {
            @Override
            public void run() {
                currentState.getSession().addErrorEvent(code, message, type);
            }
        });
    }

    /**
     * Gate for every player event; initialise must have supplied a config. It creates the session
     * and reporter before the snapshot, so the action's currentState holds both.
     */
    private synchronized void withSession(final CurrentStateRunnable action) {
        if (this.config == null) {
            Log.e("InsightAgent","Insight agent not initialised. Call Initialise first!");
            return;
        }
        if (this.session == null) {
            this.session = new Session(this.config);
        }
        if (this.reporter == null) {
            this.reporter = new Reporter(this.context, this.config, this.userInfo);
        }

        withCurrentState(action);
    }

    private synchronized void withCurrentState(CurrentStateRunnable action)
    {
        // The snapshot is taken on the calling thread at post time. The action sees values as of
        // this call even if the fields change before it runs.
        action.setCurrentState(new CurrentState(context, session, config, userInfo, reporter, scheduler, samplerTask, reportTask, isReporting));
        updateHandler.post(action);
    }

    /**
     * Carries the CurrentState snapshot, set just before the action is posted.
     */
    private static abstract class CurrentStateRunnable implements Runnable
    {
        protected CurrentState currentState;

        public void setCurrentState(CurrentState currentState) {
            this.currentState = currentState;
        }

    }
}
