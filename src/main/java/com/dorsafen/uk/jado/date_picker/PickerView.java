/*
 * Holds the picker's mode and initial date and keeps its wheels in step with them. Each change to
 * the date or mode runs update, which refreshes every wheel from the initial date and then sets
 * which wheels are shown.
 */
package com.dorsafen.uk.jado.date_picker;

import android.content.Context;
import android.widget.LinearLayout;

import com.dorsafen.ion.ignite.R;
import com.dorsafen.uk.jado.date_picker.wheelFunctions.Refresh;
import com.dorsafen.uk.jado.date_picker.wheelFunctions.UpdateVisibility;
import com.dorsafen.uk.jado.date_picker.wheelFunctions.WheelFunction;
import com.dorsafen.uk.jado.date_picker.wheels.DateWheel;
import com.dorsafen.uk.jado.date_picker.wheels.Wheel;

import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The picker: a row of wheels (layout date_picker), each filled from the initial date and shown
 * for the current mode.
 */
public class PickerView extends LinearLayout {
    public Mode mode = Mode.date;
    /**
     * Starts at the current time until a date prop arrives.
     */
    private final Calendar initialDate = Calendar.getInstance();
    private final List<Wheel> wheels;

    public PickerView(Context context) {
        super(context);
        inflate(context, R.layout.date_picker, this);
        // Only the day wheel exists, so the mode changes what that one wheel shows.
        wheels = Arrays.<Wheel>asList(new DateWheel(this, R.id.day));
        // The wheels are filled once at construction, so the view is usable before any prop is
        // set.
        update();
    }

    public Calendar getInitialDate() {
        return initialDate;
    }

    /** The date as JavaScript's Date.toISOString() gives it. */
    public void setDate(String isoDate) {
        // Instant.parse takes ISO-8601 UTC text; any other form throws DateTimeParseException.
        initialDate.setTime(Date.from(Instant.parse(isoDate)));
        update();
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        update();
    }

    private void update() {
        // Refresh comes first so that the values are in place before visibility is decided.
        applyOnAllWheels(new Refresh());
        applyOnAllWheels(new UpdateVisibility());
    }

    private void applyOnAllWheels(WheelFunction function) {
        for (Wheel wheel : wheels) {
            function.apply(wheel);
        }
    }
}
