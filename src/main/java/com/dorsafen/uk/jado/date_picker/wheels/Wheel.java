package com.dorsafen.uk.jado.date_picker.wheels;

import android.view.View;
import android.widget.NumberPicker;

import com.dorsafen.uk.jado.date_picker.PickerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * One wheel of the picker: the NumberPicker with the given id, filled by init() with the values
 * around the initial date (formatted with getFormatTemplate()) and set to the initial date's value.
 */
public abstract class Wheel {
    final PickerView pickerView;
    final NumberPicker picker;
    SimpleDateFormat format;
    final ArrayList<String> values = new ArrayList<>();
    final ArrayList<String> displayValues = new ArrayList<>();

    public Wheel(PickerView pickerView, int id) {
        this.pickerView = pickerView;
        this.picker = pickerView.findViewById(id);
    }

    abstract void init();

    abstract boolean visible();

    abstract String getFormatTemplate();

    public void refresh() {
        // Plain digits whatever the locale: DateWheel parses its formatted day back to a number.
        format = new SimpleDateFormat(getFormatTemplate(), Locale.ROOT);
        values.clear();
        displayValues.clear();
        init();
        picker.setValue(values.indexOf(format.format(pickerView.getInitialDate().getTime())));
    }

    public void updateVisibility() {
        picker.setVisibility(visible() ? View.VISIBLE : View.GONE);
    }
}
