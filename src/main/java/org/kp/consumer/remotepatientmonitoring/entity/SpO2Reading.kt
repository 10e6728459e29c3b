/*
 * Describes one SpO2 reading, with the value, pulse, their units, the time and the interpretation
 * all held as strings.
 */
package org.kp.consumer.remotepatientmonitoring.entity

interface SpO2Reading {
    val value: String
    val unit: String
    val time: String
    val pulse: String
    val unit_pulse: String
    val reading_interpretation: String
}
