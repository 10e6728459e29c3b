/*
 * Builds a new RequestHandler on each call, pinned with the SecurityUtil trust manager and socket
 * factory and with cookie support turned on.
 */
package org.kp.mdk.kpconsumerauth.request

import javax.inject.Inject
import javax.net.ssl.X509TrustManager
import org.kp.kpnetworking.dispatcher.RequestHandler
import org.kp.mdk.kpconsumerauth.util.security.SecurityUtil

class KPRequestDecorator @Inject constructor(private val securityUtil: SecurityUtil) {
    fun decorateRequestHandler(): RequestHandler {
        val builder = RequestHandler.RequestHandlerBuilder()
        val x509TrustManager=securityUtil.getCertCheckingTrustManager()
        // The safe cast passes null when the trust manager is not an X509TrustManager.
        builder.setCustomCertificatePinning(x509TrustManager as? X509TrustManager, securityUtil.getKPSSLSocketFactory(true));
        builder.supportCookies(true)
        return RequestHandler(builder)
    }
}
