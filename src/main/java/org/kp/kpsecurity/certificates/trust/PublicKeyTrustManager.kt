/*
 * Public-key pinning for TLS servers. It works like CertificateTrustManager but matches on the
 * public key, so a re-issued certificate with the same key is still accepted. It walks signer
 * links from the server certificate through the chain and rejects the chain when no pinned key is
 * reached.
 */
package org.kp.kpsecurity.certificates.trust

import org.kp.kpsecurity.certificates.CertificateWrapper
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Pinning trust manager: a server chain is trusted only when it holds a certificate whose public key is among the pinned certificates' public keys
 * (loaded from the assets by CertificateHelper) and the server's certificate is signed by that key, directly or through CAs in the chain.
 */
class PublicKeyTrustManager : X509TrustManager {

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        // Client authentication is never accepted.
        throw CertificateException("Client certificates are not pinned")
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        // From the server's certificate, each step moves to the chain member, in any order, that
        // signed the current one, until a pinned certificate is reached.
        var cert = chain.firstOrNull()
        // steps limits the walk to chain.size − 1 moves, so cycles end.
        var steps = 0
        while (cert != null && !CertificateWrapper.isPublicKeyMatching(cert)) {
            val signed: X509Certificate = cert
            // For [leaf, intermediate, root] with the intermediate's key pinned, one move finds
            // the intermediate and the loop stops. If no key matches, the third step gives null.
            cert = if (++steps < chain.size) chain.firstOrNull { it !== signed && isIssuer(it, signed) } else null
        }
        // An empty or unlinked chain, or one without a pinned key, fails here.
        if (cert == null) {
            throw CertificateException("No pinned certificate in the server chain")
        }
    }

    // A signer must be a CA, unless its key is a pinned one.
    private fun isIssuer(issuer: X509Certificate, cert: X509Certificate): Boolean =
        (issuer.basicConstraints >= 0 || CertificateWrapper.isPublicKeyMatching(issuer)) &&
            runCatching { cert.verify(issuer.publicKey) }.isSuccess

    /**
     * Returns an empty array, so no acceptable issuers are advertised.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
}
