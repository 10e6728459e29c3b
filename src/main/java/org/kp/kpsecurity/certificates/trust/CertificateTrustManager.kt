package org.kp.kpsecurity.certificates.trust

import org.kp.kpsecurity.certificates.CertificateWrapper
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Pinning trust manager: a server chain is trusted only when it holds a certificate that is one of the pinned certificates
 * (loaded from the assets by CertificateHelper).
 */
class CertificateTrustManager : X509TrustManager {

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        throw CertificateException("Client certificates are not pinned")
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        if (chain.none { CertificateWrapper.isCertificateMatching(it) }) {
            throw CertificateException("No pinned certificate in the server chain")
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
}
