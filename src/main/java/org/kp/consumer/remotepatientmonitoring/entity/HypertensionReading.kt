/*
 * Defines the string fields of a blood-pressure reading, including time, units and interpretation,
 * which GraphEntry supplies through HypertensionBiometricReading.
 */
package org.kp.consumer.remotepatientmonitoring.entity

interface HypertensionReading {
    val systolic: String
    val diastolic: String
    val pulse:String
    val time: String
    val unit:String
    val unit_pulse:String
    val reading_interpretation:String
}
