/*
 * A LineChart that paints coloured horizontal bands for value ranges before drawing the data.
 * addTargetZone stores a band and invalidates; onDraw converts each band's min and max through the
 * left-axis transformer and fills it across the content area. drawTargetZone is internal and
 * shared with TargetZoneScatterChart.
 */
package org.kp.consumer.remotepatientmonitoring.util.graph

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.ViewPortHandler

/**
 * A line chart that fills each target zone, the band between its min and max on the left axis,
 * across the chart behind the data. clear() drops the zones with the data, so a chart that is
 * redrawn for another period gets only the zones added after it.
 */
class TargetZoneLineChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LineChart(context, attrs) {

    /**
     * min and max are values on the left axis, not pixels.
     */
    class TargetZone(val color: Int, val min: Float, val max: Float)

    /**
     * Zones are drawn in insertion order, so a later zone paints over an earlier one where they
     * overlap.
     */
    private val targetZones = ArrayList<TargetZone>()

    fun addTargetZone(targetZone: TargetZone) {
        targetZones.add(targetZone)
        /**
         * invalidate() redraws the chart so a new zone shows without a data change.
         */
        invalidate()
    }

    override fun clear() {
        targetZones.clear()
        // The zones are dropped before the chart's own clear, so a cleared chart shows no bands.
        super.clear()
    }

    override fun onDraw(canvas: Canvas) {
        // Zones are painted before super.onDraw, which puts the grid and data on top of them.
        targetZones.forEach {
            drawTargetZone(canvas, getTransformer(YAxis.AxisDependency.LEFT), viewPortHandler, it.color, it.min, it.max)
        }
        super.onDraw(canvas)
    }
}

/**
 * Fills the band between min and max across the view port, cut to it, in the zone's colour.
 */
internal fun drawTargetZone(
    canvas: Canvas,
    transformer: Transformer,
    viewPortHandler: ViewPortHandler,
    color: Int,
    min: Float,
    max: Float
) {
    // Only the y values matter; max is placed first because pixel y grows downward, so max maps to
    // the top edge. With a left axis of 0–200 over content from 0 to 400 px, max 130 maps to 140
    // px and min 70 maps to 260 px.
    val points = floatArrayOf(0f, max, 0f, min)
    transformer.pointValuesToPixel(points)
    // Clamping to the content edges keeps a band that reaches past the visible range inside the
    // chart area.
    val top = maxOf(points[1], viewPortHandler.contentTop())
    val bottom = minOf(points[3], viewPortHandler.contentBottom())
    // A zone wholly above or below the view, or one with min ≥ max, leaves bottom ≤ top and draws
    // nothing.
    if (bottom > top) {
        // A new Paint is made on each draw, so nothing is shared between zones.
        val paint = Paint().apply {
            style = Paint.Style.FILL
            this.color = color
        }
        canvas.drawRect(viewPortHandler.contentLeft(), top, viewPortHandler.contentRight(), bottom, paint)
    }
}
