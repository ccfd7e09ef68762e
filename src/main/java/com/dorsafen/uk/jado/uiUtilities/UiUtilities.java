/*
 * Gives JavaScript a set of native helpers: window and focus changes, a vertical slide animation,
 * push notification setup, device details and network-state polling. UI work is posted to the
 * current activity's UI thread, and results go back through promises or callbacks. The network
 * loop runs on internetHandler: checkInternetConnection posts internetRunnable at once, and
 * performNetworkRequest resolves the configured host name and emits online or offline through
 * LaunchContentEmitter. While offline it reposts itself after the configured retry delay.
 * initialize must run before that loop, since it creates the handler, the runnable and the config
 * values.
 */
package com.dorsafen.uk.jado.uiUtilities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.views.view.ReactViewGroup;
import com.dorsafen.uk.jado.LocalNotifications.LaunchContentEmitter;
import com.dorsafen.uk.jado.MainActivity;
import com.dorsafen.uk.jado.config.ConfigProvider;
import com.dorsafen.uk.jado.info.DeviceInformation;
import com.dorsafen.uk.jado.notifications.util.AdmPushNotificationInitializer;
import com.dorsafen.uk.jado.notifications.util.IPushNotification;
import com.dorsafen.uk.jado.notifications.util.NotificationFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A new module object is built on every create call, unlike OrientationHandler and LocalStorage,
 * whose create reuses one instance; all state here is per instance.
 */
public class UiUtilities extends ReactContextBaseJavaModule {
    private static final String TAG = "UiUtilities";
    private static final Logger LOGGER = Logger.getLogger(UiUtilities.class.getName());
    /**
     * The module is built with the React context, before it has an activity, so the methods that
     * use this read the current activity again first.
     */
    private Activity currentActivity = getCurrentActivity();
    /**
     * Null until setUpPushNotification gets a client from the factory.
     */
    private IPushNotification iPushNotification;
    private ReactApplicationContext reactContext;
    /**
     * Created in initialize; until then checkInternetConnection and retryInternetConnection do
     * nothing.
     */
    private Handler internetHandler;
    private Runnable internetRunnable;
    /**
     * Host name that isConnectionAvailable resolves, read from the platformconfig file.
     */
    private String INetAddressUrl;
    /**
     * Retry delay in milliseconds, as passed to postDelayed; it stays 0 when the config cannot be
     * read.
     */
    private int NETWORK_RETRY_TIMEOUT;
    @Override
    public String getName() {
        return "UiUtilities";
    }

