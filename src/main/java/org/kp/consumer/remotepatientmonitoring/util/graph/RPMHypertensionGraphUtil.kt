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
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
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
import org.kp.consumer.remotepatientmonitoring.entity.HypertensionMarkerEntry
import org.kp.consumer.remotepatientmonitoring.entity.diastolicFloat
import org.kp.consumer.remotepatientmonitoring.entity.systolicFloat
import org.kp.consumer.remotepatientmonitoring.entity.pulseFloat
import org.kp.consumer.remotepatientmonitoring.entity.isHyper
import org.kp.consumer.remotepatientmonitoring.entity.isHypo
import org.kp.consumer.remotepatientmonitoring.entity.isNormal
import org.kp.consumer.remotepatientmonitoring.entity.toDate
import org.kp.consumer.remotepatientmonitoring.entity.localDate
import org.kp.consumer.remotepatientmonitoring.entity.belowRangeHyperTension
import org.kp.consumer.remotepatientmonitoring.entity.aboveRangeHyperTension
import org.kp.consumer.remotepatientmonitoring.util.HypertensionMarkerView
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.day
import org.kp.consumer.remotepatientmonitoring.util.endOfMonth
import org.kp.consumer.remotepatientmonitoring.util.dayOfWeekStartSunday
import org.kp.consumer.remotepatientmonitoring.util.hour24
import org.kp.consumer.remotepatientmonitoring.util.minute
import org.kp.consumer.remotepatientmonitoring.util.weekStartDate
import org.kp.consumer.remotepatientmonitoring.util.addDays

object RPMHypertensionGraphUtil {

    fun createDataSet(
        values: List<Entry>,
        colors: ArrayList<Int>,
        entryType: String,
        activityContext: FragmentActivity?
    ): LineDataSet {

        val set1 = LineDataSet(values, "").apply {
            setDrawValues(false)
            setDrawIcons(false)

            // fill and dashed lines
            setDrawFilled(true)
            // A zero dash length with a one-pixel gap is how this line is set up before the entry
            // type is applied. The "pulse" branch below replaces it with a dash pattern that has
            // no gap.
            enableDashedLine(0f, 1f, 0f)
            enableDashedHighlightLine(5f, 5f, 0f)

            // custom line
            formLineDashEffect = DashPathEffect(
                floatArrayOf(10f, 5f),
                0f
            )

            formSize = 15f

            // set colors and highlight
            circleColors = colors

            highLightColor =
                ContextCompat.getColor(RPMApplication.appContext, R.color.leafyRed)
            circleRadius = 4f
            setDrawCircleHole(false)

        }
        // An entryType that matches none of these keeps the defaults set above, with no line color
        // or fill set here.
        when (entryType) {
            "SYS" -> {
                set1.run {
                    mode = LineDataSet.Mode.LINEAR
                    color =
                        ContextCompat.getColor(RPMApplication.appContext, R.color.leafyRed)
                    fillDrawable =
                        activityContext?.applicationContext?.let {
                            AppCompatResources.getDrawable(it, R.drawable.fade_blue)
                        }
                }
            }
            "DIA" -> {
                set1.run {
                    mode = LineDataSet.Mode.CUBIC_BEZIER
                    color =
                        ContextCompat.getColor(RPMApplication.appContext, R.color.marine_blue)
                    fillDrawable =
                        activityContext?.applicationContext?.let {
                            AppCompatResources.getDrawable(it, R.drawable.fade_white)
                        }
                }
            }
            "pulse" -> {
                set1.run {
                    enableDashedLine(3f, 0f, 0f)
                    setDrawIcons(true)
                    color =
                        ContextCompat.getColor(RPMApplication.appContext, R.color.black_text)
                    circleRadius = 3f
                }
            }
        }
        // formlineThickness
        set1.formLineWidth = 0f
        set1.valueTextSize = 13f

        return set1
    }

