/*
 * React Native module, registered under the name HapticFeedback, that vibrates the device once.
 * The impact string passed from JavaScript picks how long the vibration lasts.
 */
package com.dorsafen.uk.jado.HapticFeedback;

import android.content.Context;
import android.os.Vibrator;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class HapticFeedback extends ReactContextBaseJavaModule {
    ReactApplicationContext reactContext;
    public static final String HAPTIC_IMPACT_LIGHT = "light";
    public static final String HAPTIC_IMPACT_MEDIUM = "medium";
    public static final String HAPTIC_IMPACT_HEAVY = "heavy";
    public HapticFeedback(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "HapticFeedback";
    }

    @ReactMethod
    public void vibrate(String impact) {
        // If the vibrator service lookup yields null, the call does nothing.
        Vibrator v = (Vibrator) this.reactContext.getSystemService(Context.VIBRATOR_SERVICE);
        if(v != null) {
            // A pattern is a 0 ms wait followed by the vibration time in ms. Any impact other than
            // the three constants keeps this 20 ms default, the same as light.
            long[] pattern = { 0, 20};
            switch(impact) {
                case HAPTIC_IMPACT_LIGHT:
                    pattern = new long[]{0, 20};
                    break;
                case HAPTIC_IMPACT_MEDIUM:
                    pattern = new long[]{0, 40};
                    break;
                case HAPTIC_IMPACT_HEAVY:
                    pattern = new long[]{0, 60};
                    break;
            }
            // Repeat index -1 plays the pattern once without looping.
            v.vibrate(pattern, -1);
        }
    }
}
