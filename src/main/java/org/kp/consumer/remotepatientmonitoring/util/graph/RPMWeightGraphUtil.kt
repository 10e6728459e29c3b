/*
 * Draws body-weight readings on a line chart with either a week view or a month view. showDataSet
 * resets the chart and styles its axes, then chooses an x-axis formatter, the custom label
 * renderer and the marker for the mode. It then asks getLineChartData for the data set and sizes
 * the left axis from the graph's below- and above-range weights. getLineChartData turns each
 * reading into an x position, a weight and a point color, and passes them through addWeightEntry
 * into two parallel lists. In week mode the labels carry the weekday and the date joined by "$",
 * and CustomXAxisRenderer splits them into two drawn lines.
 */
package org.kp.consumer.remotepatientmonitoring.util.graph

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Typeface
import android.util.TypedValue

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.github.mikephil.charting.renderer.XAxisRenderer
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.Utils
import com.github.mikephil.charting.utils.ViewPortHandler

import java.text.DateFormatSymbols
import java.util.Date
import java.util.Locale

import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.Graph
import org.kp.consumer.remotepatientmonitoring.entity.WeightMarkerEntry
import org.kp.consumer.remotepatientmonitoring.entity.aboveRangeWeight
import org.kp.consumer.remotepatientmonitoring.entity.belowRangeWeight
import org.kp.consumer.remotepatientmonitoring.entity.bodyWeightFloat
import org.kp.consumer.remotepatientmonitoring.entity.localDate
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.addDays
import org.kp.consumer.remotepatientmonitoring.util.day
import org.kp.consumer.remotepatientmonitoring.util.dayOfWeekStartSunday
import org.kp.consumer.remotepatientmonitoring.util.endOfMonth
import org.kp.consumer.remotepatientmonitoring.util.hour24
import org.kp.consumer.remotepatientmonitoring.util.minute
import org.kp.consumer.remotepatientmonitoring.util.utcToLocalDate
import org.kp.consumer.remotepatientmonitoring.util.weekStartDate
import org.kp.consumer.remotepatientmonitoring.util.WeightMarkerView

object RPMWeightGraphUtil {

    /**
     * The two chart views; showDataSet sets an x-axis range of 0 to 7 for both.
     */
    enum class GraphMode(val type: String, val  index: Int) {
        WEEK("week", 0),
        MONTH("month", 1)
    }


    /**
     * Appends one entry and one color on each call, so the entries and colors lists always grow in
     * step, one color per point in insertion order.
     */
    fun addWeightEntry(
        entries: ArrayList<WeightMarkerEntry>,
        color: ArrayList<Int>,
        x: Float,
        y: Float,
        reading: String
    ) {
        entries.add(
            WeightMarkerEntry(
                x,
                y,
                reading
            )
        )

        // The interpretation string picks the dot color by exact match: "Hyper" gives red and
        // "Hypo" gives ocean blue. Any other value, including a differently cased one, gives
        // marine blue.
        val colorId = when {
            reading == "Hyper" -> R.color.leafyRed
            reading == "Hypo" -> R.color.ocean_blue
            else -> R.color.marine_blue
        }

        // Color resources are resolved through the application context, so this works without an
        // activity.
        color.add(
            ContextCompat.getColor(
                RPMApplication.appContext,
                colorId
            )
        )
    }

