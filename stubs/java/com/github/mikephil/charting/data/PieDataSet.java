/* Stand-in for the chart library (com.github.mikephil.charting), written from the project's calls. */
package com.github.mikephil.charting.data;

import java.util.List;

/** The slices of a pie, drawn by the pie chart; the slice space is in pixels. */
public class PieDataSet extends DataSet<PieEntry> {
    private float sliceSpace;

    public PieDataSet(List<PieEntry> entries, String label) {
        super(entries, label);
    }

    public float getSliceSpace() {
        return sliceSpace;
    }

    /**
     * The library clamps to 0–20 dp and converts to pixels.
     */
    public void setSliceSpace(float space) {
        sliceSpace = space;
    }
}
