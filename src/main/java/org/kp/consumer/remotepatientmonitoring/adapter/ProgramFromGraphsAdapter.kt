/*
 * Binds a list of patient readings to rows of the all_readings_list layout, formatting each row
 * for the one measurement type given at construction. A caller passes readings and a flag through
 * setList, and RecyclerView then calls onCreateViewHolder and onBindViewHolder. Binding writes the
 * date and time, the value and unit with a style from the reading's range checks, and the meal tag
 * or pulse for the types that have them. A tap on a row replaces the navigation container with a
 * DetailsNoteFragment for that reading and adds the change to the back stack.
 */
package org.kp.consumer.remotepatientmonitoring.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.DiabetesMetric
import org.kp.consumer.remotepatientmonitoring.entity.IndividualReading
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.entity.isHyper
import org.kp.consumer.remotepatientmonitoring.entity.isHypo
import org.kp.consumer.remotepatientmonitoring.entity.isNormal
import org.kp.consumer.remotepatientmonitoring.fragment.DetailsNoteFragment
import org.kp.consumer.remotepatientmonitoring.util.RPMUIUtil.setReadingUiElementsToHyper
import org.kp.consumer.remotepatientmonitoring.util.RPMUIUtil.setReadingUiElementsToHypo
import org.kp.consumer.remotepatientmonitoring.util.RPMUIUtil.setReadingUiElementsToNormal
import org.kp.consumer.remotepatientmonitoring.util.formatToHourAndMin
import org.kp.consumer.remotepatientmonitoring.util.formatToMMMDDYYYY
import org.kp.consumer.remotepatientmonitoring.util.utcToLocalDate

/**
 * The context is used only in the row click handler, where it is cast to FragmentActivity, so a
 * tap fails unless a FragmentActivity was passed; the null default does not satisfy this.
 */
