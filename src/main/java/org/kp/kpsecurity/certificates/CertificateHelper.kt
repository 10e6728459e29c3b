/*
 * Loads every .cer or .der file in the asset root into two parallel lists, one of certificates and
 * one of their public keys, and into an in-memory keystore. The lists are mutable state shared by
 * the whole object, and the getters expose them directly. loadCertificates must run before
 * buildTrustManager whenever pinning is in use. buildTrustManager passes the pinning mode on to
 * X509TrustManagerFactory.
 */
package org.kp.kpsecurity.certificates

import android.content.res.AssetManager
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.security.KeyStore
import java.security.PublicKey
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import org.kp.kpsecurity.AppConstants
import org.kp.kpsecurity.KPSecurityLog
import org.kp.kpsecurity.certificates.trust.X509TrustManagerFactory

object CertificateHelper {

    private val mTag = "CertificateHelper"
    private var certKeyStore: KeyStore? = null
    /**
     * Index i of publicKeys holds the key of certificate i, because each file adds its key and
     * then its certificate. Both lists stay null until loadCertificates runs.
     */
    var certificates: ArrayList<X509Certificate>? = null
    var publicKeys: ArrayList<PublicKey>? = null

    /**
     * Build Trust Manager based on the user specific options
     */
    @JvmStatic
    fun buildTrustManager(pinningMode: PinningMode): X509TrustManager? {
        // DEFAULT_ANDROID needs no loaded certificates. Every other mode throws AssertionError
        // until both lists exist, even if they are empty.
        if (pinningMode != PinningMode.DEFAULT_ANDROID &&
                (certificates == null || publicKeys == null)) {
            throw AssertionError("You must first call loadCertificates() if using certificate pinning")
        }
        return X509TrustManagerFactory.createTrustManager(pinningMode)
    }

    @JvmStatic
    fun getCertList(): List<X509Certificate>? {
        return certificates
    }

    @JvmStatic
    fun getCertPublicKeyList(): List<PublicKey>? {
        return publicKeys
    }

    @JvmStatic
    fun loadCertificates(assetManager: AssetManager) {
        val keystoreType = KeyStore.getDefaultType()
        var certInputStream: BufferedInputStream? = null
        // New lists are created before the try, so each call replaces earlier results. They are
        // non-null even if loading fails.
        publicKeys = ArrayList()
        certificates = ArrayList()

        try {
            // Lists only the asset root, not subfolders. A null listing makes !! throw, and the
            // catch below handles it.
            val fileNames = assetManager.list("")!!.asList()
            val cf = CertificateFactory.getInstance(AppConstants.CERTIFICATE_TYPE)

            certKeyStore = KeyStore.getInstance(keystoreType)
            // A keystore must be loaded, here as empty, before entries can be set.
            certKeyStore?.load(null, null)

            // If any file throws, the loop stops, and certificates added before it stay in the
            // lists.
            for (fileName in fileNames) {
                if (isCertificateFile(fileName)) {
                    certInputStream = BufferedInputStream(assetManager.open(fileName))
                    val cert: Certificate
                    cert = cf.generateCertificate(certInputStream)
                    addPublicKey(cert)
                    addCertificate(cert)
                    // The asset file name serves as the keystore alias.
                    certKeyStore?.setCertificateEntry(fileName, cert)
                }
            }
        } catch (e: Exception) {
            KPSecurityLog.e(mTag, "Exception while loading certificate: " + KPSecurityLog.getStackTraceString(e))
        } finally {
            if (certInputStream != null) {
                try {
                    certInputStream.close()
                } catch (e: IOException) {
                    KPSecurityLog.e(mTag, "Exception when trying to close the buffered input stream." + KPSecurityLog.getStackTraceString(e))
                }

            }
        }
    }

    fun addCertificate(cert: Certificate) {
        // An X.509 CertificateFactory yields X509Certificate objects, so this cast holds for
        // certificates produced here.
        certificates!!.add(cert as X509Certificate)
    }

    fun addPublicKey(cert: Certificate?) {
        publicKeys!!.add((cert as X509Certificate).publicKey)
    }

    /**
     * Certificate can be loaded only when the file is of .cer or .der format
     */
    fun isCertificateFile(fileName: String): Boolean {
        // Drops any directory part before the extension is taken.
        val name = File(fileName).name
        val i = name.lastIndexOf('.')
        var extension = ""
        if (i != -1) {
            // Text after the last dot: "root.CER" gives "CER" (accepted, case ignored),
            // "a.cer.bak" gives "bak" (rejected), and "README" has no dot, so its extension stays
            // empty and it is rejected.
            extension = name.substring(i + 1)
        }
        return extension.equals("cer", ignoreCase = true) || extension.equals("der", ignoreCase = true)
    }
}
