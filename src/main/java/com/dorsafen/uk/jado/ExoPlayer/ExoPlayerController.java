/*
 * Bridges React Native to an OTV video view: JavaScript calls the annotated methods to load, play,
 * pause, seek, stop, pick tracks and cap resolution, and the module reports back through
 * ExoPlayerEventEmitter, mostly as "playerNotification" maps. Settings come from the
 * platformconfig JSON read in the private constructor, and they drive DRM, ads, Insight QoS and
 * statistics. playContentFromUrl posts one UI-thread task that builds the DRM callback, sets the
 * path, starts content or an IMA ad request, adds token headers and starts a 500 ms timer. Each
 * timer tick calls sendCurrentPlayerStatus through reflection. The ad and playback state fields,
 * initialPlay and isSeeking are shared by the listeners, the IMA delegate, the timer and the
 * bridge methods. setMainActivityRef and init must run before playback.
 */
package com.dorsafen.uk.jado.ExoPlayer;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.dorsafen.uk.jado.MainActivity;
import com.dorsafen.uk.jado.config.ConfigProvider;
import com.dorsafen.uk.jado.insight.InsightQos;
import com.dorsafen.uk.jado.insight.InsightUtil;
import com.dorsafen.uk.jado.insight.VideoQos;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import dorsafen.otv.sdk.OTVPlayerConfiguration;
import dorsafen.otv.sdk.OTVSDK;
import dorsafen.otv.sdk.OTVTrackInfo;
import dorsafen.otv.sdk.OTVVideoView;
import dorsafen.otv.sdk.drm.OTVHttpMediaDrmCallback;
import dorsafen.otv.sdk.drm.OTVSSMHttpMediaDrmCallback;
import dorsafen.otv.sdk.statistics.OTVNetworkStatistics;
import dorsafen.otv.sdk.statistics.OTVPlaybackStatistics;
import dorsafen.otv.sdk.statistics.OTVRenderingStatistics;

import org.json.JSONObject;

/**
 * create hands out the one instance made by the private constructor, which reads the config. The
 * public constructor only stores the view; it neither reads the config nor registers itself.
 */
