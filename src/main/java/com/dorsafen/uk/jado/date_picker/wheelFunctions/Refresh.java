/*
 * Wheel function that simply asks the given wheel to refresh itself, so a caller can apply it to
 * each wheel in turn.
 */
package com.dorsafen.uk.jado.date_picker.wheelFunctions;

import com.dorsafen.uk.jado.date_picker.wheels.Wheel;

public class Refresh implements WheelFunction {
    @Override
    public void apply(Wheel wheel) {
        wheel.refresh();
    }
}
