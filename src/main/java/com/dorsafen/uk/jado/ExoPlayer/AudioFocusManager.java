/*
 * Requests media audio focus for playback and tracks whether it is held, muting and unmuting the
 * player singleton as focus comes and goes. A lazily created singleton holds the AudioManager and
 * a focus flag. requestAudioFocus only issues a new request while the flag is false. Both the
 * request result and later focus-change callbacks update that flag through setAudioFocus. Muting
 * and unmuting happen only when the platform config marks the app as a launcher.
 */
package com.dorsafen.uk.jado.ExoPlayer;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.dorsafen.uk.jado.config.ConfigProvider;

import java.util.logging.Logger;

import org.json.JSONObject;

public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
    private AudioManager mAudioManager;
    /**
     * True only after a granted request or an AUDIOFOCUS_GAIN callback. It is cleared on a failed
     * request, on abandon and on full loss, and on transient losses only for launchers.
     */
    private boolean isAudioFocusAvailable;
    private static AudioFocusManager audioFocusManager;
    private static final Logger LOGGER = Logger.getLogger(AudioFocusManager.class.getName());
    /**
     * Static and false by default, so it stays false when the config cannot be read or lacks the
     * key.
     */
    private static boolean isLauncher = false;
    private JSONObject config;


    private AudioFocusManager(){
    }

    public static AudioFocusManager getInstance() {
        if (audioFocusManager == null) {
            audioFocusManager = new AudioFocusManager();
        }
        return audioFocusManager;
    }

    private void initializeAudioFocus(Context context){
        LOGGER.info("<AUDIO_LOG> initializeAudioFocus() enter");
        try {
            // Any config error is logged and ignored, leaving isLauncher at whatever value it
            // already had.
            config = ConfigProvider.getFileAsJson("platformconfig");
            isLauncher = config.getBoolean("isLauncher");
        }catch (Exception e){
            LOGGER.info("audio focus manager platformconfig reading e "+ e.toString());
        }

        // The AudioManager is first fetched here, so it stays null until the first
        // requestAudioFocus call; abandonAudioFocus checks for that.
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();


        int res;
        LOGGER.info("<AUDIO_LOG> device version: " + Build.VERSION.SDK_INT);
        // API 26 and above use an AudioFocusRequest that accepts delayed gain. Older devices use
        // the stream-based request with the same gain type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this)
                    .build();
            res = mAudioManager.requestAudioFocus(audioFocusRequest);
        } else {
            res = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        switch (res) {
            case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
            LOGGER.info("<AUDIO_LOG> AUDIOFOCUS_REQUEST_GRANTED");
            if(isLauncher){
                ExoPlayerController.getInstance().unmute();
            }
            setAudioFocus(true);
            break;
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
            LOGGER.warning("<AUDIO_LOG> AUDIOFOCUS_REQUEST_FAILED");
            setAudioFocus(false);

            break;
            // A delayed grant leaves the flag false, so a later requestAudioFocus call issues
            // another request. The actual gain arrives through onAudioFocusChange.
            case AudioManager.AUDIOFOCUS_REQUEST_DELAYED:
            LOGGER.info("<AUDIO_LOG> AUDIOFOCUS_REQUEST_DELAYED");
            break;
            default:
            LOGGER.warning("<AUDIO_LOG> invalid case ");
            break;
        }
        LOGGER.info("<AUDIO_LOG> initializeAudioFocus() exit");
    }

public void requestAudioFocus(Context context){
    LOGGER.info("<AUDIO_LOG> requestAudioFocus(): "+isAudioFocusAvailable);
    if(!isAudioFocusAvailable){
        initializeAudioFocus(context);
    }
}

public void abandonAudioFocus(){
    LOGGER.info("<AUDIO_LOG> abandonAudioFocus enter()");
    if(mAudioManager == null){
        return;
    }
    mAudioManager.abandonAudioFocus(this);
    setAudioFocus(false);
    LOGGER.info("<AUDIO_LOG> abandonAudioFocus exit()");
}

private void setAudioFocus(boolean newState){
    LOGGER.info("<AUDIO_LOG> isAudioFocusAvailable : "+isAudioFocusAvailable+" newState: "+newState);
    this.isAudioFocusAvailable = newState;
}

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                LOGGER.info("<AUDIO_LOG> AUDIOFOCUS_GAIN");
                if(isLauncher){
                    ExoPlayerController.getInstance().unmute();
                }
                setAudioFocus(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                LOGGER.info("<AUDIO_LOG> AUDIOFOCUS_LOSS");
                if(isLauncher){
                    ExoPlayerController.getInstance().mute();
                }
                setAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                LOGGER.info("<AUDIO_LOG> AUDIOFOCUS_LOSS_TRANSIENT");
                // Transient and duck losses only mute and clear the flag for launchers. For other
                // apps the flag stays true, so requestAudioFocus will not re-request.
                if(isLauncher) {
                    ExoPlayerController.getInstance().mute();
                    setAudioFocus(false);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                LOGGER.info("<AUDIO_LOG> AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                if(isLauncher) {
                    ExoPlayerController.getInstance().mute();
                    setAudioFocus(false);
                }
                break;
            default:
                break;
        }
    }
}
