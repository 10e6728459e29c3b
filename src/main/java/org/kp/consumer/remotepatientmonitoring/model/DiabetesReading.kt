/*
 * Serializable glucose reading whose string fields implement GlucoseBiometricReading.
 */
package org.kp.consumer.remotepatientmonitoring.model

import java.io.Serializable
import java.util.Date
import org.kp.consumer.remotepatientmonitoring.entity.GlucoseBiometricReading
import org.kp.consumer.remotepatientmonitoring.util.utcToLocalDate

data class DiabetesReading(
    override var id: String,
    override var time: String,
    override var user_notes: String,
    override var metric_type: String,
    override var value: String,
    override var reading_interpretation: String
) : Serializable, GlucoseBiometricReading

/**
 * Parses time with a millisecond pattern ending in a literal Z and hands it to utcToLocalDate; the
 * result is nullable, so callers must handle a missing Date.
 */
fun DiabetesReading.localDateHH_MM_SS_SSS(): Date? = utcToLocalDate(time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
