/*
 * Shows a program's reading history as a list of cards, and opens a detail screen when a card is
 * tapped. A row can be a raw reading of one of four measurement types, a graph entry
 * (IndividualReading), a monthly or weekly average, or a single NoReading placeholder. setList
 * stores the rows, plus the graph entries and week title used only for average lists, then rebinds
 * everything. onBindViewHolder picks the card layout by each row's runtime type and decides per
 * position whether to show day and month headers. The first row's type sets the tap behaviour for
 * the whole list: average lists open GraphReadingFragment, and all others open DetailsNoteFragment
 * for the tapped row.
 */
package org.kp.consumer.remotepatientmonitoring.adapter

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.io.Serializable
import java.util.Date
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.DiabetesMetric
import org.kp.consumer.remotepatientmonitoring.entity.DiabetesReadingInterpretation
import org.kp.consumer.remotepatientmonitoring.entity.GraphEntryMeasurementInterpretation
import org.kp.consumer.remotepatientmonitoring.entity.GraphEntryMetricBase
import org.kp.consumer.remotepatientmonitoring.entity.HypertensionReading
import org.kp.consumer.remotepatientmonitoring.entity.IndividualReading
import org.kp.consumer.remotepatientmonitoring.entity.MonthlyAvg
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.entity.SpO2ReadingAverage
import org.kp.consumer.remotepatientmonitoring.entity.WeeklyAvg
import org.kp.consumer.remotepatientmonitoring.entity.WeightReadingAverage
import org.kp.consumer.remotepatientmonitoring.entity.isHyper
import org.kp.consumer.remotepatientmonitoring.entity.isHypo
import org.kp.consumer.remotepatientmonitoring.entity.isHypoOrHyper
import org.kp.consumer.remotepatientmonitoring.entity.isNormal
import org.kp.consumer.remotepatientmonitoring.entity.isPostMeal
import org.kp.consumer.remotepatientmonitoring.entity.isPreMeal
import org.kp.consumer.remotepatientmonitoring.entity.isPreOrPostMeal
import org.kp.consumer.remotepatientmonitoring.entity.isUserNotes
import org.kp.consumer.remotepatientmonitoring.entity.localDate
import org.kp.consumer.remotepatientmonitoring.fragment.DetailsNoteFragment
import org.kp.consumer.remotepatientmonitoring.fragment.GraphReadingFragment
import org.kp.consumer.remotepatientmonitoring.model.DiabetesReading
import org.kp.consumer.remotepatientmonitoring.model.HyperTensionReading
import org.kp.consumer.remotepatientmonitoring.model.HyperTensionReadingGraph
import org.kp.consumer.remotepatientmonitoring.model.NoReading
import org.kp.consumer.remotepatientmonitoring.model.SpO2Reading
import org.kp.consumer.remotepatientmonitoring.model.SpO2ReadingGraph
import org.kp.consumer.remotepatientmonitoring.model.WeightReading
import org.kp.consumer.remotepatientmonitoring.model.WeightReadingGraph
import org.kp.consumer.remotepatientmonitoring.util.dayOfWeekName
import org.kp.consumer.remotepatientmonitoring.util.formatToDayDateDefaults
import org.kp.consumer.remotepatientmonitoring.util.formatToMMMMDD
import org.kp.consumer.remotepatientmonitoring.util.formatToMMMMDDYYYYHHmmLocale
import org.kp.consumer.remotepatientmonitoring.util.formatToMonthNameAndYear
import org.kp.consumer.remotepatientmonitoring.util.toString
import org.kp.consumer.remotepatientmonitoring.util.RPMUIUtil
import org.kp.consumer.remotepatientmonitoring.util.toDate
import org.kp.consumer.remotepatientmonitoring.util.utcToLocalDate

/**
 * The context must be a FragmentActivity, because every tap path casts it to one to reach
 * supportFragmentManager. It is also used for the average header strings. Most other text comes
 * from RPMApplication.appContext instead.
 */
class ProgramHistoricalDataAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds the rows shown. It starts empty, so getItemCount is 0 and nothing is bound before the
     * first setList. After any setList it holds at least one element, which the items.first()
     * calls in binding and tap handling rely on.
     */
    private var items: List<Any> = ArrayList()
    /**
     * Holds the graph entries for the current average list. Tap handling serializes the whole list
     * to JSON for GraphReadingFragment, and the monthly path reads its first element for the
     * title. The rows themselves do not read it.
     */
    private var additionalItems: List<Any> = ArrayList()
    /**
     * Passed unchanged as the title when a weekly-average row is tapped. Monthly averages build
     * their own title from additionalItems instead.
     */
    private var weekTitle: String = ""

    /**
     * Decides what a tap opens by looking at items.first(), not at the tapped row. Monthly and
     * weekly lists therefore always open the graph for additionalItems, whatever the position.
     * Only the final branch uses position to pick the row to open.
     */
    fun readingViewClickListener(holder: ProgramWithDate, position: Int) {
        // A NoReading first item means the list is just the placeholder that setList puts in for
        // empty data, so a tap does nothing.
        when (val firstItem = items.first()) {
            is NoReading -> {
            }
            is MonthlyAvg -> {
                // This matches onBindViewHolder, which shows the no-reading text for averages with
                // a blank interpretation. Such rows and blank first items do not open the graph.
                if (holder.noReadingText.visibility != View.VISIBLE &&
                    firstItem.reading_interpretation.isNotBlank()
                ) {
                    val fragment = GraphReadingFragment()
                    // The title is the local month and year of the first graph entry. Its time is
                    // parsed with the millisecond UTC pattern. If the first element is not an
                    // IndividualReading, or the parse returns null, the title is an empty string.
                    val weekTitleText = if (additionalItems.first() is IndividualReading) {
                        utcToLocalDate(
                            (additionalItems.first() as IndividualReading).time,
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
                        )?.formatToMonthNameAndYear() ?: ""
                    } else {
                        ""
                    }
                    val bundle = Bundle()
                    // Gson turns the whole additionalItems list into one JSON string, so the graph
                    // screen gets every entry of the period in list order, not just the tapped
                    // row.
                    bundle.putString("graph_reading_fragment", Gson().toJson(additionalItems))
                    bundle.putString("week_title_text", weekTitleText)
                    // The measurement type is taken from the first average entry through
                    // getTypeFromGraphEntry and stored by its typeName string. The cast to
                    // GraphEntryMetricBase assumes every MonthlyAvg is one.
                    bundle.putString(
                        "KEY_MEASUREMENT_TYPE",
                        ProgramMeasurementType.getTypeFromGraphEntry(firstItem as GraphEntryMetricBase).typeName
                    )
                    // The fragment replaces whatever sits in the view with that id. Because
                    // addToBackStack is called, the back button pops back to this list.
                    fragment.arguments = bundle
                    (context as FragmentActivity).supportFragmentManager.beginTransaction()
                        .replace(2131296631, fragment)
                        .addToBackStack(null)
                        .commit()
                }
            }
            is WeeklyAvg -> {
                if (holder.noReadingText.visibility != View.VISIBLE &&
                    firstItem.reading_interpretation.isNotBlank()
                ) {
                    val fragment = GraphReadingFragment()
                    val bundle = Bundle()
                    bundle.putString("graph_reading_fragment", Gson().toJson(additionalItems))
                    bundle.putString("week_title_text", weekTitle)
                    bundle.putString(
                        "KEY_MEASUREMENT_TYPE",
                        ProgramMeasurementType.getTypeFromGraphEntry(firstItem as GraphEntryMetricBase).typeName
                    )
                    fragment.arguments = bundle
                    (context as FragmentActivity).supportFragmentManager.beginTransaction()
                        .replace(2131296631, fragment)
                        .addToBackStack(null)
                        .commit()
                }
            }
            else -> {
                // This branch covers lists whose first item is a raw reading or a graph entry. It
                // opens the notes screen for the row at position, passing that row, or a converted
                // copy of it, as a Serializable.
                val fragment = DetailsNoteFragment()
                val bundle = Bundle()
                // Each branch writes the measurement type key into the bundle and also returns the
                // object to store. The two must agree, so the detail screen reads the right type.
                // Model readings are passed as they are, while graph entries are rebuilt into
                // reading models first.
                val serializable: Serializable = when (items[position]) {
                    is HyperTensionReading -> {
                        bundle.putString("KEY_MEASUREMENT_TYPE", ProgramMeasurementType.HYPERTENSION.typeName)
                        items[position] as HyperTensionReading
                    }
                    is DiabetesReading -> {
                        bundle.putString("KEY_MEASUREMENT_TYPE", ProgramMeasurementType.DIABETES.typeName)
                        items[position] as DiabetesReading
                    }
                    is WeightReading -> {
                        bundle.putString("KEY_MEASUREMENT_TYPE", ProgramMeasurementType.WEIGHT.typeName)
                        items[position] as WeightReading
                    }
                    is SpO2Reading -> {
                        bundle.putString("KEY_MEASUREMENT_TYPE", ProgramMeasurementType.SP02.typeName)
                        items[position] as SpO2Reading
                    }
                    is IndividualReading -> {
                        // The measurementType string of a graph entry is matched against each
                        // ProgramMeasurementType typeName. The matching branch copies the fields
                        // into the Serializable model for that type.
                        val reading = items[position] as IndividualReading
                        // Convert the graph entry into the reading model the notes screen expects
                        when (reading.measurementType) {
                            ProgramMeasurementType.DIABETES.typeName -> {
                                val readingId = reading.id
                                // The time is parsed with the seconds pattern and re-rendered with
                                // a trailing Z, which is the shape the reading models use
                                // elsewhere in this adapter. If toDate returns null, the raw time
                                // string is passed on unchanged.
                                val time = toDate(reading.time, "yyyy-MM-dd'T'HH:mm:ss")
                                    ?.toString("yyyy-MM-dd'T'HH:mm:ss'Z'") ?: reading.time
                                val diabetesReading = DiabetesReading(
                                    readingId,
                                    time,
                                    reading.user_notes,
                                    reading.metric_type,
                                    reading.value,
                                    reading.reading_interpretation
                                )
                                bundle.putString("KEY_MEASUREMENT_TYPE", ProgramMeasurementType.DIABETES.typeName)
                                diabetesReading
                            }
                            ProgramMeasurementType.HYPERTENSION.typeName -> {
                                val readingId = reading.id
                                val time = toDate(reading.time, "yyyy-MM-dd'T'HH:mm:ss")
                                    ?.toString("yyyy-MM-dd'T'HH:mm:ss'Z'") ?: reading.time
                                val systolic = reading.systolic
                                val pulse = reading.pulse
                                val unit = reading.unit
                                val unitPulse = reading.unit_pulse
                                val diastolic = reading.diastolic
                                val userNotes = reading.user_notes
                                val readingInterpretation = reading.reading_interpretation
                                // The arguments go to HyperTensionReadingGraph by position: id,
                                // diastolic, systolic, pulse, interpretation, unit, pulse unit,
                                // notes, time. Reordering the locals here would silently swap
                                // values.
                                val hyperTensionReading = HyperTensionReadingGraph(
                                    readingId,
                                    diastolic,
                                    systolic,
                                    pulse,
                                    readingInterpretation,
                                    unit,
                                    unitPulse,
                                    userNotes,
                                    time
                                )
                                bundle.putString("KEY_MEASUREMENT_TYPE", ProgramMeasurementType.HYPERTENSION.typeName)
                                hyperTensionReading
                            }
                            ProgramMeasurementType.WEIGHT.typeName -> {
                                val readingId = reading.id
                                val time = toDate(reading.time, "yyyy-MM-dd'T'HH:mm:ss")
                                    ?.toString("yyyy-MM-dd'T'HH:mm:ss'Z'") ?: reading.time
                                val weightReading = WeightReadingGraph(
                                    readingId,
                                    time,
                                    reading.value,
                                    reading.metric_type,
                                    reading.user_notes,
                                    reading.reading_interpretation
                                )
                                bundle.putString("KEY_MEASUREMENT_TYPE", ProgramMeasurementType.WEIGHT.typeName)
                                weightReading
                            }
                            ProgramMeasurementType.SP02.typeName -> {
                                val readingId = reading.id
                                val time = toDate(reading.time, "yyyy-MM-dd'T'HH:mm:ss")
                                    ?.toString("yyyy-MM-dd'T'HH:mm:ss'Z'") ?: reading.time
                                // Here the value comes before the pulse and the time comes last,
                                // which is not the same order as WeightReadingGraph above. Each
                                // constructor has its own order.
                                val spO2Reading = SpO2ReadingGraph(
                                    readingId,
                                    reading.value,
                                    reading.pulse,
                                    reading.reading_interpretation,
                                    reading.unit,
                                    reading.unit_pulse,
                                    reading.user_notes,
                                    time
                                )
                                bundle.putString("KEY_MEASUREMENT_TYPE", ProgramMeasurementType.SP02.typeName)
                                spO2Reading
                            }
                            else -> items[position] as HyperTensionReading
                        }
                    }
                    else -> items[position] as HyperTensionReading
                }
                // The chosen object is stored under one key, whatever its concrete type. The type
                // key put in by the branch above tells which class it is.
                bundle.putSerializable("notes_fragment", serializable)
                fragment.arguments = bundle
                (context as FragmentActivity).supportFragmentManager.beginTransaction()
                    .replace(2131296631, fragment)
                    .addToBackStack(null)
                    .commit()
            }
        }
    }

    /**
     * Builds the comparison key that the day-grouping step in onBindViewHolder uses. Each model
     * type takes its time from the field that holds it, converts UTC to local, and formats it with
     * date and time. Any other type, including IndividualReading and the averages, returns an
     * empty string. A failed parse returns null.
     */
    private fun formatDate(it: Any): String? {
        return when (it) {
            is HyperTensionReading -> {
                utcToLocalDate(it.systolic.time, "yyyy-MM-dd'T'HH:mm:ss'Z'")
                    ?.formatToMMMMDDYYYYHHmmLocale()
            }
            is DiabetesReading -> {
                utcToLocalDate(it.time, "yyyy-MM-dd'T'HH:mm:ss'Z'")
                    ?.formatToMMMMDDYYYYHHmmLocale()
            }
            is WeightReading -> {
                utcToLocalDate(it.weight.time, "yyyy-MM-dd'T'HH:mm:ss'Z'")
                    ?.formatToMMMMDDYYYYHHmmLocale()
            }
            is SpO2Reading -> {
                utcToLocalDate(it.spo2.time, "yyyy-MM-dd'T'HH:mm:ss'Z'")
                    ?.formatToMMMMDDYYYYHHmmLocale()
            }
            else ->""
        }
    }

    /**
     * Resets a recycled card to the reading layout before a type branch fills it in. Views are
     * reused between rows, so leaving out this reset could carry visibility over from a no-reading
     * row.
     */
    private fun showReading(holder: ProgramWithDate) {
        holder.noReadingText.visibility = View.GONE
        holder.lastReadingTime.visibility = View.VISIBLE
        holder.measurementUnit.visibility = View.VISIBLE
        holder.indicatorIcon.visibility = View.VISIBLE
        holder.lastReadingMeasurement.visibility = View.VISIBLE
        // lastReadingTime is set visible a few lines up and then hidden here, so its net state is
        // GONE. Branches that have a timestamp turn it back on after calling this method.
        holder.lastReadingMeasurementIcon.visibility = View.GONE
        holder.lastReadingTime.visibility = View.GONE
        holder.commentImage.visibility = View.VISIBLE
        holder.heartGroup.visibility = View.GONE
    }

    /**
     * Hides every reading element and shows only the no-reading message. The placeholder row and
     * averages with a blank interpretation use this layout.
     */
    private fun showNoReading(holder: ProgramWithDate) {
        holder.noReadingText.visibility = View.VISIBLE
        holder.lastReadingTime.visibility = View.GONE
        holder.measurementUnit.visibility = View.GONE
        holder.metricImage.visibility = View.GONE
        holder.indicatorIcon.visibility = View.GONE
        holder.lastReadingMeasurement.visibility = View.GONE
        holder.lastReadingMeasurementIcon.visibility = View.GONE
        holder.commentImage.visibility = View.GONE
        holder.heartGroup.visibility = View.GONE
    }

    /**
     * After any setList this is at least 1, because empty data is replaced by one NoReading.
     */
    override fun getItemCount(): Int = items.size

    /**
     * Binding runs in three stages: a type branch fills the card and computes dayHeader, dayNumber
     * and monthHeader, then the click listener is set, then the header rules run. The three header
     * strings start empty, so a type that does not set them leaves them empty for the header
     * stage.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as ProgramWithDate
        val item = items[position]
        var dayHeader = ""
        var dayNumber = ""
        var monthHeader = ""

        when (val obj = item) {
            is NoReading -> {
                // A NoReading leaves all three header strings empty. The header stage then hides
                // both headers, because a NoReading first item triggers that case.
                showNoReading(holder)
            }
            is HyperTensionReading -> {
                // The blood-pressure model keeps systolic, diastolic and pulse as separate
                // sub-readings, each with its own time, value, notes and interpretation.
                showReading(holder)

                holder.lastReadingTime.text =
                    utcToLocalDate(obj.systolic.time, "yyyy-MM-dd'T'HH:mm:ss'Z'")?.formatToMMMMDDYYYYHHmmLocale()
                holder.lastReadingTime.visibility = View.VISIBLE
                holder.measurementUnit.text =
                    RPMApplication.appContext.getString(R.string.bp_measurement_unit)

                // The case-sensitive text "Hyper" on either sub-reading is enough for hyper
                // styling. Any other value, such as "Hypo" or "Normal", gets the normal styling.
                if (obj.systolic.reading_interpretation == "Hyper" ||
                    obj.diastolic.reading_interpretation == "Hyper"
                )
                    RPMUIUtil.setReadingUiElementsToHyper(
                        holder.lastReadingMeasurement,
                        holder.indicatorIcon
                    )
                else
                    RPMUIUtil.setReadingUiElementsToNormal(
                        holder.lastReadingMeasurement,
                        holder.indicatorIcon
                    )

                holder.lastReadingMeasurement.text =
                    RPMApplication.appContext.getString(
                        R.string.hypertension_reading,
                        obj.systolic.value,
                        obj.diastolic.value
                    )
                holder.lastReadingMeasurement.contentDescription =
                    holder.lastReadingMeasurement.resources.getString(
                        R.string.hypertension_content_desc,
                        obj.systolic.value,
                        obj.diastolic.value
                    )

                // Only the diastolic check that follows decides the final visibility. It always
                // sets the icon one way or the other, so this first check never affects the
                // result.
                if (obj.systolic.user_notes.isEmpty())
                    holder.commentImage.visibility = View.GONE

                if (obj.diastolic.user_notes.isEmpty())
                    holder.commentImage.visibility = View.GONE
                else
                    holder.commentImage.visibility = View.VISIBLE

                // The heart-rate group appears when the pulse sub-reading has a metric type. Its
                // value is shown as text.
                if (obj.pulse.metric_type.isNotEmpty()) {
                    holder.heartGroup.visibility = View.VISIBLE
                    holder.heartRateMeasurement.text = obj.pulse.value
                } else
                    holder.heartGroup.visibility = View.GONE

                // The two interpretations are merged into one by RPMUIUtil, and that result
                // chooses the small measurement icon.
                val readingInterpretation = RPMUIUtil.getHypertensionReadingInterpretation(
                    obj.systolic.reading_interpretation,
                    obj.diastolic.reading_interpretation
                )
                RPMUIUtil.addMeasurementIcon(
                    readingInterpretation,
                    ProgramMeasurementType.HYPERTENSION,
                    holder.lastReadingMeasurementIcon
                )

                // The header strings come from the diastolic time, while the visible timestamp
                // above uses the systolic time. dayNumber holds the dayOfWeekName() text, and
                // dayHeader holds the text that is compared with today's date later.
                dayNumber = utcToLocalDate(obj.diastolic.time, "yyyy-MM-dd'T'HH:mm:ss'Z'")?.dayOfWeekName().orEmpty()
                monthHeader = utcToLocalDate(obj.diastolic.time, "yyyy-MM-dd'T'HH:mm:ss'Z'")?.formatToMMMMDD().orEmpty()
                dayHeader = utcToLocalDate(obj.diastolic.time, "yyyy-MM-dd'T'HH:mm:ss'Z'")?.formatToDayDateDefaults().orEmpty()
            }
            is WeightReading -> {
                showReading(holder)

                holder.lastReadingTime.text =
                    utcToLocalDate(obj.weight.time, "yyyy-MM-dd'T'HH:mm:ss'Z'")?.formatToMMMMDDYYYYHHmmLocale()
                holder.lastReadingTime.visibility = View.VISIBLE
                holder.measurementUnit.text =
                    RPMApplication.appContext.getString(R.string.weight_measurement_unit)

                // Weight styling matches "Hypo" and "Hyper" exactly. Every other value, blank
                // included, falls to normal.
                when (obj.weight.reading_interpretation) {
                    "Hypo" -> RPMUIUtil.setReadingUiElementsToHypo(
                        holder.lastReadingMeasurement,
                        holder.indicatorIcon
                    )
                    "Hyper" -> RPMUIUtil.setReadingUiElementsToHyper(
                        holder.lastReadingMeasurement,
                        holder.indicatorIcon
                    )
                    else -> RPMUIUtil.setReadingUiElementsToNormal(
                        holder.lastReadingMeasurement,
                        holder.indicatorIcon
                    )
                }

                holder.lastReadingMeasurement.text =
                    RPMApplication.appContext.getString(
                        R.string.reading_without_unit,
                        obj.weight.value
                    )
                // The accessibility text is the bare weight value, without the unit string shown
                // beside it.
                holder.lastReadingMeasurement.contentDescription = obj.weight.value

                if (obj.weight.user_notes.isEmpty())
                    holder.commentImage.visibility = View.GONE

                if (obj.weight.user_notes.isEmpty())
                    holder.commentImage.visibility = View.GONE
                else
                    holder.commentImage.visibility = View.VISIBLE

                RPMUIUtil.addMeasurementIcon(
                    obj.weight.reading_interpretation,
                    ProgramMeasurementType.WEIGHT,
                    holder.lastReadingMeasurementIcon
                )

                dayNumber = utcToLocalDate(obj.weight.time, "yyyy-MM-dd'T'HH:mm:ss'Z'")?.dayOfWeekName().orEmpty()
                monthHeader = utcToLocalDate(obj.weight.time, "yyyy-MM-dd'T'HH:mm:ss'Z'")?.formatToMMMMDD().orEmpty()
                dayHeader = utcToLocalDate(obj.weight.time, "yyyy-MM-dd'T'HH:mm:ss'Z'")?.formatToDayDateDefaults().orEmpty()
            }
            is DiabetesReading -> {
                showReading(holder)

                holder.lastReadingTime.text =
                    utcToLocalDate(obj.time, "yyyy-MM-dd'T'HH:mm:ss'Z'")?.formatToMMMMDDYYYYHHmmLocale()
                holder.lastReadingTime.visibility = View.VISIBLE
                holder.measurementUnit.text =
                    RPMApplication.appContext.getString(R.string.diabetes_measurement_unit)

                holder.lastReadingMeasurement.text =
                    RPMApplication.appContext.getString(
                        R.string.reading_without_unit,
                        obj.value
                    )

                // The interpretation string is mapped to an enum first. If the result is none of
                // HYPER, HYPO or NORMAL, no styling call is made.
                when (DiabetesReadingInterpretation.getReadingInterpretation(obj.reading_interpretation)) {
                    DiabetesReadingInterpretation.HYPER -> RPMUIUtil.setReadingUiElementsToHyper(
                        holder.lastReadingMeasurement,
                        holder.indicatorIcon
                    )
                    DiabetesReadingInterpretation.HYPO -> RPMUIUtil.setReadingUiElementsToHypo(
                        holder.lastReadingMeasurement,
                        holder.indicatorIcon
                    )
                    DiabetesReadingInterpretation.NORMAL -> RPMUIUtil.setReadingUiElementsToNormal(
                        holder.lastReadingMeasurement,
                        holder.indicatorIcon
                    )
                    else -> {
                    }
                }

                // Pre-meal readings get the full apple and post-meal readings the eaten apple,
                // each with a spoken description. Any other metric hides the image.
                when (DiabetesMetric.getMetric(obj.metric_type)) {
                    DiabetesMetric.PREMEAL -> {
                        holder.metricImage.visibility = View.VISIBLE
                        holder.metricImage.setImageResource(
                            R.drawable.ic_apple_full
                        )
                        holder.metricImage.contentDescription =
                            RPMApplication.appContext.getString(R.string.pre_meal)
                    }
                    DiabetesMetric.POSTMEAL -> {
                        holder.metricImage.visibility = View.VISIBLE
                        holder.metricImage.setImageResource(
                            R.drawable.ic_apple_eaten
                        )
                        holder.metricImage.contentDescription =
                            RPMApplication.appContext.getString(R.string.post_meal)
                    }
                    else -> holder.metricImage.visibility = View.GONE
                }

                if (obj.user_notes.isEmpty())
                    holder.commentImage.visibility = View.GONE
                else
                    holder.commentImage.visibility = View.VISIBLE

                RPMUIUtil.addMeasurementIcon(
                    obj.reading_interpretation,
                    ProgramMeasurementType.DIABETES,
                    holder.lastReadingMeasurementIcon
                )

                dayNumber = utcToLocalDate(obj.time, "yyyy-MM-dd'T'HH:mm:ss'Z'")?.dayOfWeekName().orEmpty()
                monthHeader = utcToLocalDate(obj.time, "yyyy-MM-dd'T'HH:mm:ss'Z'")?.formatToMMMMDD().orEmpty()
                dayHeader = utcToLocalDate(obj.time, "yyyy-MM-dd'T'HH:mm:ss'Z'")?.formatToDayDateDefaults().orEmpty()
            }
            is MonthlyAvg, is WeeklyAvg -> {
                // The average types are handled through the shared interface. A blank
                // interpretation means the period had no data, so the card shows the no-reading
                // layout, and a tap on this row is ignored for the same reason.
                if ((obj as GraphEntryMeasurementInterpretation).reading_interpretation.isBlank()) {
                    showNoReading(holder)
                } else {
                    // The concrete average class is chosen from the measurementType string. The
                    // cast in each branch throws if an entry of that type has a different class,
                    // so the type string and the class must stay in step.
                    when (ProgramMeasurementType.getType(obj.measurementType)) {
                        ProgramMeasurementType.HYPERTENSION -> {
                            // This bare cast statement exists for Kotlin's smart cast, so that
                            // systolic, diastolic and pulse below read as HypertensionReading
                            // members.
                            obj as HypertensionReading
                            showReading(holder)
                            holder.lastReadingMeasurement.text =
                                RPMApplication.appContext.getString(
                                    R.string.hypertension_reading,
                                    obj.systolic,
                                    obj.diastolic
                                )
                            holder.lastReadingMeasurement.contentDescription =
                                RPMApplication.appContext.getString(
                                    R.string.hypertension_content_desc,
                                    obj.systolic,
                                    obj.diastolic
                                )
                            holder.measurementUnit.text =
                                RPMApplication.appContext.getString(R.string.bp_measurement_unit)

                            if (obj.reading_interpretation == "Hyper" ||
                                obj.diastolic == "Hyper"
                            )
                                RPMUIUtil.setReadingUiElementsToHyper(
                                    holder.lastReadingMeasurement,
                                    holder.indicatorIcon
                                )
                            else
                                RPMUIUtil.setReadingUiElementsToNormal(
                                    holder.lastReadingMeasurement,
                                    holder.indicatorIcon
                                )

                            // Average cards never show the comment icon. Notes belong to single
                            // readings, not to a period average.
                            holder.commentImage.visibility = View.GONE

                            if (obj.pulse.isNotEmpty()) {
                                holder.heartGroup.visibility = View.VISIBLE
                                holder.heartRateMeasurement.text = obj.pulse
                            } else
                                holder.heartGroup.visibility = View.GONE

                            RPMUIUtil.addMeasurementIcon(
                                obj.reading_interpretation,
                                ProgramMeasurementType.HYPERTENSION,
                                holder.lastReadingMeasurementIcon
                            )
                        }
                        // The weight average shows body_weight with the weight unit. It uses the
                        // same exact-text Hypo/Hyper/else styling as the model readings.
                        ProgramMeasurementType.WEIGHT -> {
                            obj as WeightReadingAverage
                            showReading(holder)
                            holder.lastReadingMeasurement.text =
                                RPMApplication.appContext.getString(
                                    R.string.reading_without_unit,
                                    obj.body_weight
                                )
                            holder.measurementUnit.text =
                                RPMApplication.appContext.getString(R.string.weight_measurement_unit)

                            when (obj.reading_interpretation) {
                                "Hypo" -> RPMUIUtil.setReadingUiElementsToHypo(
                                    holder.lastReadingMeasurement,
                                    holder.indicatorIcon
                                )
                                "Hyper" -> RPMUIUtil.setReadingUiElementsToHyper(
                                    holder.lastReadingMeasurement,
                                    holder.indicatorIcon
                                )
                                else -> RPMUIUtil.setReadingUiElementsToNormal(
                                    holder.lastReadingMeasurement,
                                    holder.indicatorIcon
                                )
                            }

                            holder.commentImage.visibility = View.GONE

                            RPMUIUtil.addMeasurementIcon(
                                obj.reading_interpretation,
                                ProgramMeasurementType.WEIGHT,
                                holder.lastReadingMeasurementIcon
                            )
                        }
                        // The SpO2 average shows its value and an optional pulse. It hides the
                        // pulse group when the pulse string is empty.
                        ProgramMeasurementType.SP02 -> {
                            obj as SpO2ReadingAverage
                            showReading(holder)
                            holder.lastReadingMeasurement.text =
                                RPMApplication.appContext.getString(
                                    R.string.reading_without_unit,
                                    obj.value
                                )
                            holder.measurementUnit.text =
                                RPMApplication.appContext.getString(R.string.spo2_measurement_unit)

                            when (obj.reading_interpretation) {
                                "Hypo" -> RPMUIUtil.setReadingUiElementsToHypo(
                                    holder.lastReadingMeasurement,
                                    holder.indicatorIcon
                                )
                                "Hyper" -> RPMUIUtil.setReadingUiElementsToHyper(
                                    holder.lastReadingMeasurement,
                                    holder.indicatorIcon
                                )
                                else -> RPMUIUtil.setReadingUiElementsToNormal(
                                    holder.lastReadingMeasurement,
                                    holder.indicatorIcon
                                )
                            }

                            holder.commentImage.visibility = View.GONE

                            if (obj.pulse.isNotEmpty()) {
                                holder.heartGroup.visibility = View.VISIBLE
                                holder.heartRateMeasurement.text = obj.pulse
                            } else
                                holder.heartGroup.visibility = View.GONE

                            RPMUIUtil.addMeasurementIcon(
                                obj.reading_interpretation,
                                ProgramMeasurementType.SP02,
                                holder.lastReadingMeasurementIcon
                            )
                        }
                        else -> {
                            // Any other measurement type, diabetes averages included, sets no
                            // views here. The card keeps only the state left by earlier binding.
                            Unit
                        }
                    }
                }
            }
            is IndividualReading -> {
                // Graph entries carry flat string fields for every measurement type, and
                // measurementType selects which of them are shown.
                showReading(holder)

                // The visible timestamp comes from the localDate() extension. dayHeader below
                // parses time with the millisecond UTC pattern instead.
                holder.lastReadingTime.text = (obj.localDate())?.formatToMMMMDDYYYYHHmmLocale()
                holder.lastReadingTime.visibility = View.VISIBLE

                // The icon is chosen from the entry's interpretation and from the type derived
                // from its measurementType string.
                RPMUIUtil.addMeasurementIcon(
                    obj.reading_interpretation,
                    ProgramMeasurementType.getType(obj.measurementType),
                    holder.lastReadingMeasurementIcon
                )

                // Only the hypertension, diabetes and SpO2 branches set dayHeader. A weight entry
                // or an unknown type leaves it empty, so in the first row it never equals today's
                // text unless that text is also empty.
                when (ProgramMeasurementType.getType(obj.measurementType)) {
                    ProgramMeasurementType.HYPERTENSION -> {
                        dayHeader = utcToLocalDate(obj.time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")?.formatToDayDateDefaults().orEmpty()
                        holder.lastReadingMeasurement.text =
                            RPMApplication.appContext.getString(
                                R.string.hypertension_reading,
                                obj.systolic,
                                obj.diastolic
                            )
                        holder.measurementUnit.text =
                            RPMApplication.appContext.getString(R.string.bp_measurement_unit)

                        // Styling is hyper when reading_interpretation is exactly "Hyper" or when
                        // the diastolic field holds that text. Otherwise it is normal.
                        if (obj.reading_interpretation == "Hyper" || obj.diastolic == "Hyper"
                        )
                            RPMUIUtil.setReadingUiElementsToHyper(
                                holder.lastReadingMeasurement,
                                holder.indicatorIcon
                            )
                        else
                            RPMUIUtil.setReadingUiElementsToNormal(
                                holder.lastReadingMeasurement,
                                holder.indicatorIcon
                            )

                        holder.commentImage.visibility =
                            if (obj.isUserNotes()) View.GONE else View.VISIBLE

                        // The pulse text is set even when empty, which is harmless because the
                        // group is then hidden.
                        holder.heartGroup.visibility =
                            if (obj.pulse.isNotEmpty()) View.VISIBLE else View.GONE
                        holder.heartRateMeasurement.text = obj.pulse
                        holder.heartUnit.text =
                            RPMApplication.appContext.getString(R.string.heart_rate_unit)
                    }

                    ProgramMeasurementType.WEIGHT -> {
                        holder.lastReadingMeasurement.text =
                            RPMApplication.appContext.getString(
                                R.string.reading_without_unit,
                                obj.value
                            )
                        holder.measurementUnit.text =
                            RPMApplication.appContext.getString(R.string.weight_measurement_unit)

                        // Unlike the model branch, only the exact text "Normal" gets normal
                        // styling here. Any other value, blank included, makes no styling call.
                        when (obj.reading_interpretation) {
                            "Hypo" -> RPMUIUtil.setReadingUiElementsToHypo(
                                holder.lastReadingMeasurement,
                                holder.indicatorIcon
                            )
                            "Hyper" -> RPMUIUtil.setReadingUiElementsToHyper(
                                holder.lastReadingMeasurement,
                                holder.indicatorIcon
                            )
                            "Normal" -> RPMUIUtil.setReadingUiElementsToNormal(
                                holder.lastReadingMeasurement,
                                holder.indicatorIcon
                            )
                            else -> {
                            }
                        }

                        holder.commentImage.visibility =
                            if (obj.isUserNotes()) View.GONE else View.VISIBLE
                    }

                    ProgramMeasurementType.DIABETES -> {
                        dayHeader = utcToLocalDate(obj.time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")?.formatToDayDateDefaults().orEmpty()
                        holder.measurementUnit.text =
                            RPMApplication.appContext.getString(R.string.diabetes_measurement_unit)

                        holder.lastReadingMeasurement.text =
                            RPMApplication.appContext.getString(
                                R.string.reading_without_unit,
                                obj.value
                            )

                        // The indicator is shown only for hypo or hyper readings. Hyper is checked
                        // before hypo, so the first matching predicate wins, and if none holds no
                        // styling call is made.
                        holder.indicatorIcon.visibility =
                            if (obj.isHypoOrHyper()) View.VISIBLE else View.GONE

                        if (obj.isHyper())
                            RPMUIUtil.setReadingUiElementsToHyper(
                                holder.lastReadingMeasurement,
                                holder.indicatorIcon
                            )
                        else if (obj.isHypo())
                            RPMUIUtil.setReadingUiElementsToHypo(
                                holder.lastReadingMeasurement,
                                holder.indicatorIcon
                            )
                        else if (obj.isNormal())
                            RPMUIUtil.setReadingUiElementsToNormal(
                                holder.lastReadingMeasurement,
                                holder.indicatorIcon
                            )

                        // The meal image is shown for pre-meal or post-meal entries, and the icon
                        // is then set by the if-chain below. For other entries it stays hidden,
                        // whatever drawable it last had.
                        holder.metricImage.visibility =
                            if (obj.isPreOrPostMeal()) View.VISIBLE else View.GONE
                        holder.commentImage.visibility =
                            if (obj.isUserNotes()) View.GONE else View.VISIBLE

                        if (obj.isPreMeal()) {
                            holder.metricImage.setImageResource(
                                R.drawable.ic_apple_full
                            )
                            holder.metricImage.contentDescription =
                                RPMApplication.appContext.getString(R.string.pre_meal)
                        } else if (obj.isPostMeal()) {
                            holder.metricImage.setImageResource(
                                R.drawable.ic_apple_eaten
                            )
                            holder.metricImage.contentDescription =
                                RPMApplication.appContext.getString(R.string.post_meal)
                        }
                    }

                    ProgramMeasurementType.SP02 -> {
                        dayHeader = utcToLocalDate(obj.time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")?.formatToDayDateDefaults().orEmpty()
                        // The SpO2 value is shown as it stands, without the reading_without_unit
                        // format the other branches use.
                        holder.lastReadingMeasurement.text = obj.value
                        holder.measurementUnit.text =
                            RPMApplication.appContext.getString(R.string.spo2_measurement_unit)
                        when (obj.reading_interpretation) {
                            "Normal" -> RPMUIUtil.setReadingUiElementsToNormal(
                                holder.lastReadingMeasurement,
                                holder.indicatorIcon
                            )
                            "Hypo" -> RPMUIUtil.setReadingUiElementsToHypo(
                                holder.lastReadingMeasurement,
                                holder.indicatorIcon
                            )
                            "Hyper" -> RPMUIUtil.setReadingUiElementsToHyper(
                                holder.lastReadingMeasurement,
                                holder.indicatorIcon
                            )
                            else -> {
                            }
                        }
                        holder.commentImage.visibility =
                            if (obj.isUserNotes()) View.GONE else View.VISIBLE
                        holder.heartGroup.visibility =
                            if (obj.pulse.isNotEmpty()) View.VISIBLE else View.GONE
                        holder.heartRateMeasurement.text = obj.pulse
                        holder.heartUnit.text =
                            RPMApplication.appContext.getString(R.string.heart_rate_unit)
                    }
                    else -> dayHeader = ""
                }

                // The day name and month text for the headers both come from localDate(). If it
                // returns null, the headers get empty strings.
                dayNumber = obj.localDate()?.dayOfWeekName().orEmpty()
                monthHeader = obj.localDate()?.formatToMMMMDD().orEmpty()
            }
            is SpO2Reading -> {
                // The SpO2 model has an spo2 sub-reading and a separate pulse sub-reading. The
                // heart group follows the pulse's metric type, as in the blood-pressure model.
                showReading(holder)

                holder.lastReadingTime.text =
                    utcToLocalDate(obj.spo2.time, "yyyy-MM-dd'T'HH:mm:ss'Z'")?.formatToMMMMDDYYYYHHmmLocale()
                holder.lastReadingTime.visibility = View.VISIBLE
                holder.measurementUnit.text =
                    RPMApplication.appContext.getString(R.string.spo2_measurement_unit)

                when (obj.spo2.reading_interpretation) {
                    "Hypo" -> RPMUIUtil.setReadingUiElementsToHypo(
                        holder.lastReadingMeasurement,
                        holder.indicatorIcon
                    )
                    "Hyper" -> RPMUIUtil.setReadingUiElementsToHyper(
                        holder.lastReadingMeasurement,
                        holder.indicatorIcon
                    )
                    else -> RPMUIUtil.setReadingUiElementsToNormal(
                        holder.lastReadingMeasurement,
                        holder.indicatorIcon
                    )
                }

                holder.lastReadingMeasurement.text =
                    RPMApplication.appContext.getString(
                        R.string.reading_without_unit,
                        obj.spo2.value
                    )

                if (obj.spo2.user_notes.isEmpty())
                    holder.commentImage.visibility = View.GONE

                if (obj.spo2.user_notes.isEmpty())
                    holder.commentImage.visibility = View.GONE
                else
                    holder.commentImage.visibility = View.VISIBLE

                if (obj.pulse.metric_type.isNotEmpty()) {
                    holder.heartGroup.visibility = View.VISIBLE
                    holder.heartRateMeasurement.text = obj.pulse.value
                } else
                    holder.heartGroup.visibility = View.GONE

                RPMUIUtil.addMeasurementIcon(
                    obj.spo2.reading_interpretation,
                    ProgramMeasurementType.SP02,
                    holder.lastReadingMeasurementIcon
                )

                // All three header strings come from the spo2 sub-reading's time, parsed with the
                // seconds UTC pattern.
                dayHeader = utcToLocalDate(obj.spo2.time, "yyyy-MM-dd'T'HH:mm:ss'Z'")?.formatToDayDateDefaults().orEmpty()
                dayNumber = utcToLocalDate(obj.spo2.time, "yyyy-MM-dd'T'HH:mm:ss'Z'")?.dayOfWeekName().orEmpty()
                monthHeader = utcToLocalDate(obj.spo2.time, "yyyy-MM-dd'T'HH:mm:ss'Z'")?.formatToMMMMDD().orEmpty()
            }
        }

        // The listener is set again on every bind, so a recycled card always reports the position
        // it was last bound with.
        holder.container.setOnClickListener {
            readingViewClickListener(holder, position)
        }

        // The first item tells apart average lists, the placeholder, and reading lists for both
        // header stages below.
        val firstItem = items.first()
        // The top row always decides its header on its own. Placeholders get none, averages get a
        // fixed "Monthly avg" or "Weekly avg" label without a month line, and readings get a day
        // header.
        if (position == 0) {
            if (firstItem is NoReading) {
                holder.dayHeaderDate.visibility = View.GONE
                holder.monthHeaderForVh.visibility = View.GONE
            } else if (firstItem is MonthlyAvg) {
                holder.dayHeaderDate.text = context.getString(R.string.monthly_avg)
                holder.dayHeaderDate.visibility = View.VISIBLE
                holder.monthHeaderForVh.visibility = View.GONE
            } else if (firstItem is WeeklyAvg) {
                holder.dayHeaderDate.text = context.getString(R.string.weekly_avg)
                holder.dayHeaderDate.visibility = View.VISIBLE
                holder.monthHeaderForVh.visibility = View.GONE
            } else {
                holder.dayHeaderDate.visibility = View.VISIBLE
                holder.monthHeaderForVh.visibility = View.VISIBLE

                // dayHeader is compared with today's date formatted by the same formatter. On a
                // match the row reads "today" and the month line is hidden. Otherwise it shows the
                // day name and the month text.
                if (dayHeader == Date().formatToDayDateDefaults()) {
                    holder.dayHeaderDate.text = RPMApplication.appContext.getString(R.string.today)
                    holder.dayHeaderDate.typeface = Typeface.DEFAULT_BOLD
                    holder.monthHeaderForVh.visibility = View.GONE
                } else {
                    holder.dayHeaderDate.typeface = Typeface.DEFAULT_BOLD
                    holder.dayHeaderDate.text = RPMApplication.appContext.getString(
                        R.string.day_header_date_string,
                        dayNumber
                    )
                    holder.monthHeaderForVh.visibility = View.VISIBLE
                    holder.monthHeaderForVh.text = RPMApplication.appContext.getString(
                        R.string.history_reading_month,
                        monthHeader
                    )
                }
            }
        }

        // Headers are shown only when the day differs from the previous row's day
        if (position > 0 && !(firstItem is MonthlyAvg || firstItem is WeeklyAvg)) {
            // Only the average lists skip this stage, so their later rows get no header changes
            // from it.
            val firstDateObj = items[position]
            val secondDateObj = items[position - 1]

            // The keys come from formatDate, which returns an empty string for graph entries and
            // averages. Two adjacent IndividualReading rows both give "" and so always share a
            // header, and two nulls from failed parses also count as equal.
            val firstDate = formatDate(firstDateObj)
            val secondDate = formatDate(secondDateObj)
            // Only the text before the first comma is compared, so readings from the same date but
            // at different times fall under one header. If there is no comma, the whole string is
            // compared.
            val firstDateOnly = firstDate?.substringBefore(',')
            val secondDateOnly = secondDate?.substringBefore(',')

            // On a match this row continues the previous row's day and both headers are hidden.
            // Otherwise a new day starts, and the day name and month text computed earlier for
            // this row are shown in bold.
            if (firstDateOnly == secondDateOnly) {
                holder.dayHeaderDate.visibility = View.GONE
                holder.monthHeaderForVh.visibility = View.GONE
            } else {
                holder.monthHeaderForVh.visibility = View.VISIBLE
                holder.monthHeaderForVh.text = RPMApplication.appContext.getString(
                    R.string.history_reading_month,
                    monthHeader
                )
                holder.dayHeaderDate.visibility = View.VISIBLE
                holder.dayHeaderDate.text = RPMApplication.appContext.getString(
                    R.string.day_header_date_string,
                    dayNumber
                )
                holder.dayHeaderDate.typeface = Typeface.DEFAULT_BOLD
            }
        }
    }

    /**
     * There is only one view type: every row, placeholder and average included, uses the same
     * layout. Headers are views inside each row that get toggled, not separate rows.
     */
    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView adds the view itself. Passing the parent
        // still lets the layout's params take effect.
        val view =
            LayoutInflater.from(viewGroup.context).inflate(
                R.layout.list_header_date,
                viewGroup, false
            )
        return ProgramWithDate(view)
    }

    /**
     * Looks up every view of the row layout once at creation, so binding only sets properties.
     * Every id must exist in list_header_date, because findViewById results are stored in non-null
     * fields.
     */
    class ProgramWithDate(view: View) : RecyclerView.ViewHolder(view) {
        val noReadingText: TextView = view.findViewById(R.id.no_reading_textView)
        val lastReadingTime: TextView = view.findViewById(R.id.card_reading_time)
        val lastReadingMeasurementIcon: ImageView =
            view.findViewById(R.id.card_reading_measurement_icon)
        val lastReadingMeasurement: TextView = view.findViewById(R.id.card_reading_measurement)
        val measurementUnit: TextView = view.findViewById(R.id.card_reading_unit)
        val indicatorIcon: ImageView = view.findViewById(R.id.card_reading_arrow)
        val commentImage: ImageView = view.findViewById(R.id.comment_image)
        val metricImage: ImageView = view.findViewById(R.id.card_reading_icon)
        /**
         * The whole card is the tap target that onBindViewHolder wires to
         * readingViewClickListener.
         */
        val container: CardView = view.findViewById(R.id.smaller_cell_cardview)
        /**
         * The day header and month header sit inside each row. The header stage shows them only on
         * the first row of each day, and on the top row.
         */
        val dayHeaderDate: TextView = view.findViewById(R.id.day_header_date)
        val monthHeaderForVh: TextView = view.findViewById(R.id.month_header_for_vh)
        /**
         * Groups the pulse value and its unit, so one visibility change shows or hides both.
         */
        val heartGroup: View = view.findViewById(R.id.card_heart_group)
        val heartRateMeasurement: TextView = view.findViewById(R.id.card_heart_measurement)
        val heartUnit: TextView = view.findViewById(R.id.card_heart_unit)
    }

    /**
     * Replaces the list contents and calls notifyDataSetChanged, so every visible row is rebound.
     * additionalList and weekTitle only matter when the data are average entries, and they default
     * to an empty list and an empty string.
     */
    fun setList(dataSet: List<Any>, additionalList: List<Any> = ArrayList(), weekTitle : String = "") {
        // Empty data become a single NoReading row, so getItemCount is 1 and items.first() always
        // has an element. In this case additionalItems and weekTitle keep their earlier values.
        if (dataSet.isEmpty()) {
            val noReading = ArrayList<Any>()
            noReading.add(NoReading())
            items = noReading
            notifyDataSetChanged()
        } else {
            // The list is stored by reference, not copied. The caller should pass in a new list
            // and call setList again, rather than change this one in place.
            items = dataSet
            this.additionalItems = additionalList
            this.weekTitle = weekTitle
            notifyDataSetChanged()
        }
    }
}
