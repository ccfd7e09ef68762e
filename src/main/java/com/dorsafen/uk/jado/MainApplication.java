/*
 * Application entry point that builds the React Native host with its native module packages. It
 * records app foreground, background and TalkBack state in local storage. onCreate loads native
 * libraries, disables right-to-left layout, registers the process lifecycle observer and saves the
 * application context for static access. ON_START and ON_STOP callbacks write the running flag
 * through LocalStorageHandler, and ON_START also writes the TalkBack flag.
 */
package com.dorsafen.uk.jado;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.i18nmanager.I18nUtil;
import com.facebook.soloader.SoLoader;
import com.dorsafen.uk.jado.ExoPlayer.ExoPlayerPackage;
import com.dorsafen.uk.jado.HapticFeedback.HapticFeedbackPackage;
import com.dorsafen.uk.jado.JadoLogger.JadoLoggerPackage;
import com.dorsafen.uk.jado.LaunchController.LaunchControllerPackage;
import com.dorsafen.uk.jado.LocalNotifications.LocalNotificationControllerPackage;
import com.dorsafen.uk.jado.batchEpgViews.BatchEpgViewsPackage;
import com.dorsafen.uk.jado.bufferIndicator.BufferIndicatorPackage;
import com.dorsafen.uk.jado.config.ConfigPackage;
import com.dorsafen.uk.jado.date_picker.DatePickerPackage;
import com.dorsafen.uk.jado.deeplinking.DeepLinkingPackage;
import com.dorsafen.uk.jado.deviceInformation.DeviceInformationPackage;
import com.dorsafen.uk.jado.localAuthentication.LocalAuthenticationPackage;
import com.dorsafen.uk.jado.navBarImmersiveToggle.NavBarImmersiveTogglePackage;
import com.dorsafen.uk.jado.notifications.ADMReactPackage;
import com.dorsafen.uk.jado.notifications.util.AdmPushNotificationInitializer;
import com.dorsafen.uk.jado.orientation.OrientationPackage;
import com.dorsafen.uk.jado.storage.LocalStorageHandler;
import com.dorsafen.uk.jado.storage.LocalStoragePackage;
import com.dorsafen.uk.jado.uiUtilities.UiUtilitiesPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication, LifecycleObserver {

  /**
   * Set only in onCreate, so getAppContext returns null before the application has been created.
   */
  private static Context context;
  private final ReactNativeHost mReactNativeHost =
          new ReactNativeHost(this) {

            @Override
            public boolean getUseDeveloperSupport() {
              // Returning false turns off React Native developer support, such as the dev menu and
              // reloading the bundle from a packager.
              return false;
            }

            protected List<ReactPackage> MyReactNativePackage() {

              return Arrays.asList(
                      new DeepLinkingPackage(),
                      new ConfigPackage(),
                      new DatePickerPackage(),
                      new OrientationPackage(),
                      new ExoPlayerPackage(),
                      new NavBarImmersiveTogglePackage(),
                      new BatchEpgViewsPackage(),
                      new LocalAuthenticationPackage(),
                      new UiUtilitiesPackage(),
                      new DeviceInformationPackage(),
                      new BufferIndicatorPackage(),
                      new LocalNotificationControllerPackage(),
                      new LaunchControllerPackage(),
                      new LocalStoragePackage(),
                      new HapticFeedbackPackage(),
                      new ADMReactPackage(),
                      new JadoLoggerPackage()
              );
            }

            protected List<ReactPackage> FireBasePackages() {

              // An empty array yields an empty list, so adding it in getPackages contributes no
              // packages.
              return Arrays.asList(new ReactPackage[0]);
            }

            @Override
            protected List<ReactPackage> getPackages() {
              // Autolinked packages from PackageList come first, followed by the packages listed
              // by hand above.
              List<ReactPackage> packages = new PackageList(this).getPackages();
              packages.addAll(MyReactNativePackage());
              if (!AdmPushNotificationInitializer.isADMAvailable()) {
                packages.addAll(FireBasePackages());
              }

              Log.d("MainApplication","getPackages: "+ packages.toString());
              return packages;
            }
          };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // SoLoader must be set up before React Native loads its native libraries.
    SoLoader.init(this, /* native exopackage */ false);
    initializeFlipper(this);
    // Passing false disables right-to-left layout mirroring for the whole app.
    I18nUtil.getInstance().allowRTL(getApplicationContext(), false);

    // Registering with ProcessLifecycleOwner makes the ON_START and ON_STOP handlers fire for the
    // process as a whole, not for each activity.
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    MainApplication.context = getApplicationContext();
  }

  private static void initializeFlipper(Context context) {
  }

  public static Context getAppContext(){
    return MainApplication.context;
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  void onAppBackgrounded() {

    Log.d("ION APP", "ION App in background");

    // Each handler calls init before getInstance rather than relying on setup done elsewhere.
    LocalStorageHandler.init(this);
    LocalStorageHandler.getInstance().putBoolean("app_running_status", false);
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  void onAppForegrounded() {

    Log.d("ION APP", "ION App in foreground");
    // Detection runs on every return to the foreground, so the stored flag reflects TalkBack
    // changes made while the app was in the background.
    boolean onStatus = getTalkBackEnableStatus(this);
    Log.d(MainApplication.class.getSimpleName(), "talk back status" + onStatus);
//    Store the talkback status in local storage
    LocalStorageHandler.init(this);
    LocalStorageHandler.getInstance().putBoolean("talkback_running_status", onStatus);
    LocalStorageHandler.getInstance().putBoolean("app_running_status", true);

  }

  public boolean getTalkBackEnableStatus(Context mContext) {
    boolean accessibilityFound = false;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      try {
        AccessibilityManager acm = (AccessibilityManager) mContext.getSystemService(ACCESSIBILITY_SERVICE);
        // Only services offering spoken feedback are listed, and TalkBack is recognized by the
        // settings activity name it reports. Other screen readers leave the result false.
        List<AccessibilityServiceInfo> accessibilityServices = acm.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
        for (AccessibilityServiceInfo service : accessibilityServices) {
          String nameTalkback = service.getSettingsActivityName();
          if (nameTalkback != null && !nameTalkback.isEmpty() && nameTalkback.equals("com.android.talkback.TalkBackPreferencesActivity")) {
            accessibilityFound = true;
            Log.d(MainApplication.class.getSimpleName(), "talk back is on" + accessibilityFound);
          }
        }
      } catch (Exception e) {
        // Any failure, including a missing accessibility service, is printed and treated as
        // TalkBack being off.
        e.printStackTrace();
      }
    }

    return accessibilityFound;

  }
}
