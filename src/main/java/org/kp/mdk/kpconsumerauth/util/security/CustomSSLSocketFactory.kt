/*
 * Wraps a TLS context built from the given trust manager as a socket factory, so every socket it
 * opens, or layers over an existing connection, checks certificates through that manager. Each
 * createSocket overload hands its arguments to the context's own factory. It then passes the
 * result through one helper that enables every protocol the socket supports. Cipher suite queries
 * go straight to the same factory. The context is initialised in the constructor, before any
 * socket can be created.
 */
package org.kp.mdk.kpconsumerauth.util.security

import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.net.UnknownHostException
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager

class CustomSSLSocketFactory @Throws(
    NoSuchAlgorithmException::class,
    KeyManagementException::class,
    KeyStoreException::class,
    UnrecoverableKeyException::class
) constructor(truststore: KeyStore?, tm: TrustManager?) : SSLSocketFactory() {

    val tag: String = this::class.java.simpleName
    /**
     * Requested as TLSv1.2, but the helper below later widens each socket to all of its supported
     * protocols.
     */
    internal var sslContext: SSLContext = SSLContext.getInstance("TLSv1.2")

    init {
        // No key managers are given, so no client certificate is offered; a null random source
        // lets the platform pick its default.
        sslContext.init(null, arrayOf(tm), null)
    }

    private fun enableAllSupportedProtocols(socket: Socket?): Socket? {
        // A null socket or one that is not a TLS socket passes through unchanged.
        if (socket != null && socket is SSLSocket) {
            val protocols = socket.supportedProtocols
            // Replaces the default enabled set with the full supported set, which can include
            // protocols the provider does not enable by default.
            socket.enabledProtocols = protocols
        }
        return socket
    }

    @Throws(IOException::class)
    override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): Socket? =
        enableAllSupportedProtocols(
            sslContext.socketFactory.createSocket(socket, host, port, autoClose)
        )

    override fun getDefaultCipherSuites(): Array<String> {
        return sslContext.socketFactory.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return sslContext.socketFactory.supportedCipherSuites
    }

    @Throws(IOException::class)
    override fun createSocket(): Socket? =
        enableAllSupportedProtocols(sslContext.socketFactory.createSocket())

    @Throws(IOException::class, UnknownHostException::class)
    override fun createSocket(host: String, port: Int): Socket? =
        enableAllSupportedProtocols(sslContext.socketFactory.createSocket(host, port))

    @Throws(IOException::class, UnknownHostException::class)
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket? =
        enableAllSupportedProtocols(sslContext.socketFactory.createSocket(host, port, localHost, localPort))

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress, port: Int): Socket? =
        enableAllSupportedProtocols(sslContext.socketFactory.createSocket(host, port))

    @Throws(IOException::class)
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket? =
        enableAllSupportedProtocols(sslContext.socketFactory.createSocket(address, port, localAddress, localPort))
}