    /**
     * The marker is skipped when there is no activity, but the top offset for it is still applied.
     */
    fun setupMarkerView(chart: LineChart, activityContext: FragmentActivity?, heartIndicator: Boolean) {
        val mv = activityContext?.applicationContext?.let {
            HypertensionMarkerView(
                it,
                R.layout.custom_marker_view, heartIndicator
            )
        }
        mv?.chartView = chart
        chart.marker = mv
        // The extra top offset makes room for the marker popup above the highest points.
        chart.extraTopOffset = 20f
    }
    fun getLineChartData(
        graphEntry: Graph, graphMode: GraphMode, activityContext: FragmentActivity?): ArrayList<ILineDataSet> {
        val lineDataSets = arrayListOf<ILineDataSet>()
        val systolicValues = mutableListOf<HypertensionMarkerEntry>()
        val diastolicValues = mutableListOf<HypertensionMarkerEntry>()
        val pulseValues = mutableListOf<HypertensionMarkerEntry>()
        val colorsForSysDia = arrayListOf<Int>()
        val colorsForPulse = arrayListOf<Int>()
        val sortedGraphEntries = graphEntry.entries.sortedBy { it.time }

        sortedGraphEntries.forEachIndexed { index, hypertensionEntry ->

            val xValue = when (graphMode) {

                GraphMode.DAY -> {
                    // An entry with no date is plotted at the current time rather than dropped, so
                    // a bad timestamp shows up as a point at "now".
                    val date = hypertensionEntry.localDate() ?: Date()
                    (((date.hour24()).toFloat() + ((date.minute() / 60f))) / 24f) * 6f
                }
                GraphMode.MONTH -> {
                    val date = hypertensionEntry.toDate() ?: Date()
                    ((date.day()).toFloat() / date.endOfMonth().day()) * 6f
                }
                GraphMode.WEEK -> {
                    val date = hypertensionEntry.toDate() ?: Date()
                    // Adding 0.5 puts each point in the middle of its day column, which matches
                    // the centered labels that WeekAxisValueFormatterInner turns on over the 0..7
                    // axis.
                    date.dayOfWeekStartSunday() + 0.5f
                }
            }
            KPLog.d(graphMode.type.uppercase(Locale.getDefault()), xValue.toString())
            systolicValues.add(
                HypertensionMarkerEntry(
                    xValue,
                    hypertensionEntry.systolicFloat(),
                    null,
                    hypertensionEntry.systolicFloat(),
                    hypertensionEntry.diastolicFloat(),
                    hypertensionEntry.pulseFloat(),
                    hypertensionEntry.isHyper(),
                    "SYS"
                )
            )
            diastolicValues.add(
                HypertensionMarkerEntry(
                    xValue,
                    hypertensionEntry.diastolicFloat(),
                    null,
                    hypertensionEntry.systolicFloat(),
                    hypertensionEntry.diastolicFloat(),
                    hypertensionEntry.pulseFloat(),
                    hypertensionEntry.isHyper(),
                    "DIA"
                )
            )
            // Only the first entry in time order carries the heart icon, so the pulse line is
            // marked once. The dataset for pulse enables icons to draw it.
            if (index == 0) {
                pulseValues.add(
                    HypertensionMarkerEntry(
                        xValue,
                        hypertensionEntry.pulseFloat(),
                        activityContext?.applicationContext?.let {
                            AppCompatResources.getDrawable(it,R.drawable.ic_heart_bordered)
                        },
                        hypertensionEntry.systolicFloat(),
                        hypertensionEntry.diastolicFloat(),
                        hypertensionEntry.pulseFloat(),
                        hypertensionEntry.isHyper(),
                        "pulse"
                    )
                )
            } else {
                pulseValues.add(
                    HypertensionMarkerEntry(
                        xValue,
                        hypertensionEntry.pulseFloat(),
                        null,
                        hypertensionEntry.systolicFloat(),
                        hypertensionEntry.diastolicFloat(),
                        hypertensionEntry.pulseFloat(),
                        hypertensionEntry.isHyper(),
                        "pulse"
                    )
                )
            }

            // Only hyper readings are drawn red. Hypo, normal and any other reading use the same
            // blue.
            val sdColor = when {
                hypertensionEntry.isHyper() -> R.color.leafyRed
                hypertensionEntry.isHypo() -> R.color.marine_blue
                hypertensionEntry.isNormal() -> R.color.marine_blue
                else -> R.color.marine_blue
            }

            // One color is added per entry, in time order, and the list is shared by SYS and DIA.
            // The circle colors line up with their points only while sorting by x keeps the time
            // order, which is true within a single day, week or month.
            colorsForSysDia.add(ContextCompat.getColor(RPMApplication.appContext, sdColor))

            colorsForPulse.add(ContextCompat.getColor(RPMApplication.appContext, R.color.black_text))
        }
        if (systolicValues.isNotEmpty())
            lineDataSets.add(
                createDataSet(
                    systolicValues.sortedBy { it.x },
                    colorsForSysDia,
                    "SYS",
                    activityContext
                )
            )
        if (diastolicValues.isNotEmpty())
            lineDataSets.add(
                createDataSet(
                    diastolicValues.sortedBy { it.x },
                    colorsForSysDia,
                    "DIA",
                    activityContext
                )
            )
        // The pulse line is added only when the first sorted entry has a nonzero pulse. A zero
        // there is taken to mean pulse was not recorded, and the other pulse values are not
        // checked.
        if (!pulseValues.isNullOrEmpty() && pulseValues.first().pulse != 0f)
            lineDataSets.add(
                createDataSet(
                    pulseValues.sortedBy { it.x },
                    colorsForPulse,
                    "pulse",
                    activityContext
                )
            )

        return lineDataSets
    }

