/*
 * Receives ExoPlayer media-source load and format events for one OTVMediaPlayer and translates
 * them into app-level callbacks. Load starts and read timeouts become info events, completed loads
 * report requested and actual URLs, and HTTP errors and video bitrate changes go to the network
 * statistics listener. Two flags keep the info events from repeating: the load-start event fires
 * at most once, and the stalled event re-arms only after a successful load. Listeners are plain
 * fields set through setters and may be null at any time.
 */
package dorsafen.otv.sdk;

import android.media.MediaPlayer;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;

import dorsafen.otv.sdk.utility.ExceptionContent;
import dorsafen.otv.sdk.utility.Utils;

final class OTVMediaSourceEventListener implements MediaSourceEventListener {
    /**
     * Weak, so the listener does not keep the player alive. get() can return null, and that null
     * is passed as is to onInfo.
     */
    private WeakReference<OTVMediaPlayer> mMediaPlayer;
    private OTVVideoView.OnNetworkStatisticsListener mNetworkStatisticsListener;
    private OTVMediaPlayer.SourceBitrateChangedListener mSourceBitrateChangedListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    // Set once the stalled event has fired; cleared again when a load completes
    private boolean mStalledEventFired = false;
    /**
     * Set the first time the load-started info event is delivered. It is never reset in this
     * class.
     */
    private boolean mLoadStartFired = false;

    OTVMediaSourceEventListener(@NonNull OTVMediaPlayer media) {
        OTVLog.i("OTVSourceEventListener", "Enter");
        mMediaPlayer = new WeakReference<>(media);
        OTVLog.i("OTVSourceEventListener", "Leave");
    }

    void setNetworkStatisticsListener(@Nullable OTVVideoView.OnNetworkStatisticsListener networkStatisticsListener){
        mNetworkStatisticsListener = networkStatisticsListener;
    }

    void setSourceBitrateChangedListener(@Nullable OTVMediaPlayer.SourceBitrateChangedListener sourceBitrateChangedListener) {
        mSourceBitrateChangedListener = sourceBitrateChangedListener;
    }

    void setOnInfoListener(@Nullable MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        OTVLog.d("OTVSourceEventListener", "Load Started");
        // The flag is set only when a listener exists, so a load that starts before any listener
        // is set does not use up the single event.
        if (mOnInfoListener != null && !mLoadStartFired) {
            mLoadStartFired = true;
            mOnInfoListener.onInfo(mMediaPlayer.get(), 798, 0);
        }
    }

    @Override
    public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, @NonNull LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        // A completed load allows the stalled event to fire again on a later error.
        mStalledEventFired = false;
        if (mNetworkStatisticsListener != null) {
            // dataSpec.uri is the requested URI, while loadEventInfo.uri is where the data
            // actually came from, which can differ after an HTTP redirect.
            String originalUrl = loadEventInfo.dataSpec.uri.toString();
            String playUrl  = loadEventInfo.uri.toString();
            mNetworkStatisticsListener.onUrlChanged(originalUrl, playUrl);
            OTVLog.d("OTVSourceEventListener", "Load Completed :" + playUrl);
        }
    }

    @Override
    public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        OTVLog.d("OTVSourceEventListener", "Load Canceled");
    }

    @Override
    public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, @NonNull LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, @NonNull IOException error, boolean wasCanceled) {
        OTVLog.e("OTVSourceEventListener", "Enter with loadEventInfo.uri = "+ (loadEventInfo.uri != null ? loadEventInfo.uri.toString() : "null") + " IOException =  " + error.getMessage() + ", wasCanceled = " + wasCanceled);
        ExceptionContent exceptionContent = Utils.parseException(error);
        OTVLog.e("OTVSourceEventListener", "exception type = " + exceptionContent.getType() + ", code = " + exceptionContent.getCode() + ", message = " + exceptionContent.getMessage());
        // Only parsed errors of type 1 with a code of 400 or more are forwarded. For example code
        // 404 is reported and code 304 is not. Every error still goes through the stalled check.
        if (exceptionContent.getType() == 1 &&
                exceptionContent.getCode() >= 400 && mNetworkStatisticsListener != null) {
            mNetworkStatisticsListener.onHttpError(exceptionContent.getCode(), exceptionContent.getMessage());
        }
        checkStalledEvent(error, wasCanceled);
        OTVLog.e("OTVSourceEventListener", "Leave");
    }

    // Fires the stalled info event once when a read times out and the load was not canceled.
    private void checkStalledEvent(@NonNull IOException error, boolean wasCanceled) {
        // The stalled event requires an HttpDataSourceException of read type caused by a
        // SocketTimeoutException, on a load that was not canceled. Connection failures or other
        // causes never fire it.
        if (error instanceof HttpDataSource.HttpDataSourceException
                && ((HttpDataSource.HttpDataSourceException) error).type == HttpDataSource.HttpDataSourceException.TYPE_READ) {
            OTVLog.d("OTVSourceEventListener", "Got HttpDataSourceException when reading.");
            Throwable cause = error.getCause();
            if (cause instanceof SocketTimeoutException && !wasCanceled && !mStalledEventFired) {
                OTVLog.w("OTVSourceEventListener", "fire stalled event.");
                // With no listener the flag stays unset, so a listener added later can still
                // receive the event.
                if (mOnInfoListener != null) {
                    mStalledEventFired = true;
                    mOnInfoListener.onInfo(mMediaPlayer.get(), 799, 0);
                }
            }
        }
    }

    @Override
    public void onUpstreamDiscarded(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, @NonNull MediaLoadData mediaLoadData) {
        OTVLog.v("OTVSourceEventListener", "Upstream Discarded");
    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        OTVLog.v("OTVSourceEventListener", "Downstream Format Changed");
        if (mediaLoadData != null) {
            // Only video or default-type tracks report bitrate. Audio and text format changes are
            // ignored. The same bitrate goes to both listeners.
            if ((mediaLoadData.trackType == C.TRACK_TYPE_VIDEO || mediaLoadData.trackType == C.TRACK_TYPE_DEFAULT)) {
                if (mSourceBitrateChangedListener != null) {
                    mSourceBitrateChangedListener.onBitrateChanged(mediaLoadData.trackFormat.bitrate);
                }

                if (mNetworkStatisticsListener != null) {
                    mNetworkStatisticsListener.onSelectedBitrateChange(mediaLoadData.trackFormat.bitrate);
                }
                OTVLog.d("OTVSourceEventListener", "Bitrate: " + mediaLoadData.trackFormat.bitrate);
            }
        }
    }

    /**
     * The track info is dropped when the player has already been garbage-collected.
     */
    public void onCCTracksChanged(int ccTracks) {
        OTVLog.i("OTVSourceEventListener", "Got CC tracks available information: " + ccTracks);
        OTVMediaPlayer player = mMediaPlayer.get();
        if (player != null) {
            player.setCCTrackInfo(ccTracks);
        }
    }
}
