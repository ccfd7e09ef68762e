/*
 * Exposes BufferIndicator to React Native under the name "BufferIndicator", creating one view per
 * component instance and forwarding the percentage, borderWidth, borderColor and trackColor props
 * to the matching view setters.
 */
package com.dorsafen.uk.jado.bufferIndicator;

import androidx.annotation.NonNull;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class BufferIndicatorManager extends SimpleViewManager<BufferIndicator> {

    public static final String REACT_CLASS = "BufferIndicator";

    @NonNull
    @Override
    public BufferIndicator createViewInstance(@NonNull ThemedReactContext context) {
        return new BufferIndicator(context);
    }

    /**
     * React Native passes 0 when an int or float prop is removed, giving an empty arc or a
     * zero-width stroke.
     */
    @ReactProp(name = "percentage")
    public void setPercentage(@NonNull BufferIndicator view, int percentage) {
        view.setPercentage(percentage);
    }

    @ReactProp(name = "borderWidth")
    public void setBorderWidth(@NonNull BufferIndicator view, float width) {
        view.setBorderWidth(width);
    }

    /**
     * When the prop is removed in JavaScript, React Native passes null despite the annotation, and
     * the view's setter maps null to its default colour.
     */
    @ReactProp(name = "borderColor")
    public void setBorderColor(@NonNull BufferIndicator view, @NonNull String color) {
        view.setBorderColor(color);
    }

    @ReactProp(name = "trackColor")
    public void setTrackColor(@NonNull BufferIndicator view, @NonNull String color) {
        view.setTrackColor(color);
    }


    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
