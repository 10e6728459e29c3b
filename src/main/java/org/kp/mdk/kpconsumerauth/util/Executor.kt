/*
 * Runs suspend blocks on either an I/O or a main-thread coroutine context.
 */
package org.kp.mdk.kpconsumerauth.util

interface Executor {
    fun launchIO(function: suspend () -> Unit)
    fun launchMain(function: suspend () -> Unit)
}
