/* Stand-in for the chart library (com.github.mikephil.charting), written from the project's calls. */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Draws the x axis labels below the view port; subclasses may draw each label their own way. */
public class XAxisRenderer {
    protected final ViewPortHandler mViewPortHandler;
    protected final XAxis mXAxis;
    protected final Transformer mTrans;
    protected final Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        mViewPortHandler = viewPortHandler;
        mXAxis = xAxis;
        mTrans = trans;
    }

    /** Labels each label value; centred labels sit half an interval to the right. */
    public void renderAxisLabels(Canvas c) {
        mAxisLabelPaint.setTextSize(Utils.convertDpToPixel(mXAxis.getTextSize()));
        // Typeface and colour are fixed here; the library takes both from the axis.
        mAxisLabelPaint.setTypeface(Typeface.DEFAULT);
        mAxisLabelPaint.setColor(0xFF444444);
        // Labels are always drawn, below the content; the library skips a disabled axis or
        // disabled labels and places them by the axis position.
        float y = mViewPortHandler.contentBottom() + Utils.convertDpToPixel(mXAxis.getYOffset());
        float interval = mXAxis.getLabelInterval();
        MPPointF anchor = new MPPointF(0.5f, 0f);
        for (float value : mXAxis.getLabelValues()) {
            String label = mXAxis.getValueFormatter().getAxisLabel(value, mXAxis);
            float[] pts = {value + (mXAxis.isCenterAxisLabelsEnabled() ? interval / 2f : 0f), 0f};
            if (pts[0] > mXAxis.getAxisMaximum() + 1e-4f) {
                continue;
            }
            mTrans.pointValuesToPixel(pts);
            drawLabel(c, label, pts[0], y, anchor, 0f);
        }
    }

    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        Utils.drawXAxisValue(c, formattedLabel, x, y, mAxisLabelPaint, anchor, angleDegrees);
    }
}
