/*
 * Implements Security by combining an injected key store factory with two trust managers. The
 * checking manager is built over the device's CA store. The socket factory uses either that
 * manager or the full-trust one, depending on the flag.
 */
package org.kp.mdk.kpconsumerauth.util.security

import java.security.KeyStore
import javax.inject.Inject
import javax.net.ssl.TrustManager

class SecurityUtil @Inject constructor(
    val keyStoreFactory: KeyStoreFactory,
    val trustManager: KpTrustManager,
    val fullTrustManager: KpFullTrustManager
) : Security {

    override fun getCertCheckingTrustManager(): TrustManager? {
        val mKeyStore: KeyStore = keyStoreFactory.getKeyStore("AndroidCAStore")
        // Loading with a null stream and a null password reads the platform's installed CA
        // certificates.
        mKeyStore.load(null, null)
        return trustManager.build(mKeyStore)
    }

    override fun getKPSSLSocketFactory(allowFullTrust: Boolean): CustomSSLSocketFactory {
        var truststore: KeyStore? = null
        var trustManager: TrustManager? = null
        if (allowFullTrust) {
            truststore = keyStoreFactory.getKeyStore("BKS")
            truststore.load(null, null)
            trustManager = fullTrustManager
        } else {
            trustManager = getCertCheckingTrustManager()
        }

        return CustomSSLSocketFactory(truststore, trustManager)
    }

}
