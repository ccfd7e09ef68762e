/*
 * Samples frame rendering once a second from a weakly held player, turning its cumulative render
 * and drop counters into per-second differences. setMediaPlayer stops any earlier timer, then for
 * a non-null player builds a Handler on the current or main looper and a Timer whose task posts
 * each sample onto that Handler. Counters are therefore read and fields written on that looper's
 * thread, while getFramesPerSecond returns the latest difference.
 */
package dorsafen.otv.sdk.statistics;

import android.os.Handler;

import com.google.android.exoplayer2.util.Util;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVMediaPlayer;

public class OTVRenderingStatistics {
	private final static String TAG = "OTVRenderingStatistics";
	private WeakReference<OTVMediaPlayer> mMediaPlayerWeakRef = new WeakReference<>(null);
	private Timer mTimer = null;
	private RenderingStatisticsTimerTask mRenderingStatisticsTimerTask = null;
	private Handler mHandler = null;
	private int mLastFrameDropCount = 0;
	private int mLastFrameRenderCount = 0;
	private int mFramesPerSecond = 0;
	private int mFrameDropsPerSecond;

	/**
	 * Passing null only stops sampling and empties the reference; no new timer or Handler is
	 * created.
	 */
	public void setMediaPlayer(OTVMediaPlayer player) {
		OTVLog.d(TAG, "Enter");

		reset();
		if (player != null) {
			mMediaPlayerWeakRef = new WeakReference<>(player);
		} else {
			mMediaPlayerWeakRef.clear();
		}
		if (player != null) {
			OTVLog.d(TAG, "Player is not null, scheduling new rendering stats task");
			mHandler = new Handler(Util.getCurrentOrMainLooper());
			mTimer = new Timer();
			mRenderingStatisticsTimerTask = new RenderingStatisticsTimerTask();
			// First sample after one second, then every second. The first difference is taken
			// against the zeroed last counts, so it equals the total so far: render count 24 gives
			// 24, then 49 gives 25.
			mTimer.schedule(mRenderingStatisticsTimerTask, 1000, 1000);
		}
		OTVLog.d(TAG, "Leave");
	}

	private void reset() {
		OTVLog.d(TAG, "Enter");

		if (mRenderingStatisticsTimerTask != null) {
			mRenderingStatisticsTimerTask.cancel();
		}
		if (mTimer != null) {
			mTimer.cancel();
			// purge drops the cancelled tasks from the old timer's queue; a new Timer is created
			// for each attached player.
			mTimer.purge();
		}
		mLastFrameDropCount = 0;
		mLastFrameRenderCount = 0;
		mFramesPerSecond = 0;
		OTVLog.d(TAG, "Leave");
	}

	/**
	 * Reports 0 once the player is gone and also zeroes the stored value, so later reads agree.
	 */
	public int getFramesPerSecond() {
		if(mMediaPlayerWeakRef.get() == null) {
			mFramesPerSecond = 0;
		}
		return mFramesPerSecond;
	}

	/**
	 * Returns the player's cumulative drop count, not a per-second value.
	 */
	public int getFrameDrops() {
		OTVMediaPlayer player = mMediaPlayerWeakRef.get();
		return (player != null ? player.getFrameDropCount() : 0);
	}

	private class RenderingStatisticsTimerTask extends TimerTask {

		@Override
		public void run() {
			// Once the player has been collected there is nothing to sample: the timer and its
			// thread end.
			if (mMediaPlayerWeakRef.get() == null) {
				mTimer.cancel();
				return;
			}
			// The player may only be read on the thread it was set up on, so each sample runs there.
			mHandler.post(() -> {
				OTVMediaPlayer player = mMediaPlayerWeakRef.get();
				if (player != null) {
					int frameDropCount = player.getFrameDropCount();
					// Difference since the previous tick: drop counts 3 then 7 give 4.
					mFrameDropsPerSecond = frameDropCount - mLastFrameDropCount;
					mLastFrameDropCount = frameDropCount;
					int curFrameRenderCount = player.getFrameRenderCount();
					mFramesPerSecond = curFrameRenderCount - mLastFrameRenderCount;
					mLastFrameRenderCount = curFrameRenderCount;
				}
			});
		}
	}
}