public class ExoPlayerController extends ReactContextBaseJavaModule implements
    MediaPlayer.OnInfoListener {
  private static final String TAG = "ExoPlayerController";
  public static final String AD_LOG_TAG = "<AD_LOG>";
  /**
   * Names of public no-argument methods that each timer tick looks up by reflection. A name that
   * matches no such method only logs NoSuchMethodException on every tick.
   */
  public static String[] callBacks = {"sendCurrentPlayerStatus"};

  /**
   * These four statistics objects are fetched in init, and setPlayerStatistics reads them.
   * Statistics reporting therefore needs init to have run first.
   */
  private OTVNetworkStatistics networkStatistics;
  private OTVNetworkStatistics.NetworkUsage networkUsage;
  private OTVPlaybackStatistics playbackStatistics;
  private OTVRenderingStatistics renderingStatistics;

  private boolean isPlayerInLandscape = false;
  private static final Logger LOGGER = Logger
      .getLogger(ExoPlayerController.class.getName());
  /**
   * startTimer cancels any previous timer before it makes a new one, so at most one polling timer
   * is live.
   */
  private Timer eventTimer = null;
  /**
   * Only the private constructor assigns this field, so getInstance returns null until create has
   * built a module.
   */
  private static ExoPlayerController instance = null;
  /**
   * Every runOnUiThread call goes through this activity. If it is still null, the post throws, the
   * exception is logged and the task is dropped.
   */
  private static MainActivity mainActivity;
  /**
   * Stays false until the first status poll sees content playing, or until an ad starts. New
   * plays, stop, ended and a finished ad all reset it, so the next playing poll sends
   * initialPlayback again.
   */
  private boolean initialPlay = false;
  private boolean loopVideo = false;
  /**
   * Start offset in seconds. It is applied once, through seekToTime, on the first poll that sees
   * playback, and then set to 0.
   */
  private int startPosition = 0;
  /**
   * Compared case-insensitively with each new URL. Only a different URL dismisses ads and emits
   * the "url" form of the urlChanged event.
   */
  private String currentURL = "";
  private OTVVideoView player;
  /**
   * Passed to setMaxResolution on every play. setResolutionCap changes them, so a new cap takes
   * effect only at the next playContentFromUrl.
   */
  private int width = 0;
  private int height = 0;

  /**
   * Appended after the server and tenant. With server S and tenant T the license URL becomes
   * "S/T/wvls/contentlicenseservice/v1/licenses".
   */
  private static final String SECOND_PART_OF_LICENSE_SERVER_URL
      = "wvls/contentlicenseservice/v1/licenses";

  private boolean isSSMEnabled = false;
  private String sspSSMServerUrl;
  private String sspServerUrl;
  private String sspTenantId;
  /**
   * The content token saved by each playContentFromUrl. When it is null or empty, no authorization
   * headers are put on the DRM callback.
   */
  private String token;

  private boolean isAdEnabled = false;
  private boolean isDaiEnabled = false;
  private boolean shouldBlockErrorCodes = false;
  private boolean isInsightEnabled;
  /**
   * Delay in milliseconds. init applies it, and lets it override the manifest, only when it is
   * above 0.
   */
  private int livePresentationDelay = 0;

  /**
   * Rebuilt on every play. The isSSMEnabled flag picks which of the two is created, and the same
   * flag picks which one setDrmCallbackAsPerToken configures, so headers always go to the callback
   * just built.
   */
  private static OTVHttpMediaDrmCallback mDrmCallback;
  private static OTVSSMHttpMediaDrmCallback mSsmDrmCallback;

  private IMAWrapper mIMAWrapper;
  /**
   * Seek target in seconds. While isSeeking is true, the poll reports seekPosition*1000 as
   * currentTime; for example, a seek to 90 reports "90000" until onSeekComplete clears the flag.
   */
  private int seekPosition = 0;
  private boolean isSeeking = false;

  //  Ad enum states.
  private enum AD_STATES {
    AD_NONE, AD_LOADING, AD_PLAYING, AD_PAUSED, AD_COMPLETED
  }

  /**
   * Goes NONE to LOADING on an ad request, to PLAYING on advertStarted, between PLAYING and PAUSED
   * through pause and play, and to COMPLETED on resumeContent. dismissMediacardAction resets it to
   * NONE. Ads are requested only from NONE, so replaying the same URL after COMPLETED starts
   * content straight away.
   */
  private AD_STATES ADVERT_STATE = AD_STATES.AD_NONE;
  private enum PLAYBACK_STATES {
    NONE, BUFFERING, PLAYING, PAUSED, STOPPED, ENDED, FAILED
  }
  /**
   * The poll sends this name as playerState only when content is not playing and initialPlay is
   * false. In that case a FAILED set by onError reaches JavaScript on each tick.
   */
  private PLAYBACK_STATES PLAYBACK_STATE = PLAYBACK_STATES.NONE;
  /**
   * Read from imaDetails in the config, or replaced by setAdUrl. It is requested each time an ad
   * flow starts.
   */
  private String AD_URI = "";

  /**
   * Set and cleared by mOnInfoListener from the buffering start and end info codes. When content
   * is not playing, the poll uses it to choose LOADING over PAUSED.
   */
  private boolean isVideoBuffering = false;
  private boolean isLiveContent = false;
  private int PLAYER_ERROR_CODE_ZERO = 0;
  /**
   * Player statistics are added to the poll only when this flag is set and the player is also in
   * landscape.
   */
  private boolean playbackUavReporting = false;
  private VideoQos videoQos;

  /**
   * Receives ad lifecycle callbacks from IMAWrapper and applies them to the content player and the
   * ad state.
   */
  private IMAWrapperDelegate imaWrapperDelegate = new IMAWrapperDelegate() {
    @Override
    public void resumeContent(IMAWrapperResumeType resumeType) {
        // The ad is marked done and initialPlay is reset before content starts. The next playing
        // poll then sends initialPlayback and applies any pending startPosition.
        changeAdState(AD_STATES.AD_COMPLETED);
        setInitialPlay(false);
        mIMAWrapper.stopAdsServices();
        Log.d(AD_LOG_TAG, "Stopping ad services and player start called ");
        LOGGER.info("<> delegate resumeContent() ");
        player.start();
    }

    @Override
    public void pauseContent() {
      LOGGER.info(AD_LOG_TAG + " " + "pauseContent() ");
      player.pause();
    }

    @Override
    public void pauseAd() {
      LOGGER.info(AD_LOG_TAG + " " + "pauseAd() ");
    }
    @Override
    public void adLoaded() {
      LOGGER.info(AD_LOG_TAG + " " + "adLoaded()");

    }
    @Override
    public void adBuffering() {
      // Acts only when pause() has put the ad into PAUSED. On the UI thread it keeps that state
      // and pauses the wrapper again.
      if (ADVERT_STATE.equals(AD_STATES.AD_PAUSED)) {
        runOnUiThread(() -> {
            LOGGER.info(AD_LOG_TAG + " " + "adBuffering() but app is paused");
            changeAdState(AD_STATES.AD_PAUSED);
            mIMAWrapper.pause();
        });
      }
    }
    @Override
    public void advertStarted() {
      LOGGER.info(AD_LOG_TAG + " " + "advertStarted() ");
      changeAdState(AD_STATES.AD_PLAYING);
      // With initialPlay true, a paused ad is reported by the poll as PAUSED or LOADING through
      // the initialPlay branch, not as the stored PLAYBACK_STATE name.
      setInitialPlay(true);
    }

    @Override
    public long getContentPosition() {
        // Both values are the content player's own figures in milliseconds, read while the ad
        // wrapper asks for them.
        return player.getCurrentPosition();
    }

    @Override
    public long getContentDuration() {
        return player.getDuration();
    }

    @Override
    public void logEvent(Map<String, String> vastDetails) {
    }

  };

  /**
   * The view gets this listener on each play. A metadata update with extra 1 republishes the track
   * lists, and the buffering codes toggle isVideoBuffering. It returns true for every code.
   */
  private MediaPlayer.OnInfoListener mOnInfoListener = new MediaPlayer.OnInfoListener() {
    @SuppressLint("NewApi")
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
      if (what == MediaPlayer.MEDIA_INFO_METADATA_UPDATE
          && extra == 1) {
        fireTrackChangedListener();
      } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
        isVideoBuffering = true;
      } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
        isVideoBuffering = false;
      }
      return true;
    }
  };

  private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
    public void onCompletion(final MediaPlayer mp) {
      Log.d(AD_LOG_TAG, "onCompletion:listener of mediaplayer ");
      // All follow-up runs as one UI-thread task, so the ad wrapper hears contentComplete before
      // the loop restart or ended() runs.
      runOnUiThread(() -> {
          if (isAdEnabled && mIMAWrapper != null) {
            Log.d(AD_LOG_TAG, "ima wrapper content complete ");
            mIMAWrapper.contentComplete();
          }
          // A looping stream starts again from 0 (the status poll's exact end match rarely holds).
          if (loopVideo) {
            seekToTime(0);
            play();
          } else {
            ended();
          }
      });
    }
  };

  private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
    public void onPrepared(MediaPlayer mp) {
      // isSeeking is cleared only in this seek-complete listener. Until a seek completes, the poll
      // keeps reporting the seek target as currentTime.
      mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
        public void onSeekComplete(MediaPlayer mp) {
          isSeeking = false;
        }
      });
    }
  };


  private ExoPlayerController(ReactApplicationContext reactContext) {
    super(reactContext);
    // The instance is registered and the config read before any player view exists. init later
    // applies the config-based delay and Insight settings.
    instance = this;
    readPlatformconfig();
  }

  public ExoPlayerController(ReactApplicationContext reactContext, OTVVideoView playerImpl) {
    super(reactContext);
    player = playerImpl;
  }

   public static void setMainActivityRef(MainActivity ma) {
        mainActivity = ma;
   }

  /**
   * Exceptions thrown while posting are logged and the task is dropped. Exceptions thrown inside
   * the task happen later on the UI thread, outside this try.
   */
  private static  void runOnUiThread(UiThreadExecutable r) {
    try {
      mainActivity.runOnUiThread(new TaskRunnable(r));
    } catch (Exception e) {
      LOGGER.warning(" mainActivity e : " + e);
    }
  }

  public void setIsPlayerInLandscape(boolean isPlayerInLandscape) {
    this.isPlayerInLandscape = isPlayerInLandscape;
    // Sends isPlayerFullScreen as "YES" or "NO". This is the only emit in the module that checks
    // first whether the emitter exists.
    WritableMap map = new WritableNativeMap();
    if (isPlayerInLandscape) {
      map.putString("isPlayerFullScreen", "YES");
    } else {
      map.putString("isPlayerFullScreen", "NO");
    }
    if (ExoPlayerEventEmitter.getInstance() != null)
      ExoPlayerEventEmitter.getInstance().sendEvent("playerNotification", map);
  }
  public boolean getIsPlayerInLandscape() {
    return isPlayerInLandscape;
  }
  public static ExoPlayerController create(ReactApplicationContext reactContext) {
    // Repeated calls return the first module, so the config is read only once per process.
    if (instance != null)
      return instance;
    LOGGER.info("Create");
    return new ExoPlayerController(reactContext);
  }
  public static ExoPlayerController getInstance() {
    LOGGER.info("Create instance : " + instance);
    return instance;
  }
  @ReactMethod
  public void initSmartLib(String context) {
  }
  @ReactMethod
  public void playbackEnabled(boolean isEnabled) {
  }
  @ReactMethod
  public void setPlayerControlsViewRef(int tag) {
  }

  public void readPlatformconfig() {
    // Keys are read in order, and org.json throws on a missing key. The first missing key stops
    // the rest, which keep their defaults. For example, a missing "imaDetails" leaves AD_URI empty
    // and the error-blocking, UAV, delay and Insight settings at false or 0.
    try {
              JSONObject json = ConfigProvider.getFileAsJson("platformconfig");
      LOGGER.info("readPlatformconfig() " + json);
      isSSMEnabled = ((JSONObject) json.get("features")).getBoolean("SSM");
      isAdEnabled = ((JSONObject) json.get("features")).getBoolean("ENABLE_AD");
      isDaiEnabled = ((JSONObject) json.get("deviceInfoDetails")).getBoolean("Enable_DAI_BLACKOUT_ContentType");
      sspSSMServerUrl = (String) json.get("sspSSMServer");
      sspServerUrl = (String) json.get("sspServer");
      sspTenantId = (String) json.get("sspTenantId");
      AD_URI = ((JSONObject) json.get("imaDetails")).getString("AD_URI");
      shouldBlockErrorCodes = json.getBoolean("shouldBlockPlayerErrorCodes");
      playbackUavReporting = ((JSONObject) json.get("features")).getBoolean("PLAYBACK_UAV_REPORTING");
      livePresentationDelay = ((JSONObject) json.get("features")).getInt("LIVE_PRESENTATION_DELAY_MS");
      isInsightEnabled = ((JSONObject) json.get("features")).getBoolean("INSIGHT_ANALYTICS");
      LOGGER.info("readPlatformconfig() " + playbackUavReporting + " " + isInsightEnabled);
    } catch (Exception e) {
      LOGGER.info("@123 Exception in readind platformconfig.json for android " + e.getMessage());
    }
  }

  public void doInitializationAndSetProperties() {
    LOGGER.info("@123 doInitializationAndSetProperties");
    // With server S, SSM server M and tenant T, this builds
    // "S/T/wvls/contentlicenseservice/v1/licenses" and "M/T/ssm".
    String mediaLicenseServerUrl = sspServerUrl + "/" + sspTenantId + "/" + SECOND_PART_OF_LICENSE_SERVER_URL;
    String ssmServerUrl = sspSSMServerUrl + "/" + sspTenantId + "/ssm";
    // A fresh callback is created and set on the player every time. Header setup is left to
    // configureDrmCallback, which playContentFromUrl calls after this.
    if(isSSMEnabled) {
      mSsmDrmCallback = new OTVSSMHttpMediaDrmCallback(mediaLicenseServerUrl, ssmServerUrl);
      player.setMediaDrmCallback(mSsmDrmCallback);
    }
    else {
      mDrmCallback = new OTVHttpMediaDrmCallback(mediaLicenseServerUrl);
      player.setMediaDrmCallback(mDrmCallback);

    }
  }

  public void configureDrmCallback() {
    // Skipped when the token is null or empty. Failures while setting headers are logged and not
    // rethrown.
    if(token != null && !token.isEmpty()) {
      try {
        setDrmCallbackAsPerToken();
      } catch (Exception e) {
        LOGGER.info("configureDrmCallback : " + e.toString());
      }
    } else {
      LOGGER.info("contentToken is null, which is ok for clear stream, not OK for encrypted stream playback ...");
    }
  }

  public void setDrmCallbackAsPerToken() {
    LOGGER.info("setDrmCallbackAsPerToken to fetch license from license server ...");
    if(isSSMEnabled) {
      configureSsmDrmCallback(token);
    } else {
      configureMediaDrmCallback(token);
    }
  }
  private void configureMediaDrmCallback(String authToken) {
    // Clearing first means a repeated call replaces the headers and does not add to them. The
    // token goes in the "nv-authorizations" header, beside the tenant id.
    mDrmCallback.clearAllKeyRequestProperties();
    mDrmCallback.setKeyRequestProperty("Accept", "application/octet-stream");
    mDrmCallback.setKeyRequestProperty("Content-Type", "application/octet-stream");
    mDrmCallback.setKeyRequestProperty("nv-tenant-id", sspTenantId);

    LOGGER.info("configureMediaDrmCallback valid contentToken");
    mDrmCallback.setKeyRequestProperty("nv-authorizations", authToken);
  }

  private void configureSsmDrmCallback(String authToken) {
    // Same header set as the plain callback, applied to the SSM callback built in
    // doInitializationAndSetProperties.
    mSsmDrmCallback.clearAllKeyRequestProperties();
    mSsmDrmCallback.setKeyRequestProperty("Accept", "application/octet-stream");
    mSsmDrmCallback.setKeyRequestProperty("Content-Type", "application/octet-stream");
    mSsmDrmCallback.setKeyRequestProperty("nv-tenant-id", sspTenantId);

    LOGGER.info("configureSsmDrmCallback valid contentToken for ssm");
    mSsmDrmCallback.setKeyRequestProperty("nv-authorizations", authToken);
  }

  /**
   * Must run with a non-null view before any play. It caches the statistics objects, applies the
   * live delay and installs the error and prepared listeners.
   */
  public void init(OTVVideoView playerImpl) {
    LOGGER.info("==========Exoplayer init============");
    player = playerImpl;
    this.networkStatistics = player.getNetworkStatistics();
    this.networkUsage = networkStatistics.getUsage();
    this.playbackStatistics = player.getPlaybackStatistics();
    this.renderingStatistics = player.getRenderingStatistics();
    LOGGER.info("livePresentationDelay: " + livePresentationDelay);
    // The delay is applied only when positive. At 0, the manifest's own presentation delay is
    // used.
    if (livePresentationDelay > 0) {
      OTVPlayerConfiguration.Builder b = new OTVPlayerConfiguration.Builder();
      b.setLivePresentationDelayMs(livePresentationDelay);
      b.setLivePresentationDelayOverridesManifest(true);
      player.setPlayerConfiguration(b.build());
    }
    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        LOGGER.info("OnError Callback extra: " + extra + " what: " + what);
        // The state becomes FAILED before any filtering. Errors that are swallowed below still
        // leave FAILED for the poll to report.
        changePlaybackState(PLAYBACK_STATES.FAILED);
        WritableMap map = new WritableNativeMap();
        map.putString("playerState", "FAILED");
        map.putString("error", String.valueOf(extra));
        // With blocking enabled, an IO error returns here and JavaScript gets no event.
        if (shouldBlockErrorCodes && extra == MediaPlayer.MEDIA_ERROR_IO) {
          LOGGER.info("OnError Callback " + extra);
          return true;
        }
        // With a zero extra, a what of 1, -1352 or -1361 turns the event into FAILED_RETUNE with a
        // null error, while -1353 returns without any event.
        if (extra == PLAYER_ERROR_CODE_ZERO && what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
          setRetuneState(map);
        }
        if (extra == PLAYER_ERROR_CODE_ZERO) {
          switch (what) {
            case -1352:
              setRetuneState(map);
              break;
            case -1361:
              setRetuneState(map);
              break;
            case -1353:
              return true;
          }
        }
        LOGGER.info("PLAYER_ERROR OnError Callback extra: " + what + " map " + map.toString() + " isLive "+ isLiveContent);
        LOGGER.info("PLAYBACK_STATE " + map.getString("playerState"));
        ExoPlayerEventEmitter.getInstance().sendEvent("playerNotification", map);
        LOGGER.info("onError exit() ");
        return true;
      }
    });
    // When prepared, a SmartBeam session is started if MainActivity holds one.
    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        LOGGER.info("OnPrepare ");
        if (MainActivity.smartBeam != null) {
          MainActivity.smartBeam.onSessionStartSmartLib();
        }
      }
    });
    // Insight initialization uses mainActivity, so setMainActivityRef must come before init.
    if(isInsightEnabled) {
      initializeQos();
    }

  }

  private void initializeQos() {
    videoQos = new InsightQos();
    videoQos.initializeSdk(mainActivity);
  }
  /**
   * Changes the caller's map in place, so the FAILED event turns into FAILED_RETUNE with a null
   * error.
   */
  private void setRetuneState(WritableMap map) {
    map.putString("playerState", "FAILED_RETUNE");
    map.putString("error", null);
    LOGGER.info("PLAYBACK_STATE OnError FAILED_RETUNE");
  }
  private void stopTimer() {
    if (eventTimer != null) {
      eventTimer.cancel();
      eventTimer = null;
    }
  }
  private void startTimer() {
    if (eventTimer != null) {
      eventTimer.cancel();
    }
    eventTimer = new Timer();
    // Runs on the Timer's own thread with no delay, then every 500 ms, about two polls a second.
    // sendCurrentPlayerStatus posts its real work to the UI thread.
    eventTimer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        // Each name is invoked with its own try, so one failing callback does not stop the others.
        for (int i = 0; i < callBacks.length; i++) {
          try {
            Method m = ExoPlayerController.class.getMethod(callBacks[i]);
            try {
              m.invoke(ExoPlayerController.this);
            } catch (InvocationTargetException e) {
              Log.i("", e.getMessage());
            } catch (IllegalAccessException e) {
              Log.i("", e.getMessage());
            } catch (IllegalArgumentException e) {
              Log.i("", e.getMessage());
            }
          } catch (NoSuchMethodException e) {
            Log.i("", e.getMessage());
          }
        }
      }
    }, 0, 500);
  }
  public void sendCurrentPlayerStatus() {
    // Branches in priority order: an ad playing, content playing, after initial play (end, loading
    // or paused), and otherwise the stored state name. Any exception skips this tick after
    // logging.
    runOnUiThread(() -> {
        try {
          if (player != null) {
            WritableMap map = new WritableNativeMap();
            int duration = player.getDuration();
            if (isAdEnabled && ADVERT_STATE.equals(AD_STATES.AD_PLAYING)) {
              // Sends the enum name "AD_PLAYING" as playerState while the ad plays.
              map.putString("playerState", ADVERT_STATE.name());
            } else if (player.isPlaying()) {
              // Only the first playing tick gets here. A duration of 0 or less, as a live stream
              // gives, is sent as isLive true.
              if (!getInitialPlay()) {
                if (startPosition > 0) {
                  seekToTime(startPosition);
                  startPosition = 0;
                }
                map.putBoolean("initialPlayback", true);
                map.putBoolean("isLive", duration <= 0);
              }
              setInitialPlay(true);
              changePlaybackState(PLAYBACK_STATES.PLAYING);
              map.putString("playerState", "PLAYING");
              map.putString("playBackRate", "1.0");
           } else if (getInitialPlay()) {
              // End is detected only by an exact match of position and duration. This branch puts
              // no playerState of its own; stop sends the STOPPED event.
              if (player.getCurrentPosition() == duration) {
                if (loopVideo) {
                  seekToTime(0);
                  play();
                } else {
                  stop(false);
                }
              } else {
                Log.d(TAG, "isLive" + isLiveContent + " buffering: " + isSeeking);
                // During a seek, buffering is reported as PAUSED, not LOADING.
                if (isVideoBuffering && !isSeeking) {
                  Log.d(TAG, "PLAYBACKSTAT_BUFFERING loading");
                  map.putString("playerState", "LOADING");
                } else {
                  changePlaybackState(PLAYBACK_STATES.PAUSED);
                  map.putString("playerState", "PAUSED");
                }
                  map.putString("playBackRate", "0.0");
              }
           } else {
              Log.d(TAG, "PLAYBACKSTAT_BUFFERING  " + PLAYBACK_STATE.name());
              map.putString("playerState", PLAYBACK_STATE.name());
              map.putString("playBackRate", "0.0");
          }
            // Buffer percentage 60 gives empty NO, full NO and likely to keep up YES. 0 gives
            // empty YES, and only 100 gives full YES.
            int buffer = player.getBufferPercentage();
            if (buffer == 0) {
                map.putString("isPlaybackBufferEmpty", "YES");
            } else {
                map.putString("isPlaybackBufferEmpty", "NO");
            }
            if (buffer == 100) {
                map.putString("isPlaybackBufferFull", "YES");
            } else {
                map.putString("isPlaybackBufferFull", "NO");
            }
            if (buffer > 50) {
                map.putString("isPlaybackLikelyToKeepUp", "YES");
            } else {
                map.putString("isPlaybackLikelyToKeepUp", "NO");
            }
            map.putString("duration", Integer.toString(duration));

            int currentPosition = 0;
            if (isSeeking) {
              currentPosition = seekPosition*1000;
            } else {
              currentPosition = player.getCurrentPosition();
            }
            map.putString("currentTime",
            currentPosition > 0 ? Integer.toString(currentPosition) : Integer.toString(0));
            if (this.getIsPlayerInLandscape()) {
                map.putString("isPlayerFullScreen", "YES");
            } else {
                map.putString("isPlayerFullScreen", "NO");
              }
              // Seekable range is given in seconds; see getSeekableRange.
              map.putMap("seekableRange", getSeekableRange());
             if (playbackUavReporting && this.getIsPlayerInLandscape()) {
                setPlayerStatistics(map);
              }
             LOGGER.info("PLAYBACK_STATE map: " + map.getString("playerState"));
             ExoPlayerEventEmitter.getInstance().sendEvent("playerNotification", map);
           }
        } catch (Exception e) {
          Log.i("", e.getMessage());
        }
    });
  }
  private WritableMap setPlayerStatistics(WritableMap map) {
    // Reads the objects cached by init. totalVideoFrames is filled from the frames-per-second
    // figure, and bufferedDuration is sent as a double.
    int bitRate = networkStatistics.getAdaptiveStreaming().getSelectedBitrate();
    int[] availableRates = networkStatistics.getAdaptiveStreaming().getAvailableBitrates();
    int bytesDownloaded = networkUsage.getBytesDownloaded();
    int downloadBitrate = networkUsage.getDownloadBitrate();
    int downloadBitrateAverage = networkUsage.getDownloadBitrateAverage();
    long bufferedDuration = playbackStatistics.getBufferedDuration();
    int streamBitrate = playbackStatistics.getStreamBitrate();
    int totalDroppedFrames = renderingStatistics.getFrameDrops();
    int totalVideoFrames = renderingStatistics.getFramesPerSecond();
    map.putInt("selectedBitRate", bitRate);
    map.putString("availableBitRates", Arrays.toString(availableRates));
    map.putInt("bytesDownloaded", bytesDownloaded);
    map.putInt("downloadBitrate", downloadBitrate);
    map.putInt("downloadBitrateAverage", downloadBitrateAverage);
    map.putDouble("bufferedDuration", bufferedDuration);
    map.putInt("streamBitrate", streamBitrate);
    map.putInt("droppedFrames", totalDroppedFrames);
    map.putInt("totalVideoFrames", totalVideoFrames);
    return map;
  }
  private WritableMap getSeekableRange() {
    // Values are milliseconds converted to seconds. [30000, 3630000] gives start 30.0 and end
    // 3630.0. A null array or one shorter than 2 gives 0 and 0.
    long[] range = player.getSeekableRangeInfo();
    double start = 0;
    double end = 0;
    if (range != null && range.length > 1) {
      start = range[0] / 1000.0;
      end = range[1] / 1000.0;
    }
    WritableMap seekableMap = new WritableNativeMap();
    seekableMap.putDouble("start", start);
    seekableMap.putDouble("end", end);
    return seekableMap;
  }
  /**
   * Emits on the caller's thread, unlike the status poll, which works on the UI thread.
   */
  public void sendBufferPercentage() {
    try {
      if (player != null) {
        WritableMap map = new WritableNativeMap();
        map.putInt("playerBufferPercentage", player.getBufferPercentage());
        ExoPlayerEventEmitter.getInstance().sendEvent("playerBufferPercentage", map);
      }
    } catch (Exception e) {
      Log.i("", e.getMessage());
    }
  }
  public void sendCurrentPosition() {
    try {
      if (player != null) {
        WritableMap map = new WritableNativeMap();
        map.putInt("playerCurrentPosition", player.getCurrentPosition());
        ExoPlayerEventEmitter.getInstance().sendEvent("playerCurrentPosition", map);
      }
    } catch (Exception e) {
      Log.i("", e.getMessage());
    }
  }
  /**
   * Puts the state inside a nested "playerNotification" map, while other emits put playerState at
   * the top level.
   */
  private void sendEvent(String msg) {
    WritableMap map = new WritableNativeMap();
    WritableMap playerEvents = new WritableNativeMap();
    playerEvents.putString("playerState", msg);
    map.putMap("playerNotification", playerEvents);
    ExoPlayerEventEmitter.getInstance().sendEvent("playerNotification", map);
  }

  // Player events
  @Override
  public boolean onInfo(MediaPlayer mp, int what, int extra) {
    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
      sendEvent("PLAYING");
    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
      Log.d(TAG, "PLAYBACKSTAT_BUFFERING MEDIA_INFO_BUFFERING_START");
      sendEvent("BUFFERING");
    }
    return true;
  }
