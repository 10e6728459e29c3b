/*
 * Holds one weekly average reading in which every string field defaults to empty. One instance can
 * therefore serve the blood pressure, weight and SpO2 average interfaces it implements.
 */
package org.kp.consumer.remotepatientmonitoring.entity

data class WeeklyAvg(
    override val diastolic: String = "",
    override val reading_interpretation: String = "",
    override val systolic: String = "",
    override val pulse: String = "",
    override val time: String = "",
    override val unit: String = "",
    override val unit_pulse: String = "",
    val postmeal_glucose: PostmealGlucose = PostmealGlucose(),
    val premeal_glucose: PremealGlucose = PremealGlucose(),
    override val value: String = "",
    override val body_weight: String = "",
    override val measurementType: String = ""
) : HypertensionReading, WeightReadingAverage, SpO2ReadingAverage,
    GraphEntryMetricBase, GraphEntryMeasurementInterpretation
