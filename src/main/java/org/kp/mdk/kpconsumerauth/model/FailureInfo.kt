/*
 * Mutable holder of three failure flags plus an optional error code and message.
 */
package org.kp.mdk.kpconsumerauth.model

class FailureInfo(
    var accountlocked: Boolean,
    var errorCode: String?,
    var authenticationfailed: Boolean,
    var unauthorized: Boolean,
    var errorMsg: String?
)
