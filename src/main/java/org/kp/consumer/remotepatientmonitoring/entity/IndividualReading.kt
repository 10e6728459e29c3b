/*
 * A single reading record that keeps every measurement field as a mutable string and implements
 * several reading interfaces, so one object can be passed wherever any of those types is expected.
 */
package org.kp.consumer.remotepatientmonitoring.entity

import java.io.Serializable

/**
 * Every property defaults to an empty string, so fields left unset stay empty rather than null.
 */
data class IndividualReading(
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
    override var measurementType: String = ""
) : Serializable, GlucoseBiometricReading, HypertensionBiometricReading, WeightBiometricReading, SpO2BiometricReading, GraphEntryMeasurementInterpretation
