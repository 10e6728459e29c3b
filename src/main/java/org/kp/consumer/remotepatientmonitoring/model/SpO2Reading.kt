/*
 * Pairs an SpO2 entry with its pulse entry as one serializable value.
 */
package org.kp.consumer.remotepatientmonitoring.model

import java.io.Serializable
import org.kp.consumer.remotepatientmonitoring.entity.Entry

data class SpO2Reading(var spo2: Entry, var pulse: Entry) : Serializable
