/*
 * Mutable data class of four nullable strings, each defaulting to empty.
 */
package org.kp.mdk.kpconsumerauth.model

data class ForgotUserInfo(
    var dateOfBirth: String? = "",
    var medicalRecordNumber: String? = "",
    var regionCode: String? = "",
    var lastName: String? = ""
)
