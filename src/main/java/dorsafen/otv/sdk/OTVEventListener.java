/*
 * Translates ExoPlayer Player.Listener callbacks into MediaPlayer-style and OTVVideoView listener
 * calls, passing the OTVMediaPlayer as the source of each event. Listeners are supplied through
 * package-private setters and null-checked before use, so events for an unset listener are
 * dropped. Track changes, errors and manifest updates are routed into the media player before any
 * app listener hears of them. Flags shape the milestone events. Prepared and first-frame fire once
 * per listener instance, and completion fires once until the player is ready again. Seek-complete
 * fires only when a seek discontinuity is followed by READY.
 */
package dorsafen.otv.sdk;

import android.media.MediaPlayer;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.List;

import dorsafen.otv.sdk.statistics.OTVEventTimeline;
import dorsafen.otv.sdk.utility.Utils;

final class OTVEventListener implements Player.Listener {
    private static final String TAG = "OTVEventListener";
    /**
     * Player handed to every MediaPlayer-style listener as its first argument and queried for
     * manifest and tracks.
     */
    private OTVMediaPlayer mMediaPlayer;

    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private OTVVideoView.OnCuesListener mOnCuesListener;
    private OTVVideoView.OnMetadataOutput mOnMetadataOutput;
    private OTVVideoView.MetadataListener mMetadataListener;
    private OTVVideoView.OnPlaybackListener mPlaybackListener;
    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;

    // to ensure milestone event is sent only once
    private boolean mFirstFrameEventFired = false;
    /**
     * Never reset, so prepared is delivered at most once for the life of this listener, even
     * across later READY states.
     */
    private boolean mPreparedEventFired = false;
    /**
     * True from a seek discontinuity until the next READY delivers onSeekComplete.
     */
    private boolean mSeekProcessedFired = false;
    /**
     * Cleared on every READY, so playing again after the end can complete a second time.
     */
    private boolean mCompletionEventFired = false;

    OTVEventListener(OTVMediaPlayer otvmediaPlayer) {
        OTVLog.i(TAG, "Enter");
        mMediaPlayer = otvmediaPlayer;
        OTVLog.i(TAG, "Leave");
    }

    void setOnCuesListener(OTVVideoView.OnCuesListener listener){
        mOnCuesListener = listener;
    }

    void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    void setMetadataListener(OTVVideoView.MetadataListener listener) {
        mMetadataListener = listener;
    }

    void setPlaybackListener(OTVVideoView.OnPlaybackListener listener) {
        mPlaybackListener = listener;
    }

