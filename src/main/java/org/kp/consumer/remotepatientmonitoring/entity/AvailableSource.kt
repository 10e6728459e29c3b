/*
 * Pairs a source name with its device list; both default to empty.
 */
package org.kp.consumer.remotepatientmonitoring.entity

data class AvailableSource (
    val devices: List<Device> = emptyList<Device>(),
    val source_name: String = ""
)
