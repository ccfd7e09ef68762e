/*
 * Interprets ExoPlayer playback exceptions for an OTVMediaPlayer: it decides whether an error is
 * recoverable and turns it into a MediaPlayer-style onError(what, extra) call. getExceptionCause
 * unwraps the cause, and both isRecoverableException and fireErrorEvents build on it.
 * fireErrorEvents first uses an error already stored on the player, then PRM and crypto causes,
 * and otherwise maps the ExoPlayer error code. No state is kept between calls.
 */
package dorsafen.otv.sdk.utility;

import android.media.MediaCodec;
import android.media.MediaPlayer;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVMediaPlayer;
import dorsafen.otv.sdk.hls.PRMDecryptor;

public class PlaybackExceptionHelper {

    private static final String TAG = "PBExceptionHelper";

    /**
     * If the exception is recoverable.
     */
    public static boolean isRecoverableException(ExoPlaybackException exception) {
        // Behind-live-window is caught by error code whatever the cause chain holds. The second
        // test succeeds only when the unwrapped cause is an HLS playlist stuck or reset exception,
        // so a source error whose walk stops at a PRM exception is not recoverable.
        return exception.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                || isHLSLivePlaylistException(getExceptionCause(exception));
    }

    /**
     * This method fires internal error and delegates it to the onError callback.
     */
    public static void fireErrorEvents(OTVMediaPlayer mediaPlayer,
                                       MediaPlayer.OnErrorListener delegateListener,
                                       ExoPlaybackException exception) {
        int what;
        int extra;
        // A latest error stored on the player takes precedence, and its first and second values
        // pass through unchanged as what and extra.
        if (mediaPlayer.getLatestError() != null) {
            what = mediaPlayer.getLatestError().first;
            extra = mediaPlayer.getLatestError().second;
            OTVLog.w(TAG, "report internal error: what = " + what + ",extra = " + extra);
        } else {
            Throwable cause = getExceptionCause(exception);
            if (cause instanceof PRMDecryptor.PRMRuntimeException) {
                OTVLog.w(TAG, "report PRM exception : " + cause.getMessage());
                // PRM error type 2 is reported as -3000, any other as -2000
                what = ((PRMDecryptor.PRMRuntimeException) cause).getType() == 2 ?
                        -3000 : -2000;
                // For PRM causes, extra carries the exception's own error code, so a type 2 error
                // with code 5 reports what -3000 and extra 5.
                extra = ((PRMDecryptor.PRMRuntimeException) cause).getErrorCode();
            } else if (cause instanceof MediaCodec.CryptoException) {
                OTVLog.w(TAG, "report DRM_DECRYPTION_FAILURE");
                // Codec crypto failures report the fixed what -1355, with the codec's crypto error
                // code as extra.
                what = -1355;
                extra = ((MediaCodec.CryptoException) cause).getErrorCode();
            } else {
                OTVLog.w(TAG, "fire error event with error code: " + exception.getErrorCodeName());
                // The return is needed because fireErrorEventsWithErrorCode notifies the listener
                // itself; falling through would notify it a second time.
                fireErrorEventsWithErrorCode(mediaPlayer, delegateListener, exception.errorCode);
                return;
            }
        }
        // With a null listener the error is dropped and nothing is reported.
        if (delegateListener != null) {
            delegateListener.onError(mediaPlayer, what, extra);
        }
    }

    private static void fireErrorEventsWithErrorCode(OTVMediaPlayer mediaPlayer,
                                                     MediaPlayer.OnErrorListener delegateListener,
                                                     int errorCode) {
        // what starts as MEDIA_ERROR_UNKNOWN and extra as 0. Most groups below set only extra, so
        // a bad HTTP status reports (MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO), while decoder failures
        // set only what, giving (-1357, 0).
        int what = MediaPlayer.MEDIA_ERROR_UNKNOWN;
        int extra = 0;
        switch (errorCode) {
            // I/O errors
            case PlaybackException.ERROR_CODE_IO_UNSPECIFIED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
            case PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE:
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
            case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
            case PlaybackException.ERROR_CODE_IO_NO_PERMISSION:
            case PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED:
            case PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE:
                OTVLog.w(TAG, "report MEDIA_ERROR_IO error");
                extra = MediaPlayer.MEDIA_ERROR_IO;
                break;
            // decoding errors
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
            case PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED:
            case PlaybackException.ERROR_CODE_DECODING_FAILED:
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES:
                OTVLog.w(TAG, "report MEDIA_ERROR_DECODER_ERROR");
                what = -1357;
                break;
            // malformed container or manifest
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED:
                OTVLog.w(TAG, "report MEDIA_ERROR_MALFORMED");
                extra = MediaPlayer.MEDIA_ERROR_MALFORMED;
                break;
            // unsupported container, manifest or format
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED:
                OTVLog.w(TAG, "report MEDIA_ERROR_UNSUPPORTED");
                extra = MediaPlayer.MEDIA_ERROR_UNSUPPORTED;
                break;
            // timeout
            case PlaybackException.ERROR_CODE_TIMEOUT:
                OTVLog.w(TAG, "report MEDIA_ERROR_TIMED_OUT");
                extra = MediaPlayer.MEDIA_ERROR_TIMED_OUT;
                break;
            // Codes not listed, including behind-live-window, report (MEDIA_ERROR_UNKNOWN, 0).
            default:
                OTVLog.w(TAG, "report MEDIA_ERROR_UNKNOWN error ");
                break;
        }
        if (delegateListener != null) {
            delegateListener.onError(mediaPlayer, what, extra);
        }
    }

    /**
     * For source errors, the getCause chain is walked until it reaches a
     * BehindLiveWindowException, a PRM exception, an HLS playlist stuck or reset exception, or the
     * last cause. An IOException wrapping a PlaylistStuckException therefore yields the stuck
     * exception. Renderer and unexpected errors return their direct exception, and any other type
     * returns null.
     */
    static final Throwable getExceptionCause(ExoPlaybackException exception) {
        Throwable cause = null;
        if (exception.type == ExoPlaybackException.TYPE_SOURCE) {
            cause = exception.getSourceException();
            while (cause != null && !(cause instanceof BehindLiveWindowException) &&
                    !(cause instanceof PRMDecryptor.PRMRuntimeException) && !isHLSLivePlaylistException(cause)
                    && cause.getCause() != null) {
                cause = cause.getCause();
            }
        } else if (exception.type == ExoPlaybackException.TYPE_RENDERER) {
            cause = exception.getRendererException();
        } else if (exception.type == ExoPlaybackException.TYPE_UNEXPECTED) {
            cause = exception.getUnexpectedException();
        }
        return cause;
    }

    public static boolean isSourceException(ExoPlaybackException exception) {
        return exception.type == ExoPlaybackException.TYPE_SOURCE;
    }

    /**
     * Each matching call logs at info level, including checks made inside the cause walk, so one
     * error can produce several such lines.
     */
    private static boolean isHLSLivePlaylistException(Throwable cause) {
        if (cause instanceof HlsPlaylistTracker.PlaylistStuckException
                || cause instanceof HlsPlaylistTracker.PlaylistResetException) {
            OTVLog.i(TAG, "Get PlaylistStuckException or PlaylistResetException, " +
                    "will reset playback for HLS Live stream.");
            return true;
        } else {
            return false;
        }
    }


}
