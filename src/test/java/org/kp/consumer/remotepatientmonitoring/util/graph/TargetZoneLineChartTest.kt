/*
 * Renders a TargetZoneLineChart into a bitmap in Robolectric's native graphics mode and checks
 * pixel colours. A green target band between 50 and 100 on the left axis must be painted behind a
 * red data line, and the band must be gone once the chart is cleared. The left axis is fixed at
 * 0..200, so the value-to-pixel mapping does not depend on the data.
 */
package org.kp.consumer.remotepatientmonitoring.util.graph

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TargetZoneLineChartTest {

    @Test
    fun targetZoneIsDrawnBehindTheDataUntilCleared() {
        val chart = TargetZoneLineChart(RuntimeEnvironment.getApplication())
        chart.axisLeft.axisMinimum = 0f
        chart.axisLeft.axisMaximum = 200f
        // The data set is rebuilt on each call because clear() drops the chart's data. The dip to
        // 75 at x=1 puts the line's middle point inside the 50..100 zone.
        fun showData() {
            val set = LineDataSet(listOf(Entry(0f, 150f), Entry(1f, 75f), Entry(2f, 150f)), "").apply {
                color = Color.RED
                setDrawCircleHole(false)
                setDrawValues(false)
            }
            chart.data = LineData(arrayListOf<ILineDataSet>(set))
        }
        // Each render draws onto a fresh 400x300 bitmap, the layout size, so no pixels carry over
        // from an earlier draw.
        fun render() = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).also { chart.draw(Canvas(it)) }
        // Layout has to come before drawing and before the transformer below is used, so that the
        // chart's viewport knows its pixel size.
        chart.layout(0, 0, 400, 300)
        showData()
        chart.addTargetZone(TargetZoneLineChart.TargetZone(Color.GREEN, 50f, 100f))

        var bitmap = render()
        // inside the zone, away from the line; the point at (1, 75); above the zone
        val pts = floatArrayOf(1.7f, 60f, 1f, 75f, 1.7f, 180f)
        // Converts the three value pairs into pixel coordinates in place, so the same array then
        // indexes the bitmap.
        chart.getTransformer(YAxis.AxisDependency.LEFT).pointValuesToPixel(pts)
        assertEquals(Color.GREEN, bitmap.getPixel(pts[0].toInt(), pts[1].toInt()))
        assertEquals(Color.RED, bitmap.getPixel(pts[2].toInt(), pts[3].toInt()))
        assertNotEquals(Color.GREEN, bitmap.getPixel(pts[4].toInt(), pts[5].toInt()))

        // Data is shown again after clear so the chart draws normally. If the zone survived clear,
        // the point at (1.7, 60) would still be green.
        chart.clear()
        showData()
        bitmap = render()
        assertNotEquals(Color.GREEN, bitmap.getPixel(pts[0].toInt(), pts[1].toInt()))
    }
}
