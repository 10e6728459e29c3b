/* Stand-in for the chart library (com.github.mikephil.charting), written from the project's calls. */
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.Canvas;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** What a chart asks of each data set: its entries, their range, and drawing them. */
public interface IDataSet<E extends Entry> {
    int getEntryCount();

    E getEntryForIndex(int index);

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();

    void setDrawValues(boolean enabled);

    /**
     * The library's interface has no draw methods; its renderers draw the sets.
     */
    void draw(Canvas c, Transformer transformer);

    void drawHighlight(Canvas c, ViewPortHandler viewPortHandler, float x, float y);
}