    void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, @Player.TimelineChangeReason int reason) {
        OTVLog.d(TAG, "Enter");
        // Only source updates, such as a manifest load or refresh, forward the manifest; other
        // timeline change reasons are ignored.
        if (reason == Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE) {
            // Either an initial manifest load, or after a manifest loaded during playback.
            Object manifest = mMediaPlayer.getManifest();
            if (mMetadataListener != null) {
                mMetadataListener.onMetadataChanged(manifest);
            }
        }
        OTVLog.d(TAG, "Leave");
    }

    @Override
    public void onTracksChanged(Tracks tracksInfo) {
        OTVLog.i(TAG, "Enter");
        // Tracks are stored in the player before the app is told, so an app querying tracks inside
        // onInfo sees the new set.
        mMediaPlayer.updateTracks(tracksInfo);

        // fire event to app that the tracks are ready to be selected
        if (mOnInfoListener != null) {
            mOnInfoListener.onInfo(mMediaPlayer, MediaPlayer.MEDIA_INFO_METADATA_UPDATE, 1);
        }
        OTVLog.i(TAG, "Leave");
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        OTVLog.d(TAG, "Enter & Leave");
    }

    @Override
    public void onPlaybackStateChanged(@Player.State int playbackState) {
        OTVLog.i(TAG, "Enter with playbackState = " + Utils.playbackStateString(playbackState));
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                if (mOnInfoListener != null){
                    OTVLog.i(TAG, "fire event MEDIA_INFO_BUFFERING_START.");
                    // Sent each time the player enters buffering, including the initial load and
                    // buffering after a seek.
                    mOnInfoListener.onInfo(mMediaPlayer, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
                }
                break;
            case Player.STATE_READY:
                // If no prepared listener is set at the first READY, the flag stays false and the
                // event fires at a later READY once a listener exists.
                if (mOnPreparedListener != null && !mPreparedEventFired) {
                    OTVLog.i(TAG, "fire event onPrepared.");
                    mOnPreparedListener.onPrepared(mMediaPlayer);
                    mPreparedEventFired = true;
                    OTVEventTimeline.addToTimeline("PLAYBACK", "prepared", null);
                }
                mCompletionEventFired = false;
                // Seek-complete waits for READY rather than the discontinuity itself. For example,
                // a seek sets the flag, buffering follows, and READY then fires onSeekComplete and
                // clears the flag. If no listener is set, the flag stays true until one is.
                if (mOnSeekCompleteListener != null && mSeekProcessedFired){
                    OTVLog.i(TAG, "fire event onSeekComplete.");
                    mOnSeekCompleteListener.onSeekComplete(mMediaPlayer);
                    mSeekProcessedFired = false;
                }
                // Sent on every READY, whether or not a buffering-start event came before it.
                if (mOnInfoListener != null){
                    OTVLog.i(TAG, "fire event MEDIA_INFO_BUFFERING_END.");
                    mOnInfoListener.onInfo(mMediaPlayer, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
                }
                break;
            case Player.STATE_ENDED:
                // Fires once per end of playback; a repeated ENDED without an intervening READY is
                // suppressed.
                if (mOnCompletionListener != null && !mCompletionEventFired) {
                    OTVLog.i(TAG, "fire event onCompletion.");
                    mOnCompletionListener.onCompletion(mMediaPlayer);
                    mCompletionEventFired = true;
                }
                break;
            case Player.STATE_IDLE:
            default:
                // nothing to do here in these states
        }
        OTVLog.i(TAG, "Leave");
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        OTVLog.w(TAG, "Enter with error = " + error.getMessage()+",errorCode = " + error.getErrorCodeName());
        // error will be ExoPlaybackException
        if (error instanceof ExoPlaybackException) {
            mMediaPlayer.handlePlaybackError((ExoPlaybackException) error);
        } else {
            OTVLog.w(TAG, "error object is not an instance of ExoPlaybackException");
        }
        OTVLog.w(TAG, "Leave");
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, @Player.DiscontinuityReason int reason) {
        OTVLog.i(TAG, "Enter");
        // Only seek discontinuities mark a pending seek-complete; automatic transitions and other
        // reasons do not.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            mSeekProcessedFired = true;
        }
        OTVLog.i(TAG, "Leave");
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters){
        OTVLog.i(TAG, "Enter");
        if (mPlaybackListener != null) {
            mPlaybackListener.onPlaybackSpeedChanged(playbackParameters.speed);
        }
        OTVLog.i(TAG, "Leave");
    }


    @Override
    public void onCues(List<Cue> cues) {
        if (mOnCuesListener != null){
            mOnCuesListener.onCues(cues);
        }
    }

    @Override
    public void onMetadata(Metadata metadata) {
        if (mOnMetadataOutput != null){
            mOnMetadataOutput.onMetadata(metadata);
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying){
        OTVLog.i(TAG, "Enter with: " + isPlaying);
        // Playing and not-playing each send their own code with a second argument of 0. The latest
        // error is cleared only when a playback listener is set.
        if (mPlaybackListener != null) {
            if (isPlaying) {
                mPlaybackListener.onPlayback(100,0);
                mMediaPlayer.setLatestError(null);      // reset Latest Error to null when playback resumes
            }
            else {
                mPlaybackListener.onPlayback(101, 0);
            }
        }
        OTVLog.i(TAG, "Leave");
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize){
        OTVLog.i(TAG, "Enter with video width = " + videoSize.width + ", height = " + videoSize.height + ", pixelWidthHeightRatio: " + videoSize.pixelWidthHeightRatio);
        if (mOnVideoSizeChangedListener != null) {
            // Width is scaled by the pixel aspect ratio and truncated to an int, so 640 pixels at
            // a ratio of 1.5 is reported as 960 wide with the height unchanged.
            mOnVideoSizeChangedListener.onVideoSizeChanged(mMediaPlayer, (int) (videoSize.width * videoSize.pixelWidthHeightRatio), videoSize.height);
        }
        OTVLog.i(TAG, "Leave");
    }

    @Override
    public void onRenderedFirstFrame() {
        // The first video frame was rendered. report
        OTVLog.i(TAG, "Enter");
        // Delivered once per listener instance; if no info listener is set at the first frame, a
        // later frame triggers it once one is.
        if (mOnInfoListener != null && !mFirstFrameEventFired) {
            mOnInfoListener.onInfo(mMediaPlayer, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            mFirstFrameEventFired = true;
        }
        OTVLog.i(TAG, "Leave");
    }
}
