package com.dorsafen.uk.jado.date_picker.wheels;

import android.content.res.Resources;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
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
        // NumberPicker's input filter would turn the text set into the first value that begins with it
        // ("1" into "10" where "10" comes first): the wheel shows its values as they are.
        ((EditText) picker.findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"))).setFilters(new InputFilter[0]);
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
