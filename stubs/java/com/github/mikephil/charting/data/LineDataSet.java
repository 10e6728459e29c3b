/* Stand-in for the chart library (com.github.mikephil.charting), written from the project's calls. */
package com.github.mikephil.charting.data;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import java.util.ArrayList;
import java.util.List;

/** Entries joined by a line, with a circle at each point and an optional fill below. */
public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    /**
     * The library also has STEPPED and HORIZONTAL_BEZIER.
     */
    public enum Mode { LINEAR, CUBIC_BEZIER }

    private Mode mode = Mode.LINEAR;
    private boolean drawFilled;
    private Drawable fillDrawable;
    private DashPathEffect lineDash;
    private DashPathEffect formLineDashEffect;
    private float formSize = 8f;
    private float formLineWidth = 3f;
    private List<Integer> circleColors = new ArrayList<>();
    private float circleRadius = 4f;
    private boolean drawCircleHole = true;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    public Drawable getFillDrawable() {
        return fillDrawable;
    }

    public void setFillDrawable(Drawable drawable) {
        fillDrawable = drawable;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        lineDash = new DashPathEffect(new float[] {lineLength, spaceLength}, phase);
    }

    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {
        highlightDash = new DashPathEffect(new float[] {lineLength, spaceLength}, phase);
    }

    public DashPathEffect getFormLineDashEffect() {
        return formLineDashEffect;
    }

    public void setFormLineDashEffect(DashPathEffect effect) {
        formLineDashEffect = effect;
    }

    public float getFormSize() {
        return formSize;
    }

    public void setFormSize(float size) {
        formSize = size;
    }

    public float getFormLineWidth() {
        return formLineWidth;
    }

    public void setFormLineWidth(float width) {
        formLineWidth = width;
    }

    public List<Integer> getCircleColors() {
        return circleColors;
    }

    public void setCircleColors(List<Integer> colors) {
        circleColors = new ArrayList<>(colors);
    }

    public float getCircleRadius() {
        return circleRadius;
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    @Override
    public void draw(Canvas c, Transformer transformer) {
        float[] pts = pixels(transformer);
        if (pts.length == 0) {
            return;
        }
        Path line = new Path();
        line.moveTo(pts[0], pts[1]);
        for (int i = 2; i < pts.length; i += 2) {
            // Each curve here bends at the mid x between two points; the library's cubic mode uses
            // an intensity factor and the neighbouring points.
            if (mode == Mode.CUBIC_BEZIER) {
                float midX = (pts[i - 2] + pts[i]) / 2f;
                line.cubicTo(midX, pts[i - 1], midX, pts[i + 1], pts[i], pts[i + 1]);
            } else {
                line.lineTo(pts[i], pts[i + 1]);
            }
        }
        if (drawFilled) {
            float bottom = c.getClipBounds().bottom;
            Path fill = new Path(line);
            fill.lineTo(pts[pts.length - 2], bottom);
            fill.lineTo(pts[0], bottom);
            fill.close();
            if (fillDrawable != null) {
                c.save();
                c.clipPath(fill);
                fillDrawable.setBounds((int) pts[0], 0, (int) pts[pts.length - 2] + 1, (int) bottom);
                fillDrawable.draw(c);
                c.restore();
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setPathEffect(null);
                paint.setColor(getColor());
                // Fixed at 60 here; the library's fill alpha defaults to 85 and can be set.
                paint.setAlpha(60);
                c.drawPath(fill, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        // Fixed at 1 dp here; the library's line width defaults to 2.5 dp and can be set.
        paint.setStrokeWidth(Utils.convertDpToPixel(1f));
        paint.setColor(getColor());
        paint.setPathEffect(lineDash);
        c.drawPath(line, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        float radius = Utils.convertDpToPixel(circleRadius);
        for (int i = 0; i < pts.length / 2; i++) {
            paint.setColor(circleColors.isEmpty() ? getColor() : circleColors.get(i % circleColors.size()));
            c.drawCircle(pts[2 * i], pts[2 * i + 1], radius, paint);
            if (drawCircleHole) {
                paint.setColor(Color.WHITE);
                // The hole is half the radius here; the library has its own hole radius, 4 dp by
                // default.
                c.drawCircle(pts[2 * i], pts[2 * i + 1], radius / 2f, paint);
            }
        }
        drawIconsAndValues(c, pts);
    }
}
