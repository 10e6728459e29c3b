/*
 * Adds an identifier and user notes to a blood-pressure reading.
 */
package org.kp.consumer.remotepatientmonitoring.entity

interface HypertensionBiometricReading: HypertensionReading {
    val id:String
    val user_notes:String
}
