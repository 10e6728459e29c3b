/*
 * Contract for getting a socket factory and a certificate-checking trust manager.
 */
package org.kp.mdk.kpconsumerauth.util.security

import javax.net.ssl.TrustManager

interface Security {
    fun getKPSSLSocketFactory(allowFullTrust: Boolean): CustomSSLSocketFactory

    fun getCertCheckingTrustManager(): TrustManager?

}
