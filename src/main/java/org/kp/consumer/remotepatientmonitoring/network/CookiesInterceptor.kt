/*
 * Adds a session cookie, built from SessionUtility's token and GUID, to each outgoing OkHttp
 * request. It logs the header builder and a masked copy of the cookie, then sends the rebuilt
 * request on down the chain.
 */
package org.kp.consumer.remotepatientmonitoring.network

import okhttp3.Interceptor
import okhttp3.Response
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.SessionUtility

class CookiesInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()

        // addHeader appends rather than replaces, so any Cookie header already on the request is
        // kept next to this one.
        builder.addHeader("Cookie", "ObSSOCookie=" + SessionUtility.getToken() + "; " + "soguid = " + SessionUtility.getGUID())
        KPLog.d("Cookie", builder.toString())
        // The session token is not written to the log
        KPLog.d("CookieValue", "<redacted>" + "; " + "soguid = " + SessionUtility.getGUID())
        return chain.proceed(builder.build())
    }
}
