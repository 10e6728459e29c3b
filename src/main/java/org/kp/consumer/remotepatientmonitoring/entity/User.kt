/*
 * Wraps UserInfo with a numeric status and its description; no field has a default.
 */
package org.kp.consumer.remotepatientmonitoring.entity

data class User(
    val status: Int,
    val statusDesc: String,
    val userInfo: UserInfo
)
