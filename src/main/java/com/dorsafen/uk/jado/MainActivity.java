/*
 * Hosts the React Native app as its single activity and turns Android events into events for the
 * JavaScript side. onCreate fixes the orientation and font scale and routes the launch intent. It
 * also watches reminder workers, starts a sensor orientation listener and sets the normal
 * key-handling state. Launch and later intents either become synthesized key-ups through the
 * "customIntents" config, launch details sent through LaunchContentEmitter, or an external app
 * opened through DeepLinkingHelper. The nested delegate polls until ConfigProvider exists, then
 * loads the SDK, starts SmartBeam and fills the static fields the activity reads later. onStart
 * schedules a keep-watching worker whose success switches key handling to keepWatchingState, and
 * onStop undoes it.
 */
package com.dorsafen.uk.jado;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.github.kevinejohn.keyevent.KeyEventModule;
import com.google.android.gms.cast.framework.CastContext;
import com.dorsafen.uk.jado.ExoPlayer.ExoPlayerController;
import com.dorsafen.uk.jado.ExoPlayer.ExoPlayerEventEmitter;
import com.dorsafen.uk.jado.ExoPlayer.ExoPlayerViewManager;
import com.dorsafen.uk.jado.LocalNotifications.LaunchContentEmitter;
import com.dorsafen.uk.jado.LocalNotifications.TvReminderNotification;
import com.dorsafen.uk.jado.SmartBeam.SmartBeamController;
import com.dorsafen.uk.jado.config.ConfigProvider;
import com.dorsafen.uk.jado.database.IonDatabase;
import com.dorsafen.uk.jado.deeplinking.DeepLinkingHelper;
import com.dorsafen.uk.jado.deviceInformation.DeviceInformationProvider;
import com.dorsafen.uk.jado.keepwatching.KeepWatchingWorker;
import com.dorsafen.uk.jado.keepwatching.state.KeepWatchingState;
import com.dorsafen.uk.jado.keepwatching.state.NormalState;
import com.dorsafen.uk.jado.keepwatching.state.State;
import com.dorsafen.uk.jado.notifications.view.NotificationHandler;
import com.dorsafen.uk.jado.orientation.OrientationHandler;
import com.dorsafen.uk.jado.storage.LocalStorage;
import com.dorsafen.uk.jado.util.CollectionUtil;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVSDK;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ReactActivity {
  private static JSONObject customIntentObject;
  /**
   * Delay in milliseconds before the keep-watching worker runs, read from config by the delegate;
   * at its default of 0 both scheduling and cancelling are skipped.
   */
  private static int keepWatchingTimeOut;
  private static boolean isNetflixPADIEnabled;
  private static final Logger LOGGER = Logger.getLogger(MainActivity.class.getName());
  /**
   * Set in onCreate from the UI mode; only TV mode passes the saved instance state on to
   * super.onCreate.
   */
  private boolean isTV;
  /**
   * Shared-preference keys that launchContent writes the last launch details under.
   */
  public static String LAUNCH_CONTENT_ID = "launchContentId";
  public static String LAUNCH_CONTENT_TYPE = "launchContentType";
  public static String LAUNCH_TYPE = "launchType";
  public static String LAUNCH_URI = "launchUri";
  public static String EMPTY_CONTENT_ID = "empty";

  //This function will return true if the device is a tablet and false otherwise
  public boolean isTablet() {
    // Masks the size bits out of screenLayout, so both SIZE_LARGE and SIZE_XLARGE count as a
    // tablet; setRequestedOrientation uses this to force landscape, and onConfigurationChanged
    // always reports landscape for tablets.
    return (this.getResources().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }
  /**
   * Last orientation the sensor listener reported; starting at "PORTRAIT" means a first reading in
   * portrait sends no event.
   */
  private String deviceOrientation = "PORTRAIT";
  private WorkManager keepWatchingManager;
  /**
   * Object that dispatchKeyEvent hands every key event to; initializeStates sets it in onCreate,
   * and key dispatch dereferences it without a null check.
   */
  private State appState;
  private KeepWatchingState keepWatchingState;
  private NormalState normalState;
  public static SmartBeamController smartBeam;
  private NotificationHandler notificationHandler;
  private IonDatabase mIonDatabase;
  /**
   * startTime of the last reminder batch handed to TvReminderNotification, so a re-emitted
   * LiveData value with the same start time is not handled twice.
   */
  private long timeToGetReminderData = 0;
  /**
   * Read by extractCustomIntentFromJson, where a true value drops custom intents whose config sets
   * isBlockBackground.
   */
  public boolean isAppInBackground = false;
  private OrientationEventListener orientation;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.i("MainActivity", "==onCreate: ");
    // Requested before super.onCreate; the override below turns this into landscape on tablets.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    isTV = ((UiModeManager) getSystemService(UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
      Log.i("MainActivity", "==onCreate ReactActivity isTV : "+isTV);

      if (isTV) {
          // Saved state is only restored on TV devices
        super.onCreate(savedInstanceState);
      } else {
        // Passing null means that on phones and tablets a recreated activity starts React without
        // any restored view or fragment state.
        super.onCreate(null);
      }

    // Applied to the current configuration before any content is shown; onConfigurationChanged
    // repeats it for later changes.
    adjustFontScale(getResources().getConfiguration());
    // The launch intent goes straight to handleIntent, unlike onNewIntent, which first looks up
    // the action in the custom intents; customIntentObject is still null here if the config was
    // not yet available during super.onCreate.
    handleIntent(this.getIntent());
    observeForStatusChangeForWorker();
    orientation = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
      @Override
      public void onOrientationChanged(int orientation) {
        if (orientation != ORIENTATION_UNKNOWN) {
          String newOrientation;
          // Angles are in degrees, 0 to 359: PORTRAIT 315 to 45, LANDSCAPERIGHT 46 to 124,
          // PORTRAITUPSIDEDOWN 125 to 215, LANDSCAPELEFT 216 to 314, so the landscape bands are
          // 79 and 99 degrees wide. The listener reports -1 (ORIENTATION_UNKNOWN) when the device
          // lies flat, which is no new orientation.
          if (orientation >= 315 || orientation <= 45) {
            newOrientation = "PORTRAIT";
          } else if (orientation > 45 && orientation < 125) {
            newOrientation = "LANDSCAPERIGHT";
          } else if (orientation > 215 && orientation < 315) {
            newOrientation = "LANDSCAPELEFT";
          } else
            newOrientation = "PORTRAITUPSIDEDOWN";

          // Only a change of band is sent. For example, a reading of 100 gives LANDSCAPERIGHT and
          // sends one event, and a following reading of 110 stays in the same band and sends
          // nothing.
          if (newOrientation != deviceOrientation) {
            deviceOrientation = newOrientation;
            WritableMap map = Arguments.createMap();
            WritableMap orientationMap = Arguments.createMap();
            orientationMap.putString("orientation", newOrientation);
            map.putMap("deviceOrientationNotification", orientationMap);
            // Any failure from the emitter is printed and swallowed, so the sensor callback never
            // throws.
            try {
                ExoPlayerEventEmitter.getInstance().sendEvent("deviceOrientationNotification", map);
            } catch (Exception e) {
              System.out.println(e);
            }
          }
        }
      }
    };
    // On devices without a usable sensor the listener is created but never enabled, so no device
    // orientation events are sent.
    if (orientation.canDetectOrientation()) {
      orientation.enable();
    }
    notificationHandler = NotificationHandler.getInstance();
    // The handler observes this activity's lifecycle until onDestroy removes it.
    getLifecycle().addObserver(notificationHandler);
    initializeStates();
      // Creates the shared Cast context on first call, here on the main thread.
      CastContext.getSharedInstance(this);
  }

  /**
   * Both state objects are created once per activity and reused by setState, so switching states
   * keeps any data they hold.
   */
  private void initializeStates() {
    keepWatchingState = new KeepWatchingState(this);
    normalState = new NormalState(this);
    setState(normalState);
  }

  /**
   * Swaps the object that dispatchKeyEvent consults; called on keep-watching success, on onStop,
   * and through getNormalState by code holding the states.
   */
  public void setState(State state) {
      MainActivity.LOGGER.info("KeepWatchingApp_State old:"+appState +" new: "+ state.getClass().getName());
      this.appState = state;
  }

  public State getNormalState() {
    return normalState;
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Log.i("MainActivity", "====handleIntent() onNewIntent ");
    // Intents without an action are ignored here entirely, even if they carry data or extras.
    if (intent == null || intent.getAction() == null) {
      return;
    }
    try {
      final String actionMain = intent.getAction();
      // The action itself is the lookup key. A config entry turns the intent into a synthesized
      // key press; otherwise, or when the lookup or key extraction throws (for example, an entry
      // without "keyCode"), the intent goes through the general handleIntent path.
      JSONObject customIntent = getJSONDataFromIntent(actionMain);
      Log.i("MainActivity", "===customIntentObject handleIntent() onNewIntent " + actionMain);
      if (customIntent != null) {
        extractCustomIntentFromJson(intent, customIntent);
      } else {
        handleIntent(intent);
      }
    } catch (Exception e) {
      MainActivity.LOGGER.warning("customIntentObject onNewIntent JSONException " + e.toString());
      handleIntent(intent);
    }
  }

  /**
   * Returns the nested object stored under the given key, or null when no config is loaded or the
   * key is missing or not an object, since getJSONObject throws JSONException then.
   */
  private JSONObject getJSONDataFromIntent(String actionMain) {
    if (customIntentObject != null) {
      try {
        return customIntentObject.getJSONObject(actionMain);
      } catch (JSONException exception) {
        exception.printStackTrace();
      }
    }
    return null;
  }

  /**
   * getInt throws when "keyCode" is missing, which callers catch. With "categorySet", the key
   * fires only if the intent's categories contain that value and the app is not blocked by
   * isBlockBackground plus isAppInBackground. For example, an entry with isBlockBackground true
   * arriving while isAppInBackground is true returns without sending anything. Without
   * "categorySet", the key always fires. The event is built as ACTION_DOWN but passed to
   * KeyEventModule's key-up handler, so the JavaScript side sees a single key-up.
   */
  private void extractCustomIntentFromJson(Intent intent, JSONObject customIntent) throws JSONException {
    Log.i("MainActivity", "customIntentObject action_main() customIntent " + customIntent);
    if (customIntent != null) {
      final int keyCode = customIntent.getInt("keyCode");
      Log.i("MainActivity", "customIntentObject onNewIntent: keyCode" + keyCode);
      if (customIntent.has("categorySet")) {
        Set<String> categories = intent.getCategories();
        String mapCategory = customIntent.getString("categorySet");
        if (categories != null && categories.contains(mapCategory)) {
          boolean isBlockBackground = false;
          if (customIntent.has("isBlockBackground")) {
            isBlockBackground = customIntent.getBoolean("isBlockBackground");
          }
          if (!isBlockBackground || !isAppInBackground) {
            Log.d("MainActivity", "handleIntent() CATEGROY SET" + mapCategory);
          } else {
            return;
          }
          final KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);

          if (KeyEventModule.getInstance() != null) {
            KeyEventModule.getInstance().onKeyUpEvent(keyCode, event);
          }
        }
      } else {
        Log.i("MainActivity", "customIntentObject onNewIntent: else case " + keyCode);

        final KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        if (KeyEventModule.getInstance() != null) {
          KeyEventModule.getInstance().onKeyUpEvent(keyCode, event);
        }
      }
    } else {
      Log.i("MainActivity", "customIntentObject onNewIntent: else case of actionMain ");

      handleIntent(intent);
    }
  }

  /**
   * Case-sensitive mapping of the URL path type: "live" becomes "BTV_EVENT" and "vod" becomes
   * "VOD". Any other value, including null, is returned unchanged.
   */
  private String getMappedContentType(String contentType) {
    // Mapping Content Types - RLD & DEEP LINKING
    if (contentType != null) {
      if (contentType.equals("live")) {
        contentType = "BTV_EVENT";
      } else if (contentType.equals("vod")) {
        contentType = "VOD";
      }
    }
    return contentType;
  }

  /**
   * Does nothing when CollectionUtil.isEmpty reports the type or id as empty. Otherwise it stores
   * the details in the default shared preferences before the emitter check, so they persist even
   * when LaunchContentEmitter.getInstance() returns null and no event is sent.
   */
  private void launchContent(String contentId, String contentType, String launchType, boolean confirmPopup, String launchUri) {
    if (CollectionUtil.isEmpty(contentType) || CollectionUtil.isEmpty(contentId)) {
      return;
    }

    Log.d("MainActivity", "launchContent: enter: contentType: " + contentType + " contentId: " + contentId);
    final SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
    LaunchContentEmitter launchContentEmitter = LaunchContentEmitter.getInstance();

    // Store the launch details in the default shared preferences
    preferencesEditor.putString(LAUNCH_CONTENT_ID, contentId);
    preferencesEditor.putString(LAUNCH_CONTENT_TYPE, contentType);
    preferencesEditor.putString(LAUNCH_TYPE, launchType);
    preferencesEditor.putString(LAUNCH_URI, launchUri);
    // apply() writes to disk asynchronously; the in-memory preferences update at once.
    preferencesEditor.apply();

    if (launchContentEmitter != null) {
      WritableMap writableMap = new WritableNativeMap();
      writableMap.putString("contentId", contentId);
      writableMap.putString("contentType", contentType);
      writableMap.putString("launchType", launchType);
      writableMap.putString("launchUri", launchUri);
      writableMap.putBoolean("showConfirmPopup", confirmPopup);
      launchContentEmitter.sendLaunchContentEvent(writableMap);
    }
  }

  private void handleDeeplinking(Uri uri) {
    if (uri == null || uri.getPath() == null) {
      return;
    }

    final String launchUri = uri.toString();
    // Splitting the path on "/" yields an empty first element. For example, "/live/123" gives ["",
    // "live", "123"], so index 1 is the type and index 2 is the id. That launches id "123" as
    // "BTV_EVENT" with a confirmation popup and the full URI as launchUri.
    final String[] deepLinkData = uri.getPath().split("/");
    final String contentId = deepLinkData[2];
    String contentType = getMappedContentType(deepLinkData[1]);

    launchContent(contentId, contentType, "DEEP_LINKING", true, launchUri);
  }

  private void handleReminder(Bundle bundle) {
    if (bundle != null) {
      // Reminder launches use the "eventId" extra, the fixed type "BTV_EVENT", no confirmation
      // popup and an empty launch URI.
      launchContent(bundle.getString("eventId"), "BTV_EVENT", "REMINDER", false, "");
    }
  }

  /**
   * Chooses among three outcomes: a custom intent lookup, a search action handled through the
   * query-string type, or a reminder or deep link. Unlike onNewIntent, it keys custom intents by
   * the data URI rebuilt from scheme, host and last path segment rather than by the action.
   */
  protected void handleIntent(Intent intent) {
    Log.d("MainActivity", "handleIntent() enter");
    if (intent == null) {
      return;
    }

    String contentId = "";

    final Uri data = intent.getData();
    final String intentAction = intent.getAction();

    Log.d("MainActivity", "handleIntent: intentAction " + intentAction);
    Log.i("MainActivity", "handleIntent URI: " + data + " action: " + intentAction);
    Log.i("MainActivity", "handleIntent INTENT: " + intent.toString());

    boolean isDeepLinking = false;
    try {
      String finalString = "";
      if (data != null) {
        final String uriScheme = data.getScheme();

        Log.i("MainActivity", "handleIntent: uriScheme " + uriScheme);
        final String uriHost = data.getHost();
        Log.i("MainActivity", "handleIntent: uriHost " + uriHost);
        contentId = data.getLastPathSegment();
        Log.i("MainActivity", "handleIntent: contentId " + contentId);
        finalString = uriScheme.concat("://" + uriHost).concat("/" + contentId);
        Log.i("MainActivity", "handleIntent: finalString" + finalString);
        // A deep link needs a scheme containing "deeplinking" and a host exactly equal to
        // "content"; all other data URIs are treated as custom intent candidates.
        isDeepLinking = uriScheme != null && uriHost != null && uriScheme.contains("deeplinking") && uriHost.equals("content");

      }
      // An intent with data that is neither a deep link nor the search action is handled only by
      // the custom intent lookup. Such an intent never reaches the reminder or deep link branches,
      // even with the reminder action, and nothing happens when no entry matches.
      if (!isDeepLinking && !CollectionUtil.isEmpty(finalString) && intentAction != null && !intentAction.equals("com.dorsafen.google.SEARCH_ACTION")) {
        JSONObject customIntent = getJSONDataFromIntent(finalString);
        if (customIntent != null) {
          extractCustomIntentFromJson(intent, customIntent);
        }
      } else {

        if (intentAction != null && intentAction.equals("com.dorsafen.google.SEARCH_ACTION")) {
          String gaUrl = null;
          String gaCID = null;
          String gaCT = null;
          Uri uriGA = intent.getData();
          if (uriGA != null) {
            String[] urlAndType = uriGA.toString().split("\\?");
            gaUrl = urlAndType[0];
            gaCT = urlAndType[1];
          }
          contentId = uriGA.getLastPathSegment();
          Log.d("MainActivity", "Google assist action to be handled: " + contentId + " data: " + gaUrl + " type: " + gaCT); 
          // The matched type opens an external app package through DeepLinkingHelper instead of
          // launching content in this app. Other types go to launchContent without
          // getMappedContentType, so a lowercase "vod" is passed on unchanged.
          if (gaCT.equalsIgnoreCase("CLARO")) {
            ReactInstanceManager reactInstanceManager = getReactInstanceManager();
            if (reactInstanceManager != null) {
              // Needs a running React context, because DeepLinkingHelper is built from it; without
              // one only an error is logged.
              ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
              if (reactContext != null) {
                DeepLinkingHelper deepLinkingHelper = new DeepLinkingHelper((ReactApplicationContext) reactContext);
                String[] videoUrlParts = gaUrl.split("/video/");
                Log.d("MainActivity", "claro deeplink: " + videoUrlParts[0] + " : " + videoUrlParts[1]);
                gaCID = videoUrlParts[1];
                if (!CollectionUtil.isEmpty(gaCID)) {
                  deepLinkingHelper.openApp("com.dorsafen.clarovideo", gaCID, null, null);
                } else {
                  deepLinkingHelper.openApp("com.dorsafen.clarovideo", null, null, null);
                }
                Log.d("MainActivity", "deepLinkingHelper openApp called ");
              } else {
                Log.e("MainActivity", "handleIntent: reactContext null");
              }
            } else {
              Log.e("MainActivity", "handleIntent: reactInstanceActivity null");
            }
          } else {
            launchContent(contentId, gaCT, "DEEP_LINKING", false, gaUrl);
          }
        }
        // Checked after the search branch, so the reminder action takes priority over a deep link
        // in the same intent.
        if (intentAction != null && intentAction.equals("com.dorsafen.uk.jado.LocalNotifications.EVENT_REMINDER")) {
          handleReminder(intent.getExtras());
        } else if (isDeepLinking) {
          handleDeeplinking(data);
        }
      }
    } catch (Exception e) {
      MainActivity.LOGGER.warning("-----handle intent error catch " + e.toString());
    }
  }

  // This will override the font size "Text" element irrespective of the device font-size settings.
  private void adjustFontScale(Configuration configuration) {
    // Compares the float scale with 1.0, then mutates the passed configuration in place. Setting
    // scaledDensity to density makes sp equal dp. For example, with scale 1.3 and density 2.0,
    // scaledDensity becomes 2.0 instead of 2.6.
    if (configuration.fontScale != 1.0) {
      configuration.fontScale = 1.0f;
      DisplayMetrics metrics = getResources().getDisplayMetrics();
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      wm.getDefaultDisplay().getMetrics(metrics);
      metrics.scaledDensity = configuration.fontScale * metrics.density;
      getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      adjustFontScale(newConfig);

      ReactInstanceManager reactInstanceManager = getReactInstanceManager();
      MainActivity.LOGGER.info("ORIENTATION "+"onConfigurationChanged() :" +newConfig.orientation);

      if (reactInstanceManager != null) {
          ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
          if (reactContext != null) {
              final Activity activity = reactContext.getCurrentActivity();
              // Runs immediately when already on the UI thread, otherwise it is posted there.
              // Exceptions inside are logged, not rethrown.
              runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                      try {
                          if (activity != null) {
                              MainActivity.LOGGER.info("ORIENTATION"+activity.getResources().getConfiguration().orientation);

                              String newOrientation;
                              if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !isTablet()) {
                                  newOrientation = OrientationHandler.PORTRAIT_EVENT;
                                  if (ExoPlayerViewManager.getPlayer() != null) {
                                      ExoPlayerViewManager.setVideoForPortrait();
                                  }
                              } else {
                                  newOrientation = OrientationHandler.LANDSCAPE_EVENT;
                                  if (ExoPlayerViewManager.getPlayer() != null) {
                                      ExoPlayerViewManager.setVideoForLandscape();
                                  }
                              }
                              WritableMap map = Arguments.createMap();
                              WritableMap orientationMap = Arguments.createMap();
                              orientationMap.putString("orientation", newOrientation);
                              map.putMap("orientationNotification", orientationMap);
                              ExoPlayerEventEmitter.getInstance().sendEvent("orientationNotification", map);
                          }
                      } catch (Exception e) {
                          MainActivity.LOGGER.warning("MAIN Exception occurred in [STOP]");
                      }
                  }
              });
          }
      }
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    LOGGER.warning("createReactActivityDelegate() called");
    // The custom delegate supplies the gesture-enabled root view and starts config loading; see
    // JadoActivityDelegate.
    return new JadoActivityDelegate(this, getMainComponentName());
  }

  @Override
  public void setRequestedOrientation(int requestedOrientation) {
    MainActivity.LOGGER.info("ORIENTATION "+"setRequestedOrientation() :"+ requestedOrientation);
    // On tablets every request, whatever its value, is replaced with landscape.
    super.setRequestedOrientation(isTablet() ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:  requestedOrientation);
  }

  @Override
  public void onResume() {
    super.onResume();

    Log.i("MainActivity", "===onResume: ");
  }

  @Override
  public void onPause() {
    super.onPause();
    Log.i("MainActivity", "===onPause: ");
  }

  @Override
  protected void onStart() {
    Log.i("MainActivity", "===onStart: ");
    super.onStart();
    // Runs on every start, so the timeout counts from the most recent return to the foreground.
    handleKeepWatching();
  }

  @Override
  public void onStop() {
    super.onStop();
    Log.i("MainActivity", "===onStop: ");
    // Tells the JavaScript side to hide the prompt, stops pending timeouts and resets key
    // handling, so the next onStart begins from the normal state.
    sendKeepWatchingEvent(false);
    cancelKeepWatching();
    setState(normalState);
  }

  @Override
  protected void onDestroy() {
    Log.i("MainActivity", "===onDestroy: ");
    getLifecycle().removeObserver(notificationHandler);
    orientation.disable();
    super.onDestroy();
    if (smartBeam != null) {
      smartBeam.releaseSmartBeamLib();
      smartBeam.stopSmartBeamSession();
    }
  }

  /**
   * Does nothing until handleKeepWatching has created the manager with a positive timeout.
   * Cancelling by tag removes every pending request tagged "KeepWatching".
   */
  private void cancelKeepWatching() {
    if (keepWatchingManager != null && keepWatchingTimeOut > 0) {
      MainActivity.LOGGER.info("KeepWatching cancelKeepWatching start ");
      keepWatchingManager.cancelAllWorkByTag("KeepWatching");
      MainActivity.LOGGER.info("KeepWatching cancelKeepWatching end ");
    }
  }

  /**
   * Each call replaces any pending request. For example, with a timeout of 300000 ms, the worker
   * runs five minutes after the latest call unless it is rescheduled or cancelled first. The
   * observer is tied to this activity's lifecycle and reacts only to success of this request's id,
   * sending show=true and switching keys to keepWatchingState. Observers from earlier calls stay
   * attached, but their cancelled work never reaches SUCCEEDED.
   */
  public void handleKeepWatching() {
    MainActivity.LOGGER.info("KeepWatching  timeout value: " + keepWatchingTimeOut);
    if (keepWatchingTimeOut > 0) {
      cancelKeepWatching();
      Data.Builder data = new Data.Builder();
      data.putBoolean("KeepWatching", true);
      OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(KeepWatchingWorker.class);
      request.setInputData(data.build());
      request.setInitialDelay(keepWatchingTimeOut, TimeUnit.MILLISECONDS);
      request.addTag("KeepWatching");
      OneTimeWorkRequest req = request.build();
      keepWatchingManager = WorkManager.getInstance();
      keepWatchingManager.enqueue(req);

      keepWatchingManager.getWorkInfoByIdLiveData(req.getId()).observe(this, workInfo -> {
        if (workInfo != null && workInfo.getState() == WorkInfo.State.SUCCEEDED) {
          Log.d("MainActivity", "KeepWatching KEEP WATCHING: timeout received");
          sendKeepWatchingEvent(true);
          setState(keepWatchingState);
        }
      });
    }
  }

  /**
   * Nothing is sent when LaunchContentEmitter has no instance.
   */
  public void sendKeepWatchingEvent(boolean show) {
    Log.d("MainActivity", "KeepWatching sendKeepWatchingEvent: " + show);
    LaunchContentEmitter launchContentEmitter = LaunchContentEmitter.getInstance();

    if (launchContentEmitter != null) {
      WritableMap writableMap = new WritableNativeMap();
      writableMap.putBoolean("show", show);
      launchContentEmitter.sendKeepWatching(writableMap);
      MainActivity.LOGGER.info("KEEP WATCHING: event sent");
    }
  }

  // Handles the start time of the first succeeded reminder worker
  private void observeForStatusChangeForWorker() {
    // The observer fires whenever any work tagged "reminderWorkReq" changes. It takes the first
    // succeeded entry whose output has a "title" and reads its "startTime", which defaults to 0.
    // pruneWork then clears finished work from WorkManager's records. A start time of 0, or the
    // one already handled, triggers nothing.
    WorkManager.getInstance().getWorkInfosByTagLiveData("reminderWorkReq").observe(this, workInfo -> {
      Log.d("MainActivity", "<REMINDER> getWorkInfosByTagLiveData enter() ");

      long startTime = 0;
      if (workInfo != null && !workInfo.isEmpty()) {
        for (WorkInfo work : workInfo) {
          if (work.getOutputData().getString("title") != null && work.getState() == WorkInfo.State.SUCCEEDED) {
            Log.d("MainActivity", "<REMINDER>@REMINDER observeForStatusChangeForWorker: " + work.getOutputData().getLong("startTime", 0) + "title: " + work.getOutputData().getString("title"));
            startTime = work.getOutputData().getLong("startTime", 0);
            WorkManager.getInstance().pruneWork();
            break;
          }
        }
      }

      if (startTime > 0 && startTime != timeToGetReminderData) {
        Log.d("MainActivity", "<REMINDER>onChanged: reminder event Time = " + startTime);
        mIonDatabase = IonDatabase.getIonDatabase(MainActivity.this.getApplicationContext());
        new TvReminderNotification(mIonDatabase).handleReminders(startTime);
        timeToGetReminderData = startTime;
        Log.d("MainActivity", "observeForStatusChangeForWorker: " + "startTime : " + startTime + "timeToGetReminderData: " + timeToGetReminderData);
      }
      Log.d("MainActivity", "<REMINDER> getWorkInfosByTagLiveData exit() ");

    });
  }

  /**
   * The flag is passed to the current state on every dispatched key event.
   */
  public void shouldSlowerKeyPress(boolean keyPressType) {
    slowerKeyPress = keyPressType;
  }

  public boolean slowerKeyPress;

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    Log.d("MainActivity", "KeyEvent: dispatchKeyEvent() enter " + event.getKeyCode() + " - " + event.getAction());
    MainActivity.LOGGER.info("state:"+ appState.getClass().getName());
    appState.handleKeepWatching();
    boolean dispatchEvent = appState.handleDispatchEvent(event,slowerKeyPress);
    boolean finalValue = true;
    if (dispatchEvent) {
        finalValue = super.dispatchKeyEvent(event);
    }
    Log.d("MainActivity", "KeyEvent: dispatchKeyEvent() exit " + finalValue);
    return finalValue;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    Log.i("MainActivity", "KeyEvent: onKeyDown() " + keyCode);
    // Every key-down, including the menu key, is forwarded to KeyEventModule before the menu key
    // is consumed here.
    if (KeyEventModule.getInstance() != null) {
      KeyEventModule.getInstance().onKeyDownEvent(keyCode, event);
    }


    switch (keyCode) {
      // Block menu from Android TV to reach the application.
      case KeyEvent.KEYCODE_MENU:
        return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    Log.i("MainActivity", "KeyEvent: onKeyUp() " + keyCode);
    if (KeyEventModule.getInstance() != null) {
      KeyEventModule.getInstance().onKeyUpEvent(keyCode, event);
    }
    switch (keyCode) {
      // Block menu from Android TV to reach the application.
      case KeyEvent.KEYCODE_MENU:
        return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public boolean onKeyLongPress(int keyCode, KeyEvent event) {
    Log.d("MainActivity", "KeyEvent: onKeyLongPress() enter " + keyCode);

    return super.onKeyLongPress(keyCode, event);
  }

  @Override
  public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
    Log.i("MainActivity", "KeyEvent: onKeyMultiple() enter " + keyCode);
    if (KeyEventModule.getInstance() != null) {
      KeyEventModule.getInstance().onKeyMultipleEvent(keyCode, repeatCount, event);
    }
    return super.onKeyMultiple(keyCode, repeatCount, event);
  }


  @Override
  protected String getMainComponentName() {
    return "Jado";
  }

  /**
   * Supplies a gesture-handler root view and hands the activity to helper providers before React
   * starts. It also loads config-driven settings into MainActivity's static fields.
   */
  public static class JadoActivityDelegate extends ReactActivityDelegate {
    private final MainActivity mActivity;
    private boolean isTV;

    public JadoActivityDelegate(MainActivity activity, String mainComponentName) {
      super(activity, mainComponentName);
      mActivity = activity;
    }

    @Override
    protected ReactRootView createRootView() {
      return new RNGestureHandlerEnabledRootView(mActivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      // These references are set before super.onCreate starts loading React.
      OrientationHandler.setMainActivityRef(mActivity);
      ConfigProvider.setMainActivityRef(mActivity);
      DeviceInformationProvider.setMainActivityRef(mActivity);
      LocalStorage.setMainActivityRef(mActivity);
      if (mActivity != null) {
        isTV = ((UiModeManager) mActivity.getSystemService(UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
      }
      Log.i("MainActivity", "==onCreate ReactActivityDelegate isTV : "+isTV);

      if (isTV) {
          // Saved state is only restored on TV devices
        super.onCreate(savedInstanceState);
      } else {
        super.onCreate(null);
      }
      waitForConfigToBeAvailable();
    }
    /**
     * If ConfigProvider has no instance, it retries every 250 ms on a new Timer thread with no
     * limit, so the config reads may run off the UI thread. Each read has its own try, so a
     * missing key leaves that field at its default while the rest still load. For example, a
     * config without "customIntents" keeps customIntentObject null and sends all intents to
     * handleIntent.
     */
    private void waitForConfigToBeAvailable() {
      MainActivity.LOGGER.info( "waitForConfigToBeAvailable() ");
      if (ConfigProvider.getInstance() != null) {
        MainActivity.LOGGER.info("reading config ");
        JSONObject config = ConfigProvider.getFileAsJson("platformconfig");
        ExoPlayerController.setMainActivityRef(mActivity);
        try {
          MainActivity.LOGGER.info("OTVSDK load() ");
          // SDK loading and SmartBeam setup share one try, so a failing load also skips
          // initSmartLib.
          OTVSDK.load(mActivity.getApplicationContext());
          OTVLog.setLogLevel(Log.VERBOSE);
          initSmartLib("Main Activity");
        } catch (Exception e) {
          MainActivity.LOGGER.warning("BpkMdnsMgr: 8 catch " + e.toString());
        }
        // ----keep watching start
        try {
          keepWatchingTimeOut = config.getInt("keepWatchingTimeoutInMillis");
          MainActivity.LOGGER.info("KEEP_WATCHING timout: " + keepWatchingTimeOut);
        } catch (JSONException e) {
          MainActivity.LOGGER.warning("JSONException " + e.toString());
        }
        //------keep watching end

        try {
          customIntentObject = config.getJSONObject("customIntents");
        } catch (JSONException e) {
          MainActivity.LOGGER.warning("JSONException customIntentObject" + e.toString());
        }

        try {
          // The flag sits inside a "features" object; a missing object or key throws JSONException
          // and leaves the flag false.
          isNetflixPADIEnabled = ((JSONObject) config.get("features")).getBoolean("NETFLIX_PADI");
          MainActivity.LOGGER.info("NETFLIX_PADI: " + isNetflixPADIEnabled);
        } catch (JSONException e) {
          MainActivity.LOGGER.warning("JSONException " + e.toString());
        }
      } else {
        MainActivity.LOGGER.warning("BpkMdnsMgr: 9 inside ConfigProvider.getInstance() else ");
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
          public void run() {
            timer.cancel();  // each try has its own Timer, whose thread ends with this run
            MainActivity.LOGGER.info("BpkMdnsMgr: 10 inside schedule ");
            waitForConfigToBeAvailable();
          }
        }, 250); //250ms
      }
    }
    /**
     * The controller is created on the calling thread, which may be the Timer thread, and is
     * stored in the static field that onDestroy releases. Only its library initialization is
     * posted to the UI thread.
     */
    public void initSmartLib(String className) {
      MainActivity.LOGGER.info("BpkMdnsMgr initSmartLib");
      smartBeam = new SmartBeamController(mActivity.getApplicationContext());
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          MainActivity.LOGGER.info("BpkMdnsMgr initSmartLib: 6 inside run ");
          smartBeam.initSmartBeamLib("", "discover", "");
        }
      });
    }
    @Override
    protected Bundle getLaunchOptions() {
      Bundle initialProps = new Bundle();
      initialProps.putString("version", "1.11.80");
      return initialProps;
    }

  }

}