//    Module name under which React Native exposes this class.
  @Override public String getName() {
    return TAG;
  }
  public Boolean getInitialPlay() {
    return initialPlay;
  }
  public void setInitialPlay(boolean play) {
    LOGGER.info("old initPlay flag :" + initialPlay + " new initPlay flag :" + play);
    initialPlay = play;
  }
  /**
   * Every ad state change goes through here and is logged with the old and new value.
   */
  private void changeAdState(AD_STATES state) {
    LOGGER.info("<AD_LOG> old ad state :" + ADVERT_STATE + " new state :" + state);
    ADVERT_STATE = state;
  }
  private void changePlaybackState(PLAYBACK_STATES states) {
    LOGGER.info(" Playback old  state :" + PLAYBACK_STATE + " new state :" + states);
    PLAYBACK_STATE = states;
  }
  private void emitUrlChangedEvent(String url) {
    // Called on every playContentFromUrl. A new URL therefore gets urlChanged twice, once with key
    // "urlChanged" here and once with key "url".
    LOGGER.info("@123 emitUrlChangedEvent url : " + url);
    WritableMap map = new WritableNativeMap();
    map.putString("urlChanged", url);
    ExoPlayerEventEmitter.getInstance().sendEvent("urlChanged", map);
  }
  @ReactMethod
  public void setAdUrl(String adUrl) {
    AD_URI = adUrl;
  }
  @ReactMethod
  public void dismissMediacardAction() {
    // Does nothing when ads are disabled. Otherwise, on the UI thread, it stops ad services if a
    // wrapper exists and resets the state to NONE so the next play requests ads again.
    if(isAdEnabled) {
      LOGGER.info(AD_LOG_TAG + " " + "dismissMediacardAction()");
      runOnUiThread(() -> {
          if (mIMAWrapper != null && ADVERT_STATE != null) {
            LOGGER.info(AD_LOG_TAG + " " + "AD is loading or playing and mediacard closed, so calling imaWrapper stop() ");
            mIMAWrapper.stopAdsServices();
          }
          changeAdState(AD_STATES.AD_NONE);
      });
    }
  }

  @ReactMethod
  public void playContentFromUrl(int what, String url, int startPosition, String token, Boolean isLiveFromNgui, ReadableMap contentData) {
    LOGGER.info("playContentFromUrl() enter isLive: " + isLiveFromNgui);
    // A call made in the background returns at once, with no event and no state change.
    if (mainActivity.isAppInBackground) {
      Log.w(TAG, "app is in background so ignoring playContent call ");
      return;
    }
    AudioFocusManager.getInstance().requestAudioFocus(mainActivity.getApplicationContext());
    emitUrlChangedEvent(url);
    this.token = token;
    isLiveContent = isLiveFromNgui;
    LOGGER.info("playContentFromUrl url : " + url);
    LOGGER.info("playContentFromUrl passed token : " + (token != null && !token.isEmpty()));

    this.startPosition = startPosition;

    // Cleared so that a seek left over from earlier content does not freeze currentTime at its
    // target.
    isSeeking = false;
    if (player != null) {
      stopTimer();

      // These three listeners are added on every play; the view keeps each one once, beside the
      // ones set in init, whose prepared listener starts the SmartBeam session.
      player.setOnInfoListener(mOnInfoListener);
      player.setOnCompletionListener(mOnCompletionListener);
      player.setOnPreparedListener(mOnPreparedListener);

      // Runs on the calling thread, before the queued task. The first playing poll of the new
      // content then reports initialPlayback.
      setInitialPlay(false);
      if (!this.currentURL.equalsIgnoreCase(url)) {
        this.currentURL = url;
        // Posted before the play task below, so the ad state is already NONE when that task checks
        // it.
        dismissMediacardAction();
        WritableMap writableMap = new WritableNativeMap();
        writableMap.putString("url", url);
        ExoPlayerEventEmitter.getInstance().sendEvent("urlChanged", writableMap);
      }
      if (isLiveFromNgui) {
        // just get the gw streaming url with CPE
        if(MainActivity.smartBeam != null ) {
          MainActivity.smartBeam.getGatewayStreamingURL(url);
        }
      }
      runOnUiThread(() -> {
          // Order matters: the DRM callback exists before the path is set, and
          // configureDrmCallback adds token headers to that same callback. The timer starts last,
          // so polling begins only after start or the ad request.
          doInitializationAndSetProperties();
          if (isDaiEnabled) {
            player.setVideoPath(url, 1);
          } else {
            player.setVideoPath(url);
          }
          player.setMaxResolution(width, height);
          changePlaybackState(PLAYBACK_STATES.BUFFERING);
          WritableMap map = new WritableNativeMap();
          map.putString("playerState", "BUFFERING");
          map.putBoolean("initialPlayback", true);
          LOGGER.info("[PLAYBACK_DEBUG] initialPlayback map: " + map.getBoolean("initialPlayback"));
          LOGGER.info("[PLAYBACK_DEBUG] playerState map: " + map.getString("playerState"));
          ExoPlayerEventEmitter.getInstance().sendEvent("playerNotification", map);
          // A Qos session opens when Insight is enabled, also for content that waits for an ad: the
          // agent's session begins with the content's load start, which comes while the ad plays.
          // With ads enabled and no ad in progress, content start is left to the IMA delegate's
          // resumeContent. Otherwise content starts at once.
          if(isInsightEnabled) {
            videoQos.startSession(InsightUtil.createContentData(contentData), player);
          }
          if (isAdEnabled && ADVERT_STATE.equals(AD_STATES.AD_NONE)) {
            LOGGER.info(AD_LOG_TAG + " " + "AD enabled and AD state is none");
            // One wrapper is made and reused across plays, and its ad services are restarted each
            // time.
            if (mIMAWrapper == null) {
              mIMAWrapper = new IMAWrapper(mainActivity, imaWrapperDelegate);
            }
            mIMAWrapper.startAdsServices(player);
            mIMAWrapper.requestAds(AD_URI);
            changeAdState(AD_STATES.AD_LOADING);
          } else {
            player.start();
          }
          configureDrmCallback();
          startTimer();
      });
    }
    LOGGER.info("playContentFromUrl() exit");
  }

  @ReactMethod
  public void changeUrl(String url, int seekPosition, String token, Boolean isLiveFromNgui, ReadableMap contentData) {
    LOGGER.info("changeUrl() enter");
    // currentURL is set first, so playContentFromUrl sees no URL change and neither dismisses ads
    // nor sends the "url" event. The stop task is posted before the play task and runs first, and
    // isUrlChanged keeps fullscreen.
    currentURL = url;
      runOnUiThread(() -> {
        stop(true);
      });
      playContentFromUrl(0, url, seekPosition, token,isLiveFromNgui, contentData);
      // Set after playContentFromUrl has queued its task, and seekPosition is also stored as
      // startPosition. The poll reports seekPosition*1000 until a seek completes, and the first
      // playing tick seeks there.
      if (seekPosition > 0) {
        this.seekPosition = seekPosition;
        this.isSeeking = true;
      }
    LOGGER.info("changeUrl() exit");
  }

  @ReactMethod
  public void setResolutionCap(final int width, final int height) {
    this.width = width;
    this.height = height;
  }

  @ReactMethod
  public void setLooping(boolean status) {
    loopVideo = status;
  }

  @ReactMethod
  public void maximiseTabletPlayer(boolean force) {
    setIsPlayerInLandscape(true);
  }

  @ReactMethod
  public void minimiseTabletPlayer() {
    setIsPlayerInLandscape(false);
  }

  @ReactMethod
  public void play() {
    LOGGER.info(" Play enter");
    if (player != null) {
        runOnUiThread(() -> {
            AudioFocusManager.getInstance().requestAudioFocus(mainActivity.getApplicationContext());
            if (isAdEnabled && ADVERT_STATE.equals(AD_STATES.AD_PAUSED)) {
              LOGGER.info(AD_LOG_TAG + " stop enter resuming ad");
              mIMAWrapper.resume();
              // The content stays paused under the ad; resumeContent starts it when the ad is done.
              changeAdState(AD_STATES.AD_PLAYING);
              return;
            }
            player.resume();
        });
    }
  }

  @ReactMethod
  public void pause() {
    Log.d(AD_LOG_TAG, "Pause enter ADVERT_STATE : " + ADVERT_STATE);
    if (player != null) {
      runOnUiThread(() -> {
          if (isAdEnabled && mIMAWrapper != null && ADVERT_STATE.equals(AD_STATES.AD_PLAYING)) {
            LOGGER.info(AD_LOG_TAG + " " + "Pause enter in runOnUiThread()");
            changeAdState(AD_STATES.AD_PAUSED);
            mIMAWrapper.pause();
          }
          player.pause();
      });
    }
    changePlaybackState(PLAYBACK_STATES.PAUSED);
    WritableMap map = new WritableNativeMap();
    map.putString("playerState", "PAUSED");
    map.putString("playBackRate", "0.0");
    ExoPlayerEventEmitter.getInstance().sendEvent("playerNotification", map);
  }

  @ReactMethod
  public void stop(boolean isUrlChanged) {
    runOnUiThread(() -> {
    LOGGER.info(" stop() enter");
    if (MainActivity.smartBeam != null && player != null) {
      MainActivity.smartBeam.stopSmartBeamSession();
    }
    LOGGER.info(" isUrlChanged :" + isUrlChanged);
    if (isAdEnabled && ADVERT_STATE != null && ADVERT_STATE.equals(AD_STATES.AD_PAUSED)) {
      LOGGER.info(AD_LOG_TAG + " resuming AD ");
      AudioFocusManager.getInstance().requestAudioFocus(mainActivity.getApplicationContext());
      mIMAWrapper.resume();
      changeAdState(AD_STATES.AD_PLAYING);
      return;
    }
    if (isAdEnabled && ADVERT_STATE != null && (ADVERT_STATE.equals(AD_STATES.AD_PLAYING)
                || ADVERT_STATE.equals(AD_STATES.AD_LOADING))) {
      LOGGER.info(AD_LOG_TAG + " AD Playing and stop called ");
      dismissMediacardAction();
      stopPlayerAction(isUrlChanged);
      return;
    }
      stopPlayerAction(isUrlChanged);
    });
  }
      /**
       * Audio focus is released even with no player. The timer stops first, so no poll reports
       * during teardown, and the QoS session ends before stopPlayback. A stop that is not a URL
       * change also leaves fullscreen.
       */
      private void stopPlayerAction(boolean isUrlChanged) {
        LOGGER.info(" stopPlayerAction() ");
        AudioFocusManager.getInstance().abandonAudioFocus();
        try {
          if (player != null) {
                    stopTimer();
                    if (!isUrlChanged) {
                        minimiseTabletPlayer();
                    }
                    setInitialPlay(false);
                    LOGGER.info(" stop enter stopPlayback()");
              if(isInsightEnabled) {
                videoQos.stopSession();
              }
                    player.stopPlayback();
                    ExoPlayerView.setPlaceHolderView(null);
                    changePlaybackState(PLAYBACK_STATES.STOPPED);
                    WritableMap map = new WritableNativeMap();
                    map.putString("playerState", "STOPPED");
                    map.putString("playBackRate", "0.0");
                    ExoPlayerEventEmitter.getInstance().sendEvent("playerNotification", map);
          }
        } catch (Exception e) {
                    LOGGER.warning("Exception occurred in [STOP]");
        }
    }


  @ReactMethod
  public void ended() {
    LOGGER.info("Ended enter");
    if (MainActivity.smartBeam != null && player != null) {
      MainActivity.smartBeam.stopSmartBeamSession();
    }
    try {
      if (player != null) {
        stopTimer();
          setInitialPlay(false);
        if (player.isPlaying()) {
          player.stopPlayback();
        }
          changePlaybackState(PLAYBACK_STATES.ENDED);
          WritableMap writableMap = new WritableNativeMap();
          writableMap.putString("playerState", "ENDED");
          writableMap.putString("playBackRate", "0.0");
          ExoPlayerEventEmitter.getInstance().sendEvent("playerNotification", writableMap);
      }
    } catch (Exception e) {
      LOGGER.warning("Exception occurred in [ENDED]");
    }
  }

  @ReactMethod
  public void seekToTime(int time) {
    runOnUiThread(() -> {
            LOGGER.info("Seek to time enter");
            seekPosition = time;
            isSeeking = true;
            player.seekTo(time * 1000);
    });
  }
  @ReactMethod
  public void captureBlurredFrameAndAppendToLayer(float opacity) {

  }
  @ReactMethod
  public void setBlurAmountOnFrame(float amount) {

  }
  @ReactMethod
  public void xFadeBlurFrame(float fadeLevel) {
    if (player != null) {
      if (fadeLevel > 0) {
        player.pause();
      } else {
        player.resume();
      }
    }
  }
  @ReactMethod
  public void activateAudioTrack(int id) {
    LOGGER.info("ActivateAudioTrack enter");
        if (player != null) {
            runOnUiThread(() -> {
                player.selectTrack(id);
            });
        }

  }
  @ReactMethod
  public void activateSubtitleTrack(int id, int type) {
    LOGGER.info("ActivateSubtitleTrack enter");
    if (player != null) {
      runOnUiThread(() -> {
            player.selectTrack(id);
      });
    }

  }

  /**
   * A blocking bridge call that returns the SDK version string to JavaScript at once.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
    public String getSdkVersion() {
      return OTVSDK.getSdkVersion();
    }


  @ReactMethod
  public void deactivateSubtitleTrack(int id, int type) {
    LOGGER.info("DeactivateSubtitleTrack enter");
    if (player != null) {
      runOnUiThread(() -> {
            player.deselectTrack(id);
      });
    }

  }

  private WritableMap getMapForTrack(Track t) {
    WritableMap map = new WritableNativeMap();
    map.putInt("id", t.id);
    map.putString("language", t.language);
    map.putInt("type", t.type);
    return map;
  }

  private WritableMap getMapForTrackArray(WritableArray tracks, String name) {
    WritableMap map = new WritableNativeMap();
    map.putArray(name, tracks);
    return map;
  }

  /**
   * Builds {name: {idx: id}}. An id of -1 means no track of that kind is active.
   */
  private WritableMap getMapForActiveTrack(int id, String name) {
    WritableMap map = new WritableNativeMap();
    WritableMap idMap = new WritableNativeMap();
    idMap.putInt("idx", id);
    map.putMap(name, idMap);
    return map;
  }
  private String getLanguage(OTVTrackInfo trackInfo){
    String language = trackInfo.getLanguage();
    // An empty language code is sent as "unknown".
    return language.equals("") ? "unknown" : language;
  }
  private void fireTrackChangedListener() {
    // Ids are positions in the full track array. With tracks [video, audio, audio, text], the
    // audio ids are 1 and 2 and the subtitle id is 3. Other track types are skipped, and when
    // several are active the last one wins.
    OTVTrackInfo[] trackInfos = player.getOTVTrackInfo();
    WritableArray subTracks = new WritableNativeArray();
    WritableArray audioTracks = new WritableNativeArray();
    int selectedAudio = -1;
    int selectedSubtitle = -1;

    if (trackInfos != null) {
      for (int i = 0; i < trackInfos.length; i++) {
        OTVTrackInfo trackInfo = trackInfos[i];
        switch (trackInfo.getTrackType()){
          case 2: // audio track, reported with type 0
            audioTracks.pushMap(getMapForTrack(new Track(i, getLanguage(trackInfo), 0)));
            if (trackInfos[i].isActive()) {
              selectedAudio = i;
            }
            break;
          case 3: // subtitle track, reported with type 1
            subTracks.pushMap(getMapForTrack(new Track(i, getLanguage(trackInfo), 1)));
            if (trackInfos[i].isActive()) {
              selectedSubtitle = i;
            }
            break;
        }
      }
    }
    // Four events are sent in a fixed order: audio list, subtitle list, selected subtitle,
    // selected audio. They are sent even when there are no tracks, with empty lists and -1.
    ExoPlayerEventEmitter.getInstance().sendEvent("audioTracksChanged", getMapForTrackArray(audioTracks, "audioTracksChanged"));
            ExoPlayerEventEmitter.getInstance().sendEvent("subtitleTracksChanged", getMapForTrackArray(subTracks, "subtitleTracksChanged"));
            ExoPlayerEventEmitter.getInstance().sendEvent("subtitleTrackSelected", getMapForActiveTrack(selectedSubtitle, "subtitleTrackSelected"));
            ExoPlayerEventEmitter.getInstance().sendEvent("audioTrackSelected", getMapForActiveTrack(selectedAudio, "audioTrackSelected"));
          }

  @ReactMethod
    public void mute() {
        // Sets both channels to 0, and unmute sets them to 1, on the UI thread.
        runOnUiThread(() -> {
            player.setVolume(0, 0);
        });
    }

    @ReactMethod
    public void unmute() {
        runOnUiThread(() -> {
            player.setVolume(1, 1);
        });
    }
  private boolean checkForBroadPeakStartOverStream(String url) {
    // True when the URL contains the fragment "?begin=".
    return url.contains("?begin=");
  }
  @ReactMethod
  private void releaseSmartLib(String context) {
    LOGGER.info("BpkMdnsMgr: releasing SmartLib ... and caller is " + context);

  }
  @ReactMethod
  public void dismissTabletFullScreenAction() {

  }
}