    enum class GraphMode(val type: String, val index: Int) {
        DAY("day", 0),
        WEEK("week", 1),
        MONTH("month", 2)
    }

    fun showDataSet(selectedDate: Date, currentGraph: Graph, graphMode: GraphMode, chart: LineChart,
                    chartClickListener: OnChartValueSelectedListener?, activityContext: FragmentActivity?) {

        // The chart is cleared and its initial settings reapplied before the axes are configured,
        // so limit lines, the marker and the renderer from an earlier mode do not stay around.
        chart.invalidate()
        chart.clear()

        RPMGraphUtil.setInitialChartSettings(chart)

        val xAxis = chart.xAxis
        val yAxis = chart.axisLeft

        val firstEntry = currentGraph.belowRangeHyperTension().toFloat()
        val lastEntry = currentGraph.aboveRangeHyperTension().toFloat()

        // The DIA limit line uses the lower range bound and the SYS limit line uses the upper one.
        // The same two bounds are passed to getChartMinAndMax below so the y range keeps both
        // lines visible.
        chart.axisLeft?.addLimitLine(RPMGraphUtil.getLimitLine(firstEntry, "DIA"))
        chart.axisLeft?.addLimitLine(RPMGraphUtil.getLimitLine(lastEntry, "SYS"))

        chart.axisRight.setDrawGridLines(false)
        chart.xAxis.setDrawGridLines(false)
        chart.axisLeft.setDrawGridLines(false)
        chart.axisLeft.textSize = 13f

        chart.legend.isEnabled = false
        chart.setOnChartValueSelectedListener(chartClickListener)
        chart.setExtraBottomOffset(20f)

        val data = when (graphMode) {
            GraphMode.DAY -> {
                xAxis.textSize = 13F
                xAxis.axisMinimum = 0f
                xAxis.axisMaximum = 6f
                xAxis.granularity = 1f
                // Six labels over 0..6 with granularity 1 put one tick on each whole number, which
                // is what the formatter's when-table expects.
                xAxis.labelCount = 6
                // Ticks 1..5 stand for 4-hour steps from 4 AM to 8 PM. The ends 0 and 6 (midnight)
                // are left without labels.
                xAxis.valueFormatter = DayAxisValueFormatterInner()

                val xRenderer =
                    CustomXAxisRenderer(
                        chart.viewPortHandler,
                        chart.xAxis, chart.getTransformer(YAxis.AxisDependency.LEFT),
                        graphMode
                    )
                chart.setXAxisRenderer(xRenderer)

                setupMarkerView(chart, activityContext, false)
                LineData(getLineChartData(currentGraph, graphMode, activityContext))
            }
            GraphMode.WEEK -> {
                xAxis.axisMinimum = 0f
                xAxis.axisMaximum = 7f
                xAxis.labelCount = 7
                xAxis.granularity = 1f
                // The week labels count days from the start of the week of selectedDate. They
                // agree with the dayOfWeekStartSunday() values only when the entries fall in that
                // week.
                xAxis.valueFormatter = WeekAxisValueFormatterInner(selectedDate)
                val xRenderer =
                    CustomXAxisRenderer(
                        chart.viewPortHandler,
                        chart.xAxis, chart.getTransformer(YAxis.AxisDependency.LEFT),
                        graphMode
                    )
                chart.setXAxisRenderer(xRenderer)
                setupMarkerView(chart, activityContext, true)
                LineData(getLineChartData(currentGraph, graphMode, activityContext))
            }

            GraphMode.MONTH -> {
                xAxis.textSize = 13F
                xAxis.axisMinimum = 0f
                xAxis.axisMaximum = 7f
                xAxis.granularity = 1f
                xAxis.labelCount = 7
                xAxis.valueFormatter = MonthAxisValueFormatterInner()
                val xRenderer =
                    CustomXAxisRenderer(
                        chart.viewPortHandler,
                        chart.xAxis, chart.getTransformer(YAxis.AxisDependency.LEFT),
                        graphMode
                    )
                chart.setXAxisRenderer(xRenderer)
                // In MONTH mode the data is spread over 0..6, but the axis runs to 7 so that the
                // "30" label at tick 6 has room.
                setupMarkerView(chart, activityContext, true)
                LineData(
                    getLineChartData(
                        currentGraph,
                            graphMode, activityContext
                    )
                )
            }
        }

        chart.data = data


        // The y range is worked out only after chart.data is set, because it is derived from the
        // plotted values.
        val (min, max) = RPMGraphUtil.getChartMinAndMax(chart.data, firstEntry, lastEntry)

        yAxis.axisMinimum = min
        yAxis.axisMaximum = max
    }

