/*
 * Holds one averaged reading as plain strings so one object can stand in for each of the five
 * reading and graph-entry interfaces it implements.
 */
package org.kp.consumer.remotepatientmonitoring.entity

/**
 * Every field defaults to an empty string, so omitted arguments give empty text, not null.
 */
data class MonthlyAvg(
    override val diastolic: String = "",
    override val reading_interpretation: String = "",
    override val systolic: String = "",
    override val pulse: String = "",
    override val time: String = "",
    override val unit: String = "",
    override val unit_pulse: String = "",
    override val value: String = "",
    override val body_weight: String = "",
    override val measurementType: String = ""
) : HypertensionReading, WeightReadingAverage, SpO2ReadingAverage, GraphEntryMetricBase,
    GraphEntryMeasurementInterpretation
