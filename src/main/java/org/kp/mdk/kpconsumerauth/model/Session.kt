/*
 * Serializable data class pairing a user, a token and an optional auth interrupt.
 */
package org.kp.mdk.kpconsumerauth.model

import java.io.Serializable

import org.kp.mdk.kpconsumerauth.interrupt.AuthInterrupt

/**
 * Represent a session
 */
data class Session(internal val mUser: User?, internal var mToken: String?,internal val mAuthInterrupt: AuthInterrupt? =null) : Serializable {
    val authInterrupt: AuthInterrupt? get() = mAuthInterrupt
    /**
     * mToken is a var, so this value can change after construction.
     */
    val token: String? get() = mToken
    val user: User? get() = mUser
}
