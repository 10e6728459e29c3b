/*
 * Lists the string fields of a single weight reading, including user notes.
 */
package org.kp.consumer.remotepatientmonitoring.entity

interface WeightBiometricReading {
    val id: String
    val value: String
    val time: String
    val reading_interpretation: String
    val metric_type: String
    val user_notes: String
}
