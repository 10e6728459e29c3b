/*
 * Selects how server certificates are trusted, and mPosition gives each mode a fixed integer.
 */
package org.kp.kpsecurity.certificates

enum class PinningMode(val mPosition: Int) {
    DEFAULT_ANDROID(0),
    PUBLIC_KEY(1),
    CERTIFICATE(2)
}
