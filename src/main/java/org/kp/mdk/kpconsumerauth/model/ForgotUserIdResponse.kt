/*
 * Mutable data class holding a nullable update value, user id and errors.
 */
package org.kp.mdk.kpconsumerauth.model

data class ForgotUserIdResponse (
        var update:String?,
        var userid:String?,
        var errors: Errors?)
