/*
 * Day-of-month picker wheel that fills 31 labels in an order rotated around the initial date's
 * formatted value, and shows only when the picker is in date mode.
 */
package com.dorsafen.uk.jado.date_picker.wheels;

import com.dorsafen.uk.jado.date_picker.Mode;
import com.dorsafen.uk.jado.date_picker.PickerView;

import java.util.Calendar;

public class DateWheel extends Wheel {

    public DateWheel(PickerView pickerView, int id){
        super(pickerView, id);
    }

    @Override
    void init() {
        Calendar initialDate = pickerView.getInitialDate();
        String dateString = format.format(initialDate.getTime());

        // Parsing throws NumberFormatException if the formatted text is not a plain integer.
        int date = Integer.valueOf(dateString);

        for (int i=1;i<=31;i++){
            // The loop yields each of 1 to 31 exactly once. With date 5: i=1 gives 6%31+1=7, i=25
            // gives 31, i=26 gives 1, and i=31 gives 6.
            int value = (date+i)%31 + 1;
            String v = String.valueOf(value);
            values.add(v);
            displayValues.add(v);
        }

        picker.setDisplayedValues(displayValues.toArray(new String[0]));
        // Indices 0 to 30 match the 31 displayed labels one to one.
        picker.setMinValue(0);
        picker.setMaxValue(30);
    }

    @Override
    public boolean visible() {
        return pickerView.mode==Mode.date;
    }

    @Override
    public String getFormatTemplate(){
        return "d";
    }
}