    /**
     * Get line data set for chart from graph data
     */
    fun getLineChartData(
        graphEntry: Graph,
        graphMode: GraphMode,
        activity: FragmentActivity?
    ): ArrayList<ILineDataSet> {
        val lineDataSets = ArrayList<ILineDataSet>()
        val weightMarkerEntries = ArrayList<WeightMarkerEntry>()
        val colorDataSet = ArrayList<Int>()

        // Entries are processed oldest first, and within week mode each entry's individual
        // readings are also sorted by time.
        val sortedGraphEntries = graphEntry.entries.sortedBy { it.time }
        sortedGraphEntries.forEach { it ->
            when (graphMode) {
                GraphMode.MONTH -> {
                    // If the entry has no parsable local date, the current date is used, so the
                    // point lands at today's position in the month.
                    val dateTime = it.localDate() ?: Date()

                    val day = dateTime.day().toFloat()
                    val dayOfMonth = dateTime.endOfMonth().day().toFloat()
                    // Scales the day of the month onto x in 0..6 using the month's last day as the
                    // length. For example, day 15 of a 30-day month gives 15/30*6 = 3.0, and x = 3
                    // is labelled "15" by MonthAxisValueFormatterInner.
                    val y = (day / dayOfMonth) * 6

                    // Month mode plots one point per entry, using the entry-level weight and
                    // interpretation.
                    addWeightEntry(
                        weightMarkerEntries,
                        colorDataSet,
                        y,
                        it.bodyWeightFloat(),
                        it.reading_interpretation
                    )
                }

                GraphMode.WEEK -> {
                    // Week mode ignores the entry-level weight and plots every individual reading
                    // of each entry.
                    val individualReadingsSorted = it.individual_readings.sortedBy { it.time }
                    individualReadingsSorted.forEach {
                        // Reading times are UTC ISO-8601 strings with milliseconds, converted here
                        // to a local Date; null means the string did not parse.
                        val date = it.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

                        val time = if (date != null) {
                            // time of day divided by 24 gives the fraction of the day
                            (date.hour24() + date.minute() / 60.0f) / 24
                        } else {
                            // An unparsable time falls back to 0 for the fraction and 0 for the
                            // weekday, so the reading is drawn at x = 0.
                            0f
                        }

                        // x is the weekday index plus the fraction of the day. For example,
                        // weekday index 2 at 18:30 gives 2 + 18.5/24 ≈ 2.77.
                        val day = time + (date?.dayOfWeekStartSunday() ?: 0)

                        // Debug logging of each computed week x position.
                        KPLog.d("WEEK", day.toString())

                        addWeightEntry(
                            weightMarkerEntries,
                            colorDataSet,
                            day,
                            it.value.toFloat(),
                            it.reading_interpretation
                        )
                    }
                }
            }
        }


        //add graph entries to line dataset
        if (weightMarkerEntries.isNotEmpty()) {
            //sort by x
            LineDataSet(
                weightMarkerEntries.sortedBy { it.x },
                "").apply {
                // Values are not printed on the points; WeightMarkerView, set up in setMarker,
                // shows details on selection instead.
                setDrawValues(false)
                setDrawIcons(false)
                setDrawFilled(true)

                // The connecting line uses zero-length dashes separated by 1-pixel gaps.
                enableDashedLine(0f, 1f, 0f)

                enableDashedHighlightLine(5f, 5f, 0f)
                formLineDashEffect = DashPathEffect(floatArrayOf(10f, 5f), 0f)
                formSize = 15f

                // Point i takes colorDataSet[i] by position in the data set's entry list, which
                // here is the list sorted by x.
                setCircleColors(colorDataSet)

                highLightColor =
                    ContextCompat.getColor(RPMApplication.appContext, R.color.leafyRed)
                circleRadius = 4f
                setDrawCircleHole(false)
                mode = LineDataSet.Mode.LINEAR
                color = ContextCompat.getColor(RPMApplication.appContext, R.color.leafyRed)

                // The fade fill is applied only when an activity is present; without one the fill
                // drawable is null.
                fillDrawable = activity?.applicationContext?.let {
                    AppCompatResources.getDrawable(
                        it,
                        R.drawable.fade_blue
                    )
                }

                formLineWidth = 0f

                valueTextSize = 13f

                // The data set is added only when there is at least one point, so a graph with no
                // readings returns an empty list.
                lineDataSets.add(this)
            }
        }
        return lineDataSets
    }

    fun setMarker(chart: LineChart, activity: FragmentActivity?, isAverage: Boolean) {
        // With a null activity no marker is built, and the chart's marker is set to null.
        val mv: MarkerView? = activity?.applicationContext?.let {
            WeightMarkerView(
                it,
                R.layout.custom_marker_view, isAverage
            )
        }
        // Giving the marker the chart lets it keep itself inside the chart bounds.
        mv?.chartView = chart // For bounds control
        chart.marker = mv

        // Extra top space of 20 is set together with the marker.
        chart.extraTopOffset = 20f
    }

