/*
 * Adds a reading interpretation string on top of the measurement type.
 */
package org.kp.consumer.remotepatientmonitoring.entity

interface GraphEntryMeasurementInterpretation: GraphEntryMeasurement {
    val reading_interpretation: String
}
