/*
 * Declares only a measurement type string, which other reading contracts extend.
 */
package org.kp.consumer.remotepatientmonitoring.entity

interface GraphEntryMeasurement {
    val measurementType: String
}
