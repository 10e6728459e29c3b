/*
 * Defines one reading type that fulfils the glucose, hypertension, weight and graph-interpretation
 * reading contracts at once, so a single instance can be passed to code expecting any of them, and
 * Serializable lets it be written with Java serialization.
 */
package org.kp.consumer.remotepatientmonitoring.model

import java.io.Serializable
import org.kp.consumer.remotepatientmonitoring.entity.GlucoseBiometricReading
import org.kp.consumer.remotepatientmonitoring.entity.GraphEntryMeasurementInterpretation
import org.kp.consumer.remotepatientmonitoring.entity.HypertensionBiometricReading
import org.kp.consumer.remotepatientmonitoring.entity.WeightBiometricReading

/**
 * Every property defaults to an empty string, so NoReading() with no arguments yields an instance
 * whose fields are all empty, and as a data class any two such instances compare equal.
 */
data class NoReading(
        override var id: String = "",
        override var diastolic: String = "",
        override var systolic: String = "",
        override var pulse: String = "",
        override var time: String = "",
        override var unit: String = "",
        override var unit_pulse: String = "",
        override var metric_type: String = "",
        override var reading_interpretation: String = "",
        override var user_notes: String = "",
        override var value: String = "",
        override var measurementType: String = "",
) : Serializable, GlucoseBiometricReading, HypertensionBiometricReading,
        WeightBiometricReading, GraphEntryMeasurementInterpretation
