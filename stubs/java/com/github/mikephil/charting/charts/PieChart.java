/* Stand-in for the chart library (com.github.mikephil.charting), written from the project's calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

/**
 * The first data set's entries as slices of a ring, starting at the rotation angle and going
 * clockwise, with text in the hole. A highlight's x is the index of its slice, which is drawn
 * further out.
 */
public class PieChart extends Chart<PieData> {
    /**
     * Only stored: nothing reads it and no touch handling is set up. So touching neither turns the
     * pie nor selects a slice, both of which the library does.
     */
    private boolean rotationEnabled = true;
    private float holeRadius = 50f;
    private float rotationAngle = 270f;
    private CharSequence centerText = "";
    private float centerTextSize = 12f;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    /** In percent of the pie's radius. */
    public float getHoleRadius() {
        return holeRadius;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(float degrees) {
        rotationAngle = degrees;
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
        invalidate();
    }

    /** In dp. */
    public void setCenterTextSize(float size) {
        centerTextSize = size;
    }

    @Override
    protected Entry entryFor(Highlight h) {
        if (data == null || h.getDataSetIndex() != 0 || h.getX() < 0
                || h.getX() >= data.getDataSetByIndex(0).getEntryCount()) {
            return null;
        }
        return data.getDataSetByIndex(0).getEntryForIndex((int) h.getX());
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        float shift = Utils.convertDpToPixel(6f);
        float left = getPaddingLeft() + Utils.convertDpToPixel(extraLeftOffset);
        float top = getPaddingTop() + Utils.convertDpToPixel(extraTopOffset);
        float right = getWidth() - getPaddingRight() - Utils.convertDpToPixel(extraRightOffset);
        float bottom = getHeight() - getPaddingBottom() - Utils.convertDpToPixel(extraBottomOffset);
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        float radius = Math.min(right - left, bottom - top) / 2f - shift;
        if (radius <= 0f) {
            return;
        }
        PieDataSet set = data == null || data.getDataSetCount() == 0 ? null : data.getDataSetByIndex(0);
        float total = 0f;
        for (int i = 0; set != null && i < set.getEntryCount(); i++) {
            total += Math.max(0f, set.getEntryForIndex(i).getValue());
        }
        paint.setStyle(Paint.Style.FILL);
        float angle = rotationAngle;
        // Slices get no value or entry label text, which the library draws on them by default.
        for (int i = 0; total > 0f && i < set.getEntryCount(); i++) {
            float sweep = Math.max(0f, set.getEntryForIndex(i).getValue()) / total * 360f;
            float gap = sweep < 360f ? (float) Math.toDegrees(set.getSliceSpace() / radius) : 0f;
            float r = highlight != null && (int) highlight.getX() == i ? radius + shift : radius;
            paint.setColor(set.getColor(i));
            if (sweep > gap) {
                c.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), angle + gap / 2f, sweep - gap, true, paint);
            }
            angle += sweep;
        }
        // Only the white hole is drawn, with no translucent ring around it as the library draws by
        // default.
        float hole = radius * holeRadius / 100f;
        paint.setColor(Color.WHITE);
        c.drawCircle(cx, cy, hole, paint);
        if (centerText.length() > 0 && hole > 0f) {
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(Utils.convertDpToPixel(centerTextSize));
            textPaint.setColor(0xFF222222);
            int width = (int) (hole * 1.6f);
            StaticLayout layout = StaticLayout.Builder.obtain(centerText, 0, centerText.length(), textPaint, width)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
            c.save();
            c.translate(cx - width / 2f, cy - layout.getHeight() / 2f);
            layout.draw(c);
            c.restore();
        }
    }
}
