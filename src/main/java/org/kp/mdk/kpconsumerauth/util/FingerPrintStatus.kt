/*
 * The five outcome states that a fingerprint result can report.
 */
package org.kp.mdk.kpconsumerauth.util

enum class FingerPrintStatus {
    RESET_TIMER,
    AUTHENTICATED,
    FAILURE,
    ERROR,
    HELP
}
