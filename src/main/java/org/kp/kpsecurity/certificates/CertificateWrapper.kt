/*
 * Holds process-wide pinning settings and checks a server certificate, or its public key, against
 * the pinned set that CertificateHelper loads from assets, so loadCertFromAsset is expected to run
 * before either check.
 */
package org.kp.kpsecurity.certificates

import android.content.res.AssetManager
import org.kp.kpsecurity.KPSecurityLog
import java.security.cert.Certificate
import java.security.cert.X509Certificate

object  CertificateWrapper {

    var modeState: PinningMode? = null
    var isHostnameChecking = false

    @JvmStatic
    fun isCertificateMatching(certificate: Certificate?): Boolean {
        val cert = certificate as X509Certificate?
        return cert in CertificateHelper.getCertList()!!
    }

    @JvmStatic
    fun isPublicKeyMatching(certificate: Certificate?): Boolean {
        certificate?.let { return certificate.publicKey in CertificateHelper.getCertPublicKeyList()!! }
        // A null certificate never matches.
        return false
    }

    @JvmStatic
    fun loadCertFromAsset(assetManager: AssetManager){
        try{
            CertificateHelper.loadCertificates(assetManager)
        }catch(e :Exception){
            KPSecurityLog.i("CertificateWrapper", "Exception while loading certificates: ${KPSecurityLog.getStackTraceString(e)}")
        }
    }

    @JvmStatic
    fun isHostnameChecking(hostnameChecking: Boolean) {
        isHostnameChecking = hostnameChecking
    }
}