    /**
     *  Create line data and marker for the given graph mode
     */
    fun showDataSet(
        selectedDate: Date,
        currentGraph: Graph,
        graphMode: GraphMode,
        chart: TargetZoneLineChart,
        chartClickListener: OnChartValueSelectedListener?,
        activity: FragmentActivity?
    ) {
        // Clearing first drops the previous mode's data before axes, renderer and data are set up
        // again.
        chart.invalidate()
        chart.clear()
        RPMGraphUtil.setInitialChartSettings(chart)
        val xAxis = chart.xAxis


        // Left axis
        val leftAxis: YAxis = chart.axisLeft
        // The target range is read from the graph before any data is added; it feeds both the axis
        // span and the target zone below.
        val rangeMin = currentGraph.belowRangeWeight().toFloat()
        val rangeMax = currentGraph.aboveRangeWeight().toFloat()
        chart.axisRight.setDrawGridLines(false)
        chart.xAxis.setDrawGridLines(false)
        chart.axisLeft.setDrawGridLines(false)
        chart.axisLeft.setDrawLimitLinesBehindData(true)

        chart.axisLeft.textSize = 13f

        chart.legend.isEnabled = false

        // The listener may be null, in which case no selection callback is registered.
        chart.setOnChartValueSelectedListener(chartClickListener)

        chart.extraBottomOffset = 20f

        when (graphMode) {
            GraphMode.WEEK -> {
                // Seven whole-unit slots, one per day, with a label at each integer x from 0 to 7.
                xAxis.axisMinimum = 0f
                xAxis.axisMaximum = 7f
                xAxis.labelCount = 7
                xAxis.granularity = 1f

                // Week labels are dated from the week that contains selectedDate.
                xAxis.valueFormatter = WeekAxisValueFormatterInner(selectedDate)
                chart.setXAxisRenderer(
                    CustomXAxisRenderer(
                        chart.viewPortHandler,
                        chart.xAxis,
                        chart.getTransformer(YAxis.AxisDependency.LEFT),
                        graphMode
                    )
                )

                // Week mode shows markers for individual readings (isAverage = false), while month
                // mode passes true.
                setMarker(chart, activity, isAverage = false)
            }

            GraphMode.MONTH -> {
                // Only month mode sets a 13 text size here; week labels get their size inside
                // CustomXAxisRenderer.
                xAxis.textSize = 13f
                xAxis.axisMinimum = 0f
                xAxis.axisMaximum = 7f
                xAxis.granularity = 1f

                xAxis.labelCount = 7

                xAxis.valueFormatter = MonthAxisValueFormatterInner()
                chart.setXAxisRenderer(
                    CustomXAxisRenderer(
                        chart.viewPortHandler,
                        chart.xAxis,
                        chart.getTransformer(YAxis.AxisDependency.LEFT),
                        graphMode
                    )
                )

                setMarker(chart, activity, isAverage = true)
            }
        }

        // add data
        val cl = getLineChartData(currentGraph, graphMode, activity)
        // LineData may wrap an empty list when the graph has no readings.
        chart.data = LineData(cl)

        // chart max and min
        val rangeSpan = RPMGraphUtil.getChartMinAndMax(chart.data, rangeMin, rangeMax)
        leftAxis.axisMinimum = rangeSpan.first
        leftAxis.axisMaximum = rangeSpan.second

        // The target zone and limit lines use the same range bounds that fed the axis span.
        RPMGraphUtil.addTargetZone(chart, goalMin = rangeMin, goalMax = rangeMax)
        RPMGraphUtil.addLimitLines(chart.axisLeft, min = rangeMin, max = rangeMax)
    }

