/*
 * Exposes PickerView to React Native as a simple view manager, forwarding the `date` and `mode`
 * props to the view.
 */
package com.dorsafen.uk.jado.date_picker;

import androidx.annotation.NonNull;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * Exposes PickerView to React Native as "DatePickerManager": props `date` (ISO-8601) and `mode`.
 */
public class DatePickerManager extends SimpleViewManager<PickerView> {
    public static final String REACT_CLASS = "DatePickerManager";

    @NonNull
    @Override
    public PickerView createViewInstance(@NonNull ThemedReactContext context) {
        return new PickerView(context);
    }

    @ReactProp(name = "date")
    public void setDate(@NonNull PickerView view, @NonNull String date) {
        // Each new date refills the view's wheels from that date.
        view.setDate(date);
    }

    @ReactProp(name = "mode")
    public void setMode(@NonNull PickerView view, @NonNull String mode) {
        // The string must equal a Mode constant exactly, such as "datetime". Any other value makes
        // valueOf throw IllegalArgumentException.
        view.setMode(Mode.valueOf(mode));
    }

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
