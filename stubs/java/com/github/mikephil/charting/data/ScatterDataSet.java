/* Stand-in for the chart library (com.github.mikephil.charting), written from the project's calls. */
package com.github.mikephil.charting.data;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.github.mikephil.charting.utils.Transformer;
import java.util.List;

/** Entries drawn as separate shapes; sizes in pixels. A hole radius above 0 draws hollow circles. */
public class ScatterDataSet extends DataSet<Entry> implements IScatterDataSet {
    private ScatterChart.ScatterShape shape = ScatterChart.ScatterShape.CIRCLE;
    private float scatterShapeSize = 15f;
    private float scatterShapeHoleRadius;

    public ScatterDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setScatterShape(ScatterChart.ScatterShape shape) {
        this.shape = shape;
    }

    public float getScatterShapeSize() {
        return scatterShapeSize;
    }

    public void setScatterShapeSize(float size) {
        scatterShapeSize = size;
    }

    public float getScatterShapeHoleRadius() {
        return scatterShapeHoleRadius;
    }

    public void setScatterShapeHoleRadius(float radius) {
        scatterShapeHoleRadius = radius;
    }

    @Override
    public void draw(Canvas c, Transformer transformer) {
        float[] pts = pixels(transformer);
        float half = scatterShapeSize / 2f;
        paint.setPathEffect(null);
        for (int i = 0; i < pts.length / 2; i++) {
            float x = pts[2 * i];
            float y = pts[2 * i + 1];
            paint.setColor(getColor(i));
            // Here triangles ignore the hole radius; the library also draws them hollow when it is
            // above 0.
            if (shape == ScatterChart.ScatterShape.TRIANGLE) {
                Path triangle = new Path();
                triangle.moveTo(x, y - half);
                triangle.lineTo(x + half, y + half);
                triangle.lineTo(x - half, y + half);
                triangle.close();
                paint.setStyle(Paint.Style.FILL);
                c.drawPath(triangle, paint);
            } else if (scatterShapeHoleRadius > 0f) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1f, half - scatterShapeHoleRadius));
                c.drawCircle(x, y, (half + scatterShapeHoleRadius) / 2f, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                c.drawCircle(x, y, half, paint);
            }
        }
        drawIconsAndValues(c, pts);
    }
}
