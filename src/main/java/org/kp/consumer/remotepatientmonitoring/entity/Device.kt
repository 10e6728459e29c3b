/*
 * Plain data holder for a device's manufacturer, model and peripheral ID.
 */
package org.kp.consumer.remotepatientmonitoring.entity

data class Device(
    val manufacturer: String = "",
    val model: String = "",
    val peripheral_id: Int = 0
)
