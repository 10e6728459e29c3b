/*
 * Reports a canceled interrupt to the authentication handler that SessionController currently
 * holds.
 */
package org.kp.mdk.kpconsumerauth.controller

fun notifyInterruptCanceled() {
    SessionController.authenticationHandler.canceled()
}
