/*
 * Maps a PinningMode to the X509TrustManager that enforces it: the platform default, or a
 * public-key or certificate pinning manager. A null mode falls back to the default, and
 * createDefaultTrustManager returns null instead of throwing when the platform factory cannot
 * supply one.
 */
package org.kp.kpsecurity.certificates.trust

import org.kp.kpsecurity.KPSecurityLog
import org.kp.kpsecurity.certificates.PinningMode
import java.security.KeyStore
import java.util.Arrays
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object  X509TrustManagerFactory {

    @JvmStatic
    fun createTrustManager(pinningMode: PinningMode?): X509TrustManager?{
        val trustManager = when (pinningMode){
            PinningMode.DEFAULT_ANDROID -> createDefaultTrustManager()
            PinningMode.PUBLIC_KEY      -> PublicKeyTrustManager()
            PinningMode.CERTIFICATE     -> CertificateTrustManager()
            else                        -> createDefaultTrustManager()
        }

        return trustManager
    }

    fun createDefaultTrustManager(): X509TrustManager? {
        var trustManager: X509TrustManager? = null
        try {
            val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
            val tmf = TrustManagerFactory.getInstance(tmfAlgorithm)
            // A null KeyStore makes the factory use the system's default trusted CAs.
            tmf.init(null as KeyStore?)
            val trustManagers = tmf.trustManagers
            // Exactly one X509 manager is expected, and anything else raises here, which the catch
            // below turns into a logged null result.
            if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
                throw IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers))
            }
            trustManager = trustManagers[0] as X509TrustManager
        } catch (e: java.lang.Exception) {
            KPSecurityLog.e("X509TrustManagerFactory", "Exception while building default Trust Manager: ${KPSecurityLog.getStackTraceString(e)}")
        }

        return trustManager
    }
}
