/*
 * Wraps a Graph with a status code and description, and adds extension functions that turn the
 * text fields of Graph, GraphEntry and IndividualReading into chart-ready numbers, flags, lists
 * and dates. Every numeric conversion parses leniently and falls back to zero, so blank or
 * malformed text never throws. Goal bounds come from Graph.goals and readings from its entries.
 * The flag checks compare metric_type and reading_interpretation case-insensitively. The list
 * builders either flatten each entry's individual readings or build one new reading per entry.
 */
package org.kp.consumer.remotepatientmonitoring.entity

import java.util.Date
import org.kp.consumer.remotepatientmonitoring.util.toDate
import org.kp.consumer.remotepatientmonitoring.util.utcToLocalDate

data class GraphEntity(
    val graph: Graph = Graph(),
    val status: Int = 0,
    val statusDesc: String = ""
)

//SP02Graph Related Extension Functions START
fun Graph.belowRangeSpO2(): Number {
    /**
     * Returns a Float when the goal parses and the Int 0 otherwise, so callers get a Number of
     * either type; "95" gives 95.0f.
     */
    return goals.spo2.min.toFloatOrNull() ?: 0
}

fun Graph.aboveRangeSpO2(): Number {
    return goals.spo2.max.toFloatOrNull() ?: 0
}
//SP02Graph Related Extension Functions END

//WeightGraph Related Extension Functions START
fun Graph.belowRangeWeight(): Number {
    // Same fallback as the SpO2 bounds: an empty body_weight min yields Int 0 rather than 0F.
    return goals.body_weight.min.toFloatOrNull() ?: 0
}

fun Graph.aboveRangeWeight(): Number {
    return goals.body_weight.max.toFloatOrNull() ?: 0
}

fun GraphEntry.bodyWeightFloat(): Float {
    return body_weight.toFloatOrNull() ?: 0F
}
//WeightGraph Related Extension Functions END

//DiabetesGraph Related Extension Functions START
fun Graph.belowRangeDiabetes(): Int {
    // Parsed as Int, so a decimal goal such as "70.5" yields 0, not 70.
    return goals.glucose.min.toIntOrNull() ?: 0
}

fun Graph.aboveRangeDiabetes(): Int {
    return goals.glucose.max.toIntOrNull() ?: 0
}

fun GraphEntry.systolicFloat(): Float {
    return systolic.toFloatOrNull() ?: 0F
}

fun GraphEntry.diastolicFloat(): Float {
    return diastolic.toFloatOrNull() ?: 0F
}

fun GraphEntry.pulseFloat(): Float {
    return pulse.toFloatOrNull() ?: 0F
}

fun GraphEntry.valueFloat(): Float {
    return value.toFloatOrNull() ?: 0F
}

fun GraphEntry.valueInt(): Int {
    return value.toIntOrNull() ?: 0
}
//DiabetesGraph Related Extension Functions END

//HyperTensionGraph Related Extension Functions START

fun Graph.belowRangeHyperTension(): Int {
    // The lower hypertension bound is the diastolic goal, while the upper bound below uses the
    // systolic goal.
    return goals.diastolic.toIntOrNull() ?: 0
}

fun Graph.aboveRangeHyperTension(): Int {
    return goals.systolic.toIntOrNull() ?: 0
}
//HyperTensionGraph Related Extension Functions END

fun GraphEntry.isHypo(): Boolean {
    // Case-insensitive, so "HYPO" and "Hypo" both match.
    return reading_interpretation.equals("hypo", true)
}

fun GraphEntry.isNormal(): Boolean {
    return reading_interpretation.equals("normal", true)
}

fun GraphEntry.isHyper(): Boolean {
    return reading_interpretation.equals("hyper", true)
}

// True when the entry carries no user notes
fun GraphEntry.isUserNotes(): Boolean {
    // Null and empty notes are treated alike.
    return user_notes == null || user_notes?.length == 0
}

fun GraphEntry.isPreOrPostMeal(): Boolean {
    // blood_glucose entries are excluded, so readings without a meal type return false.
    return metric_type.equals("premeal_glucose", true) || metric_type.equals("postmeal_glucose", true)
}

fun GraphEntry.isHypoOrHyper(): Boolean {
    return reading_interpretation.equals("hyper", true) || reading_interpretation.equals("hypo", true)
}

fun GraphEntry.isUnknownMeal(): Boolean {
    return metric_type.equals("blood_glucose", true)
}

fun GraphEntry.isPreMeal(): Boolean {
    return metric_type.equals("premeal_glucose", true)
}

fun GraphEntry.isPostMeal(): Boolean {
    return metric_type.equals("postmeal_glucose", true)
}

fun Graph.getAllIndividualReadings(): ArrayList<IndividualReading> {
    val individualReadings = ArrayList<IndividualReading>()
    // Concatenates each entry's individual_readings in entry order; duplicates are kept, and an
    // empty entries list yields an empty list.
    entries.forEach {
        individualReadings.addAll(it.individual_readings)
    }
    return individualReadings
}

