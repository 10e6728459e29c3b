/* Stand-in for the chart library (com.github.mikephil.charting), written from the project's calls. */
package com.github.mikephil.charting.components;

import android.graphics.Color;
import com.github.mikephil.charting.formatter.ValueFormatter;

/** An axis: its range (set, or else taken from the data), its labels and how it is drawn. */
public class AxisBase extends ComponentBase {
    private float axisMinimum;
    private float axisMaximum;
    private boolean customMinimum;
    private boolean customMaximum;
    /**
     * Starts at 0 here; the library starts at 1 and applies it only once setGranularity enables
     * it.
     */
    private float granularity;
    private int labelCount = 6;
    private ValueFormatter valueFormatter = new ValueFormatter();
    private boolean centerAxisLabels;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private int axisLineColor = Color.GRAY;

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMinimum(float min) {
        customMinimum = true;
        axisMinimum = min;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setAxisMaximum(float max) {
        customMaximum = true;
        axisMaximum = max;
    }

    /** Takes the range from the data for each end that was not set. */
    public void calculate(float dataMin, float dataMax) {
        // An equal minimum and maximum stay equal here; the library widens such a range by 1 on
        // each side.
        if (!customMinimum) {
            axisMinimum = dataMin;
        }
        if (!customMaximum) {
            axisMaximum = dataMax;
        }
    }

    public float getGranularity() {
        return granularity;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setLabelCount(int count) {
        labelCount = count;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter == null ? new ValueFormatter() : formatter;
    }

    public void setCenterAxisLabels(boolean enabled) {
        centerAxisLabels = enabled;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return centerAxisLabels;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    /** The step between labels: about labelCount labels over the range, rounded, at least the granularity. */
    public float getLabelInterval() {
        // The library has no such method; its axis renderer works out the label steps and
        // positions.
        float range = axisMaximum - axisMinimum;
        if (range <= 0f || labelCount <= 0) {
            return Math.max(granularity, 1f);
        }
        double raw = range / labelCount;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        return Math.max((float) (Math.ceil(raw / magnitude - 1e-6) * magnitude), granularity);
    }

    /** The values that get a label: multiples of the interval within the range. */
    public float[] getLabelValues() {
        float step = getLabelInterval();
        float first = (float) Math.ceil(axisMinimum / step - 1e-4) * step;
        int count = Math.max(0, (int) Math.floor((axisMaximum - first) / step + 1e-4) + 1);
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = first + i * step;
        }
        return values;
    }

    public String getLongestLabel() {
        String longest = "";
        for (float value : getLabelValues()) {
            String label = valueFormatter.getAxisLabel(value, this);
            if (label != null && label.length() > longest.length()) {
                longest = label;
            }
        }
        return longest;
    }
}