    private UiUtilities(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public void initialize() {
        super.initialize();
        Log.d("UiUtilities", "INITIALISE");
        // A Handler built with no arguments uses the looper of the thread running initialize, so
        // every network check runs on that thread.
        internetHandler = new Handler();
        setupRunnable();
        readPlatformConfig();
    }

    public static UiUtilities create(ReactApplicationContext context) {
        return new UiUtilities(context);
    }

    /**
     * API to hide the splash screen.
     */
    @ReactMethod
    public void HideSpashScreen() {
        currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            // Window and view changes must happen on the UI thread, so the work is posted there.
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ((currentActivity.getWindow() != null)
                            && (currentActivity.getWindow().getDecorView() != null)) {
                        // Only the decor view background changes; the views above it are left as
                        // they are.
                        currentActivity.getWindow().getDecorView()
                                .setBackgroundColor(Color.BLACK);
                    }
                }
            });
        }
    }





    /**
     * API set the current focus item on UI.
     */
    @ReactMethod
    public void setCurrentFocusItem(final int viewId, final Promise storagePromise) {
        try {
            // If there is no current activity this call throws, and the catch below resolves null.
            getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity launchActivity = getReactApplicationContext().getCurrentActivity();
                    if (launchActivity != null) {
                        Log.d(TAG, "run: setCurrentFocusItem viewId " + viewId);
                        // The instanceof test also rules out a missing view, since null is never
                        // an instance of ReactViewGroup.
                        if (launchActivity.findViewById(viewId) instanceof ReactViewGroup) {
                            ReactViewGroup rvg = launchActivity.findViewById(viewId);
                            if (rvg != null) {
                                rvg.setFocusable(true);
                                rvg.requestFocus();
                                storagePromise.resolve("success");
                            }
                        }
                    }
                    storagePromise.resolve(null);
                }
            });
        } catch (Exception e) {
            storagePromise.resolve(null);
        }
    }

    /**
     * API put keyPress rate to limit.
     */
    @ReactMethod
    public void slowerKeyPress(boolean value) {
        // Forwards the flag to MainActivity.shouldSlowerKeyPress; nothing happens when no activity
        // is current.
        MainActivity launchActivity = (MainActivity) getReactApplicationContext().getCurrentActivity();
        if (launchActivity != null) {
            launchActivity.shouldSlowerKeyPress(value);
        }
    }

    /**
     * API to fetches the current focus item.
     */
    @ReactMethod
    public void getCurrentActiveFocusItem(Promise promise) {
        try {
            if (getReactApplicationContext().getCurrentActivity() != null) {
                // JS receives the focused view's id, or 0 when no view has focus or no activity is
                // current.
                View focusedView = getReactApplicationContext().getCurrentActivity().getCurrentFocus();
                if (focusedView != null) {
                    Log.d("UIUtilities", "getCurrentActiveFocusItem: " + focusedView.getId());
                    promise.resolve(focusedView.getId());
                }
                promise.resolve(0);
            }
            promise.resolve(0);

        } catch (Exception e) {
            promise.resolve(null);
        }
    }

    /**
     * API to make a translateY animation for the component,Takes optional callback.
     */
    @ReactMethod
    public void translateY(final int viewId, final float start, final float end, final int time,
                           final Callback successCallback, final Callback failureCallback) {
        currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            // start and end are in density-independent pixels and are multiplied by the screen
            // density; with density 2.0, start 100 and end 40, the view jumps to y 200, animates
            // toward a translation of 80, and is then placed at y 80.
            final DisplayMetrics displayMetrics = currentActivity.getResources().getDisplayMetrics();
            final ReactViewGroup rvg = currentActivity.findViewById(viewId);
            if (rvg != null) {
                try {
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rvg.setY(start * displayMetrics.density);
                            rvg.animate().translationY(end * displayMetrics.density).setDuration(time)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // translationY is an offset from the layout position,
                                            // so setting y here puts the view at the absolute
                                            // target in pixels when the animation ends.
                                            rvg.setY(end * displayMetrics.density);
                                            successCallback.invoke();
                                        }

                                        // A cancelled animation invokes neither callback.
                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {
                                        }
                                    });
                        }
                    });
                } catch (NullPointerException e) {
                    LOGGER.warning("Exception occurred");
                }
            } else {
                // No view with viewId was found in the activity.
                failureCallback.invoke();
            }
        } else {
            failureCallback.invoke();
        }
    }

    @ReactMethod

    /**
     * API to initialize notification utilities.
     */
    public void setListenersForADM() {
        Log.d(TAG, "setListener onRegistered: ");
        // Client selection must come before registration, because registerPushNotification does
        // nothing while iPushNotification is null.
        setUpPushNotification();
        registerPushNotification();
    }

    private void setUpPushNotification() {
        final String notificationClient = AdmPushNotificationInitializer.getNotificationClient(getReactApplicationContext(), true);
        try {
            // An IllegalArgumentException from the factory is only logged, leaving
            // iPushNotification unchanged.
            iPushNotification = new NotificationFactory().getPushNotificationClient(notificationClient);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "setUpPushNotification: " + e);
        }
    }

    private void registerPushNotification() {
        if (iPushNotification != null) {
            Log.d(TAG, "NOTIFICATION :: registerPushNotification: ");
            iPushNotification.register(getReactApplicationContext());
        }
    }

    @ReactMethod
    /**
     * API to unregister the notification client.
     */
    public void removeADMListeners() {
        Log.d(TAG, "removeADMListeners: ");
        if (iPushNotification != null) {
            iPushNotification.unRegister(getReactApplicationContext());
        } else {
            // With no client yet, one is built only so that it can be unregistered.
            setUpPushNotification();
            if (iPushNotification != null) {
                iPushNotification.unRegister(getReactApplicationContext());
            }
        }
    }

    @ReactMethod
    /**
     * API to fetch the device serial number.
     */
    public void getDeviceInformation(Promise promise) {
        try {
            String deviceInformation = DeviceInformation.getSerialNumber();
            Log.i(TAG, "getDeviceInformation: " + deviceInformation);
            // Resolves the serial number string, or null if reading it throws.
            promise.resolve(deviceInformation);
        } catch (Exception e) {
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void checkInternetConnection() {
        //Check Internet connection
        if (internetHandler != null && internetRunnable != null) {
            // Removing first keeps at most one pending check, so repeated calls do not start
            // parallel loops.
            removeHandler();
            // A zero delay still runs the check on a later pass of the handler's message queue,
            // not during this call.
            internetHandler.postDelayed(internetRunnable, 0);
        }
    }

    public void retryInternetConnection() {
        //if Internet connection not available
        if (internetHandler != null && internetRunnable != null) {
            removeHandler();
            // With a retry timeout of 5000, the next check runs about five seconds later; only the
            // offline branch of performNetworkRequest calls this.
            internetHandler.postDelayed(internetRunnable, NETWORK_RETRY_TIMEOUT);
        }
    }


    public boolean isConnectionAvailable() {
        try {
            // Blocks during the DNS lookup; a name that resolves gives true and an
            // UnknownHostException gives false.
            InetAddress inetAddress = InetAddress.getByName(INetAddressUrl);
            return !inetAddress.equals("");
        } catch (UnknownHostException e) {
            return false;
        }
    }

    @ReactMethod
    public void performNetworkRequest() {
        Log.i(TAG, "=====performRetryNetwork()  enter");
        boolean isConnected = isConnectionAvailable();
        Log.i(TAG, "=====performRetryNetwork()  isConnected" + isConnected);
        if (isConnected) {
            Log.i(TAG, "=====performRetryNetwork()  online");
            sendEmitterForStateChange("online");
        } else {
            Log.i(TAG, "=====performRetryNetwork()  offline");
            sendEmitterForStateChange("offline");
            // Keeps polling while offline; once online, no further check is posted until
            // checkInternetConnection is called again.
            retryInternetConnection();
        }
        Log.i(TAG, "==========performRetryNetwork()  exit");
    }


    private void readPlatformConfig() {
        try {
            JSONObject configJson = ConfigProvider
                    .getFileAsJson("platformconfig");
            // A missing key or a value of another JSON type throws, leaving any field not yet set
            // at its default; the retry timeout must be a JSON integer, so a value such as 5000.0
            // fails the cast.
            INetAddressUrl = (String) configJson.get("INetAddressUrl");
            NETWORK_RETRY_TIMEOUT = (Integer) configJson.get("NetworkRetryTimeout");
            Log.d(TAG, "INetAddressUrl " + INetAddressUrl);
        } catch (Exception e) {
            Log.d(TAG, e + "");
        }
    }


    private void setupRunnable() {
        // One runnable object is kept so that removeCallbacks can find it by identity.
        internetRunnable = new Runnable() {
            @Override
            public void run() {
                performNetworkRequest();
            }
        };
    }

    private void removeHandler() {
        if (internetHandler != null && internetRunnable != null) {
            internetHandler.removeCallbacks(internetRunnable);
        }
    }

    public void sendEmitterForStateChange(String state) {
        Log.d(TAG, "======<NetworkState> sendEmitterForStateChange " + state);
        // When the emitter has not been created yet, the state change is dropped without being
        // sent.
        LaunchContentEmitter launchContentEmitter = LaunchContentEmitter.getInstance();
        if (launchContentEmitter != null) {
            Log.d(TAG, "=======<NetworkState>sendEmitterForStateChange emitted ");
            WritableMap infoMap = new WritableNativeMap();
            // JS receives a map with networkchange set to the state on the networkchangeFromNative
            // event.
            infoMap.putString("networkchange", state);
            launchContentEmitter.sendEvent("networkchangeFromNative", infoMap);
        }
    }


    @ReactMethod
    public void launchAndroidSettings() {
    }

    @ReactMethod
    public void launchExternalApp(String packageName) {
    }

    @ReactMethod
    public void gotoStandby(int standbyState) {
    }


    @ReactMethod
    public void getDeviceOS(Promise promise) {
        try {
            Log.i(TAG, "getDeviceOS: " + Build.MANUFACTURER);
            // Resolves the manufacturer string from Build.MANUFACTURER.
            promise.resolve(Build.MANUFACTURER);
        } catch (Exception e) {
            promise.resolve(null);
        }
    }
}