fun Graph.getIndividualDayReading(): ArrayList<IndividualReading> {
       val individualReadings = ArrayList<IndividualReading>()
        // Builds one new IndividualReading per entry, copying the shared fields first and then the
        // type-specific ones.
        entries.forEach {
        IndividualReading().apply {
           // The inner apply has the same receiver as the outer one, and it still names the
           // GraphEntry, so every assignment copies from entry to new reading.
           individualReadings.add(apply {
            this.id = it.id
            this.reading_interpretation = it.reading_interpretation
            this.time = it.time
            this.unit  =  it.unit
            this.metric_type = it.metric_type
            this.user_notes = it.user_notes
           // The type derived from the entry picks which value fields are copied; UNKNOWN copies
           // none, leaving value and measurementType as IndividualReading() sets them.
           when (ProgramMeasurementType.getTypeFromGraphEntry(it)) {
               ProgramMeasurementType.WEIGHT -> {
                   // Weight entries keep their figure in body_weight, which becomes the reading's
                   // value.
                   this.value = it.body_weight
                   this.measurementType = ProgramMeasurementType.WEIGHT.typeName
               }
               ProgramMeasurementType.DIABETES -> {
                   this.value = it.value
                   this.measurementType = ProgramMeasurementType.DIABETES.typeName
               }
               ProgramMeasurementType.HYPERTENSION -> {
                   // Blood pressure sets no value; systolic, diastolic and pulse carry the
                   // reading.
                   this.unit_pulse = it.unit_pulse
                   this.systolic = it.systolic
                   this.diastolic = it.diastolic
                   this.pulse = it.pulse
                   this.measurementType = ProgramMeasurementType.HYPERTENSION.typeName
               }
               ProgramMeasurementType.SP02 -> {
                   this.value = it.value
                   this.unit_pulse = it.unit_pulse
                   this.pulse = it.pulse
                   this.measurementType = ProgramMeasurementType.SP02.typeName
               }
               ProgramMeasurementType.UNKNOWN -> {}
           }
        })
        }
    }
    return individualReadings
}

    fun Graph.getPosMealIndividualWeeklyReading(): ArrayList<IndividualReading> {
       // The inner it shadows the entry and names each individual reading; only postmeal_glucose
       // readings are kept, in entry order.
       return entries.flatMap {
            it.individual_readings.filter { it.isPostMeal() }
        }.let {
            ArrayList<IndividualReading>().apply {
                addAll(it)
            }
        }
}

    fun Graph.getPreMealIndividualWeeklyReading(): ArrayList<IndividualReading> {
            return entries.flatMap {
                // Unlike the post-meal list, this one also takes blood_glucose readings, so
                // readings without meal timing land on the pre-meal side.
                it.individual_readings.filter { it.isPreOrUnknownMeal() }
            }.let {
                ArrayList<IndividualReading>().apply {
                    addAll(it)
                }
            }
    }

fun IndividualReading.systolicFloat(): Float {
    return systolic.toFloatOrNull() ?: 0F
}

fun IndividualReading.diastolicFloat(): Float {
    return diastolic.toFloatOrNull() ?: 0F
}

fun IndividualReading.valueFloat(): Float {
    return value.toFloatOrNull() ?: 0F
}

fun IndividualReading.valueInt(): Int {
    // Empty or non-numeric text falls back to 0, as GraphEntry.valueInt
    // does.
    return value.toIntOrNull() ?: 0
}

fun IndividualReading.isHypo(): Boolean {
    return reading_interpretation.equals("hypo", true)
}

fun IndividualReading.isNormal(): Boolean {
    return reading_interpretation.equals("normal", true)
}

fun IndividualReading.isHyper(): Boolean {
    return reading_interpretation.equals("hyper", true)
}

// True when the reading carries no user notes
fun IndividualReading.isUserNotes(): Boolean {
    // Reads length directly, unlike the GraphEntry version, which also checks for null.
    return user_notes.length == 0
}

fun IndividualReading.isPreOrUnknownMeal(): Boolean {
    // Groups blood_glucose with premeal_glucose, matching the pre-meal weekly list.
    return metric_type.equals("premeal_glucose", true) || metric_type.equals("blood_glucose", true)
}

fun IndividualReading.isPreOrPostMeal(): Boolean {
    return metric_type.equals("premeal_glucose", true) || metric_type.equals("postmeal_glucose", true)
}

fun IndividualReading.isHypoOrHyper(): Boolean {
    // The labelled this is the same receiver, so both checks read one field case-insensitively.
    return reading_interpretation.equals("hyper", true) || (IndividualReading@ this).reading_interpretation.equals("hypo", true)
}

fun IndividualReading.isUnknownMeal(): Boolean {
    return metric_type.equals("blood_glucose", true)
}

fun IndividualReading.isPreMeal(): Boolean {
    return metric_type.equals("premeal_glucose", true)
}

fun IndividualReading.isPostMeal(): Boolean {
    return metric_type.equals("postmeal_glucose", true)
}

/**
 * Passes time with the literal-Z millisecond ISO-8601 pattern to utcToLocalDate; the GraphEntry
 * and IndividualReading versions use the same pattern.
 */
fun WeeklyAvg.localDate(): Date? = time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

fun GraphEntry.localDate(): Date? = time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

/**
 * Uses toDate rather than utcToLocalDate, with the same pattern.
 */
fun GraphEntry.toDate(): Date? = time.toDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

fun IndividualReading.localDate(): Date? = time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
