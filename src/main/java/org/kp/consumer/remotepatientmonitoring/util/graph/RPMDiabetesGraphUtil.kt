/*
 * Builds blood-glucose reading displays in three forms: a classic table of days by meal periods,
 * and scatter charts laid out by meal period for one day or by weekday for a week. The classic
 * path flattens all readings and buckets each day's readings by local hour into meal periods. It
 * then picks one reading per cell, hypo first, then hyper, then normal, colors it, and passes
 * every cell of that day with its readings to a caller callback. The chart path configures the
 * axes, turns each reading's local time into a clamped fractional x position inside its column,
 * and gives every point its own data set so that shape and color can vary per reading. One mutable
 * flag, needsDoubleWidth, is set by pickCellReading and read and cleared by showClassicView for
 * the same cell, so these calls must run in that order on one thread.
 */
package org.kp.consumer.remotepatientmonitoring.util.graph

import android.os.Build
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.github.mikephil.charting.charts.ScatterChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.ScatterData
import com.github.mikephil.charting.data.ScatterDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet
import com.github.mikephil.charting.renderer.XAxisRenderer
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.Utils
import com.github.mikephil.charting.utils.ViewPortHandler

import java.text.DateFormatSymbols
import java.util.Date
import java.util.HashMap
import java.util.Locale

import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.Graph
import org.kp.consumer.remotepatientmonitoring.entity.GraphEntity
import org.kp.consumer.remotepatientmonitoring.entity.GraphEntry
import org.kp.consumer.remotepatientmonitoring.entity.IndividualReading
import org.kp.consumer.remotepatientmonitoring.entity.aboveRangeDiabetes
import org.kp.consumer.remotepatientmonitoring.entity.belowRangeDiabetes
import org.kp.consumer.remotepatientmonitoring.entity.isHyper
import org.kp.consumer.remotepatientmonitoring.entity.isHypo
import org.kp.consumer.remotepatientmonitoring.entity.isNormal
import org.kp.consumer.remotepatientmonitoring.entity.isPostMeal
import org.kp.consumer.remotepatientmonitoring.entity.isPreMeal
import org.kp.consumer.remotepatientmonitoring.entity.isUnknownMeal
import org.kp.consumer.remotepatientmonitoring.entity.localDate
import org.kp.consumer.remotepatientmonitoring.entity.valueFloat
import org.kp.consumer.remotepatientmonitoring.util.dayOfWeekStartSunday
import org.kp.consumer.remotepatientmonitoring.util.hour24
import org.kp.consumer.remotepatientmonitoring.util.minute
import org.kp.consumer.remotepatientmonitoring.util.month
import org.kp.consumer.remotepatientmonitoring.util.day
import org.kp.consumer.remotepatientmonitoring.util.utcToLocalDate
import org.kp.consumer.remotepatientmonitoring.views.ClassicGraphCellView
import org.kp.consumer.remotepatientmonitoring.views.DateCellView
import org.kp.consumer.remotepatientmonitoring.views.TriangleShapeView

/**
 * Being a Kotlin object, all of its state, including needsDoubleWidth, is shared by every caller
 * in the process.
 */
object RPMDiabetesGraphUtil {

    /**
     * showDayView builds chart data only for DAY and WEEK; CLASSIC is drawn through
     * showClassicView instead.
     */
    enum class GraphMode(val type: String, val index: Int) {
        CLASSIC("classic", 0),
        DAY("day", 1),
        WEEK("week", 2)
    }

    /**
     * mealType is the column index on the day chart's x axis and always equals the constant's
     * ordinal, which DayAxisValueFormatterInner relies on when it maps x values to labels.
     * startTime and endTime are hour bounds used to scale a reading's time of day into a position
     * within its column.
     */
    enum class DayWeekMealType(val mealType: Int, val startTime: Float, val endTime: Float) {
        OVERNIGHT(0, 0f, 5f), //12AM - 5AM
        BREAKFAST(1, 5f, 11f), // 5AM - 11AM
        LUNCH(2, 11f, 17f), //11AM - 5PM
        DINNER(3, 17f, 21f), //5PM - 9PM
        BEDTIME(4, 21f, 24f)//9PM - 12AM
    }

    /**
     * Declaration order is the left-to-right column order of the classic table. With the date
     * column in front, that makes nine columns, which is why showClassicView divides the table
     * width by 9.
     */
    enum class MealType(val mealType: Int) {
        OVERNIGHT(1), //12AM - 5AM
        BREAKFAST(2),
        BREAKFAST_POST(3),
        LUNCH(4),
        LUNCH_POST(5),
        DINNER(6),
        DINNER_POST(7),
        BEDTIME(8)//9PM - 12AM

    }

    /**
     * Weekdays run 0 to 6 with Sunday first, which is also the week chart's x column index.
     */
    enum class WeekMealType(val weekday: Int) {
        SUNDAY(0),
        MONDAY(1),
        TUESDAY(2),
        WEDNESDAY(3),
        THURSDAY(4),
        FRIDAY(5),
        SATURDAY(6);

