/*
 * Implements X509TrustManager with check methods that return without throwing, which the TLS layer
 * takes as acceptance of any chain.
 */
package org.kp.mdk.kpconsumerauth.util.security

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * The trust manager that SecurityUtil hands the sign-in socket factory when full trust is allowed:
 * it accepts every certificate chain, so the handshake never rejects the server.
 */
class KpFullTrustManager : X509TrustManager {

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
    }

    /**
     * A new empty array on each call, so no issuer is advertised.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
}