    class DayAxisValueFormatterInner :
        ValueFormatter() {
        override fun getFormattedValue(value: Float): String {
            return when (value.toInt()) {
                1 -> "4 AM"
                2 -> "8 AM"
                3 -> "12 PM"
                4 -> "4 PM"
                5 -> "8 PM"
                else -> ""
            }
        }

        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            // Day and month ticks sit on whole numbers. The week formatter centers its labels
            // instead, and this flag is on the shared axis, so each formatter sets it every time a
            // label is drawn.
            axis?.setCenterAxisLabels(false)
            return super.getAxisLabel(value, axis)
        }
    }

    class WeekAxisValueFormatterInner(startHeaderDate: Date) :
        ValueFormatter() {
        /**
         * Week labels are built by adding the tick value in days to the start of the week, so tick
         * 0 is the first day of that week.
         */
        private val startDate = Date(weekStartDate(startHeaderDate, 1).time)
        private val shortWeekdays = DateFormatSymbols.getInstance(Locale.getDefault()).shortWeekdays

        // label is "weekday$dayOfMonth", split into two lines by CustomXAxisRenderer
        override fun getFormattedValue(value: Float): String {
            val day = when {
                value == -1f -> ""
                else -> shortWeekdays[(value.toInt() % (shortWeekdays.size - 1)) + 1]
            }
            // The dollar sign between weekday and day of month is a separator that
            // CustomXAxisRenderer splits on to draw two lines. For example, value 2 with a week
            // starting on a Sunday the 7th gives "Tue$9".
            return "$day$${addDays(Date(startDate.time), value.toInt()).day()}"
        }

        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            axis?.setCenterAxisLabels(true)
            return super.getAxisLabel(value, axis)
        }
    }

    class MonthAxisValueFormatterInner :
        ValueFormatter() {
        override fun getFormattedValue(value: Float): String {
            return when (value.toInt()) {
                1 -> "5"
                2 -> "10"
                3 -> "15"
                4 -> "20"
                5 -> "25"
                6 -> "30"
                else -> ""
            }
        }

        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            axis?.setCenterAxisLabels(false)
            return super.getAxisLabel(value, axis)
        }
    }

    class CustomXAxisRenderer(viewPortHandler: ViewPortHandler, xAxis: XAxis,
                              trans: Transformer, private val graphMode: GraphMode):
        XAxisRenderer(viewPortHandler, xAxis, trans) {
        override fun drawLabel(c: Canvas, formattedLabel: String, x: Float, y: Float, anchor: MPPointF, angleDegrees: Float) {
            when (graphMode) {
                GraphMode.WEEK -> {
                    val split = formattedLabel.split("$")
                    // The paint is changed to bold at 14dp for the weekday line and then reset to
                    // the default typeface for the day-of-month line. The 14dp size stays on the
                    // paint afterwards.
                    mAxisLabelPaint.typeface = Typeface.DEFAULT_BOLD
                    mAxisLabelPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f,
                        RPMApplication.appContext.resources.displayMetrics).toFloat()

                    Utils.drawXAxisValue(c, split.first(), x, y, mAxisLabelPaint, anchor, angleDegrees)
                    mAxisLabelPaint.typeface = Typeface.DEFAULT
                    val labelLine2 = split.last()
                    // The second line is drawn one text height lower. If the label has no "$",
                    // first() and last() return the same text, so it is drawn twice.
                    Utils.drawXAxisValue(c, labelLine2, x, y + mAxisLabelPaint.textSize, mAxisLabelPaint, anchor, angleDegrees)
                }
                else-> {
                    // Non-week labels are also moved down one text height, so they line up with
                    // the second line of the week labels.
                    Utils.drawXAxisValue(c, formattedLabel, x, y + mAxisLabelPaint.textSize, mAxisLabelPaint, anchor, angleDegrees)
                }
            }
        }
    }
}