        companion object {
            /**
             * Returns null for any number outside 0..6, and showDayView then drops that reading
             * from the week chart.
             */
            fun getWeekMealType(weekday: Int): WeekMealType? {
                return values().firstOrNull {
                    it.weekday == weekday
                }
            }
        }
    }

    /**
     * Returns the stored list or a new empty one. The new list is not put into the map here, so
     * callers store the list back after adding to it.
     */
    private fun getEntriesForDayMeal(
        dayMealMap: HashMap<DayWeekMealType, ArrayList<GraphEntry>>,
        dayWeekMealType: DayWeekMealType
    ): ArrayList<GraphEntry> {
        // getOrDefault exists only from API 24 (N); both branches give the same result.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dayMealMap.getOrDefault(dayWeekMealType, ArrayList())
        } else {
            dayMealMap[dayWeekMealType] ?: ArrayList()
        }
    }

    /**
     * Same lookup as getEntriesForDayMeal, keyed by classic-table MealType; a new empty list must
     * be stored back by the caller.
     */
    private fun getEntriesForMeal(
        mealMap: HashMap<MealType, ArrayList<IndividualReading>>,
        mealType: MealType
    ): ArrayList<IndividualReading> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mealMap.getOrDefault(mealType, ArrayList())
        } else {
            mealMap[mealType] ?: ArrayList()
        }
    }

    /**
     * Same lookup for week-chart buckets; a new empty list must be stored back by the caller.
     */
    private fun getEntriesForWeekMeal(
        weekDayMap: HashMap<WeekMealType, ArrayList<IndividualReading>>,
        weekMealType: WeekMealType
    ): ArrayList<IndividualReading> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            weekDayMap.getOrDefault<WeekMealType, ArrayList<IndividualReading>>(
                weekMealType,
                ArrayList()
            )
        } else {
            weekDayMap[weekMealType] ?: ArrayList()
        }
    }

    /**
     * Labels the day chart's x axis with localized meal-period names, one label per unit-wide
     * column.
     */
    private class DayAxisValueFormatterInner() : ValueFormatter() {
        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            // Re-enables centered labels on every call so each name sits in the middle of its
            // column [n, n+1) instead of on a grid line.
            axis?.setCenterAxisLabels(true)
            return super.getAxisLabel(value, axis)
        }

        override fun getFormattedValue(value: Float): String {
            // The value is truncated, so 2.0 and 2.7 both give the lunch label. Values outside
            // 0..4 give an empty label.
            return when (value.toInt()) {
                DayWeekMealType.OVERNIGHT.ordinal -> RPMApplication.appContext.getString(R.string.overnight)
                DayWeekMealType.BREAKFAST.ordinal -> RPMApplication.appContext.getString(R.string.breakfast)
                DayWeekMealType.LUNCH.ordinal -> RPMApplication.appContext.getString(R.string.lunch)
                DayWeekMealType.DINNER.ordinal -> RPMApplication.appContext.getString(R.string.dinner)
                DayWeekMealType.BEDTIME.ordinal -> RPMApplication.appContext.getString(R.string.bedtime)
                else -> ""
            }
        }
    }

    /**
     * Hypo readings are sorted lowest first and Hyper readings highest first, so the first element
     * is the most extreme reading of that rating. Any other rating, or a null list, is returned
     * unchanged.
     */
    private fun sortReadingsByRating(
        rating: String,
        readings: List<IndividualReading>?
    ): List<IndividualReading>? {
        // The value strings are compared as integers.
        return when (rating) {
            "Hypo" -> readings?.sortedBy {
                it.value.toInt()
            }
            "Hyper" -> readings?.sortedByDescending {
                it.value.toInt()
            }
            else -> readings
        }
    }

    /**
     * Labels the week chart's x axis with short weekday names for the default locale.
     */
    private class WeekAxisValueFormatterInner : ValueFormatter() {
        /**
         * Read when the formatter is built; showDayView builds a new formatter on each week
         * render, so a locale change takes effect on the next render.
         */
        private val shortWeekdays =
            DateFormatSymbols.getInstance(Locale.getDefault()).shortWeekdays

        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            axis?.setCenterAxisLabels(true)
            return super.getAxisLabel(value, axis)
        }

        override fun getFormattedValue(value: Float): String {
            // The shortWeekdays array has an empty slot at index 0, with Sunday at index 1 and
            // Saturday at index 7. The index is value % 7 + 1. For example, 0 gives 1 (Sunday), 6
            // gives 7 (Saturday) and 7 wraps back to 1. Exactly -1 gives an empty label.
            return if (value == -1.0f) {
                ""
            } else
                shortWeekdays[value.toInt() % (shortWeekdays.size - 1) + 1]
        }
    }

    /**
     * Set by pickCellReading when an unknown-meal reading fills a post-meal column.
     * showClassicView reads and clears it before it adds that same cell.
     */
    private var needsDoubleWidth = false
    /**
     * color is a color resource id resolved against the application context. The text size is a
     * fixed 50 raw pixels with no density scaling. Arrows are only ever made visible, never
     * hidden, so each call needs a newly built cell view, which showClassicView supplies for every
     * column. A "Normal" rating shows no arrow.
     */
    fun bindCellValue(view: ClassicGraphCellView, color: Int, value: String, rating: String) {
        val valueTxtView = view.findViewById<TextView>(R.id.value)
        val topArrow = view.findViewById<ImageView>(R.id.top_arrow_img)
        val bottomArrow = view.findViewById<ImageView>(R.id.bottom_arrow_img)
        val parsedColor = ContextCompat.getColor(RPMApplication.appContext, color)
        valueTxtView.setTextColor(parsedColor)
        valueTxtView.text = value
        valueTxtView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            50F
        )
        // Hypo shows the downward arrow and Hyper the upward one.
        when (rating) {
            "Hypo" -> bottomArrow.visibility = View.VISIBLE
            "Hyper" -> topArrow.visibility = View.VISIBLE
        }
    }

    /**
     * Picks the reading shown in one classic cell. If the most extreme reading of the given rating
     * has an unknown meal, that reading wins. It fills both the meal column and its post-meal
     * column, and the post-meal column flags a double-width cell. Otherwise the choice falls back
     * to allReadings by meal phase. Example: breakfast has a pre-meal hyper reading and a
     * post-meal hypo reading. The top hypo reading is not unknown, so the BREAKFAST column takes
     * the first pre-meal reading in allReadings, the hyper one.
     */
    private fun pickCellReading(
        mealType: MealType,
        rating: String,
        readings: List<IndividualReading>?,
        allReadings: List<IndividualReading>
    ): IndividualReading? {
        // sorted is null only when the caller passed null readings; that skips straight to the
        // fallback.
        val sorted = sortReadingsByRating(rating, readings)
        val reading = sorted?.firstOrNull()
        if (sorted != null && reading != null) {
            if (reading.isUnknownMeal()) {
                when (mealType) {
                    // Only post-meal columns set the flag, so the wide cell replaces the meal
                    // column that already showed the same unknown-meal reading.
                    MealType.BREAKFAST_POST, MealType.LUNCH_POST, MealType.DINNER_POST -> needsDoubleWidth =
                        true
                    else -> {}
                }
                return sorted.firstOrNull()
            }
        }
        // allReadings is ordered hypo, then hyper, then normal, each newest first. The fallback
        // can therefore return a reading whose rating differs from the one requested. Overnight
        // and bedtime columns take the first reading of any phase.
        return when (mealType) {
            MealType.BREAKFAST, MealType.LUNCH, MealType.DINNER -> allReadings.firstOrNull {
                it.isPreMeal()
            }
            MealType.BREAKFAST_POST, MealType.LUNCH_POST, MealType.DINNER_POST -> allReadings.firstOrNull {
                it.isPostMeal()
            }
            else -> allReadings.firstOrNull()
        }
    }

    /**
     * Adds one TableRow per day, from numOfDays down to 1, so the latest day is the top row. Each
     * row holds a date cell plus one cell per MealType. The callback runs for every meal cell of a
     * day that has readings, including cells that show no value, and gets that cell's readings
     * newest first.
     */
    fun showClassicView(
        numOfDays: Int,
        selectedDate: Date,
        response: GraphEntity,
        tableWidth: Int,
        demoTable: TableLayout,
        function: (cellView: View, readings: List<IndividualReading>) -> Unit
    ) {
        // One date column plus eight meal columns; a 900 px table gives 100 px cells.
        val cellWidth = tableWidth / 9
        // Converts 60 dp to pixels using the system display density.
        val cellHeight = (60 * Resources.getSystem().displayMetrics.density).toInt()
        //create graph list from entries
        val graphList = ArrayList<IndividualReading>()
        // Flattens the readings of every graph entry into one list, which each day's pass scans
        // again.
        response.graph.entries.forEach {
            graphList.addAll(it.individual_readings)
        }

        //for each day in month
        for (day in numOfDays downTo 1) {
            // Rows are matched on day of month alone. The label takes its month from selectedDate,
            // so the response is treated as a single month.
            val dayEntries = ArrayList<IndividualReading>()
            graphList.forEach {
                // Readings whose time fails to parse in this UTC format return null and are left
                // out of every row.
                val recordedAt = it.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                if (recordedAt != null && recordedAt.day() == day) {
                    dayEntries.add(it)
                }
            }

            // Times share one fixed ISO format, so sorting the strings in descending order puts
            // the newest readings first. That order carries into each meal bucket.
            val sortedDayEntries = dayEntries.sortedByDescending { it.time }
            val tableRow = TableRow(RPMApplication.appContext)
            val dateView = DateCellView(RPMApplication.appContext)
            // The label reads month/day, for example 3/15.
            dateView.text = "${selectedDate.month()}/$day"
            dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f)
            tableRow.addView(
                dateView,
                TableRow.LayoutParams(cellWidth, cellHeight)
            )

            // The hour ranges match DayWeekMealType, so 4:59 is still overnight. Only the five
            // base meal keys are filled; post-meal columns read their meal's bucket.
            val mealMap = HashMap<MealType, ArrayList<IndividualReading>>()
            //populate mealMap for the day for each meal period
            sortedDayEntries.forEach {
                // A reading with no local date has a null hour, matches no range and is dropped.
                val hr = it.localDate()?.hour24()
                when {
                    hr in 0..4 -> getEntriesForMeal(mealMap, MealType.OVERNIGHT).apply {
                        add(it)
                    }.also { entry ->
                        mealMap[MealType.OVERNIGHT] = entry
                    }
                    hr in 5..10 -> getEntriesForMeal(mealMap, MealType.BREAKFAST).apply {
                        add(it)
                    }.also { entry ->
                        mealMap[MealType.BREAKFAST] = entry
                    }
                    hr in 11..16 -> getEntriesForMeal(mealMap, MealType.LUNCH).apply {
                        add(it)
                    }.also { entry ->
                        mealMap[MealType.LUNCH] = entry
                    }
                    hr in 17..20 -> getEntriesForMeal(mealMap, MealType.DINNER).apply {
                        add(it)
                    }.also { entry ->
                        mealMap[MealType.DINNER] = entry
                    }
                    hr in 21..23 -> getEntriesForMeal(mealMap, MealType.BEDTIME).apply {
                        add(it)
                    }.also { entry ->
                        mealMap[MealType.BEDTIME] = entry
                    }
                }
            }
            // A new cell view is built for every column because bindCellValue only ever shows
            // arrows and never resets them.
            MealType.values().forEach { mealTypeLabel ->
                val view = ClassicGraphCellView(RPMApplication.appContext)
                // The cell's inner layout is sized below, before the cell is added to the row.
                val layout =
                    view.findViewById<ConstraintLayout>(R.id.classic_cell_layout)
                // A day with no readings still gets eight blank cells, but it makes no callback
                // and never changes needsDoubleWidth.
                if (mealMap.isNotEmpty()) {
                    // Post-meal columns share the base meal's readings; pickCellReading tells
                    // pre-meal and post-meal apart.
                    val mealType = when (mealTypeLabel) {
                        MealType.BREAKFAST_POST -> MealType.BREAKFAST
                        MealType.LUNCH_POST -> MealType.LUNCH
                        MealType.DINNER_POST -> MealType.DINNER
                        else -> mealTypeLabel
                    }
                    // Null when the meal period has no readings that day. Every filtered list
                    // below is then null, and the cell ends up with no value and an empty reading
                    // list.
                    val thisMealEntries = mealMap[mealType]
                    //show triangle if more than one entry per meal type
                    val triangleIcon = view.findViewById<TriangleShapeView>(R.id.right_triangle_img)
                    var allReadings = emptyList<IndividualReading>()
                    val hypoReadings = thisMealEntries?.filter { it.isHypo() }
                    val hyperReadings = thisMealEntries?.filter { it.isHyper() }
                    val normalReadings = thisMealEntries?.filter { it.isNormal() }
                    // Readings that are neither hypo, hyper nor normal are left out of both the
                    // cell and the callback list.
                    val mealReadings = ArrayList(hypoReadings ?: emptyList()).apply {
                        addAll(hyperReadings ?: emptyList<IndividualReading>())
                        addAll(normalReadings ?: emptyList<IndividualReading>())
                    }
                    // Priority: any hypo reading first, then any hyper reading, then normal. The
                    // -1 default turns a null list into a failed check.
                    val cellReading: IndividualReading? = when {
                        (hypoReadings?.size ?: -1) > 0 -> pickCellReading(
                            mealTypeLabel,
                            "Hypo",
                            hypoReadings,
                            mealReadings
                        )
                        (hyperReadings?.size ?: -1) > 0 -> pickCellReading(
                            mealTypeLabel,
                            "Hyper",
                            hyperReadings,
                            mealReadings
                        )
                        else -> pickCellReading(
                            mealTypeLabel,
                            "Normal",
                            normalReadings,
                            mealReadings
                        )
                    }
                    //if entry exists and have sorted list, input into the graph view
                    if (cellReading != null) {
                        // A cell that holds several readings shows the triangle and passes every
                        // reading newest first.
                        if (mealReadings.size > 1) {
                            triangleIcon.visibility = View.VISIBLE
                            //latest recorded reading first
                            allReadings = mealReadings.sortedByDescending { it.time }
                        } else {
                            // With one reading the sort changes nothing; with none the list stays
                            // empty. When cellReading is null, allReadings stays empty even if
                            // mealReadings has entries.
                            allReadings =
                                if (mealReadings.size > 0) mealReadings.sortedByDescending { it.time } else allReadings
                        }
                        //color the value by its rating
                        when {
                            // The cell is colored by the chosen reading's own rating, not by the
                            // rating used to pick it. Hypo is waterBlue with the down arrow, hyper
                            // is leafyRed with the up arrow, and normal is marine_blue.
                            cellReading.isHypo() -> bindCellValue(
                                view,
                                R.color.waterBlue,
                                cellReading.value,
                                "Hypo"
                            )
                            cellReading.isHyper() -> bindCellValue(
                                view,
                                R.color.leafyRed,
                                cellReading.value,
                                "Hyper"
                            )
                            cellReading.isNormal() -> bindCellValue(
                                view,
                                R.color.marine_blue,
                                cellReading.value,
                                "Normal"
                            )
                        }
                    }
                    // Called for every column of a day with readings, whether or not a value was
                    // bound.
                    function.invoke(view, allReadings)
                }
                /* when an unknown-meal reading fills a post-meal slot, the cell spans two columns
                and replaces the preceding cell in the row
                */
                if (needsDoubleWidth) {
                    // Cleared first so the next column is laid out at normal width.
                    needsDoubleWidth = false
                    layout.layoutParams =
                        ConstraintLayout.LayoutParams(cellWidth * 2, cellHeight)
                    val spanLayoutParam = TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT
                    )
                    // The wide cell is added last, and then the child just before it is removed.
                    // Example: the row holds the date and BREAKFAST cells, the wide BREAKFAST_POST
                    // cell makes three children, and removing index 1 drops the BREAKFAST cell.
                    // The wide cell then takes both columns.
                    spanLayoutParam.span = 2
                    tableRow.addView(view, spanLayoutParam)
                    tableRow.removeViewAt(tableRow.childCount - 2)
                } else {
                    //insert next meal period as regular view
                    layout.layoutParams =
                        ConstraintLayout.LayoutParams(cellWidth, cellHeight)
                    tableRow.addView(view)
                }
            }
            // Added only after all eight meal cells, so replacing a cell happens on a row that is
            // not yet in the table.
            demoTable.addView(tableRow)
        }
    }

    /**
     * Sets the line color of the right axis only; showDayView calls this after it disables that
     * axis.
     */
    fun setAxisLineColor(scatterChart: TargetZoneScatterChart) {
        val axisRight = scatterChart.axisRight
        axisRight.setAxisLineColor(
            ContextCompat.getColor(
                RPMApplication.appContext,
                R.color.text_gray_color
            )
        )
    }

    /**
     * Passes the same lower and upper glucose bounds to RPMGraphUtil for the target zone on the
     * chart and for the limit lines on the left axis.
     */
    fun setTargetZoneAndLimitLines(
        scatterChart: TargetZoneScatterChart,
        yAxisMinLineValue: Float,
        yAxisMaxLineValue: Float
    ) {
        RPMGraphUtil.addTargetZone(scatterChart, yAxisMinLineValue, yAxisMaxLineValue)
        val yAxisLeft = scatterChart.axisLeft
        RPMGraphUtil.addLimitLines(yAxisLeft, yAxisMinLineValue, yAxisMaxLineValue)
    }

    /**
     * Splits an x-axis label at its last space into two lines. The first part is drawn one text
     * height above the usual position, and the rest sits at the usual position.
     */
    class CustomXAxisRenderer(
        viewPortHandler: ViewPortHandler,
        xAxis: XAxis,
        trans: Transformer
    ) :
        XAxisRenderer(viewPortHandler, xAxis, trans) {
        override fun drawLabel(
            c: Canvas?,
            formattedLabel: String?,
            x: Float,
            y: Float,
            anchor: MPPointF?,
            angleDegrees: Float
        ) {
            // Null when the label itself is null; -1 when the label has no space.
            val lineIndex = formattedLabel?.lastIndexOf(' ')
            // The second part keeps the leading space, so "Mon 12" becomes "Mon" and " 12". A
            // label with no space stays on one line.
            val lines =
                if (lineIndex == null || lineIndex != -1)
                    listOf(
                        formattedLabel?.substring(0, lineIndex!!),
                        formattedLabel?.substring(lineIndex!!)
                    )
                else listOf(formattedLabel)

            when (lines.size) {
                1 -> Utils.drawXAxisValue(
                    c,
                    lines[0],
                    x,
                    y,
                    mAxisLabelPaint,
                    anchor,
                    angleDegrees
                )
                // The upper line is moved by the paint's text size, so the gap between lines
                // follows the axis text size set on the chart.
                2 -> {
                    Utils.drawXAxisValue(
                        c,
                        lines[0],
                        x,
                        y - mAxisLabelPaint.textSize,
                        mAxisLabelPaint,
                        anchor,
                        angleDegrees
                    )
                    Utils.drawXAxisValue(c, lines[1], x, y, mAxisLabelPaint, anchor, angleDegrees)
                }
            }
        }
    }

    /**
     * Installed on every render because showDayView sets it after the chart has been reconfigured.
     */
    fun setXAxisRenderer(scatterChart: TargetZoneScatterChart) {
        // Uses the left-axis transformer, which is the axis the data is plotted against, so label
        // positions follow the same value-to-pixel mapping.
        val trans = scatterChart.getTransformer(YAxis.AxisDependency.LEFT)
        scatterChart.setXAxisRenderer(
            CustomXAxisRenderer(
                scatterChart.viewPortHandler,
                scatterChart.xAxis,
                trans
            )
        )
    }

    /**
     * Configures the chart, builds data for DAY or WEEK mode, sets it and then sizes the y axis.
     * Data must be set before getChartMinAndMax, which reads scatterChart.data. Returns the same
     * chart instance it was given.
     */
    fun showDayView(
        currentGraph: Graph,
        graphMode: GraphMode,
        scatterChart: TargetZoneScatterChart
    ): ScatterChart {
        // clear() drops the previous data so a mode switch starts empty.
        scatterChart.apply {
            clear()
            setBackgroundColor(Color.WHITE)
            description.isEnabled = false
            setTouchEnabled(true)
            setDrawGridBackground(false)
            isDragEnabled = false
            setScaleEnabled(false)
            setExtraLeftOffset(5f)
            setExtraBottomOffset(5f)
            setPinchZoom(false)
            legend.isEnabled = false
        }
        // The diabetes range bounds feed both the y-axis range and the target zone and limit
        // lines.
        val yAxisMinLineValue = currentGraph.belowRangeDiabetes().toFloat()
        val yAxisMaxLineValue = currentGraph.aboveRangeDiabetes().toFloat()

        //Horizontal Axis
        val xAxis = scatterChart.xAxis
        xAxis.apply {
            position = XAxis.XAxisPosition.BOTTOM
            setDrawLabels(true)
            setDrawGridLines(true)
        }
        //Vertical Axis
        val yAxisLeft = scatterChart.axisLeft
        yAxisLeft.setDrawLabels(true)
        yAxisLeft.isEnabled = true

        val yAxisRight = scatterChart.axisRight
        yAxisRight.isEnabled = false

        setAxisLineColor(scatterChart)

        scatterChart.axisLeft.isEnabled = true

        //X AXIS
        xAxis.axisMinimum = 0f
        // The x axis starts at 0, and each column is one unit wide. Granularity 1 keeps labels on
        // whole numbers, which the formatters truncate to a column index.
        xAxis.granularity = 1f
        xAxis.textSize = 13f

        // Assigned only in the DAY and WEEK branches.
        lateinit var data: ScatterData
        when (graphMode) {
            GraphMode.DAY -> {
                // Five meal columns over x from 0 to 5.
                xAxis.setLabelCount(DayWeekMealType.values().size)
                xAxis.axisMaximum = (DayWeekMealType.values().size * 1f)
                xAxis.valueFormatter = DayAxisValueFormatterInner()//show mealType on x axis
                val dataSets = ArrayList<IScatterDataSet>()
                val dayMealTypeMap = HashMap<DayWeekMealType, ArrayList<GraphEntry>>()

                // Day mode buckets whole graph entries, not their individual readings, by local
                // hour using the same ranges as the classic table.
                currentGraph.entries.forEach { graphEntry ->
                    val hr = graphEntry.localDate()?.hour24()//hour of day
                    //Map each graph entry to the corresponding Meal period in a day
                    when {
                        hr in 0..4 -> getEntriesForDayMeal(dayMealTypeMap, DayWeekMealType.OVERNIGHT).apply {
                            add(graphEntry)
                        }.also {
                            dayMealTypeMap[DayWeekMealType.OVERNIGHT] = it
                        }
                        hr in 5..10 -> getEntriesForDayMeal(dayMealTypeMap, DayWeekMealType.BREAKFAST).apply {
                            add(graphEntry)
                        }.also {
                            dayMealTypeMap[DayWeekMealType.BREAKFAST] = it
                        }
                        hr in 11..16 -> getEntriesForDayMeal(dayMealTypeMap, DayWeekMealType.LUNCH).apply {
                            add(graphEntry)
                        }.also {
                            dayMealTypeMap[DayWeekMealType.LUNCH] = it
                        }
                        hr in 17..20 -> getEntriesForDayMeal(dayMealTypeMap, DayWeekMealType.DINNER).apply {
                            add(graphEntry)
                        }.also {
                            dayMealTypeMap[DayWeekMealType.DINNER] = it
                        }
                        hr in 21..23 -> getEntriesForDayMeal(dayMealTypeMap, DayWeekMealType.BEDTIME).apply {
                            add(graphEntry)
                        }.also {
                            dayMealTypeMap[DayWeekMealType.BEDTIME] = it
                        }
                    }
                }
                // Walking the enum in order adds data sets column by column from left to right.
                DayWeekMealType.values().forEach { dayMealType ->
                    val mealEntries = dayMealTypeMap[dayMealType]
                    mealEntries?.let { entries ->
                        if (entries.isNotEmpty()) {
                            // Copies the bucket into a new list before walking it.
                            val entriesGraphEntry = entries.map { it }
                            entriesGraphEntry.forEach { entry ->
                                val graphEntryValueList = ArrayList<Entry>()
                                // Time of day in fractional hours: 14:30 gives 14.5.
                                val fraction =
                                    entry.localDate()?.let {
                                        it.hour24().toFloat() + (it.minute() / 60F)
                                    }
                                // x is the column index plus the reading's fraction of the way
                                // through its meal window. Lunch at 14:30 gives 2 + (14.5 − 11) /
                                // 6 ≈ 2.583.
                                val xVal =
                                    dayMealType.mealType + ((fraction?.minus(dayMealType.startTime))?.div(
                                        dayMealType.endTime.minus(dayMealType.startTime)
                                    ) ?: 0F)
                                // Rounds to two decimals, so 2.583 becomes 2.58.
                                val roundedXVal = round(xVal * 100) / 100
                                // Points are kept between 0.15 and 0.85 of their column so they
                                // never sit on a column edge or grid line.
                                val startRange = 0.15F
                                val endRange = 0.85F
                                // Clamps into [mealType + 0.15, mealType + 0.85]. Breakfast at
                                // 5:05 gives 1.01, which becomes 1.15; lunch at 14:30 stays at
                                // 2.58.
                                val duplicatedXVal = min(
                                    max(
                                        roundedXVal,
                                        (dayMealType.mealType + startRange)
                                    ), (dayMealType.mealType + endRange)
                                )
                                // Day mode reads the value through the valueFloat helper.
                                val yVal = entry.valueFloat()
                                graphEntryValueList.add(Entry(duplicatedXVal, yVal))

                                // One data set per point lets every point have its own shape and
                                // color. The empty label is never shown because the legend is off.
                                val graphEntrySet =
                                    ScatterDataSet(graphEntryValueList, "")
                                // Pre-meal readings are hollow circles (hole radius 3), post-meal
                                // readings are filled circles, and unknown-meal or any other
                                // readings are triangles.
                                when {
                                    entry.isPreMeal() -> {
                                        graphEntrySet.scatterShapeHoleRadius = 3f//hollow dot for pre values
                                        graphEntrySet.setScatterShape(ScatterChart.ScatterShape.CIRCLE)
                                    }
                                    entry.isPostMeal() -> graphEntrySet.setScatterShape(ScatterChart.ScatterShape.CIRCLE)
                                    entry.isUnknownMeal() -> graphEntrySet.setScatterShape(
                                        ScatterChart.ScatterShape.TRIANGLE)
                                    else -> {
                                        graphEntrySet.setScatterShape(ScatterChart.ScatterShape.TRIANGLE)
                                    }
                                }
                                // Hyper is checked before hypo; every other reading uses
                                // marine_blue.
                                graphEntrySet.color = ContextCompat.getColor(
                                    RPMApplication.appContext,
                                    when {
                                        entry.isHyper() -> R.color.leafyRed
                                        entry.isHypo() -> R.color.waterBlue
                                        else -> R.color.marine_blue
                                    }
                                ) //color dots
                                // Day points are drawn at size 30, larger than the week chart's
                                // 25.
                                graphEntrySet.scatterShapeSize = 30f
                                graphEntrySet.setDrawHorizontalHighlightIndicator(false)
                                graphEntrySet.setDrawVerticalHighlightIndicator(false)
                                graphEntrySet.setDrawValues(false)
                                dataSets.add(graphEntrySet)
                            }
                        }
                    }
                }
                data = ScatterData(dataSets)
            }

            // Seven weekday columns over x from 0 to 7.
            GraphMode.WEEK -> {
                xAxis.setLabelCount(WeekMealType.values().size)
                xAxis.axisMaximum = (WeekMealType.values().size * 1f)

                xAxis.valueFormatter = WeekAxisValueFormatterInner()
                val dataSets = ArrayList<IScatterDataSet>()
                // Week mode buckets each individual reading, not whole entries, by its local
                // weekday.
                val weekDayTypeMap =
                    HashMap<WeekMealType, ArrayList<IndividualReading>>()
                // A reading with no local date, or with a weekday outside 0..6, is left out.
                currentGraph.entries.forEach { graphEntry ->
                    graphEntry.individual_readings.forEach { reading ->
                        val weekday =
                            reading.localDate()?.dayOfWeekStartSunday()?.let { WeekMealType.getWeekMealType(it) }
                        // The new or existing list is stored back after the add, because
                        // getEntriesForWeekMeal does not store new lists.
                        weekday?.let {
                            getEntriesForWeekMeal(weekDayTypeMap, weekday).apply {
                                add(reading)
                            }.also {
                                weekDayTypeMap[weekday] = it
                            }
                        }
                    }
                }
                // Walking the enum in order adds data sets from Sunday to Saturday.
                WeekMealType.values().forEach { weekDayType: WeekMealType ->
                    val mealEntries = weekDayTypeMap[weekDayType]
                    mealEntries?.let { entries ->
                        if (entries.isNotEmpty()) {
                            val entriesGraphEntry = entries.map { it }
                            entriesGraphEntry.forEach { entry ->
                                val graphEntryValueList = ArrayList<Entry>()

                                // Fractional hour of the day; a missing date would give 0, but
                                // such readings were already left out of the buckets.
                                val fraction =
                                    entry.localDate()?.let {
                                        it.hour24().toFloat() + (it.minute() / 60F)
                                    } ?: 0F
                                // The whole day fills one column: Wednesday at 18:00 gives 3 +
                                // 18/24 = 3.75.
                                val xVal = weekDayType.weekday + (fraction / 24)
                                val roundedXVal = round(xVal * 100) / 100
                                val startRange = 0.15f
                                val endRange = 0.85f
                                // Same [0.15, 0.85] clamp as the day chart: Monday at 01:00 gives
                                // 1.04, which becomes 1.15, while Wednesday at 18:00 stays at
                                // 3.75.
                                val duplicatedXVal = min(
                                    max(
                                        roundedXVal,
                                        (weekDayType.weekday + startRange).toFloat()
                                    ),
                                    weekDayType.weekday + endRange
                                )
                                // Week mode parses the reading's value string directly instead of
                                // using valueFloat.
                                val yVal = entry.value.toFloat()
                                graphEntryValueList.add(Entry(duplicatedXVal, yVal))

                                // One data set per reading, with the same shape rules as the day
                                // chart.
                                val graphEntrySet =
                                    ScatterDataSet(graphEntryValueList, "")
                                when {
                                    entry.isPreMeal() -> {
                                        graphEntrySet.scatterShapeHoleRadius = 3f
                                        graphEntrySet.setScatterShape(ScatterChart.ScatterShape.CIRCLE)
                                    }
                                    entry.isPostMeal() -> graphEntrySet.setScatterShape(ScatterChart.ScatterShape.CIRCLE)
                                    entry.isUnknownMeal() -> graphEntrySet.setScatterShape(
                                        ScatterChart.ScatterShape.TRIANGLE)
                                    else -> {
                                        graphEntrySet.setScatterShape(ScatterChart.ScatterShape.TRIANGLE)
                                    }
                                }
                                graphEntrySet.color = ContextCompat.getColor(
                                    RPMApplication.appContext, when {
                                        entry.isHyper() -> R.color.leafyRed
                                        entry.isHypo() -> R.color.waterBlue
                                        else -> R.color.marine_blue
                                    }
                                ) //color dots
                                // Smaller points than the day chart, since each column covers a
                                // whole day.
                                graphEntrySet.scatterShapeSize = 25.0f
                                graphEntrySet.setDrawHorizontalHighlightIndicator(false)
                                graphEntrySet.setDrawVerticalHighlightIndicator(false)
                                graphEntrySet.setDrawValues(false)
                                dataSets.add(graphEntrySet)
                            }
                        }
                    }
                }
                // Both branches leave dataSets empty when no reading is bucketed, which yields an
                // empty ScatterData.
                data = ScatterData(dataSets)
            }
            else -> {}
        }
        // The custom renderer draws labels containing a space on two lines.
        setXAxisRenderer(scatterChart)
        val longestXLabel = scatterChart.xAxis.longestLabel
        // Labels whose longest entry holds a space are drawn on two lines, so they get a larger
        // offset of 16 instead of 2 to make room for the extra line.
        if (longestXLabel.indexOf(" ") == -1) xAxis.yOffset = 2f else xAxis.yOffset = 16f
        yAxisLeft.setDrawGridLines(false)
        // Must come before getChartMinAndMax, which computes the y range from this data and the
        // two range bounds.
        scatterChart.data = data

        // Combines the plotted values with the range bounds to compute the y-axis minimum and
        // maximum.
        val (minYAxis, maxYAxis) = RPMGraphUtil.getChartMinAndMax(
            scatterChart.data,
            yAxisMinLineValue,
            yAxisMaxLineValue
        )
        yAxisLeft.axisMinimum = minYAxis
        yAxisLeft.axisMaximum = maxYAxis
        // Added after the y range is fixed, using the same bounds that went into the range
        // calculation.
        setTargetZoneAndLimitLines(scatterChart, yAxisMinLineValue, yAxisMaxLineValue)
        // Forces a redraw with the new data, axes and target zone.
        scatterChart.invalidate()
        return scatterChart
    }


}
