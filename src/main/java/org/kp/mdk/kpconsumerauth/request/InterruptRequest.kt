/*
 * Builds a PUT request that sends the user's answer to an auth interrupt. setContent replaces the
 * constructor's /mycare/ URL, sets the body and adds the session headers, so it must be called
 * before the request is sent.
 */
package org.kp.mdk.kpconsumerauth.request

import org.json.JSONObject
import org.kp.kpnetworking.httpclients.okhttp.KPCookieJar
import org.kp.kpnetworking.request.BaseRequestConfig
import org.kp.mdk.kpconsumerauth.interrupt.AuthInterrupt
import org.kp.mdk.kpconsumerauth.model.ClientInfo
import org.kp.mdk.kpconsumerauth.model.EnvironmentConfig

const val INTERRUPT_URL = "user/v1.0/interrupt"

class InterruptRequest(clientInfo: ClientInfo, private val environmentConfig : EnvironmentConfig)
    : StandardRequest(BaseRequestConfig.REQUEST_TYPE.PUT, clientInfo, environmentConfig.baseURL + "/mycare/" + INTERRUPT_URL) {


    /**
     * The body and URL are set before the cookies are checked, so a missing cookie throws
     * IllegalStateException after they change. Mandatory interrupts use /care/ and the
     * SessionToken cookie, others use /mycare/ and ssosession. A baseURL of B gives
     * B/care/user/v1.0/interrupt or B/mycare/user/v1.0/interrupt, and the X-sessionId cookie is
     * required either way.
     */
    fun setContent(userResponse : JSONObject, authInt: AuthInterrupt, cookieJar: KPCookieJar) {
        setBody(userResponse.toString())
        mUrl = if(authInt.interruptType.isInterruptMandatory) {
            environmentConfig.baseURL + "/care/" + INTERRUPT_URL
        } else {
            environmentConfig.baseURL + "/mycare/" + INTERRUPT_URL
        }

        val sessionIdCookies = cookieJar.getCookie("X-sessionId") ?: throw IllegalStateException("HttpCookie for X-sessionId is null")
        val sessionIdValue = sessionIdCookies.value
        addHeader("X-sessionId", sessionIdValue)
        if (authInt.interruptType.isInterruptMandatory) {
            val sessionTokenCookies = cookieJar.getCookie("SessionToken") ?: throw IllegalStateException("HttpCookie for Session Id is null")
            val ssoCookieValue = sessionTokenCookies.value
            addHeader("SessionToken", ssoCookieValue)
        }else{
            val ssoCookies = cookieJar.getCookie("ssosession") ?: throw IllegalStateException("HttpCookie for SSO session is null")
            val ssoCookieValue = ssoCookies.value
            addHeader("ssosession", ssoCookieValue)
        }
    }
}
