/*
 * Builds a DELETE on the same token path login uses, and setSession puts the session token in the
 * ssosession header.
 */
package org.kp.mdk.kpconsumerauth.request

import org.kp.kpnetworking.request.BaseRequestConfig
import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig
import org.kp.mdk.kpconsumerauth.model.Session

class LogoutRequest(clientInfo: ClientInfo, environmentConfig : EnvironmentConfig)
    : StandardRequest(BaseRequestConfig.REQUEST_TYPE.DELETE, clientInfo, environmentConfig.baseURL + "/care/v2.0/token") {


    fun setSession(session : Session) {
        addHeader("ssosession", session.token)
    }
}
