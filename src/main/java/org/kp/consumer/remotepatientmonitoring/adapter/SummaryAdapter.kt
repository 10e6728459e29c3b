/*
 * Binds one dashboard card per measurement in a RecyclerView. Each card gets a weekly pie chart of
 * in-range versus out-of-range readings, the latest reading with its interpretation styling and
 * note icon, and one or two goal rows. onBindViewHolder is the only entry point: it switches on
 * measurement_type, looks up DashboardSummary objects with findSummary or findSummaryPair, and
 * hands them to the bind helpers for the chart and goal text. Holders are recycled, so the tail of
 * onBindViewHolder resets goal, reading and card visibility from the values it just wrote. Strings
 * are fetched through the nullable activity or context, so a null host yields null strings.
 */
package org.kp.consumer.remotepatientmonitoring.adapter

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.adapter.click.DiabetesNoteClickListener
import app.adapter.click.HypertensionNoteClickListener
import app.adapter.click.SpO2NoteClickListener
import app.adapter.click.WeightNoteClickListener
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.google.android.flexbox.FlexboxLayout
import java.text.DecimalFormat
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.DashboardSummary
import org.kp.consumer.remotepatientmonitoring.entity.DiabetesMetric
import org.kp.consumer.remotepatientmonitoring.entity.DiabetesReadingInterpretation
import org.kp.consumer.remotepatientmonitoring.entity.Entry
import org.kp.consumer.remotepatientmonitoring.entity.Measurement
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.RPMUIUtil
import org.kp.consumer.remotepatientmonitoring.util.formatToMMMMDDYYYYHHmmLocale
import org.kp.consumer.remotepatientmonitoring.util.utcToLocalDate
import org.kp.consumer.remotepatientmonitoring.fragment.GoalsFragment

/**
 * Adapter over a fixed list that it only reads; position indexes straight into measurementList, so
 * item count and order are those of the list the caller passed in. Both context and activity may
 * be null. context supplies reading labels and content descriptions, activity supplies resources
 * for units and goals, and popupGoalsWindow needs context to be a FragmentActivity.
 */
