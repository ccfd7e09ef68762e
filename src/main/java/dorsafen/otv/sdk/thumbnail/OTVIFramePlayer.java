/*
 * Wraps an ExoPlayer that loads a video paused and muted and draws it into a SurfaceView.
 * createIFramePlayer must run before setSource, setSurfaceView and setListener, because each of
 * them dereferences the player it builds. Playback errors reach the thumbnail listener only as
 * numeric codes.
 */
package dorsafen.otv.sdk.thumbnail;

import android.content.Context;
import android.view.SurfaceView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import dorsafen.otv.sdk.OTVLog;

public class OTVIFramePlayer {
    Context mContext;
    private ExoPlayer mIFramePlayer;

    public OTVIFramePlayer(Context context) {
        OTVLog.d("OTVIFramePlayer", "Enter");
        mContext = context;
        OTVLog.d("OTVIFramePlayer", "Leave");
    }

    public void createIFramePlayer(){
        OTVLog.d("OTVIFramePlayer", "Enter");
        mIFramePlayer = new ExoPlayer.Builder(mContext).build();
        OTVLog.d("OTVIFramePlayer", "Leave");
    }

    public void setSource(String path) {
        MediaItem.Builder builder = new MediaItem.Builder();
        builder.setUri(path);
        MediaItem mediaItem = builder.build();
        mIFramePlayer.setMediaItem(mediaItem);
        mIFramePlayer.prepare();
        // prepare starts loading the media, while playWhenReady false keeps it from playing;
        // volume zero keeps it silent if playback is started.
        mIFramePlayer.setPlayWhenReady(false);
        mIFramePlayer.setVolume(0);
    }

    public void setSurfaceView(SurfaceView surfaceView){
        mIFramePlayer.setVideoSurfaceView(surfaceView);
    }

    public void setListener(IOTVThumbnailListener thumbnailListener){
        mIFramePlayer.addListener(new Player.Listener() {
            public void onPlayerError(PlaybackException error) {
                // The listener gets only the numeric code; the code name goes to the log.
                thumbnailListener.error(error.errorCode);
                OTVLog.e("OTVIFramePlayer","report internal error: what = " + error.errorCode + ",extra = " + error.getErrorCodeName());
            }
        });
    }

    public void dispose(){
        OTVLog.i("OTVIFramePlayer", "Enter");
        // The null check lets dispose run even when createIFramePlayer was never called.
        if (mIFramePlayer != null){
            mIFramePlayer.stop();
            mIFramePlayer.release();
        }
    }
}
