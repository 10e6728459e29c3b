/*
 * Turns SpO2 graph readings into styled MPAndroidChart line data and configures a
 * TargetZoneLineChart for day, week or month views. showDataSet is the entry point: it resets the
 * chart, sets axis bounds, a label formatter and a CustomXAxisRenderer for the chosen GraphMode,
 * then calls getLineChartData. getLineChartData builds one oxygen saturation data set and, when
 * pulse is present, one pulse data set, each styled by createLineDataSet. The x axis runs from 0
 * to 6 or 7, so every reading time is scaled onto that range, and each formatter maps the
 * whole-number ticks back to hours, weekdays or days of the month.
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
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.Graph
import org.kp.consumer.remotepatientmonitoring.entity.SpO2MarkerEntry
import org.kp.consumer.remotepatientmonitoring.entity.aboveRangeSpO2
import org.kp.consumer.remotepatientmonitoring.entity.belowRangeSpO2
import org.kp.consumer.remotepatientmonitoring.entity.localDate
import org.kp.consumer.remotepatientmonitoring.entity.pulseFloat
import org.kp.consumer.remotepatientmonitoring.entity.toDate
import org.kp.consumer.remotepatientmonitoring.entity.valueFloat
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.SpO2MarkerView
import org.kp.consumer.remotepatientmonitoring.util.addDays
import org.kp.consumer.remotepatientmonitoring.util.day
import org.kp.consumer.remotepatientmonitoring.util.dayOfWeekStartSunday
import org.kp.consumer.remotepatientmonitoring.util.endOfMonth
import org.kp.consumer.remotepatientmonitoring.util.hour24
import org.kp.consumer.remotepatientmonitoring.util.minute
import org.kp.consumer.remotepatientmonitoring.util.weekStartDate

internal object RPMSpO2GraphUtil {

    /**
     * type is used only in upper case, as the log tag in getLineChartData; index is not read in
     * this file.
     */
    enum class GraphMode (val type: String, val index: Int) {
        DAY ("day",0),
        WEEK ("week",1),
        MONTH ("month",2);
    }

    /**
     * Styling common to both series is applied first. The type branch then overrides parts of it,
     * and an unrecognised type keeps only the common styling. colors supplies one circle color per
     * entry, in entry order.
     */
    fun createLineDataSet(entries: List<Entry>, colors: ArrayList<Int>, type: String, activity: FragmentActivity?): LineDataSet {
        val dataSet = LineDataSet(entries, "")
        dataSet.setDrawValues(false)
        dataSet.setDrawIcons(false)
        dataSet.setDrawFilled(true)
        // The pulse branch below calls enableDashedLine again and replaces this dash pattern.
        dataSet.enableDashedLine(0f, 1f, 0f)
        dataSet.enableDashedHighlightLine(5f, 5f, 0f)

        dataSet.formLineDashEffect = DashPathEffect(floatArrayOf(10f, 5f), 0f)
        dataSet.formSize = 15f
        dataSet.circleColors = colors
        dataSet.highLightColor = ContextCompat.getColor(RPMApplication.appContext, R.color.leafyRed)
        dataSet.circleRadius = 4f
        dataSet.setDrawCircleHole(false)

        // The fill drawable is only set when activity is non-null. A null activity leaves fill
        // enabled but with no drawable.
        if (type == "oxygen_saturation") {
            dataSet.mode = LineDataSet.Mode.LINEAR
            dataSet.color = ContextCompat.getColor(RPMApplication.appContext, R.color.leafyRed)
            dataSet.fillDrawable = activity?.applicationContext?.let {
                AppCompatResources.getDrawable(
                    it,
                    R.drawable.fade_blue
                )
            }
        } else if (type == "pulse") {
            dataSet.enableDashedLine(3f,0f,0f)
            // Icons are turned on only for pulse, so the heart drawable that getLineChartData puts
            // on the first pulse entry is drawn.
            dataSet.setDrawIcons(true)
            dataSet.color = ContextCompat.getColor(RPMApplication.appContext, R.color.black_text)
            dataSet.circleRadius = 3f
        }


        dataSet.formLineWidth = 0f
        dataSet.valueTextSize = 13f
        return dataSet
    }

    /**
     * If activity is null, the marker is set to null, which also removes any marker left from an
     * earlier call. isWeek is passed through to SpO2MarkerView unchanged.
     */
    fun addMarkerView(lineChart: LineChart,activity: FragmentActivity?,isWeek:Boolean) {
        val mv: MarkerView? = activity?.applicationContext?.let {
            SpO2MarkerView(it, R.layout.custom_marker_view,isWeek)
        }
        if (mv != null) {
            mv.chartView = lineChart
        }
        lineChart.marker = mv
        // Leaves space above the plot so the marker has room to show.
        lineChart.setExtraTopOffset(20f)
    }

    /**
     * Each reading adds one oxygen saturation entry, one pulse entry and one color to each color
     * list, in the same order. The x value depends on graphMode and must match the axis range that
     * showDataSet sets for that mode.
     */
    fun getLineChartData(graphEntry: Graph, graphMode: GraphMode,activity: FragmentActivity?):ArrayList<ILineDataSet> {
        val dataSets = ArrayList<ILineDataSet>()
        val spo2entries = ArrayList<SpO2MarkerEntry>()
        val pulseEntries = ArrayList<SpO2MarkerEntry>()
        val colors = ArrayList<Int>()
        val pulseColors = ArrayList<Int>()
        // Sorting by time makes index 0 the earliest reading, which is the one that gets the heart
        // icon below.
        val sortedEntries = graphEntry.entries.sortedBy { it.time }
        for (index in sortedEntries.indices) {
            val readingDate = when(graphMode) {
                GraphMode.DAY -> {
                    // A reading whose date cannot be read falls back to the current time rather
                    // than being skipped.
                    val date = sortedEntries[index].localDate() ?: Date()
                    val hour = hour24(date)
                    // The 24 hours are scaled onto 0..6, so one x unit is 4 hours. Example: hour24
                    // 14 and minute 30 give (14 + 0.5) / 24 * 6 = 3.625, just right of the "12 PM"
                    // tick at 3.
                    val min = minute(date)/60f
                    (hour+min)/ 24f*6f
                }
                GraphMode.WEEK -> {
                    val date = sortedEntries[index].toDate() ?:Date()
                    // The 0.5 offset places the point midway between two whole ticks, where the
                    // week labels are centered. Example: a result of 2 from dayOfWeekStartSunday
                    // gives x = 2.5.
                    dayOfWeekStartSunday(date).toFloat() + 0.5f
                }
                GraphMode.MONTH -> {
                    // The day is scaled by the length of the month onto 0..6. Example: day 15 of a
                    // month whose endOfMonth day is 30 gives 15 / 30 * 6 = 3.0, on the "15" tick.
                    val date = sortedEntries[index].toDate() ?: Date()
                    (day(date).toFloat()/ day(date.endOfMonth()).toFloat())*6
                }
            }
            KPLog.d(graphMode.type.uppercase(Locale.getDefault()), readingDate.toString())

            spo2entries.add(
                SpO2MarkerEntry(
                    readingDate,
                    sortedEntries[index].valueFloat(),
                    null,
                    pulse = sortedEntries[index].pulseFloat(),
                    readingInterpretation = sortedEntries[index].reading_interpretation,
                    type = "oxygen_saturation"))
            // Only the first pulse entry carries the heart drawable, so one icon marks the pulse
            // line.
            if(index ==0) {
                pulseEntries.add(
                    SpO2MarkerEntry(
                        readingDate,
                        sortedEntries[index].pulseFloat(),
                        activity?.applicationContext?.let { AppCompatResources.getDrawable(it, R.drawable.ic_heart_bordered) },
                        pulse = sortedEntries[index].pulseFloat(),
                        readingInterpretation = sortedEntries[index].reading_interpretation,
                        type = "pulse"))
            } else {
                pulseEntries.add(
                    SpO2MarkerEntry(
                        readingDate,
                        sortedEntries[index].pulseFloat(),
                        null,
                        pulse = sortedEntries[index].pulseFloat(),
                        readingInterpretation = sortedEntries[index].reading_interpretation,
                        type = "pulse"))
            }

            // Point color follows reading_interpretation: "Hyper" uses leafyRed, "Hypo" uses
            // ocean_blue, and any other value, including null, uses marine_blue.
            colors.add(
                ContextCompat.getColor(
                    RPMApplication.appContext, when(sortedEntries[index].reading_interpretation) {
                        "Hyper" -> R.color.leafyRed
                        "Hypo" ->R.color.ocean_blue
                        else -> R.color.marine_blue
                    }
                )
            )
            pulseColors.add(ContextCompat.getColor(RPMApplication.appContext, R.color.black_text))
        }
        // With no readings, no data sets are added and an empty list is returned.
        if (spo2entries.isNotEmpty()) {
            dataSets.add(
                createLineDataSet(
                    spo2entries.sortedBy { it.x },
                    colors, "oxygen_saturation",activity
                )
            )
        }
        // Whether the pulse series is shown depends only on the earliest reading. A 0 pulse there
        // drops the whole pulse line, even if later readings have a pulse.
        if (pulseEntries.isNotEmpty() && pulseEntries.first().pulse != 0f) {
            dataSets.add(createLineDataSet(pulseEntries.sortedBy { it.x }, pulseColors, "pulse",activity))
        }
        return dataSets
    }

    fun showDataSet( selectedDate:Date,currentGraph: Graph,graphMode: GraphMode,chart: TargetZoneLineChart,chartClickListener: OnChartValueSelectedListener?, activity: FragmentActivity?) {
        // clear() removes the previous data and refreshes the chart, so the mode-specific settings
        // below start from an empty chart.
        chart.invalidate()
        chart.clear()

        RPMGraphUtil.setInitialChartSettings(chart)

        val spo2xAxis: XAxis = chart.xAxis
        val spo2lefeAxis: AxisBase = chart.axisLeft
        // udl and ldl are used as given, both for the y range and for the target zone and limit
        // lines.
        val udl = currentGraph.belowRangeSpO2().toFloat()
        val ldl = currentGraph.aboveRangeSpO2().toFloat()
        chart.axisRight.setDrawGridLines(false)
        chart.xAxis.setDrawGridLines(false)
        chart.axisLeft.setDrawGridLines(false)
        chart.axisLeft.setDrawLimitLinesBehindData(true)
        chart.axisLeft.textSize = 13f

        chart.legend.isEnabled = false

        chart.setOnChartValueSelectedListener(chartClickListener)

        chart.setExtraBottomOffset(20f)
        // In each branch, the axis formatter and renderer are installed before the data is built.
        // WEEK does not set an x axis text size, because its renderer sets its own label size.
        val lineData:LineData = when(graphMode) {
            GraphMode.DAY -> {
                spo2xAxis.textSize = 13f
                spo2xAxis.axisMinimum = 0f
                // Six units of 4 hours each cover the day, matching the scaling in
                // getLineChartData.
                spo2xAxis.axisMaximum = 6f
                spo2xAxis.granularity = 1f
                spo2xAxis.labelCount = 6
                spo2xAxis.valueFormatter = DayAxisValueFormatterInner()
                chart.setXAxisRenderer(
                    CustomXAxisRenderer(chart.viewPortHandler,
                        chart.xAxis,
                        chart.getTransformer(YAxis.AxisDependency.LEFT),
                        graphMode))
                addMarkerView(chart,activity,false)
                val datasetForDay = getLineChartData(currentGraph, graphMode,activity)
                LineData(datasetForDay)
            }
            GraphMode.WEEK -> {
                spo2xAxis.axisMinimum = 0f
                spo2xAxis.axisMaximum = 7f
                spo2xAxis.labelCount = 7
                spo2xAxis.granularity = 1f
                // selectedDate fixes the dates printed under each weekday label.
                spo2xAxis.valueFormatter = WeekAxisValueFormatterInner(selectedDate)
                chart.setXAxisRenderer(
                    CustomXAxisRenderer(chart.viewPortHandler,
                        chart.xAxis,
                        chart.getTransformer(YAxis.AxisDependency.LEFT),
                        graphMode))
                addMarkerView(chart,activity,true)
                val data = getLineChartData(currentGraph, graphMode,activity)
                LineData(data)

            }
            GraphMode.MONTH -> {
                spo2xAxis.textSize = 13f
                spo2xAxis.axisMinimum = 0f
                spo2xAxis.axisMaximum = 7f
                spo2xAxis.granularity = 1f
                spo2xAxis.labelCount = 7
                spo2xAxis.valueFormatter = MonthAxisValueFormatterInner()
                chart.setXAxisRenderer(
                    CustomXAxisRenderer(chart.viewPortHandler,
                        chart.xAxis,
                        chart.getTransformer(YAxis.AxisDependency.LEFT),
                        graphMode))
                addMarkerView(chart,activity,true)
                val dataSetsForMonth = getLineChartData(currentGraph, graphMode,activity)
                LineData(dataSetsForMonth)
            }
        }

        // The data has to be attached before getChartMinAndMax, which reads chart.data to fit the
        // y range.
        chart.data = lineData


        val chartMinAndMax = RPMGraphUtil.getChartMinAndMax(chart.data, udl, ldl)
        val minY = chartMinAndMax.first.toFloat()
        val maxY = chartMinAndMax.second.toFloat()
        spo2lefeAxis.axisMinimum = minY
        spo2lefeAxis.axisMaximum = maxY

        // The target zone and limit lines are added after the y bounds are set, from the same udl
        // and ldl.
        RPMGraphUtil.addTargetZone(chart, udl, ldl)
        RPMGraphUtil.addLimitLines(chart.axisLeft, udl, ldl)
    }

    /**
     * Uses uncentered labels: tick n stands for hour 4n, and ticks 0 and 6 stay blank.
     */
    class DayAxisValueFormatterInner() :ValueFormatter(){

        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            // The centering flag is set each time a label is requested, so the axis follows
            // whichever formatter is currently installed.
            axis?.setCenterAxisLabels(false)
            return super.getAxisLabel(value, axis)
        }
        override fun getFormattedValue(value: Float): String {
            // The value is truncated, so any value from 1.0 to 1.99 shows "4 AM".
            return when (value.toInt()) {
                0 -> {
                    ""
                }
                1 -> "4 AM"
                2 -> "8 AM"
                3 -> "12 PM"
                4 -> "4 PM"
                5 -> "8 PM"
                else -> ""
            }
        }
    }

    /**
     * Produces labels of the form "weekday$dayOfMonth", centered between ticks, for
     * CustomXAxisRenderer to split into two lines.
     */
    class WeekAxisValueFormatterInner(startHeaderDate:Date) : ValueFormatter() {
        private val startDate: Date = Date(weekStartDate(startHeaderDate, 1).time)
        /**
         * shortWeekdays has an empty slot at index 0 and Sunday through Saturday at 1 to 7, which
         * is why the index below is offset by one.
         */
        private val shortWeekdays: Array<String> = DateFormatSymbols.getInstance(Locale.getDefault()).shortWeekdays
        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            axis?.setCenterAxisLabels(true)
            return super.getAxisLabel(value, axis)
        }
        override fun getFormattedValue(value: Float): String {
            val formatter  = start@{
                if (value == -1f) {
                    return@start ""
                }
                // Example: value 0 gives 0 % 7 + 1 = 1, which is Sunday. Value 6 gives 7,
                // Saturday, and value 7 wraps to Sunday again.
                return@start shortWeekdays[value.toInt()%(shortWeekdays.size - 1) +1]
            }
            // Weekday and day of month joined by "$", split again in CustomXAxisRenderer
            return "${formatter()}$${day(Date(startDate.time).addDays(value.toInt()))}"
        }
    }

    /**
     * Tick n stands for roughly day 5n, matching the month scaling in getLineChartData, where one
     * x unit is one sixth of the month.
     */
    class MonthAxisValueFormatterInner() :ValueFormatter(){
        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            axis?.setCenterAxisLabels(false)
            return super.getAxisLabel(value, axis)
        }

        override fun getFormattedValue(value: Float): String {

            return when (value.toInt()) {
                0 -> ""
                1 -> "5"
                2 -> "10"
                3 -> "15"
                4 -> "20"
                5 -> "25"
                6 -> "30"
                else -> ""
            }
        }
    }

    /**
     * graphMode decides whether a label is split into two lines or drawn as one.
     */
    internal class CustomXAxisRenderer(
        viewPortHandler: ViewPortHandler,
        xAxis: XAxis,
        trans: Transformer,
        val graphMode: GraphMode
        ) :
        XAxisRenderer(viewPortHandler, xAxis, trans) {
        override fun drawLabel(
            c: Canvas,
            formattedLabel: String,
            x: Float,
            y: Float,
            anchor: MPPointF,
            angleDegrees: Float
        ) {
            if (graphMode  == GraphMode.WEEK) {
                // A label with no "$" gives a single part, so first() and last() are the same
                // string and it is drawn twice.
                val labelParts = formattedLabel.split("$")
                mAxisLabelPaint.typeface = Typeface.DEFAULT_BOLD
                // The paint size is changed here, so the day number drawn below uses this 14dp
                // size both as its own size and as its offset.
                mAxisLabelPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f,RPMApplication.appContext.resources.displayMetrics)

                val dayName = labelParts.first()
                Utils.drawXAxisValue(c, dayName, x, y, mAxisLabelPaint, anchor, angleDegrees)
                mAxisLabelPaint.typeface = Typeface.DEFAULT
                val dayNumber = labelParts.last()
                // The day number goes one text height below the bold weekday, in the regular
                // typeface.
                Utils.drawXAxisValue(c, dayNumber, x, y+ mAxisLabelPaint.textSize, mAxisLabelPaint, anchor, angleDegrees)
            } else {
                // Single-line labels are also drawn one text height lower, on the same row as the
                // week view's second line. The chart's extra bottom offset of 20 leaves room for
                // this.
                Utils.drawXAxisValue(c, formattedLabel, x, y + mAxisLabelPaint.textSize, mAxisLabelPaint, anchor, angleDegrees)
            }
        }
    }
}
