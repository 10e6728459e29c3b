/* Stand-in for the chart library (com.github.mikephil.charting), written from the project's calls. */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/**
 * Declares no members and extends IDataSet directly; the library's ILineDataSet extends
 * ILineRadarDataSet.
 */
public interface ILineDataSet extends IDataSet<Entry> {
}
