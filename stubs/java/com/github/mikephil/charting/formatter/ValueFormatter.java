/* Stand-in for the chart library (com.github.mikephil.charting), written from the project's calls. */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/** Turns values into label text; subclasses override either method. */
public class ValueFormatter {
    public String getFormattedValue(float value) {
        // A whole value drops its .0 here; the library keeps it.
        return value == (long) value ? String.valueOf((long) value) : String.valueOf(value);
    }

    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value);
    }
}
