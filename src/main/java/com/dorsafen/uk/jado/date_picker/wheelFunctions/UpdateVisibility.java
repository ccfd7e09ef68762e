/*
 * Wheel function that forwards to the wheel's updateVisibility, so visibility can be recomputed
 * the same way across every wheel a caller applies it to.
 */
package com.dorsafen.uk.jado.date_picker.wheelFunctions;

import com.dorsafen.uk.jado.date_picker.wheels.Wheel;

public class UpdateVisibility implements WheelFunction {
    @Override
    public void apply(Wheel wheel) {
        wheel.updateVisibility();
    }
}
