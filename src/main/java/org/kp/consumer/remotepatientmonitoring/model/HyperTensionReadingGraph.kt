/*
 * String-only serializable record implementing HypertensionBiometricReading, where pulse has its
 * own unit field, and id is the only property with a default, so callers may omit it at
 * construction.
 */
package org.kp.consumer.remotepatientmonitoring.model

import java.io.Serializable
import org.kp.consumer.remotepatientmonitoring.entity.HypertensionBiometricReading

data class HyperTensionReadingGraph(
    override var id: String = "",
    override var diastolic: String,
    override var systolic: String,
    override var pulse: String,
    override var reading_interpretation: String,
    override var unit: String,
    override var unit_pulse: String,
    override var user_notes: String,
    override var time: String
) : Serializable, HypertensionBiometricReading
