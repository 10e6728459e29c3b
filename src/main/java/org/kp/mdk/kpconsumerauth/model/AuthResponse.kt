/*
 * Holds an authentication result: a success flag, nullable error texts, interrupts, user, failure
 * info and user type.
 */
package org.kp.mdk.kpconsumerauth.model

data class AuthResponse(
    var businessError: String?,
    var success: Boolean,
    var systemError: String?,
    var interrupts: List<String>?,
    var user: User?,
    var failureInfo: FailureInfo?,
    var userType: String?
)
