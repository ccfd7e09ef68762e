/*
 * Locks the activity to portrait or landscape on request from JavaScript, and unlocks it only
 * after the device has physically rolled far enough. orientationAllowAll records the current roll
 * and arms a flag. A rotation-vector listener updates the shared static roll on every event and,
 * once armed, schedules a one-second timer that sets the orientation to unspecified.
 * setMainActivityRef must run before create, because the constructor needs the activity to force
 * portrait and to register the sensor.
 */
package com.dorsafen.uk.jado.orientation;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * One instance is shared through create and getInstance, and most state is static, so the sensor
 * listener, the timer task and the bridge methods all read and write the same fields.
 */
public class OrientationHandler extends ReactContextBaseJavaModule {
    private static OrientationHandler instance = null;
    /**
     * Replaced rather than reused when an unlock is scheduled, because a cancelled Timer cannot
     * take new tasks.
     */
    private static Timer unlockTimer = new Timer();
    /**
     * Latest absolute roll in approximate degrees, written by each sensor event; lastRoll is the
     * baseline captured when unlocking is armed.
     */
    private static float roll = 0;
    private static float lastRoll = 0;
    private static ReactActivity mainActivity;
    /**
     * True between orientationAllowAll and the moment the roll threshold is crossed or a lock
     * method clears it.
     */
    public static boolean OrientationUnspecifiedWaiting = false;
    private static SensorManager sensorService;
    private Sensor sensor;
    public static String LANDSCAPE_EVENT="LANDSCAPELEFT";
    public static String PORTRAIT_EVENT="PORTRAIT";
    private static final Logger LOGGER = Logger.getLogger(OrientationHandler.class.getName());
    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                float[] rotationMatrix = new float[9];
                float[] adjustedRotationMatrix = new float[9];

                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, adjustedRotationMatrix);

                float[] orientation = new float[3];

                SensorManager.getOrientation(adjustedRotationMatrix, orientation);
                // getOrientation gives radians, so multiplying by 57 approximates degrees, and the
                // absolute value makes left and right roll equal; for example, 1.5 rad becomes
                // 85.5.
                roll = Math.abs(orientation[2] * 57);
                // With lastRoll 5 and roll 88 the delta is 83, which passes the 80 threshold
                // below.
                float rollDelta = roll - lastRoll;

                if (OrientationUnspecifiedWaiting && Math.abs(rollDelta) > 80) { // Unlock when total roll passes a Unlock Angle degrees
                    // Cleared first so that later sensor events do not schedule more timers for
                    // the same unlock.
                    OrientationUnspecifiedWaiting = false;
                    if (unlockTimer != null) {
                        unlockTimer.cancel();
                    }
                    unlockTimer = new Timer();
                    unlockTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer's own thread after one second, unless a lock
                            // method cancels the timer first.
                            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        }
                    }, 1000); // 1 Second
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    public static void setMainActivityRef(ReactActivity activity) {
        mainActivity = activity;
    }

    private OrientationHandler(ReactApplicationContext context) {
        super(context);
        instance = this;
        // Without the activity reference, sensor stays null and no sensor listener is registered
        // for this instance.
        if (mainActivity != null) {
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            sensorService = (SensorManager) mainActivity.getSystemService(Context.SENSOR_SERVICE);
            sensor = sensorService.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        if (sensor != null) {
            sensorService.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    /**
     * Treats large and extra-large screen layouts as tablets, and requires mainActivity to have
     * been set.
     */
    public static boolean isTablet() {
        return (mainActivity.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns the existing instance if there is one, so repeated setup does not register a second
     * sensor listener.
     */
    public static OrientationHandler create(ReactApplicationContext context) {
        if (instance != null) {
            return instance;
        }
        return new OrientationHandler(context);
    }

    public static OrientationHandler getInstance() {
        return instance;
    }

    @ReactMethod
    public void orientationAllowAll() {
        // A second call while already waiting keeps the first baseline roll.
        if (mainActivity != null && !OrientationUnspecifiedWaiting) {
            lastRoll = roll;
            OrientationUnspecifiedWaiting = true;
        }
    }

    @ReactMethod
    public void orientationLockToLandscape(String direction) {
        if (mainActivity != null) {
            OrientationUnspecifiedWaiting = false;
            if (unlockTimer != null) {
                unlockTimer.cancel();
            }   // Stop auto Unlock Orientation
            // Only the exact string LANDSCAPERIGHT picks reverse landscape; every other value,
            // including LANDSCAPE_EVENT, picks normal landscape.
            if(direction.equals("LANDSCAPERIGHT")){
                mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }else {
                mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    @ReactMethod
    public void orientationLockToPortrait() {
        if (mainActivity != null) {
            OrientationUnspecifiedWaiting = false;
            if (unlockTimer != null) unlockTimer.cancel(); // Stop auto Unlock Orientation
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @ReactMethod
    public void shouldLockLayerRotation(Boolean isLocked) {
    }

    @Override
    public String getName() {
        return "OrientationHandler";
    }
}
