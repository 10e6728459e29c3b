/*
 * Pairs a notification's description with its identifier; both default to empty strings.
 */
package org.kp.consumer.remotepatientmonitoring.entity

data class Notification(
    val description: String = "",
    val notification_id: String = ""
)
