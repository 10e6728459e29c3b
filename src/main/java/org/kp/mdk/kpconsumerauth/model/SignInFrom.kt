/*
 * Enumerates where a sign-in started: client or modal.
 */
package org.kp.mdk.kpconsumerauth.model

enum class SignInFrom {
    CLIENT, MODAL
}