class ProgramFromGraphsAdapter(private val measurementType: ProgramMeasurementType, private var context: Context? = null) :
    RecyclerView.Adapter<ProgramFromGraphsAdapter.AllReadingsViewHolder>() {
    private var readings: List<IndividualReading> = ArrayList()
    private var showTime = false

    /**
     * Stores the given list reference as is, not a copy, and the time-first flag used by every
     * later bind.
     */
    fun setList(itemList: List<IndividualReading>, showTime: Boolean = false) {
        readings = itemList
        this.showTime = showTime
    }

    override fun getItemCount(): Int {
        return readings.size
    }

    /**
     * The date and time lines are written first for every type, then the when block fills the
     * type-specific views, and last the click listener is attached with this position's reading
     * captured.
     */
    override fun onBindViewHolder(holder: AllReadingsViewHolder, position: Int) {
        val reading = readings[position]
        // With showTime the main line shows the hour and minute and the sub line shows the date,
        // and without it the two swap. If the timestamp does not parse, the safe call yields null
        // and the TextView shows empty text.
        if (showTime) {
            holder.datetimeText.text =
                reading.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")?.formatToHourAndMin()
            holder.dateTimeSubText.text =
                reading.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")?.formatToMMMDDYYYY()
        } else {
            holder.datetimeText.text =
                reading.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")?.formatToMMMDDYYYY()
            holder.dateTimeSubText.text =
                reading.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")?.formatToHourAndMin()
        }
        // Rows are recycled, and branches set some views only on some paths. For example,
        // mealTagText is made visible but never hidden here, so a recycled
        // row can keep a value or visibility from an earlier reading.
        when (measurementType) {
            ProgramMeasurementType.DIABETES -> {
                // A metric_type that getMetric does not match gives null and falls to the run
                // block, so both unknown metrics and unmatched types show the unknown label.
                val metric = DiabetesMetric.getMetric(reading.metric_type)
                metric?.let {
                    when (metric) {
                        DiabetesMetric.PREMEAL -> holder.mealTagText.text =
                            RPMApplication.appContext.getString(R.string.pre_meal_hyphen)
                        DiabetesMetric.POSTMEAL -> holder.mealTagText.text =
                            RPMApplication.appContext.getString(R.string.post_meal_hyphen)
                        else -> holder.mealTagText.text =
                            RPMApplication.appContext.getString(R.string.unknown)
                    }
                } ?: run {
                    holder.mealTagText.text =
                        RPMApplication.appContext.getString(R.string.unknown)
                }

                holder.mealTagText.visibility = View.VISIBLE
                holder.averageReadingText.text = reading.value
                holder.averageReadingUnit.text = reading.unit
                // Checks run in the order normal, hyper, hypo and the first true one picks the
                // style; if none is true, no style call is made for this row.
                when {
                    reading.isNormal() -> setReadingUiElementsToNormal(holder.averageReadingText, holder.arrowIcon)
                    reading.isHyper() -> setReadingUiElementsToHyper(holder.averageReadingText, holder.arrowIcon)
                    reading.isHypo() -> setReadingUiElementsToHypo(holder.averageReadingText, holder.arrowIcon)
                }
            }
            ProgramMeasurementType.HYPERTENSION -> {
                // Only the hyper check is made here, so any reading that is not hyper, including
                // one that would be hypo, gets the normal style.
                if (reading.isHyper()) {
                    setReadingUiElementsToHyper(holder.averageReadingText, holder.arrowIcon)
                } else {
                    setReadingUiElementsToNormal(holder.averageReadingText, holder.arrowIcon)
                }

                // The main line is built from the systolic and diastolic values with a format
                // string, and a separate string gives screen readers a spoken form of the same
                // pair.
                val hypertension = RPMApplication.appContext.getString(R.string.hypertension_reading,
                        reading.systolic, reading.diastolic)
                holder.averageReadingText.text = hypertension
                holder.averageReadingText.contentDescription = RPMApplication.appContext.getString(R.string.hypertension_content_desc,
                        reading.systolic, reading.diastolic)

                holder.averageReadingUnit.text = reading.unit
                // Pulse is shown only when present, and the view is hidden when pulse is empty.
                if (reading.pulse.isNotEmpty()) {
                    holder.heartReadingText.text = RPMApplication.appContext.getString(R.string.reading_with_unit, reading.pulse, RPMApplication.appContext.getString(
                            R.string.heart_rate_unit))
                    holder.heartReadingText.visibility = View.VISIBLE
                } else {
                    holder.heartReadingText.visibility = View.GONE
                }
            }
            ProgramMeasurementType.WEIGHT -> {
                when {
                    reading.isNormal() -> setReadingUiElementsToNormal(holder.averageReadingText, holder.arrowIcon)
                    reading.isHyper() -> setReadingUiElementsToHyper(holder.averageReadingText, holder.arrowIcon)
                    reading.isHypo() -> setReadingUiElementsToHypo(holder.averageReadingText, holder.arrowIcon)
                }
                holder.averageReadingText.text = reading.value
                holder.averageReadingUnit.text = reading.unit
            }
            ProgramMeasurementType.SP02 -> {
                when {
                    reading.isNormal() -> {
                        setReadingUiElementsToNormal(holder.averageReadingText, holder.arrowIcon)
                    }
                    reading.isHyper() -> {
                        setReadingUiElementsToHyper(holder.averageReadingText, holder.arrowIcon)
                    }
                    reading.isHypo() -> {
                        setReadingUiElementsToHypo(holder.averageReadingText, holder.arrowIcon)
                    }
                }
                holder.averageReadingText.text = reading.value
                // The unit comes from a fixed string resource, not from reading.unit as in the
                // other types.
                holder.averageReadingUnit.text =
                    RPMApplication.appContext.getString(R.string.spo2_measurement_unit)
                if (reading.pulse.isNotEmpty()) {
                    holder.heartReadingText.text = RPMApplication.appContext.getString(R.string.reading_with_unit, reading.pulse,
                            RPMApplication.appContext.getString(
                                    R.string.heart_rate_unit))
                    holder.heartReadingText.visibility = View.VISIBLE
                } else {
                    holder.heartReadingText.visibility = View.GONE
                }
            }
            else -> {}
        }

        // The listener is set again on each bind, so it always holds the reading of the row's
        // latest position.
        holder.container.setOnClickListener {
            val notesFragment = DetailsNoteFragment()
            val bundle = Bundle()
            // The reading goes into the bundle as a Serializable under one key and the measurement
            // type's name under another, and DetailsNoteFragment receives them as its arguments.
            bundle.putSerializable("notes_fragment", reading)
            bundle.putString("KEY_MEASUREMENT_TYPE", measurementType.typeName)
            notesFragment.arguments = bundle
            (context as FragmentActivity).supportFragmentManager.beginTransaction()
                .replace(R.id.navigation_container, notesFragment).addToBackStack(null)
                .commit()
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllReadingsViewHolder {
        // Inflating with the parent but without attaching gives the row its layout params from the
        // RecyclerView, which attaches the row itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.all_readings_list, parent, false)
        return AllReadingsViewHolder(view)
    }


    /**
     * Looks up each row view once when the holder is made, so binding reuses these references
     * instead of searching the tree again.
     */
    class AllReadingsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val arrowIcon: ImageView = view.findViewById<AppCompatImageView>(R.id.arrow_icon)
        val averageReadingText: TextView = view.findViewById<AppCompatTextView>(R.id.average_reading_text_view)
        val averageReadingUnit: TextView = view.findViewById<AppCompatTextView>(R.id.average_reading_unit)
        val mealTagText: TextView = view.findViewById<AppCompatTextView>(R.id.meal_tag_text_view)
        val datetimeText: TextView = view.findViewById<AppCompatTextView>(R.id.datetime_text_view)
        val dateTimeSubText: TextView = view.findViewById<AppCompatTextView>(R.id.datetime_sub_text_view)
        val heartReadingText: TextView = view.findViewById<AppCompatTextView>(R.id.heart_reading_text_view)
        val container: ConstraintLayout = view.findViewById(R.id.container)
    }
}
