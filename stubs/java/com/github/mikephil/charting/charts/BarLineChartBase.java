/* Stand-in for the chart library (com.github.mikephil.charting), written from the project's calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

/**
 * A chart with an x axis below and value axes at the sides. The data is drawn against the left
 * axis; tapping selects the nearest entry.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    private static final int TEXT_COLOR = 0xFF444444;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    /**
     * Made once for the left axis. getTransformer returns it for whatever dependency is asked,
     * where the library keeps one per side axis.
     */
    private final Transformer transformer = new Transformer(viewPortHandler, xAxis, axisLeft);
    private XAxisRenderer xAxisRenderer = new XAxisRenderer(viewPortHandler, xAxis, transformer);
    /**
     * Drag, scale and pinch-zoom settings are only stored. No touch code reads them, so the chart
     * never pans or zooms as the library's does.
     */
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;
    private boolean drawGridBackground;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Transformer getTransformer(YAxis.AxisDependency which) {
        return transformer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        xAxisRenderer = renderer;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** Draws at once; there is no animation. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    /** Works out the axis ranges and the view port before anything is drawn, subclasses included. */
    @Override
    public void draw(Canvas canvas) {
        if (data != null && data.getDataSetCount() > 0) {
            xAxis.calculate(data.getXMin(), data.getXMax());
            axisLeft.calculate(data.getYMin(), data.getYMax());
            axisRight.calculate(data.getYMin(), data.getYMax());
        }
        paint.setTextSize(Utils.convertDpToPixel(axisLeft.getTextSize()));
        // Each enabled side axis reserves the width of "0000" in axis text, whatever its labels
        // are, where the library measures the longest label.
        float labelWidth = paint.measureText("0000");
        float lineHeight = Utils.convertDpToPixel(xAxis.getTextSize()) * 1.2f;
        float margin = Utils.convertDpToPixel(4f);
        viewPortHandler.setContent(
                getPaddingLeft() + Utils.convertDpToPixel(extraLeftOffset) + (axisLeft.isEnabled() ? labelWidth : margin),
                getPaddingTop() + Utils.convertDpToPixel(extraTopOffset) + margin + paint.getTextSize() / 2f,
                getWidth() - getPaddingRight() - Utils.convertDpToPixel(extraRightOffset) - (axisRight.isEnabled() ? labelWidth : margin),
                getHeight() - getPaddingBottom() - Utils.convertDpToPixel(extraBottomOffset)
                        - (xAxis.isEnabled() ? Utils.convertDpToPixel(xAxis.getYOffset()) + 2 * lineHeight : margin));
        super.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (data == null) {
            return;
        }
        float left = viewPortHandler.contentLeft();
        float right = viewPortHandler.contentRight();
        float bottom = viewPortHandler.contentBottom();
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFF0F0F0);
            c.drawRect(left, viewPortHandler.contentTop(), right, bottom, paint);
        }
        drawYAxis(c, axisLeft, left, Paint.Align.RIGHT);
        drawYAxis(c, axisRight, right, Paint.Align.LEFT);
        drawLimitLines(c, axisLeft, true);
        drawLimitLines(c, axisRight, true);
        if (xAxis.isEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(xAxis.getAxisLineColor());
            c.drawLine(left, bottom, right, bottom, paint);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                for (float value : xAxis.getLabelValues()) {
                    float[] pts = {value, 0f};
                    transformer.pointValuesToPixel(pts);
                    c.drawLine(pts[0], viewPortHandler.contentTop(), pts[0], bottom, paint);
                }
            }
            if (xAxis.isDrawLabelsEnabled()) {
                xAxisRenderer.renderAxisLabels(c);
            }
        }
        c.save();
        c.clipRect(left, viewPortHandler.contentTop(), right, bottom);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            data.getDataSetByIndex(i).draw(c, transformer);
        }
        c.restore();
        drawLimitLines(c, axisLeft, false);
        drawLimitLines(c, axisRight, false);
        Entry e = highlight == null ? null : entryFor(highlight);
        if (e != null) {
            float[] pts = {e.getX(), e.getY()};
            transformer.pointValuesToPixel(pts);
            data.getDataSetByIndex(highlight.getDataSetIndex()).drawHighlight(c, viewPortHandler, pts[0], pts[1]);
            if (marker != null) {
                marker.refreshContent(e, highlight);
                marker.draw(c, pts[0], pts[1]);
            }
        }
    }

    private float pixelY(YAxis axis, float value) {
        float range = axis.getAxisMaximum() - axis.getAxisMinimum();
        float top = viewPortHandler.contentTop();
        float bottom = viewPortHandler.contentBottom();
        return range == 0f ? (top + bottom) / 2f : bottom - (value - axis.getAxisMinimum()) / range * (bottom - top);
    }

    private void drawYAxis(Canvas c, YAxis axis, float x, Paint.Align align) {
        if (!axis.isEnabled()) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(axis.getAxisLineColor());
        c.drawLine(x, viewPortHandler.contentTop(), x, viewPortHandler.contentBottom(), paint);
        float gap = Utils.convertDpToPixel(4f);
        paint.setTextSize(Utils.convertDpToPixel(axis.getTextSize()));
        paint.setTextAlign(align);
        for (float value : axis.getLabelValues()) {
            float y = pixelY(axis, value);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.LTGRAY);
                c.drawLine(viewPortHandler.contentLeft(), y, viewPortHandler.contentRight(), y, paint);
            }
            if (axis.isDrawLabelsEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(TEXT_COLOR);
                c.drawText(axis.getValueFormatter().getAxisLabel(value, axis),
                        align == Paint.Align.RIGHT ? x - gap : x + gap, y + paint.getTextSize() / 3f, paint);
            }
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawLimitLines(Canvas c, YAxis axis, boolean behindData) {
        if (!axis.isEnabled() || axis.isDrawLimitLinesBehindDataEnabled() != behindData) {
            return;
        }
        for (LimitLine line : axis.getLimitLines()) {
            float y = pixelY(axis, line.getLimit());
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(Utils.convertDpToPixel(line.getLineWidth()));
            c.drawLine(viewPortHandler.contentLeft(), y, viewPortHandler.contentRight(), y, paint);
            if (line.getLabel() != null && !line.getLabel().isEmpty()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(Utils.convertDpToPixel(line.getTextSize()));
                paint.setTextAlign(Paint.Align.RIGHT);
                c.drawText(line.getLabel(), viewPortHandler.contentRight(), y - paint.getStrokeWidth() - 2f, paint);
                paint.setTextAlign(Paint.Align.LEFT);
            }
        }
    }

    /** A tap selects the entry nearest to it and tells the listener. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) {
            return super.onTouchEvent(event);
        }
        // Tapping the entry already selected selects it again, where the library clears the
        // selection. No maximum tap distance applies either, so a tap on a chart with entries
        // always selects one.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float best = Float.MAX_VALUE;
            Highlight nearest = null;
            for (int i = 0; i < data.getDataSetCount(); i++) {
                var set = data.getDataSetByIndex(i);
                for (int j = 0; j < set.getEntryCount(); j++) {
                    float[] pts = {set.getEntryForIndex(j).getX(), set.getEntryForIndex(j).getY()};
                    transformer.pointValuesToPixel(pts);
                    float distance = (float) Math.hypot(pts[0] - event.getX(), pts[1] - event.getY());
                    if (distance < best) {
                        best = distance;
                        nearest = new Highlight(set.getEntryForIndex(j).getX(), i);
                    }
                }
            }
            if (nearest == null) {
                highlight = null;
                if (listener != null) {
                    listener.onNothingSelected();
                }
                invalidate();
            } else {
                highlightValue(nearest.getX(), nearest.getDataSetIndex());
            }
            performClick();
        }
        return true;
    }
}
