/* Stand-in for the chart library (com.github.mikephil.charting), written from the project's calls. */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;
import com.github.mikephil.charting.components.AxisBase;

/** Maps chart values to pixels within the view port, from the axes' current ranges. */
public class Transformer {
    private final ViewPortHandler viewPortHandler;
    private final AxisBase xAxis;
    private final AxisBase yAxis;

    public Transformer(ViewPortHandler viewPortHandler, AxisBase xAxis, AxisBase yAxis) {
        this.viewPortHandler = viewPortHandler;
        this.xAxis = xAxis;
        this.yAxis = yAxis;
    }

    /** Turns pairs of (x, y) values into pixel positions, in place. */
    public void pointValuesToPixel(float[] pts) {
        // Maps linearly from the axes' current ranges into the content, ignoring zoom and pan,
        // unlike the library's matrix transform.
        RectF r = viewPortHandler.content;
        float xRange = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
        float yRange = yAxis.getAxisMaximum() - yAxis.getAxisMinimum();
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = r.left + (xRange == 0f ? 0.5f : (pts[i] - xAxis.getAxisMinimum()) / xRange) * r.width();
            pts[i + 1] = r.bottom - (yRange == 0f ? 0.5f : (pts[i + 1] - yAxis.getAxisMinimum()) / yRange) * r.height();
        }
    }
}