    /**
     * Replaces label drawing only; the mode decides whether a label is split over two lines.
     */
    class CustomXAxisRenderer(
        viewPortHandler: ViewPortHandler,
        xAxis: XAxis,
        trans: Transformer,
        private val graphMode: GraphMode
    ) : XAxisRenderer(viewPortHandler, xAxis, trans) {
        override fun drawLabel(
            c: Canvas,
            formattedLabel: String,
            x: Float,
            y: Float,
            anchor: MPPointF,
            angleDegrees: Float
        ) {
            when (graphMode) {
                GraphMode.WEEK -> {
                    // weekday and date are shown in separate lines
                    val line = formattedLabel.split("$")
                    // Weekday bold text
                    mAxisLabelPaint.typeface = Typeface.DEFAULT_BOLD
                    // The size and bold typeface are set on the renderer's shared paint. The size
                    // stays in effect for every later label, while the typeface is reset after the
                    // first line.
                    mAxisLabelPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, RPMApplication.appContext.resources.displayMetrics)
                    Utils.drawXAxisValue(
                        c,
                        line.first(),
                        x,
                        y,
                        mAxisLabelPaint,
                        anchor,
                        angleDegrees
                    )

                    // Weekdate non bold text
                    mAxisLabelPaint.typeface = Typeface.DEFAULT
                    // The date line sits one text height (in pixels) below the weekday line.
                    Utils.drawXAxisValue(
                        c,
                        line.last(),
                        x,
                        y + mAxisLabelPaint.textSize,
                        mAxisLabelPaint,
                        anchor,
                        angleDegrees
                    )
                }

                GraphMode.MONTH -> {
                    // Month labels are drawn one text height lower than the position the renderer
                    // passes in.
                    Utils.drawXAxisValue(
                        c,
                        formattedLabel,
                        x,
                        y + mAxisLabelPaint.textSize,
                        mAxisLabelPaint,
                        anchor,
                        angleDegrees
                    )
                }
            }

        }
    }

    /**
     * Builds two-part week labels for x = 0..7, starting from the week start of the given header
     * date.
     */
    class WeekAxisValueFormatterInner(startHeaderDate: Date) : ValueFormatter() {
        /**
         * Each label's date is startDate plus x whole days.
         */
        private val startDate = Date(startHeaderDate.weekStartDate(1).time)
        private val shortWeekdays = DateFormatSymbols.getInstance(Locale.getDefault()).shortWeekdays

        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            // Centring is turned on each time a label is requested, so labels are placed between
            // grid positions rather than on them.
            axis?.setCenterAxisLabels(true)
            return super.getAxisLabel(value, axis)
        }

        override fun getFormattedValue(value: Float): String {
            //Because there will be an additional xAxis on the end that represents the start of the next week
            // Maps 0..6 onto the 1-based weekday symbols: shortWeekdays from DateFormatSymbols has
            // an empty slot at index 0, so size - 1 is 7 and the result is 1..7; x = 7 (the axis
            // maximum) wraps back to 1, the first weekday again.
            val index = value.toInt() % (shortWeekdays.size - 1) + 1
            // A value of -1 gets an empty weekday part.
            val weekSymbol = if (value != -1.0f) shortWeekdays[index] else ""

            // For example, x = 2 gives shortWeekdays[3] followed by the day of the month two days
            // after startDate, such as "Tue$12" when the week starts on the 10th.
            return "$weekSymbol$" + Date(startDate.time).addDays(value.toInt()).day()
        }
    }

    /**
     * Month labels match the x scaling in getLineChartData, where x = day / monthLength * 6.
     */
    class MonthAxisValueFormatterInner : ValueFormatter() {
        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            // Turns centring back off, which matters because week and month formatters share the
            // same axis.
            axis?.setCenterAxisLabels(false)
            return super.getAxisLabel(value, axis)
        }

        override fun getFormattedValue(value: Float): String {
            var dayText = ""
            // x = 1..6 maps to days 5..30 in steps of 5; x = 0, x = 7 and any other value get an
            // empty label.
            when (value.toInt()) {
                1 -> {
                    dayText = "5"
                }
                2 -> {
                    dayText = "10"
                }
                3 -> {
                    dayText = "15"
                }
                4 -> {
                    dayText = "20"
                }
                5 -> {
                    dayText = "25"
                }
                6 -> {
                    dayText = "30"
                }
            }

            return dayText
        }
    }
}
