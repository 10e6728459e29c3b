/*
 * Declares a string value, pulse and interpretation, with no units or time, unlike SpO2Reading.
 */
package org.kp.consumer.remotepatientmonitoring.entity

interface SpO2ReadingAverage {
    val value: String
    val pulse: String
    val reading_interpretation: String
}
