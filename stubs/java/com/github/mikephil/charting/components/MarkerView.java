/* Stand-in for the chart library (com.github.mikephil.charting), written from the project's calls. */
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/** A popup drawn by the chart at the selected entry, laid out from a layout resource. */
public class MarkerView extends RelativeLayout {
    private Chart<?> chartView;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        // Only inflates here; the library also gives the content wrap-content layout params and
        // measures and lays it out.
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    public Chart<?> getChartView() {
        return chartView;
    }

    public void setChartView(Chart<?> chart) {
        chartView = chart;
    }

    /** Where the marker's top left corner sits, relative to the selected point. */
    public MPPointF getOffset() {
        return new MPPointF(0f, 0f);
    }

    /** Called with the selected entry before each draw; lays the content out at its new size. */
    public void refreshContent(Entry e, Highlight highlight) {
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /** Draws the marker at its offset from the point, kept inside the chart view. */
    public void draw(Canvas canvas, float posX, float posY) {
        MPPointF offset = getOffset();
        float x = posX + offset.x;
        float y = posY + offset.y;
        if (chartView != null) {
            x = Math.max(0f, Math.min(x, chartView.getWidth() - getWidth()));
            y = Math.max(0f, Math.min(y, chartView.getHeight() - getHeight()));
        }
        canvas.save();
        canvas.translate(x, y);
        draw(canvas);
        canvas.restore();
    }
}