class SummaryAdapter (
    private val measurementList: List<Measurement>,
    val context: Context?,
    val activity: FragmentActivity?
) : RecyclerView.Adapter<SummaryAdapter.SummaryCardViewHolder>() {

    /**
     * Tag for KPLog warnings, also passed to RPMUIUtil.getMetricTypeDisplayName.
     */
    private val logTag = "SummaryAdapter"

    /**
     * Opens GoalsFragment as a dialog for a tapped card, passing the measurement type in its
     * arguments bundle under KEY_MEASUREMENT_TYPE.
     */
    fun popupGoalsWindow(measurement: Measurement) {
        val goalsFragment = GoalsFragment()
        val bundle = Bundle()
        bundle.putString("KEY_MEASUREMENT_TYPE", measurement.measurement_type)
        goalsFragment.arguments = bundle
        // The cast requires context to be a FragmentActivity; its supportFragmentManager shows the
        // dialog under the tag goalsFragment.
        goalsFragment.show((context as FragmentActivity).supportFragmentManager, "goalsFragment")
    }

    /**
     * Finds the two summaries that a two-goal card needs, matching metric_type case-insensitively,
     * so Systolic and systolic both match; when several summaries share a type, the first one
     * wins. A null dashboard_summary list or a missing type gives a fresh DashboardSummary, so
     * callers never get null and can read the goal fields directly.
     */
    private fun findSummaryPair(measurement: Measurement, lowerMetricType: String, upperMetricType: String): Pair<DashboardSummary, DashboardSummary> {
        var lowerSummary: DashboardSummary? = measurement.dashboard_summary?.firstOrNull {
            it.metric_type.toLowerCase() == lowerMetricType.toLowerCase()
        }
        var upperSummary: DashboardSummary? = measurement.dashboard_summary?.firstOrNull {
            it.metric_type.toLowerCase() == upperMetricType.toLowerCase()
        }

        // If summaries aren't found for metrics, use an empty DashboardSummary
        if (lowerSummary == null) {
            lowerSummary = DashboardSummary()
        }

        if (upperSummary == null) {
            upperSummary = DashboardSummary()
        }

        return Pair(lowerSummary, upperSummary)
    }

    /**
     * Single-metric counterpart of findSummaryPair, used for spo2 and body_weight. Unlike the pair
     * lookup, this match is case-sensitive, so metric_type must equal the given string exactly; a
     * miss or a null list again gives a fresh DashboardSummary.
     */
    private fun findSummary(measurement: Measurement, metricType: String): DashboardSummary {
        var summary: DashboardSummary? = measurement.dashboard_summary?.firstOrNull {
            it.metric_type == metricType
        }

        // If summary isn't found for metric, use an empty DashboardSummary
        if (summary == null) {
            summary = DashboardSummary()
        }

        return summary
    }

    /**
     * Maps a measurement_type to its unit string resource. Any other type, or a null activity,
     * gives an empty string, so the unit TextView is blanked rather than keeping a unit from a
     * recycled bind.
     */
    private fun getMeasurementUnit(metricType: String): String {
        var unit = ""
        when (metricType) {
            "blood_pressure" -> {
                unit = activity?.resources?.getString(R.string.bp_measurement_unit).orEmpty()
            }
            "blood_glucose" -> {
                unit = activity?.resources?.getString(R.string.diabetes_measurement_unit).orEmpty()
            }
            "oxygen_saturation" -> {
                unit = activity?.resources?.getString(R.string.spo2_measurement_unit).orEmpty()
            }
            "weight" -> {
                unit = activity?.resources?.getString(R.string.weight_measurement_unit).orEmpty()
            }
        }

        return unit
    }

    /**
     * Writes one goal range into goal, treating -1 as an unset bound. Both bounds set gives
     * min-max, so 90 and 130 give 90-130. Neither set shows the no-goal text and hides the unit
     * and description. Only a max set gives <, and only a min set gives >; either sign gets =
     * appended when isGoalInclusive. Example: goalMin -1, goalMax 140, inclusive gives <= 140,
     * which then goes through the reading_without_unit format. This method only ever hides views;
     * onBindViewHolder turns the unit and description back on when a goal is present.
     */
    private fun bindGoalText(summary: DashboardSummary, goal: TextView, measurementGoalUnit: TextView, measurementGoalDesc: TextView ) {
        var goalGenericVal = ""
        if (summary.isGoalInclusive) {
            goalGenericVal = "="
        }

        if (summary.goalMax != -1f && summary.goalMin != -1f) {
            goal.text = activity?.resources?.getString(
                R.string.reading_without_unit,
                "${formatGoalValue(summary.goalMin)}-${formatGoalValue(summary.goalMax)}"
            )
        }

        else if (summary.goalMin == -1f && summary.goalMax == -1f) {
            goal.text = activity?.resources?.getString(
                R.string.reading_without_unit, activity?.resources?.getString(R.string.no_goal)
            )
            measurementGoalUnit.visibility = View.GONE
            measurementGoalDesc.visibility = View.GONE
        }

        else if (summary.goalMin == -1f) {
            //<{goalGenericVal} {summary.goalMax}
            val rangeVal = "<$goalGenericVal ${formatGoalValue(summary.goalMax)}"
            goal.text = activity?.resources?.getString(
                R.string.reading_without_unit, rangeVal
            )
        }
        else {
            //>{goalGenericVal} {summary.goalMin}
            val rangeVal = ">$goalGenericVal ${formatGoalValue(summary.goalMin)}"
            goal.text = activity?.resources?.getString(
                R.string.reading_without_unit, rangeVal
            )
        }
    }

    /**
     * Builds a single goal line for blood pressure when the systolic and diastolic goals share one
     * row. All four bounds set fills both slots of hypertension_reading with ranges, for example
     * 90-130 and 60-80. All four unset shows the no-goal text and hides the unit and description.
     * Every other mix falls to the last branch, which shows only the two maximums behind <, with =
     * added from the systolic isGoalInclusive flag alone.
     */
    private fun bindHypertensionGoalText(
        systolicSummary: DashboardSummary,
        diastolicSummary: DashboardSummary,
        goal: TextView,
        measurementGoalUnit: TextView,
        measurementGoalDesc: TextView
    ) {
        val goalGenericVal = if (systolicSummary.isGoalInclusive) "=" else ""
        // All four bounds are formatted up front, sentinels included, because more than one branch
        // below reuses them.
        val systolicMin = formatGoalValue(systolicSummary.goalMin)
        val systolicMax = formatGoalValue(systolicSummary.goalMax)
        val diastolicMin = formatGoalValue(diastolicSummary.goalMin)
        val diastolicMax = formatGoalValue(diastolicSummary.goalMax)

        if (systolicSummary.goalMax != -1f && systolicSummary.goalMin != -1f &&
            diastolicSummary.goalMax != -1f && diastolicSummary.goalMin != -1f) {
            goal.text = activity?.resources?.getString(
                R.string.hypertension_reading,
                "$systolicMin-$systolicMax",
                "$diastolicMin-$diastolicMax"
            )
        }

        else if (systolicSummary.goalMin == -1f && systolicSummary.goalMax == -1f &&
            diastolicSummary.goalMin == -1f && diastolicSummary.goalMax == -1f) {
            goal.text = activity?.resources?.getString(
                R.string.reading_without_unit, activity?.resources?.getString(R.string.no_goal)
            )
            measurementGoalUnit.visibility = View.GONE
            measurementGoalDesc.visibility = View.GONE
        }

        else {
            //<{goalGenericVal} {systolicMax}/{diastolicMax}
            val maxReading = activity?.resources?.getString(R.string.hypertension_reading, systolicMax, diastolicMax)
            goal.text = activity?.resources?.getString(
                R.string.reading_without_unit, "<$goalGenericVal $maxReading"
            )
        }
    }

    /**
     * Fills the single goal row used by the spo2 and weight cards: a header naming the metric, the
     * unit, the goal description, then the range text from bindGoalText. The description is set
     * first because bindGoalText may hide it when the summary has no goal.
     */
    private fun bindGoalSection(holder: SummaryCardViewHolder, measurement: Measurement, summary: DashboardSummary) {
        holder.measurementGoalHeader.text = activity?.resources?.getString(
            R.string.measurement_goal,
            RPMUIUtil.getMetricTypeDisplayName(measurement.measurement_type, logTag)
        )
        holder.measurementGoalUnit.text = getMeasurementUnit(measurement.measurement_type)
        holder.measurementGoalDesc.text = summary.goalDescription

        bindGoalText(summary, holder.measurementGoal, holder.measurementGoalUnit, holder.measurementGoalDesc)
    }

    /**
     * Draws the weekly donut chart from a summary's out_of_range and within_range counts, puts
     * total_reading in the centre, and fills the two count labels and their content descriptions.
     * Touch, rotation, legend and chart description are all turned off, so the chart only
     * displays. Blood pressure passes its systolic summary here, and glucose its premeal summary.
     */
    private fun bindWeeklyReadings(holder: SummaryCardViewHolder, measurement: Measurement, summary: DashboardSummary) {
        holder.weeklyReadingHeader.text = context?.resources?.getString(
            R.string.weekly_measurement_readings,
            RPMUIUtil.getMetricTypeDisplayName(measurement.measurement_type, logTag)
        )
        // Centre text is the total, a space and a newline, then the readings label; a total of 12
        // gives 12 on the first line and the label on the second.
        val description = "${summary.total_reading} \n${context?.getString(R.string.readings)}"
        val metrics = activity?.resources?.displayMetrics
        // 5sp converted to pixels for the current display density.
        val centerTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5f, metrics)
        holder.pieChart.setRotationEnabled(false)
        holder.pieChart.holeRadius = 60f
        // The first two characters, the digits of a two-digit total such as 12, are bold at full
        // size; everything from index 2 on is normal weight at 0.7 of that size.
        val builder = SpannableString(description)
        builder.setSpan(RelativeSizeSpan(1.0f), 0, 2, 0)
        builder.setSpan(StyleSpan(Typeface.BOLD), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(RelativeSizeSpan(0.7f), 2, description.length, 0)
        builder.setSpan(StyleSpan(Typeface.NORMAL), 2, description.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        holder.pieChart.setCenterText(builder)
        holder.pieChart.setCenterTextSize(centerTextSize)
        holder.pieChart.setTouchEnabled(false)
        val legend = holder.pieChart.legend
        legend.isEnabled = false
        holder.pieChart.description = null
        holder.pieChart.setExtraOffsets(0f, 0f, 0f, 0f)
        // A rotation of 270 degrees puts the start of the first slice at the top of the circle.
        holder.pieChart.rotationAngle = 270f

        val outOfRange = summary.out_of_range
        val withinRange = summary.within_range

        // Slice order is fixed: index 0 is out of range and index 1 is within range, and the
        // colors list below must follow the same order. Example: 3 out of range and 9 within range
        // give a small leafyRed slice and a larger marine_blue one.
        val chartValues = arrayOf(outOfRange.toFloat(), withinRange.toFloat())
        val pieEntries = ArrayList<PieEntry>()
        for (i in 0..1) {
            // The index is stored as each entry's data object. Zero-valued entries are still
            // added, so a week with no out-of-range readings still has two entries.
            pieEntries.add(PieEntry(chartValues[i], i))
        }
        val dataSet = PieDataSet(pieEntries, "")
        val colors = ArrayList<Int>().apply {
            // Each color is added only when the application context is available, so a null
            // activity leaves the list empty.
            activity?.applicationContext?.let { this.add(ContextCompat.getColor(it, R.color.leafyRed)) }
            activity?.applicationContext?.let { this.add(ContextCompat.getColor(it, R.color.marine_blue)) }
        }
        dataSet.setColors(colors)
        dataSet.sliceSpace = 4f
        val pie = PieData(dataSet)
        // Slice values are not drawn on the chart; the counts appear in the labels beside it.
        pie.setDrawValues(false)
        holder.pieChart.setData(pie)
        // invalidate makes the chart redraw with the new data, which matters when a recycled
        // holder last showed another card's chart.
        holder.pieChart.invalidate()
        holder.withinRangeNumber.text = summary.within_range.toString()
        holder.withinRangeHolder.contentDescription = "${context?.getString(R.string.within_range)}${summary.within_range.toString()}"
        holder.outOfRangeNumber.text = summary.out_of_range.toString()
        holder.outOfRangeHolder.contentDescription = "${context?.getString(R.string.out_of_range)}${summary.out_of_range.toString()}"
        holder.pieChart.contentDescription = "${summary.total_reading.toString()}${context?.getString(R.string.readings)}"
        // Highlight the first slice
        holder.pieChart.highlightValue(0f, 0)
    }

    /**
     * Formats a goal bound with at most one decimal and drops a trailing .0: 120f gives 120 and
     * 98.5f gives 98.5. The -1 sentinel formats as -1, so callers test the raw float, not this
     * string.
     */
    private fun formatGoalValue(inputValue: Float) : String {
        return DecimalFormat("0.#").format(inputValue)
    }

    /**
     * One card per measurement, including cards that onBindViewHolder later hides.
     */
    override fun getItemCount(): Int {
        return measurementList.size
    }

    /**
     * Binds one card. The when block fills the chart, latest reading and goal rows for the four
     * known types. The shared tail then sets up the show-goals button and decides visibility from
     * what was written, so it must run after the when. hideGoals1 and hideGoals2 read back the
     * goal TextViews. They see the text set by this bind, or text left from an earlier bind when
     * this branch did not write that view.
     */
    override fun onBindViewHolder(holder: SummaryCardViewHolder, position: Int) {
        val measurement = measurementList[position]
        // Default icon for the type; the glucose branch replaces it with a meal-specific tinted
        // icon.
        holder.measurementIcon.setImageDrawable(RPMUIUtil.getIconByMeasurementType(measurement.measurement_type))
        when (measurement.measurement_type) {
            "blood_pressure" -> {
                // The chart counts come from the systolic summary only.
                val (systolicSummary, diastolicSummary) = findSummaryPair(measurement, "systolic", "diastolic")
                bindWeeklyReadings(holder, measurement, systolicSummary)
                // Each metric starts as an empty Entry so the display code below can read its
                // fields even when that metric is absent from the latest group.
                var systolicValue = Entry()
                var diastolicValue = Entry()
                var pulseValue = Entry()
                // The latest reading is every entry that shares the first entry's id; for blood
                // pressure that groups the systolic, diastolic and pulse values of one reading.
                // With no entries the group is empty and every metric keeps its default Entry.
                val latestReading = measurement.entries.filter { it.id == measurement.entries.firstOrNull()?.id }
                latestReading.firstOrNull { it.metric_type == "diastolic" }?.let {
                    diastolicValue = latestReading.first { it.metric_type == "diastolic" }
                }
                latestReading.firstOrNull { it.metric_type == "systolic" }?.let {
                    systolicValue = latestReading.first { it.metric_type == "systolic" }
                }
                latestReading.firstOrNull { it.metric_type == "pulse" }?.let {
                    pulseValue = latestReading.first { it.metric_type == "pulse" }
                }
                // hypertension_reading takes systolic then diastolic, the same order used for the
                // goal text.
                holder.latestReading.text = context?.getString(
                    R.string.hypertension_reading, systolicValue.value, diastolicValue.value
                )
                holder.latestReading.contentDescription = context?.getString(
                    R.string.hypertension_content_desc, systolicValue.value, diastolicValue.value
                )
                holder.latestReadingUnit.text = getMeasurementUnit(measurement.measurement_type)
                // RPMUIUtil combines the two interpretations into one label. Only Hyper and Normal
                // restyle the reading; a null or any other result leaves the styling already on
                // the recycled views.
                RPMUIUtil.getHypertensionReadingInterpretation(
                    systolicValue.reading_interpretation, diastolicValue.reading_interpretation
                )?.let { hypertensionInterpretation ->
                    when (hypertensionInterpretation) {
                        "Hyper" -> RPMUIUtil.setReadingUiElementsToHyper(
                            holder.latestReading, holder.latestReadingArrow
                        )
                        "Normal" -> RPMUIUtil.setReadingUiElementsToNormal(
                            holder.latestReading, holder.latestReadingArrow
                        )
                    }
                }
                // The note icon reflects only the systolic entry's user_notes.
                if (systolicValue.user_notes.isNullOrBlank()) {
                    holder.latestReadingCommentImage.visibility = View.GONE
                } else {
                    holder.latestReadingCommentImage.visibility = View.VISIBLE
                }
                // The systolic entry's time goes through utcToLocalDate with the ISO-style pattern
                // and is then formatted; if that returns null, the text is set to null.
                holder.latestReadingTime.text = (systolicValue.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")?.formatToMMMMDDYYYYHHmmLocale())
                // The listener receives all entries of the measurement, not only the latest group.
                holder.latestReadingLayout.setOnClickListener(HypertensionNoteClickListener(this, measurement.entries))
                // If second goal category should show
                val firstSummaryIsSameAsLast = systolicSummary.goalMin == diastolicSummary.goalMin &&
                                (systolicSummary.goalDescription == diastolicSummary.goalDescription)
                // Both unit views get the unit before the layout choice, since either goal row may
                // be shown.
                val unit = getMeasurementUnit(measurement.measurement_type)
                holder.measurementGoalUnit.text = unit
                holder.measurementGoal2Unit.text = unit

                // Only goalMin and goalDescription are compared for blood pressure. When they
                // match, one goal row is built by bindHypertensionGoalText. Otherwise each summary
                // gets its own row through bindGoalText, with a header naming its metric; for
                // example, systolic min 90 and diastolic min 60 give two rows.
                if (firstSummaryIsSameAsLast) {
                    holder.measurementGoal2Layout.visibility = View.GONE
                    holder.measurementGoalHeader.text = activity?.resources?.getString(
                        R.string.measurement_goal,
                        RPMUIUtil.getMetricTypeDisplayName(measurement.measurement_type, logTag)
                    )
                    holder.measurementGoalDesc.text = systolicSummary.goalDescription

                    bindHypertensionGoalText(systolicSummary, diastolicSummary, holder.measurementGoal, holder.measurementGoalUnit, holder.measurementGoalDesc)
                } else {
                    holder.measurementGoal2Layout.visibility = View.VISIBLE
                    holder.measurementGoalHeader.text = activity?.resources?.getString(
                        R.string.measurement_goal,
                        RPMUIUtil.getMetricTypeDisplayName(systolicSummary.metric_type, logTag)
                    )
                    holder.measurementGoal2Header.text = activity?.resources?.getString(
                        R.string.measurement_goal,
                        RPMUIUtil.getMetricTypeDisplayName(diastolicSummary.metric_type, logTag)
                    )
                    holder.measurementGoalDesc.text = systolicSummary.goalDescription
                    holder.measurementGoal2Desc.text = diastolicSummary.goalDescription

                    bindGoalText(systolicSummary, holder.measurementGoal, holder.measurementGoalUnit, holder.measurementGoalDesc)
                    bindGoalText(diastolicSummary, holder.measurementGoal2, holder.measurementGoal2Unit, holder.measurementGoal2Desc)
                }
            }
            "blood_glucose" -> {
                // Premeal is the lower summary of the pair and also drives the chart counts.
                val (premealSummary, postmealSummary) =  findSummaryPair(measurement, "premeal_glucose", "postmeal_glucose")
                bindWeeklyReadings(holder, measurement, premealSummary)
                // The first entry is taken as the latest glucose reading, or an empty Entry when
                // there are no entries.
                val latestReading = measurement.entries.firstOrNull() ?: Entry()
                // Glucose shows the raw value string with no format resource, unlike the other
                // types.
                holder.latestReading.text = latestReading.value
                holder.latestReading.contentDescription = latestReading.value
                holder.latestReadingUnit.text = getMeasurementUnit(measurement.measurement_type)

                // A null interpretation leaves the styling untouched; HYPER, HYPO and NORMAL each
                // restyle the value and arrow.
                DiabetesReadingInterpretation
                    .getReadingInterpretation(latestReading.reading_interpretation)?.let { diabetesInterpretation ->
                    when (diabetesInterpretation) {
                        DiabetesReadingInterpretation.HYPER -> RPMUIUtil.setReadingUiElementsToHyper(
                            holder.latestReading,
                            holder.latestReadingArrow
                        )
                        DiabetesReadingInterpretation.HYPO -> RPMUIUtil.setReadingUiElementsToHypo(
                            holder.latestReading,
                            holder.latestReadingArrow
                        )
                        DiabetesReadingInterpretation.NORMAL -> RPMUIUtil.setReadingUiElementsToNormal(
                            holder.latestReading,
                            holder.latestReadingArrow
                        )
                    }
                }

                // The icon follows the metric of the latest entry: ic_apple_full for premeal,
                // ic_apple_eaten for postmeal, and ic_glucometer otherwise. The content
                // description is set only in the two meal cases.
                val measurementIconId = when (DiabetesMetric.getMetric(latestReading.metric_type)) {
                    DiabetesMetric.PREMEAL -> {
                        holder.measurementIcon.contentDescription = context?.getString(R.string.pre_meal_icon)
                        R.drawable.ic_apple_full
                    }
                    DiabetesMetric.POSTMEAL -> {
                        holder.measurementIcon.contentDescription = context?.getString(R.string.post_meal_icon)
                        R.drawable.ic_apple_eaten
                    }
                    else -> {
                        R.drawable.ic_glucometer
                    }
                }
                val vectorDrawable = VectorDrawableCompat.create(
                    RPMApplication.appContext.resources,
                    measurementIconId, null
                )
                // mutate gives this drawable its own state, so the tint below does not spread to
                // other drawables loaded from the same resource.
                val measurementIcon = vectorDrawable?.mutate()

                measurementIcon?.setTint(
                    RPMApplication.appContext.resources.getColor(
                        R.color.inky, null))
                holder.measurementIcon.setImageDrawable(measurementIcon)

                if (latestReading.user_notes.isNullOrBlank()) {
                    holder.latestReadingCommentImage.visibility = View.GONE
                } else {
                    holder.latestReadingCommentImage.visibility = View.VISIBLE
                }
                holder.latestReadingTime.text = (latestReading.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")?.formatToMMMMDDYYYYHHmmLocale())
                // Unlike the other types, this listener gets only the latest entry.
                holder.latestReadingLayout.setOnClickListener(DiabetesNoteClickListener(this, latestReading))

                // If second goal category should show
                val firstSummaryIsSameAsLast = premealSummary.goalMin == postmealSummary.goalMin &&
                        premealSummary.goalMax == postmealSummary.goalMax &&
                        premealSummary.goalDescription == postmealSummary.goalDescription

                val unit = getMeasurementUnit(measurement.measurement_type)
                holder.measurementGoalUnit.text = unit
                holder.measurementGoal2Unit.text = unit
                // The premeal goal is bound whatever the comparison gives, because it fills the
                // first row in both cases; only the second row depends on the comparison.
                bindGoalText(premealSummary, holder.measurementGoal, holder.measurementGoalUnit, holder.measurementGoalDesc)

                // Here goalMin, goalMax and goalDescription are all compared, so premeal 70-130
                // and postmeal 70-180 with equal descriptions still give two rows.
                if (firstSummaryIsSameAsLast) {
                    holder.measurementGoal2Layout.visibility = View.GONE
                    holder.measurementGoalHeader.text = activity?.resources?.getString(
                        R.string.measurement_goal,
                        RPMUIUtil.getMetricTypeDisplayName(measurement.measurement_type, logTag)
                    )
                    holder.measurementGoalDesc.text = premealSummary.goalDescription
                } else {
                    holder.measurementGoal2Layout.visibility = View.VISIBLE
                    holder.measurementGoalHeader.text = activity?.resources?.getString(
                        R.string.measurement_goal,
                        RPMUIUtil.getMetricTypeDisplayName(premealSummary.metric_type, logTag)
                    )
                    holder.measurementGoal2Header.text = activity?.resources?.getString(
                        R.string.measurement_goal,
                        RPMUIUtil.getMetricTypeDisplayName(postmealSummary.metric_type, logTag)
                    )
                    holder.measurementGoalDesc.text = premealSummary.goalDescription
                    holder.measurementGoal2Desc.text = postmealSummary.goalDescription

                    bindGoalText(postmealSummary, holder.measurementGoal2, holder.measurementGoal2Unit, holder.measurementGoal2Desc)
                }
            }
            "oxygen_saturation" -> {
                // spo2 cards use one summary for the chart and for a single goal row through
                // bindGoalSection.
                val summary = findSummary(measurement, "spo2")
                bindWeeklyReadings(holder, measurement, summary)
                var pulseValue = Entry()
                var spo2Value = Entry()
                // As for blood pressure, the latest reading is the group of entries that share the
                // first entry's id, and the spo2 entry in that group is displayed.
                val latestReading = measurement.entries.filter { it.id == measurement.entries.first().id }
                latestReading.firstOrNull { it.metric_type == "pulse" }?.let {
                    pulseValue = latestReading.first { it.metric_type == "pulse" }
                }
                latestReading.firstOrNull { it.metric_type == "spo2" }?.let {
                    spo2Value = latestReading.first { it.metric_type == "spo2" }
                }
                holder.latestReading.text = context?.getString(
                    R.string.reading_without_unit, spo2Value.value
                )
                holder.latestReading.contentDescription = spo2Value.value
                holder.latestReadingUnit.text = getMeasurementUnit(measurement.measurement_type)

                // The interpretation is matched as a raw string; any other value, including null,
                // leaves the styling from an earlier bind.
                when (spo2Value.reading_interpretation) {
                    "Normal" -> RPMUIUtil.setReadingUiElementsToNormal(
                        holder.latestReading,
                        holder.latestReadingArrow
                    )
                    "Hyper" -> RPMUIUtil.setReadingUiElementsToHyper(
                        holder.latestReading,
                        holder.latestReadingArrow
                    )
                    "Hypo" -> RPMUIUtil.setReadingUiElementsToHypo(
                        holder.latestReading,
                        holder.latestReadingArrow
                    )
                }

                if (spo2Value.user_notes.isNullOrBlank()) {
                    holder.latestReadingCommentImage.visibility = View.GONE
                } else {
                    holder.latestReadingCommentImage.visibility = View.VISIBLE
                }
                holder.latestReadingTime.text = (spo2Value.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")?.formatToMMMMDDYYYYHHmmLocale())
                holder.latestReadingLayout.setOnClickListener(SpO2NoteClickListener(this, measurement.entries))
                bindGoalSection(holder, measurement, summary)
            }
            "weight" -> {
                // Weight cards read body_weight for both the chart and the single goal row.
                val summary = findSummary(measurement, "body_weight")
                bindWeeklyReadings(holder, measurement, summary)
                val latestReading = measurement.entries
                // The first entry counts as the latest weight only when its metric_type is
                // body_weight. Otherwise a default Entry is displayed; for example, a list
                // starting with another metric shows the default Entry's values.
                val latestEntry = if (measurement.entries.firstOrNull()?.metric_type == "body_weight") {
                    latestReading.firstOrNull() ?: Entry()
                } else Entry()
                holder.latestReading.text = context?.getString(R.string.reading_without_unit, latestEntry.value)
                holder.latestReading.contentDescription = latestEntry.value
                holder.latestReadingUnit.text = getMeasurementUnit(measurement.measurement_type)

                when (latestEntry.reading_interpretation) {
                    "Normal" -> RPMUIUtil.setReadingUiElementsToNormal(
                        holder.latestReading,
                        holder.latestReadingArrow
                    )
                    "Hyper" -> RPMUIUtil.setReadingUiElementsToHyper(
                        holder.latestReading,
                        holder.latestReadingArrow
                    )
                    "Hypo" -> RPMUIUtil.setReadingUiElementsToHypo(
                        holder.latestReading,
                        holder.latestReadingArrow
                    )
                }
                if (latestEntry.user_notes.isNullOrBlank()) {
                    holder.latestReadingCommentImage.visibility = View.GONE
                } else {
                    holder.latestReadingCommentImage.visibility = View.VISIBLE
                }
                holder.latestReadingTime.text = (latestEntry.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")?.formatToMMMMDDYYYYHHmmLocale())
                // The listener gets all entries of the measurement.
                holder.latestReadingLayout.setOnClickListener(WeightNoteClickListener(this, measurement.entries))
                bindGoalSection(holder, measurement, summary)
            }
            else -> {
                // Unknown types only log. Chart, reading and goal views keep whatever an earlier
                // bind of this holder wrote, and the tail below still runs.
                KPLog.w(this.logTag, "setupWeeklyReadingsUI -> Reached unknown state: ${measurement.measurement_type}")
            }
        }

        // The show-goals button is set up for every type, including unknown ones.
        holder.showGoalsText.text = activity?.resources?.getString(
            R.string.show_measurement_goals,
            RPMUIUtil.getMetricTypeDisplayName(measurement.measurement_type, logTag)
        )
        // The lambda captures this bind's measurement; each bind sets a new listener, so a
        // recycled holder does not open goals for its previous item.
        holder.showGoalsCard.setOnClickListener { popupGoalsWindow(measurement) }

        // A goal row counts as empty when its text equals the no_goal string. These checks read
        // the TextViews, so they must follow the when block that writes them.
        val hideGoals1 = holder.measurementGoal.text == activity?.resources?.getString(R.string.no_goal)

        val hideGoals2 = holder.measurementGoal2.text == activity?.resources?.getString(R.string.no_goal)


        // Showing a goal also turns the unit and description back on, undoing the hide that
        // bindGoalText applies for a no-goal summary on an earlier bind.
        if (hideGoals1) {
            holder.measurementGoalLayout.visibility = View.GONE
        } else {
            holder.measurementGoalLayout.visibility = View.VISIBLE
            holder.measurementGoalUnit.visibility = View.VISIBLE
            holder.measurementGoalDesc.visibility = View.VISIBLE
        }
        // The second layout is only hidden here, never made visible; when a goal exists, its
        // visibility is whatever the type branch above set.
        if (hideGoals2) {
            holder.measurementGoal2Layout.visibility = View.GONE
        } else {
            holder.measurementGoal2Unit.visibility = View.VISIBLE
            holder.measurementGoal2Desc.visibility = View.VISIBLE
        }

        // Both goals show 'No Goal'
        val hideShowGoalsCard = hideGoals1 && hideGoals2

        // Hide weekly readings, latest reading, divider if hasReadings = false
        val hasReadings = measurement.entries.isNotEmpty()
        // An empty entries list hides the chart, divider and latest-reading row; the else branch
        // restores them for recycled holders.
        if (!hasReadings) {
            holder.weeklyReadingContainer.visibility = View.GONE
            holder.divider.visibility = View.GONE
            holder.latestReadingLayout.visibility = View.GONE
        } else {
            holder.weeklyReadingContainer.visibility = View.VISIBLE
            holder.divider.visibility = View.VISIBLE
            holder.latestReadingLayout.visibility = View.VISIBLE
        }

        // Hide entire card if there are no readings and no goals
        if (!hasReadings && hideShowGoalsCard) {
            // A card with no entries and no-goal text in both rows is hidden, though it still
            // counts in getItemCount.
            holder.dashboardCard.visibility = View.GONE
        } else {
            holder.dashboardCard.visibility = View.VISIBLE
        }
    }

    /**
     * Inflates summary_card without attaching it, since RecyclerView adds the view itself;
     * viewType is ignored because every card uses one layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SummaryCardViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.summary_card, parent, false)
        return SummaryCardViewHolder(view)
    }

    /**
     * Looks up every card view once, when the holder is created, so each bind reuses these
     * references instead of searching the layout again. The second goal views mirror the first
     * set, so blood pressure and glucose can show two goal rows.
     */
    class SummaryCardViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        val dashboardCard: CardView = view.findViewById(R.id.dashboard_card)
        /**
         * onBindViewHolder hides this container as a whole when the measurement has no entries.
         */
        val weeklyReadingContainer: FlexboxLayout = view.findViewById(R.id.dashboard_flexbox)
        val weeklyReadingHeader: TextView = view.findViewById(R.id.weekly_reading_textview)
        val withinRangeNumber: TextView = view.findViewById(R.id.within_range_number)
        val withinRangeHolder: View = view.findViewById(R.id.within_range_holder)
        val outOfRangeNumber: TextView = view.findViewById(R.id.out_of_range_number)
        val outOfRangeHolder: View = view.findViewById(R.id.out_of_range_holder)
        val pieChart: PieChart = view.findViewById(R.id.pie_chart)
        val divider: View = view.findViewById(R.id.divider)

        val measurementGoalLayout: ConstraintLayout = view.findViewById(R.id.first_goal_constraintLayout)
        val measurementGoalHeader: TextView = view.findViewById(R.id.first_measurement_goal_header)
        val measurementGoal: TextView = view.findViewById(R.id.first_measurement_goal)
        val measurementGoalUnit: TextView = view.findViewById(R.id.first_measurement_goal_unit)
        val measurementGoalDesc: TextView = view.findViewById(R.id.first_measurement_goal_desc)
        val measurementGoal2Layout: ConstraintLayout = view.findViewById(R.id.second_goal_constraintLayout)
        val measurementGoal2Header: TextView = view.findViewById(R.id.second_measurement_goal_header)
        val measurementGoal2: TextView = view.findViewById(R.id.second_measurement_goal)
        val measurementGoal2Unit: TextView = view.findViewById(R.id.second_measurement_goal_unit)
        val measurementGoal2Desc: TextView = view.findViewById(R.id.second_measurement_goal_desc)
        val measurementIcon: ImageView = view.findViewById(R.id.measurement_icon)
        val latestReadingLayout: ConstraintLayout = view.findViewById(R.id.reading_constraintLayout)
        val latestReadingArrow: ImageView = view.findViewById(R.id.reading_arrow)
        val latestReading: TextView = view.findViewById(R.id.reading_measurement)
        val latestReadingUnit: TextView = view.findViewById(R.id.measurement_unit)
        val latestReadingCommentImage: ImageView = view.findViewById(R.id.comment_image)
        val latestReadingTime: TextView = view.findViewById(R.id.reading_time)
        val showGoalsCard: CardView = view.findViewById(R.id.show_goals_card)
        val showGoalsText: TextView = view.findViewById(R.id.show_goals_textview)
    }
}
