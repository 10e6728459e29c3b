/*
 * Callback contract reporting an authentication outcome as a cancel, a Session on success, or an
 * AuthError.
 */
package org.kp.mdk.kpconsumerauth.model

import java.io.Serializable
import org.kp.mdk.kpconsumerauth.model.error.AuthError

/**
 * Extends Serializable, so implementations and any state they hold must be serializable to be
 * written out with it.
 */
interface AuthenticationHandler : Serializable {
    fun canceled()

    fun success(session: Session)

    fun failure(authError: AuthError)
}
