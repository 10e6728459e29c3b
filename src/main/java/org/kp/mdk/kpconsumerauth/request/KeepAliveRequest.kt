/*
 * Builds the keep-alive GET request. setContent picks the secured or open endpoint and should run
 * once before the request is sent.
 */
package org.kp.mdk.kpconsumerauth.request

import org.kp.kpnetworking.httpclients.okhttp.KPCookieJar
import org.kp.kpnetworking.request.BaseRequestConfig
import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig

class KeepAliveRequest(clientInfo: ClientInfo, private val environmentConfig : EnvironmentConfig)
    : StandardRequest(BaseRequestConfig.REQUEST_TYPE.GET, clientInfo, environmentConfig.webURL + "/care/idm/v1.0/keepalive") {

    /**
     * Secured runs replace the URL with the consumer keepalive path. Open runs keep the
     * constructor URL and need the X-sessionId cookie, or setContent throws IllegalStateException.
     * Both append ?ts=<current millis>, so each URL differs.
     */
    fun setContent(isSecured:Boolean, cookieJar:KPCookieJar) {
            if(isSecured) {
                mUrl = environmentConfig.webURL + "/health/mycare/consumer/keepalive"
            } else {
                val sessionIdCookies = cookieJar.getCookie("X-sessionId") ?: throw IllegalStateException("HttpCookie for X-sessionId is null")
                val sessionIdValue = sessionIdCookies.value
                addHeader("X-sessionId", sessionIdValue)
                addHeader("X-sessionToken","true")
            }
            mUrl = "$mUrl?ts=${System.currentTimeMillis()}"
    }
}
