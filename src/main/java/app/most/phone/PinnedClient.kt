package app.most.phone

import java.net.Proxy
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509ExtendedTrustManager
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

/**
 * Clients that trust a server only when the SHA-256 of its leaf certificate's DER equals the pin
 * of the endpoint being reached. Each client gets its own dispatcher and pool; callers shut them
 * down.
 */
object PinnedClient {
    @JvmStatic
    fun create(pins: Map<String, String>): OkHttpClient {
        val byAddress = pins.entries.associate { (endpoint, pin) -> address(endpoint) to pin }
        val manager = object : X509ExtendedTrustManager() {
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String, socket: Socket) =
                check(chain, (socket as? SSLSocket)?.handshakeSession?.let { "${it.peerHost}:${it.peerPort}" })
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String, engine: SSLEngine) =
                check(chain, "${engine.peerHost}:${engine.peerPort}")
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) = check(chain, null)
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String, socket: Socket) = throw CertificateException()
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String, engine: SSLEngine) = throw CertificateException()
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) = throw CertificateException()
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()

            private fun check(chain: Array<out X509Certificate>, peer: String?) {
                val pin = peer?.let { byAddress[it.lowercase(Locale.ROOT).removePrefix("[").replace("]:", ":")] }
                val leaf = chain.firstOrNull()
                if (pin == null || leaf == null) throw CertificateException("Сертификат сервера не совпал.")
                if (!MessageDigest.isEqual(HardwareBinding.hash(leaf.encoded).toByteArray(), pin.toByteArray())) {
                    throw CertificateException("Сертификат сервера не совпал.")
                }
                leaf.checkValidity()
            }
        }
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf(manager), null)
        return OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .followRedirects(false)
            .followSslRedirects(false)
            .dispatcher(Dispatcher())
            .connectionPool(ConnectionPool())
            .sslSocketFactory(context.socketFactory, manager)
            .build()
    }

    /** "https://Host:443/pc/x" and "https://host" both become "host:443". */
    private fun address(endpoint: String): String {
        val uri = URI(endpoint)
        val host = uri.host.orEmpty().removeSurrounding("[", "]").lowercase(Locale.ROOT)
        return "$host:${if (uri.port == -1) 443 else uri.port}"
    }
}
