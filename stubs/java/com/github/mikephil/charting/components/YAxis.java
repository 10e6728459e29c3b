/* Stand-in for the chart library (com.github.mikephil.charting), written from the project's calls. */
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

/** A value axis with the limit lines drawn across the chart at its values. */
public class YAxis extends AxisBase {
    /**
     * The library also has RIGHT.
     */
    public enum AxisDependency { LEFT }

    private final List<LimitLine> limitLines = new ArrayList<>();
    private boolean drawLimitLinesBehindData;

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    public void setDrawLimitLinesBehindData(boolean enabled) {
        drawLimitLinesBehindData = enabled;
    }

    public boolean isDrawLimitLinesBehindDataEnabled() {
        return drawLimitLinesBehindData;
    }
}
