package org.kp.consumer.remotepatientmonitoring.entity

/**
 * All four belnovel values are required and non-null.
 */
data class UserInfo(
    val belnovelMobileToken: String,
    val belnovelOrgId: String,
    val belnovelUserId: String,
    val belnovelUserUid: String
)
