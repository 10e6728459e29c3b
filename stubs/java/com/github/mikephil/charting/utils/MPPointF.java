/* Stand-in for the chart library (com.github.mikephil.charting), written from the project's calls. */
package com.github.mikephil.charting.utils;

/** A point; as a label anchor, the fractions of the label's width and height that sit at x, y. */
public class MPPointF {
    public float x;
    public float y;

    /**
     * A plain constructor only; the library's MPPointF also pools instances through getInstance
     * and recycleInstance.
     */
    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
