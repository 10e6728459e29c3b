/* Stand-in for the chart library (com.github.mikephil.charting), written from the project's calls. */
package com.github.mikephil.charting.data;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The entries of one data set and how they look; sizes in dp. */
public class DataSet<E extends Entry> implements IDataSet<E> {
    private static final int DEFAULT_COLOR = Color.GRAY;

    protected final List<E> entries;
    protected final String label;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Integer> colors = new ArrayList<>(Collections.singletonList(DEFAULT_COLOR));
    private boolean drawValues = true;
    private boolean drawIcons = true;
    /**
     * Starts at 10 here; the library starts at 17 and converts a set size from dp to pixels.
     */
    private float valueTextSize = 10f;
    private int highLightColor = Color.DKGRAY;
    private boolean drawHorizontalHighlight = true;
    private boolean drawVerticalHighlight = true;
    protected DashPathEffect highlightDash;

    public DataSet(List<E> entries, String label) {
        this.entries = new ArrayList<>(entries);
        this.label = label;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public E getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (E e : entries) {
            min = Math.min(min, e.getX());
        }
        return min;
    }

    @Override
    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (E e : entries) {
            max = Math.max(max, e.getX());
        }
        return max;
    }

    @Override
    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (E e : entries) {
            min = Math.min(min, e.getY());
        }
        return min;
    }

    @Override
    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (E e : entries) {
            max = Math.max(max, e.getY());
        }
        return max;
    }

    public int getColor() {
        return getColor(0);
    }

    /** The colour of the entry at index; the list repeats when it is shorter than the entries. */
    public int getColor(int index) {
        // An empty list gives the grey default here; the library indexes it anyway and throws.
        return colors.isEmpty() ? DEFAULT_COLOR : colors.get(index % colors.size());
    }

    public void setColor(int color) {
        colors = new ArrayList<>(Collections.singletonList(color));
    }

    public void setColors(List<Integer> colors) {
        this.colors = new ArrayList<>(colors);
    }

    @Override
    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setDrawIcons(boolean enabled) {
        drawIcons = enabled;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public int getHighLightColor() {
        return highLightColor;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
        drawHorizontalHighlight = enabled;
    }

    public void setDrawVerticalHighlightIndicator(boolean enabled) {
        drawVerticalHighlight = enabled;
    }

    /** Pixel positions of the entries, as x, y pairs. */
    protected float[] pixels(Transformer transformer) {
        float[] pts = new float[entries.size() * 2];
        for (int i = 0; i < entries.size(); i++) {
            pts[2 * i] = entries.get(i).getX();
            pts[2 * i + 1] = entries.get(i).getY();
        }
        transformer.pointValuesToPixel(pts);
        return pts;
    }

    /**
     * Draws nothing here; in the library, data sets do not draw themselves and the chart's
     * renderers do.
     */
    @Override
    public void draw(Canvas c, Transformer transformer) {
    }

    /** Draws each entry's icon at its point and its value above it, where those are turned on. */
    protected void drawIconsAndValues(Canvas c, float[] pts) {
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        paint.setTextSize(Utils.convertDpToPixel(valueTextSize));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < entries.size(); i++) {
            float x = pts[2 * i];
            float y = pts[2 * i + 1];
            Drawable icon = entries.get(i).getIcon();
            if (drawIcons && icon != null) {
                int w = icon.getIntrinsicWidth() / 2;
                int h = icon.getIntrinsicHeight() / 2;
                icon.setBounds((int) x - w, (int) y - h, (int) x + w, (int) y + h);
                icon.draw(c);
            }
            if (drawValues) {
                paint.setColor(getColor(i));
                c.drawText(String.valueOf(entries.get(i).getY()), x, y - Utils.convertDpToPixel(6f), paint);
            }
        }
    }

    @Override
    public void drawHighlight(Canvas c, ViewPortHandler viewPortHandler, float x, float y) {
        paint.setColor(highLightColor);
        paint.setStyle(Paint.Style.STROKE);
        // Always 1 dp here; the library's line and scatter sets default the highlight width to 0.5
        // dp and let it be set.
        paint.setStrokeWidth(Utils.convertDpToPixel(1f));
        paint.setPathEffect(highlightDash);
        if (drawVerticalHighlight) {
            c.drawLine(x, viewPortHandler.contentTop(), x, viewPortHandler.contentBottom(), paint);
        }
        if (drawHorizontalHighlight) {
            c.drawLine(viewPortHandler.contentLeft(), y, viewPortHandler.contentRight(), y, paint);
        }
    }
}
