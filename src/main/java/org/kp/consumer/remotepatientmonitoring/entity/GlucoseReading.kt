/*
 * Both members are strings, the value included.
 */
package org.kp.consumer.remotepatientmonitoring.entity

/**
 * A glucose value with its interpretation.
 */
interface GlucoseReading {
    val reading_interpretation: String
    val value: String
}
