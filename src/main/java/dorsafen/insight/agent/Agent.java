package dorsafen.insight.agent;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import com.dorsafen.insight.agent.InsightAgent;
import com.dorsafen.insight.agent.InsightConfig;
import com.dorsafen.insight.agent.api.AbstractContent;
import com.dorsafen.insight.agent.api.ContentInformation;
import com.dorsafen.insight.agent.api.UserInfo;

import java.util.Timer;
import java.util.TimerTask;

import dorsafen.insight.agent.utils.AgentUtil;
import dorsafen.insight.agent.utils.ContentInfoHolder;
import dorsafen.insight.agent.utils.UserInfoHolder;
import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVVideoView;

/**
 * High level wrapper around the Insight Agent to estimate end user QoE
 * Will monitor, aggregate and forward {@link MediaPlayer} events to the Insight Data Collector.
 */
public class Agent {
	/**
	 * Obtained from InsightAgent in startSession; stays null until the first session, so
	 * stopSession before any start only cancels the timer.
	 */
	private com.dorsafen.insight.agent.Agent insightAgent;
	private Context mContext;
	private InsightConfig config;
	private AgentConfig wrapperConfig;
	private Handler updateHandler;
	private OTVVideoView mVideoView;
	private ContentInformation mContentInfo;
	/**
	 * A view started before it has loaded its content knows the duration only once prepared; the
	 * session's content takes it then.
	 */
	private final MediaPlayer.OnPreparedListener durationListener = mp -> {
		if (mContentInfo instanceof AbstractContent) {
			((AbstractContent) mContentInfo).setDuration((long) mVideoView.getDuration());
		}
	};
	private Timer progressTimer;
	/**
	 * Always 0 here; startSession passes it to the agent on every session.
	 */
	private Long mOffsetFromLive = 0L;
	private int lastFramedrops = 0;
	private PlayerEventsListeners eventsListeners;

	/**
	 * Constructs an Agent instance with default configuration parsed from the environment.
	 *
	 * @param context Application Context.
	 * @param deviceId SDK Customer User Id.
	 * @param integrationMode Integration Mode.
	 */
	public Agent(Context context, String deviceId, boolean integrationMode) {
		mContext = context;
		config = AgentUtil.getAgentConfig(mContext, deviceId, integrationMode);
		wrapperConfig = AgentUtil.getWrapperConfig(mContext);
		// Runs after config is built, so integration mode stays on only when AgentUtil reports an
		// integration version.
		checkIntegrationMode();
	}

	/**
	 * Constructs an Agent instance with default configuration parsed from the environment.
	 * @param context Application Context.
	 */
	@Deprecated
	public Agent(Context context) {
		this(context, null);
	}

	/**
	 * Constructs an Agent instance with default configuration parsed from the environment.
	 * @param context Application Context.
	 * @param deviceId SDK Customer User Id.
	 */
	public Agent(Context context, String deviceId) {
		this(context, deviceId, false);
	}

	/**
	 * Starts a player session and prepare monitoring of the {@link MediaPlayer} events.
	 * @param videoView OTVVideoView to be monitored.
	 * @param contentInfoHolder Media Informations with semantic defined by the Content Provider/Partner.
	 */
	public void startSession(OTVVideoView videoView, ContentInfoHolder contentInfoHolder) {
		startSession(videoView, contentInfoHolder, null);
	}

	/**
	 * Starts a player session and prepare monitoring of the {@link MediaPlayer} events.
	 * @param videoView OTVVideoView to be monitored.
	 * @param contentInfoHolder Media Informations with semantic defined by the Content Provider/Partner.
	 * @param userInfoHolder User Informations with semantic defined by the Content Provider/Partner.
	 */
	public void startSession(OTVVideoView videoView, ContentInfoHolder contentInfoHolder, UserInfoHolder userInfoHolder) {
		insightAgent = InsightAgent.getInstance();
		mVideoView = videoView;
		// Called before initialise, so the first tick one second later may find the agent not yet
		// ready; a running timer is reused, not restarted.
		initProgressReporting();
		UserInfo userInfo = AgentUtil.getUserInfo(userInfoHolder);
		insightAgent.initialise(mContext, config, userInfo);

		// A second startSession without stopSession would leave the old listeners on the previous
		// view and report every event twice; this detaches them first.
		if(eventsListeners != null) {
			eventsListeners.stop();
		}

		// wrapperConfig comes from the same settings file; without autoSetContentQuality there,
		// PlayerEventsListeners leaves auto content quality off.
		eventsListeners = new PlayerEventsListeners(insightAgent, videoView, wrapperConfig);

		mContentInfo = AgentUtil.getContent(contentInfoHolder, wrapperConfig, config.getIntegrationMode());
		insightAgent.setContentInformation(mContentInfo);
		videoView.setOnPreparedListener(durationListener);
		insightAgent.setOffsetFromLive(mOffsetFromLive);

		// getIntegrationMode may be null; Boolean.TRUE.equals treats null as false.
		boolean integrationMode = Boolean.TRUE.equals(config.getIntegrationMode());
		OTVLog.i("Agent", "Insight Agent Started with deviceId: " + config.getDeviceId() + " integration mode: " + integrationMode);
	}

	/**
	 * Stops playback session and monitoring of the associated {@link MediaPlayer} events.
	 */
	public void stopSession() {
		// The timer is cancelled before the listeners go, so no more position or frame drop
		// updates arrive after the session ends.
		releaseProgressReporting();
		if(eventsListeners != null) {
			eventsListeners.stop();
			eventsListeners = null;
		}
		if (mVideoView != null) {
			mVideoView.removeEventListener(6, durationListener);
		}

		if (insightAgent != null) {
			insightAgent.stop();
		}
	}

	private void initProgressReporting() {

		// Guard keeps one timer per session; lastFramedrops resets only when a new timer is
		// created.
		if (progressTimer == null) {
			lastFramedrops = 0;
			updateHandler = new Handler(mContext.getMainLooper());
			progressTimer = new Timer();

			final Runnable command = () -> {
				// The video view calls run on the main looper, which is the thread the Handler
				// posts to.
				if (insightAgent != null && mVideoView != null) {
					insightAgent.setPosition((long) mVideoView.getCurrentPosition());
					// Report new frame drops
					int newFrameDrops = mVideoView.getRenderingStatistics().getFrameDrops();
					int previousFramedrops = lastFramedrops;
					// The player gives a running total, so only the increase is sent. Example:
					// totals 3 then 7 send 4. A lower total, such as after a new stream, sends
					// nothing and keeps the old high mark.
					if(newFrameDrops > previousFramedrops){
						lastFramedrops = newFrameDrops;
						insightAgent.addFramedrops(newFrameDrops - previousFramedrops);
					}
				}
			};

			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					// Checked because cancel does not stop a run already in progress; if release
					// has cleared the handler, that run posts nothing.
					if (updateHandler != null) {
						updateHandler.post(command);
					}
				}
			};
			// First tick after 1 s, then every 1 s, on the Timer's own thread.
			progressTimer.schedule(timerTask, 1000, 1000);
		}
	}

	private void releaseProgressReporting() {

		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
			updateHandler = null;
		}
	}

	private void checkIntegrationMode() {
		// Forces integration mode off in a build that is not an integration version, even if the
		// config asked for it.
		if (!AgentUtil.isIntegrationVersion()) {
			if (config != null && Boolean.TRUE.equals(config.getIntegrationMode())) {
				config = AgentUtil.setIntegrationMode(config, false);
			}
		}
	}


}
