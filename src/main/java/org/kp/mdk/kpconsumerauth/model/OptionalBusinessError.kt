/*
 * Enumerates three optional business error kinds, known only by their names.
 */
package org.kp.mdk.kpconsumerauth.model

enum class OptionalBusinessError {
    CAFH, WAMSG, PEM
}
