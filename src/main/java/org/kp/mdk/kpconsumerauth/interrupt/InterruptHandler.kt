/*
 * Callback contract for answering an interrupt with the user's response, or for cancelling it.
 */
package org.kp.mdk.kpconsumerauth.interrupt

import java.io.Serializable

interface InterruptHandler: Serializable {
  suspend fun processInterrupt(authInterrupt: AuthInterrupt, userResponse: Any)
  suspend fun canceled()
}
