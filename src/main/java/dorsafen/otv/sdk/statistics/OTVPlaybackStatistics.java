/*
 * Caches stream bitrate, resolution and playback speed reported by the player side, and tells an
 * optional listener only when a value really changes. Buffered duration is not cached but read
 * live from a weakly held player. setMediaPlayer puts the cached values back to their defaults (0
 * bitrate and size, speed 1) before attaching, so one player's values do not carry into the next.
 */
package dorsafen.otv.sdk.statistics;

import java.lang.ref.WeakReference;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVMediaPlayer;

public class OTVPlaybackStatistics {

	private final static String TAG = "OTVPlaybackStatistics";

	private int mStreamBitrate;
	private int mWidth;
	private int mHeight;
	private float mPlaybackSpeed;
	/**
	 * Starts empty, so getBufferedDuration answers 0 until a player is attached or after it is
	 * collected.
	 */
	private WeakReference<OTVMediaPlayer> mOtvMediaPlayerWeak;

	private OTVPlaybackStatisticsListener mPlaybackStatisticsListener;

	public OTVPlaybackStatistics() {
		OTVLog.i(TAG, "Enter");
		mOtvMediaPlayerWeak = new WeakReference<>(null);

		initPlaybackStatistics(null);
		OTVLog.i(TAG, "Leave");
	}

	/**
	 * Besides the defaults this also replaces the listener, here with null.
	 */
	private void initPlaybackStatistics(OTVPlaybackStatisticsListener listener) {
		OTVLog.d(TAG, "Enter");
		mStreamBitrate = 0;
		mWidth = 0;
		mHeight = 0;
		mPlaybackSpeed = 1;
		setPlaybackListener(listener);
		OTVLog.d(TAG, "Leave");
	}

	public long getBufferedDuration() {
		OTVMediaPlayer player = mOtvMediaPlayerWeak.get();
		if (player == null) {
			OTVLog.w(TAG, "Attempting to fetch playback statistics value "
					+ "with no player attached.");
			return 0;
		} else {
			return player.getBufferedDuration();
		}
	}

	public int getStreamBitrate() {
		return mStreamBitrate;
	}

	public void setPlaybackListener(OTVPlaybackStatisticsListener listener) {
		mPlaybackStatisticsListener = listener;
	}

	/**
	 * The listener survives this call; passing null just empties the current weak reference.
	 */
	public void setMediaPlayer(OTVMediaPlayer player) {
		reset();
		if (player != null) {
			mOtvMediaPlayerWeak = new WeakReference<>(player);
		} else {
			mOtvMediaPlayerWeak.clear();
		}
	}

	public void streamBitrateChanged(int newBitrate) {
		if (newBitrate != mStreamBitrate) {
			mStreamBitrate = newBitrate;
			if (mPlaybackStatisticsListener != null) {
				mPlaybackStatisticsListener.streamBitrateChanged(mStreamBitrate);
			}
		}
	}

	/**
	 * A change in either dimension alone fires the callback, which always receives both values.
	 */
	public void resolutionChanged(int newWidth, int newHeight) {
		if (mWidth != newWidth || mHeight != newHeight) {
			mWidth = newWidth;
			mHeight = newHeight;
			if (mPlaybackStatisticsListener != null) {
				mPlaybackStatisticsListener.resolutionChanged(mWidth, mHeight);
			}
		}
	}

	/**
	 * Exact float comparison: since the default is 1, reporting 1 after a reset sends nothing.
	 */
	public void playbackSpeedChanged(float newPlaybackSpeed) {
		if (mPlaybackSpeed != newPlaybackSpeed) {
			mPlaybackSpeed = newPlaybackSpeed;
			OTVLog.i(TAG, "new playback speed: " + newPlaybackSpeed);
			if (mPlaybackStatisticsListener != null) {
				mPlaybackStatisticsListener.playbackSpeedChanged(newPlaybackSpeed);
			}
		}
	}

	private void reset() {
		mStreamBitrate = 0;
		mWidth = 0;
		mHeight = 0;
		mPlaybackSpeed = 1;
	}

}
