/* Stand-in for the chart library (com.github.mikephil.charting), written from the project's calls. */
package com.github.mikephil.charting.utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class Utils {
    private Utils() {
    }

    public static float convertDpToPixel(float dp) {
        // Needs no Utils.init here; the library uses the metrics that init stores and returns dp
        // unchanged until then.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /** Draws one line of text with its anchor point at x, y, turned by angleDegrees about that point. */
    public static void drawXAxisValue(Canvas c, String text, float x, float y, Paint paint,
                                      MPPointF anchor, float angleDegrees) {
        if (text == null) {
            return;
        }
        float ax = anchor == null ? 0.5f : anchor.x;
        float ay = anchor == null ? 0f : anchor.y;
        Paint.FontMetrics fm = paint.getFontMetrics();
        float width = paint.measureText(text);
        c.save();
        c.rotate(angleDegrees, x, y);
        c.drawText(text, x - width * ax, y - fm.ascent - (fm.descent - fm.ascent) * ay, paint);
        c.restore();
    }
}
