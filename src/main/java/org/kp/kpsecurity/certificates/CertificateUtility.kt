/*
 * TLS helpers. buildSSLContext and getPinnedSSLFactory wrap given trust managers in a TLS context.
 * buildSslSocketSession connects to a URL's host through the pinning trust manager for a mode and
 * returns the negotiated session. Its socket is kept in shared state, so closeSession must come
 * after it. Most helpers log exceptions and return null or partial results; buildSslSocketSession
 * and closeSession throw instead.
 */
package org.kp.kpsecurity.certificates

import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.net.URL
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import org.kp.kpsecurity.AppConstants
import org.kp.kpsecurity.KPSecurityLog
import org.kp.kpsecurity.certificates.trust.X509TrustManagerFactory

class CertificateUtility{

    companion object {

        private val tag = "CertificateUtility"
        /**
         * Holds only the most recent socket, since each buildSslSocketSession call overwrites it.
         */
        private var mSslSocket: SSLSocket? = null

        @JvmStatic
        fun buildSSLContext(wrappedTrustManagers: Array<TrustManager>?): SSLContext? {
            var sslContext: SSLContext? = null

            try {
                sslContext = SSLContext.getInstance(AppConstants.SSL_TYPE)
                // No client key managers and the default random source; a null trust manager array
                // makes JSSE use the platform default trust managers.
                sslContext?.init(null, wrappedTrustManagers, null)
            } catch (e: Exception) {
                KPSecurityLog.i(tag, "Exception while building Trust Manager: ${KPSecurityLog.getStackTraceString(e)}")
            }
            return sslContext
        }

        @Throws(Exception::class)
        @JvmStatic
        fun buildSslSocketSession(url: URL, pinningMode: PinningMode?): SSLSession {
            val instanceSslContext = SSLContext.getInstance(AppConstants.SSL_TYPE)
            instanceSslContext.init(null, arrayOf(X509TrustManagerFactory.createTrustManager(pinningMode)), null)
            val socketFactory = instanceSslContext.socketFactory
            mSslSocket = socketFactory.createSocket(url.host, if (url.port != -1) url.port else 443) as SSLSocket
            // Reading the session drives the TLS handshake, during which the pinning trust manager
            // checks the server chain.
            val sslSession = mSslSocket!!.session
            return sslSession
        }

        @Throws(Exception::class)
        @JvmStatic
        fun closeSession() {
            // Throws NullPointerException if buildSslSocketSession has not stored a socket yet.
            mSslSocket!!.close()
        }

        @JvmStatic
        fun copyInputStreamToString(inputStream: InputStream?): String {
            val out = StringBuilder()
            try {
                // Reads 1024 chars at a time until read returns -1, so input of any length is
                // gathered.
                val bufferSize = 1024
                val buffer = CharArray(bufferSize)
                // Bytes are decoded as UTF-8. A null stream makes this constructor throw, and the
                // catch then leaves the builder empty.
                val isReader: Reader = InputStreamReader(inputStream, "UTF-8")
                while (true) {
                    val rsz = isReader.read(buffer, 0, buffer.size)
                    if (rsz < 0) break
                    out.append(buffer, 0, rsz)
                }
            } catch (e: Exception) {
                // On a read error, the text read so far is still returned.
                KPSecurityLog.i(tag, "Exception while copying input stream to out put stream: ${KPSecurityLog.getStackTraceString(e)}")
            }
            return out.toString()
        }

        @JvmStatic
        fun getHostName(url: URL): String? {
            var hostName: String? = null
            try {
                hostName = url.host

                if (hostName != null) {
                    if (hostName.startsWith("www.")) {
                        hostName = hostName.substring(4)
                    }
                }
            } catch (e: Exception) {
                KPSecurityLog.i(tag, "Exception while extracting hostname: ${KPSecurityLog.getStackTraceString(e)}")
            }
            return hostName
        }
    }

    /**
     * Unlike the companion helpers, this needs a CertificateUtility instance. It returns null if
     * TLS is unavailable or the context rejects the trust managers.
     */
    fun getPinnedSSLFactory(trustManagers: Array<TrustManager>?): SSLSocketFactory? {
        var sslSocketFactory: SSLSocketFactory? = null
        try {
            val sslContext = SSLContext.getInstance(AppConstants.SSL_TYPE)

            sslContext.init(null, trustManagers, null)

            sslSocketFactory = sslContext.socketFactory
        } catch (e: NoSuchAlgorithmException) {
            KPSecurityLog.e(tag, e.toString())
        } catch (e: KeyManagementException) {
            KPSecurityLog.e(tag, e.toString())
        }

        return sslSocketFactory
    }
}
