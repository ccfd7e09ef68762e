/*
 * Keeps three groups of streaming statistics (adaptive bitrate choice, content server URL, and
 * download usage) as inner objects that share the enclosing object's optional listener. The player
 * side pushes changes in through the setters, urlChanged and httpErrorChanged. Selected and
 * available bitrates reach the listener only when the value actually differs, while URL and error
 * calls are forwarded every time. reset clears all three groups in place but keeps the listener,
 * so getters handed out earlier stay valid.
 */
package dorsafen.otv.sdk.statistics;

import java.util.ArrayDeque;
import java.util.Arrays;

import dorsafen.otv.sdk.OTVLog;

public class OTVNetworkStatistics {

	/**
	 * Created once in the constructor and never replaced, so references returned by the getters
	 * remain live across reset.
	 */
	private AdaptiveStreaming mAdaptiveStreaming;
	private ContentServer mContentServer;
	private NetworkUsage mNetworkUsage;

	/**
	 * May be null at any time; every notification checks it first, and the non-static inner
	 * classes read it through their enclosing instance.
	 */
	private OTVNetworkStatisticsListener mNetworkListener;

	public OTVNetworkStatistics() {
		mAdaptiveStreaming = new AdaptiveStreaming();
		mContentServer = new ContentServer();
		mNetworkUsage = new NetworkUsage();
	}

	public AdaptiveStreaming getAdaptiveStreaming() {
		return mAdaptiveStreaming;
	}

	public ContentServer getContentServer() {
		return mContentServer;
	}

	public NetworkUsage getUsage() {
		return mNetworkUsage;
	}

	public void setNetworkStatisticsListener(
			OTVNetworkStatisticsListener listener) {
		mNetworkListener = listener;
	}

	/**
	 * Forwards to the listener even when the url is the same as before; the stored url is whatever
	 * was passed, including null.
	 */
	public void urlChanged(String url, String finalUrl) {
		// Clear any previous http error when a new url is opened.
		resetHttpError();
		mContentServer.setUrl(url);
		mContentServer.setFinalUrl(finalUrl);
		if (mNetworkListener != null) {
			mNetworkListener.urlChanged(url, finalUrl);
		}
	}

	/**
	 * Only logs and forwards; no error state is kept here.
	 */
	public void httpErrorChanged(int errorCode, String errorMessage) {
		OTVLog.i("NetworkStatistics", "errorCode = " + errorCode
				+ " errorMessage = " + errorMessage);
		if (mNetworkListener != null) {
			mNetworkListener.errorChanged(errorCode, errorMessage);
		}
	}

	public void reset() {
		mAdaptiveStreaming.reset();
		mContentServer.reset();
		mNetworkUsage.reset();
	}

	private void resetHttpError() {
	}

	/** Adaptive streaming statistics data. */
	public class AdaptiveStreaming {
		/**
		 * Starts at 0, so the first non-zero bitrate counts as a switch but not as a downgrade.
		 */
		int mSelectedBitrate;
		int[] mAvailableBitrates;
		int mBitrateSwitches = 0;
		int mBitrateDowngrades = 0;
		long mTotalBitrates = 0;

		public int getSelectedBitrate() {
			return mSelectedBitrate;
		}

		public int[] getAvailableBitrates() {
			return mAvailableBitrates;
		}

		/**
		 * Same-value calls are ignored entirely. Example: 0 to 3000 adds one switch; then 3000 to
		 * 1500 adds a switch and a downgrade; a second 1500 changes nothing and fires no callback.
		 */
		public void setSelectedBitrate(int newBitrate) {
			int lastSelectedBitrate = mSelectedBitrate;

			if (newBitrate != lastSelectedBitrate) {
				mBitrateSwitches++;
				mTotalBitrates += newBitrate;
				if (newBitrate < lastSelectedBitrate) {
					mBitrateDowngrades++;
				}

				mSelectedBitrate = newBitrate;
				if (mNetworkListener != null) {
					mNetworkListener
							.selectedBitrateChanged(mSelectedBitrate);
				}
			}
		}

		/**
		 * Arrays.equals compares contents and treats two nulls as equal, so an identical array or
		 * a repeated null fires nothing. The array is kept as passed, so later edits by the caller
		 * show through getAvailableBitrates.
		 */
		public void setAvailableBitrates(int[] newAvailableBitrates) {
			if (!Arrays.equals(newAvailableBitrates, mAvailableBitrates)) {
				mAvailableBitrates = newAvailableBitrates;
				if (mNetworkListener != null) {
					mNetworkListener
							.availableBitratesChanged(mAvailableBitrates);
				}
			}
		}

		/**
		 * Clearing the array to null means the next non-null list is reported to the listener
		 * again.
		 */
		void reset() {
			mSelectedBitrate = 0;
			mAvailableBitrates = null;
			mBitrateSwitches = 0;
			mBitrateDowngrades = 0;
			mTotalBitrates = 0;
		}
	}

	/** Content server statistics data. */
	public class ContentServer {
		/**
		 * Initialised and reset to an empty string rather than null.
		 */
		private String mUrl;

		public ContentServer() {
			mUrl = "";
		}

		public String getUrl() {
			return mUrl;
		}

		void setUrl(String newUrl) {
			mUrl = newUrl;
		}

		void setFinalUrl(String newFinalUrl) {
		}

		void reset() {
			mUrl = "";
		}
	}

	/** Network usage statistics data. */
	public class NetworkUsage {
		private int mBytesDownloaded;
		private int mDownloadBitrate;
		private int mBitrateAverage;
		private ArrayDeque<Integer> mDownloadBitrateHistory;
		
		public NetworkUsage() {
			mBytesDownloaded = 0;
			mDownloadBitrate = 0;
			mBitrateAverage = 0;
			mDownloadBitrateHistory = new ArrayDeque<Integer>();
		}

		public int getBytesDownloaded() {
			return mBytesDownloaded;
		}

		public int getDownloadBitrate() {
			return mDownloadBitrate;
		}

		public int getDownloadBitrateAverage() {
			return mBitrateAverage;
		}

		public void setBytesDownloaded(int byteCount) {
			// Adds to a running total rather than replacing it; only reset brings it back to zero.
			mBytesDownloaded += byteCount;
		}

		/**
		 * Averages a sliding window of the last five samples with integer division. Example: after
		 * 1000, 2000, 3000, 4000, 5000, 6000 the oldest is dropped, leaving a sum of 20000 and an
		 * average of 4000. The window is never empty at the division because a sample was just
		 * added.
		 */
		public void setDownloadBitrate(int newDownloadBitrate) {
        	mDownloadBitrate = newDownloadBitrate;
        	mDownloadBitrateHistory.add(newDownloadBitrate);
        	if (mDownloadBitrateHistory.size() > 5) {
				mDownloadBitrateHistory.remove();
			}
        	long averageSum = 0;
        	Integer[] historyElements =
        			mDownloadBitrateHistory.toArray(new Integer[0]);
        	for (Integer historyElement : historyElements) {
        		averageSum += historyElement;
        	}
        	mBitrateAverage = (int)(averageSum / mDownloadBitrateHistory.size());
        	OTVLog.i("NetworkStatistics",
        			"Average bitrate: " + mBitrateAverage);
        }


		void reset() {
			mBytesDownloaded = 0;
			mDownloadBitrate = 0;
			mBitrateAverage = 0;
			// A fresh deque discards the window, so the next average uses only new samples.
			mDownloadBitrateHistory = new ArrayDeque<Integer>();
		}
	}
}
