/*
 * Single-method operation applied to one Wheel, implemented by classes such as Refresh and
 * UpdateVisibility.
 */
package com.dorsafen.uk.jado.date_picker.wheelFunctions;

import com.dorsafen.uk.jado.date_picker.wheels.Wheel;

public interface WheelFunction {
    void apply(Wheel wheel);
}
