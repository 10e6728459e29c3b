/*
 * Status record with id, sub-status and transition time; only status_id is mutable.
 */
package org.kp.consumer.remotepatientmonitoring.entity

data class CurrentStatus (
    val status: String = "",
    var status_id: Int = 0,
    val sub_status: String = "",
    val transitioned_at: String = ""
)
