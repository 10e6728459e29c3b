package org.kp.consumer.remotepatientmonitoring.entity

/**
 * Answer of the source call; its statusDesc is the message shown when it fails.
 */
data class EnrollmentSourceEntity(
    val status: Int = 0,
    val statusDesc: String? = ""
)
