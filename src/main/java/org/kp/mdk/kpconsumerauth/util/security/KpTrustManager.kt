/*
 * An X509 trust manager that delegates every check to the default X509 trust manager built over a
 * given key store. build must be called first because it fills defaultTrustManager. Each check
 * method dereferences that field with !!, so it throws a NullPointerException if build was
 * skipped. build returns the same instance so the call can be chained.
 */
package org.kp.mdk.kpconsumerauth.util.security

import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class KpTrustManager : X509TrustManager {

    /**
     * Set only by build, and stays null if build throws.
     */
    var defaultTrustManager: X509TrustManager? = null
    val tag: String = this::class.java.simpleName

    private fun findX509TrustManager(tmf: TrustManagerFactory): X509TrustManager? {
        val trustManager = tmf.trustManagers
        // Returns the first X509 manager in the factory's list, or null if there is none.
        for (i in 0 until trustManager.size) {
            if (trustManager[i] is X509TrustManager) {
                return trustManager[i] as X509TrustManager
            }
        }
        return null
    }

    /*
    * This will build the "trusted" Trust Manager from a keystore trusted ca certificates
    */
    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class)
    fun build(localKeyStore: KeyStore): KpTrustManager {

        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // Uses the store's certificates as trust anchors.
        tmf.init(localKeyStore)
        val trustManagers = tmf.trustManagers
        // An empty list is reported as NoSuchAlgorithmException, matching the declared throws.
        if (trustManagers.isEmpty()) {
            throw NoSuchAlgorithmException("Trust manager not available")
        }
        this.defaultTrustManager = findX509TrustManager(tmf)
        if (this.defaultTrustManager == null) {
            throw IllegalStateException("Couldn't find X509TrustManager")
        }
        return this
    }

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
       return defaultTrustManager!!.checkClientTrusted(chain, authType)
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(certificates: Array<X509Certificate>, authType: String) {

         return defaultTrustManager!!.checkServerTrusted(certificates, authType)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return defaultTrustManager!!.acceptedIssuers
    }

}
