/*
 * The same target-zone banding as TargetZoneLineChart, for a ScatterChart. Zones are kept in a
 * list and painted before the points through the shared drawTargetZone function.
 */
package org.kp.consumer.remotepatientmonitoring.util.graph

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import com.github.mikephil.charting.charts.ScatterChart
import com.github.mikephil.charting.components.YAxis

/**
 * A scatter chart that fills each target zone, the band between its min and max on the left
 * axis, across the chart behind the data. clear() drops the zones with the data.
 */
class TargetZoneScatterChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ScatterChart(context, attrs) {

    /**
     * This TargetZone is a separate type from TargetZoneLineChart.TargetZone, so the two charts'
     * zones are not interchangeable.
     */
    class TargetZone(val color: Int, val min: Float, val max: Float)

    private val targetZones = ArrayList<TargetZone>()

    fun addTargetZone(targetZone: TargetZone) {
        targetZones.add(targetZone)
        invalidate()
    }

    override fun clear() {
        targetZones.clear()
        super.clear()
    }

    override fun onDraw(canvas: Canvas) {
        targetZones.forEach {
            // Calls the internal drawTargetZone from the line chart's file, mapping values through
            // the left axis.
            drawTargetZone(canvas, getTransformer(YAxis.AxisDependency.LEFT), viewPortHandler, it.color, it.min, it.max)
        }
        // Drawn after the zones, so the points sit on top of them.
        super.onDraw(canvas)
    }
}
