package dorsafen.otv.sdk.drm;

import android.media.MediaPlayer;

import dorsafen.otv.sdk.OTVMediaPlayer;

/**
 * Hands SSM errors reported outside a key request (teardown) to the player's error listener.
 */
public class SSMErrorListener {
    private final OTVMediaPlayer mPlayer;
    private MediaPlayer.OnErrorListener mErrorListener;

    public SSMErrorListener(OTVMediaPlayer player) {
        mPlayer = player;
    }

    public void setErrorListener(MediaPlayer.OnErrorListener listener) {
        mErrorListener = listener;
    }

    public void onError(int type, int code) {
        if (mErrorListener != null) {
            mErrorListener.onError(mPlayer, type, code);
        }
    }
}
