package org.kp.consumer.remotepatientmonitoring.entity

/**
 * Answer of the enroll and unenroll calls.
 */
data class EnrollEntity(
    val status: Int = 0,
    val statusDesc: String = ""
)
