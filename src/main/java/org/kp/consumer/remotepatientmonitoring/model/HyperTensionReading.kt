/*
 * Groups diastolic, systolic and pulse Entry objects into one serializable record, compared field
 * by field as a data class.
 */
package org.kp.consumer.remotepatientmonitoring.model

import java.io.Serializable
import org.kp.consumer.remotepatientmonitoring.entity.Entry

data class HyperTensionReading(
    var diastolic: Entry,
    var systolic: Entry,
    var pulse: Entry
) : Serializable
