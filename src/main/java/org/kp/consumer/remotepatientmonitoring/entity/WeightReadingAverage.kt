/*
 * Exposes only the averaged body weight and its interpretation, both held as strings.
 */
package org.kp.consumer.remotepatientmonitoring.entity

interface WeightReadingAverage {
    val body_weight: String
    val reading_interpretation: String
}
