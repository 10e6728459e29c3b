/*
 * Adds id, time, notes and metric type to GlucoseReading's two members, all as read-only strings.
 */
package org.kp.consumer.remotepatientmonitoring.entity

/**
 * One stored glucose reading: its id, time, metric type and the user's notes.
 */
interface GlucoseBiometricReading : GlucoseReading {
    val id: String
    val time: String
    val user_notes: String
    val metric_type: String
}
