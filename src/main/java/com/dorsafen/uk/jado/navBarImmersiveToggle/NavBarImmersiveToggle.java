/*
 * React Native module, exposed to JS as "AndroidImmersive", that hides or restores the current
 * activity's system bars. The public methods post work to the UI thread, where the private helpers
 * set system UI visibility flags on the window's decor view and record the chosen orientation in a
 * static field. AndroidImmersiveModeAuto picks portrait or landscape from the display's width and
 * height. Failures are caught and logged rather than passed back to JS.
 */
package com.dorsafen.uk.jado.navBarImmersiveToggle;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

public class NavBarImmersiveToggle extends ReactContextBaseJavaModule {

    private static NavBarImmersiveToggle instance;
    /**
     * Holds the last immersive mode applied; turning immersive mode off leaves it unchanged.
     */
    private static Orientation orientation = Orientation.UNKNOWN;

    private enum Orientation {
        PORTRAIT,
        LANDSCAPE,
        UNKNOWN
    }

    // static method to create instance of Singleton class
    public static NavBarImmersiveToggle create(ReactApplicationContext reactContext) {
        // The first context passed in is the one kept; later calls return that instance whatever
        // context they pass.
        if (instance == null) {
            instance = new NavBarImmersiveToggle(reactContext);
        }

        return instance;
    }

    // returns the singleton instance, if created
    public static NavBarImmersiveToggle getInstance() {
        return instance;
    }

    private NavBarImmersiveToggle(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Portrait mode hides only the navigation bar and leaves the status bar visible; with sticky
     * immersive mode a swipe shows the bars briefly, after which they hide again.
     */
    private void goAndroidPortraitImmersive() {
        try {
            // A null current activity throws here and ends in the catch below, so neither the
            // orientation nor the flags change.
            Window window = this.getCurrentActivity().getWindow();
            orientation = Orientation.PORTRAIT;
            //Turn on immersive mode in portrait
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } catch (Exception e) {
            Log.i("NavBar Immersive Mode", e.getMessage());
        }
    }

    /**
     * Landscape mode also hides the status bar and asks for dimmed, low-profile system bars.
     */
    private void goAndroidLandscapeImmersive() {
        try {
            Window window = this.getCurrentActivity().getWindow();

            orientation = Orientation.LANDSCAPE;

            //Turn on immersive mode in landscape
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } catch (Exception e) {

            Log.i("NavBar Immersive Mode", e.getMessage());
        }
    }

    @ReactMethod
    public void AndroidImmersiveModeAuto() {
        try {
            //Pick the immersive mode from the current screen dimensions
            if (this.getCurrentActivity() == null || this.getCurrentActivity().getResources() == null)
                return;

            // The metrics are read on the calling thread and captured by the runnable, which
            // decides the mode later on the UI thread.
            final DisplayMetrics displayMetrics = this.getCurrentActivity().getResources().getDisplayMetrics();
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Width 1080 and height 1920 gives portrait, and the reverse gives landscape;
                    // equal sides match neither branch and leave the bars as they are.
                    if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
                        goAndroidPortraitImmersive();

                    } else if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
                        goAndroidLandscapeImmersive();
                    }
                }
            });

        } catch (Exception e) {

            Log.i("NavBar Immersive Mode", e.getMessage());
        }
    }

    @ReactMethod
    public void GoPortraitImmersive() {
        try {
            // The portrait mode is applied without checking the screen's shape.
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    goAndroidPortraitImmersive();
                }
            });

        } catch (Exception e) {

            Log.i("NavBar Immersive Mode", e.getMessage());
        }
    }

    @ReactMethod
    public void AndroidImmersiveModeOff() {

        try {
            //Restore the default system bars
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity and window are checked when the runnable runs, so if either is
                    // null nothing is changed.
                    if (NavBarImmersiveToggle.this.getCurrentActivity() != null && NavBarImmersiveToggle.this.getCurrentActivity().getWindow() != null) {
                        // Setting SYSTEM_UI_FLAG_VISIBLE clears the immersive, fullscreen and
                        // low-profile flags, which shows both bars again.
                        NavBarImmersiveToggle.this.getCurrentActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            });
        } catch (Exception e) {
            Log.i("NavBar Immersive Mode", e.getMessage());
        }
    }

    @Override
    public String getName() {
        // JS code reaches this module as "AndroidImmersive", not by the class name.
        return "AndroidImmersive";
    }
}
