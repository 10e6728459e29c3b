/*
 * Declares a single no-argument completion callback whose implementations must be
 * Java-Serializable.
 */
package org.kp.mdk.kpconsumerauth.model

import java.io.Serializable

interface SignOutHandler : Serializable {
    fun onCompletion()
}
