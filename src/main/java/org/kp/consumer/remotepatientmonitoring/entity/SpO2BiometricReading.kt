/*
 * Extends SpO2Reading with an id and user notes for one stored reading.
 */
package org.kp.consumer.remotepatientmonitoring.entity

interface SpO2BiometricReading : SpO2Reading {
    val id: String
    val user_notes: String
}
