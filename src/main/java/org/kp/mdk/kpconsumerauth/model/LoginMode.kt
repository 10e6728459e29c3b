/*
 * Enumerates the two login modes: manual entry or fingerprint.
 */
package org.kp.mdk.kpconsumerauth.model

enum class LoginMode {
    MANUAL, FINGERPRINT
}
