/*
 * Maps each RequestAction to a new request of the matching class. Callers cast the result and call
 * its setup method, as SessionRepository does for KEEPALIVE.
 */
package org.kp.mdk.kpconsumerauth.request

import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig

class RequestFactory {
    enum class RequestAction {
        LOGIN,
        LOGOUT,
        INTERRUPT,
        KEEPALIVE
    }

    /**
     * The when is exhaustive, so a new enum constant will not compile until it gets a branch here.
     */
    fun getRequest(requestAction: RequestAction, clientInfo: ClientInfo, environmentConfig : EnvironmentConfig): StandardRequest {
        return when (requestAction) {
            RequestAction.LOGIN -> LoginRequest(clientInfo, environmentConfig)
            RequestAction.LOGOUT -> LogoutRequest(clientInfo, environmentConfig)
            RequestAction.INTERRUPT -> InterruptRequest(clientInfo, environmentConfig)
            RequestAction.KEEPALIVE -> KeepAliveRequest(clientInfo, environmentConfig)
        }
    }
}
