/*
 * Runs a one-off VLESS-over-WebSocket-over-TLS handshake against the first node of an outbound
 * JSON profile and throws an IOException unless the server answers with the expected two-byte
 * reply. check builds a throwaway OkHttp client whose sockets are protected from the VPN, opens a
 * WebSocket, sends a fixed request and blocks on a latch until a listener callback settles the
 * outcome. close may be called from another thread: it sets the shared closed flag and cancels the
 * socket held in current, which makes check fail with a "stopped" error.
 */
package app.most.phone

import android.net.VpnService
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.net.SocketFactory
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

internal class NativeVlessProbe(
    private val outbound: JSONObject,
    private val vpn: VpnService?,
) : AutoCloseable {
    /**
     * Written by close and read by check and by the listener callbacks on OkHttp threads, so it
     * must stay volatile.
     */
    @Volatile
    private var closed = false
    /**
     * Holds the live WebSocket so close can cancel it. Both close and the finally block clear it
     * with getAndSet, so each socket is cancelled from one side only.
     */
    private val current = AtomicReference<WebSocket?>()

    @Throws(IOException::class)
    fun check() {
        val stream = outbound.getJSONObject("streamSettings")
        val node = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        val ws = stream.getJSONObject("wsSettings")
        val path = ws.getString("path")
        // Only vless over ws with tls passes, and the path must be /tunnel/vless/ or /vpn/<slug>/
        // followed by a 16 to 256 character token. Any other profile is refused before a
        // connection is made.
        if (!(
            outbound.optString("protocol") == "vless" &&
                stream.optString("network") == "ws" &&
                stream.optString("security") == "tls" &&
                Regex("/(?:tunnel/vless|vpn/[a-z0-9_-]+)/[A-Za-z0-9_-]{16,256}")
                    .matches(path)
            )
        ) {
            throw IOException("Профиль не поддерживает безопасную проверку VLESS")
        }
        val tls = stream.getJSONObject("tlsSettings")
        if (tls.optBoolean("allowInsecure")) throw IOException("Небезопасный TLS-профиль")
        val host = node.getString("address")
        val port = node.getInt("port")
        // With no serverName this falls back to the node address. Brackets are stripped and then
        // put back only for IPv6 literals, so "[::1]" and "::1" both end up as "[::1]" in the URL.
        val name = tls.optString("serverName", host).removePrefix("[").removeSuffix("]")
        val formatted = if (name.contains(':')) "[$name]" else name
        val endpoint = "https://$formatted:$port"
        // A non-empty pin switches to PinnedClient, keyed by the same https endpoint string that
        // the request URL uses.
        val pin = tls.optString("pinnedPeerCertSha256")
        val base = (
            if (pin.isNotEmpty()) PinnedClient.create(mapOf(endpoint to pin))
            else OkHttpClient.Builder().proxy(Proxy.NO_PROXY).build()
        ).newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS)
            .socketFactory(ProtectedSockets(vpn))
            .dns(object : Dns {
                // The TLS name is resolved to the node address, so SNI and the URL carry
                // serverName while the TCP connection goes to the configured host. Other names
                // resolve normally.
                override fun lookup(hostname: String): List<InetAddress> =
                    InetAddress.getAllByName(if (hostname.equals(name, true)) host else hostname).toList()
            })
            .build()
        try {
            // This catches a close that happened before the client was built.
            if (closed) throw IOException("Проверка остановлена")
            val done = CountDownLatch(1)
            val failure = AtomicReference<IOException?>()
            val id = UUID.fromString(
                node.getJSONArray("users").getJSONObject(0).getString("id"),
            )
            // The buffer is 1+16+1+1+2+1+4 = 26 bytes: version 0, the 16 UUID bytes, an addon
            // length of 0, command 1, port 443 as a short, address type 1 and four address bytes.
            // allocate throws if any more bytes are added.
            val request = ByteBuffer.allocate(26)
                .put(0).putLong(id.mostSignificantBits).putLong(id.leastSignificantBits)
                .put(0).put(1).putShort(443).put(1)
                .put(byteArrayOf(94, -28, 112, -3)).array()
            val builder = Request.Builder().url(endpoint + path)
            // A "Host" key in wsSettings.headers, matched in any case, wins. Otherwise
            // wsSettings.host is used, and failing that the TLS name.
            ws.optJSONObject("headers")?.keys()?.asSequence()
                ?.firstOrNull { it.equals("Host", true) }
                ?.let { key -> builder.header("Host", ws.optJSONObject("headers").getString(key)) }
                ?: builder.header("Host", ws.optString("host", name))
            // Every callback path counts the latch down. check reads failure only after the latch
            // opens, so success means no callback recorded an error before that point.
            val socket = base.newWebSocket(builder.build(), object : WebSocketListener() {
                private val answer = ByteArrayOutputStream()
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    if (closed || !webSocket.send(request.toByteString())) {
                        failure.set(IOException("Проверка остановлена"))
                        done.countDown()
                    }
                }
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    // Replies that would grow past 258 bytes are rejected without being buffered.
                    if (answer.size() + bytes.size > 258) {
                        failure.set(IOException("Неверный ответ VLESS"))
                        done.countDown()
                        return
                    }
                    answer.write(bytes.toByteArray())
                    // Once two bytes have arrived the whole buffer must be exactly [0, 0]. A first
                    // frame carrying, for example, three bytes fails this comparison.
                    if (answer.size() >= 2) {
                        if (!answer.toByteArray().contentEquals(byteArrayOf(0, 0))) {
                            failure.set(IOException("Сервер не подтвердил VLESS-маршрут"))
                        }
                        done.countDown()
                    }
                }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    failure.set(IOException("Неверный ответ VLESS"))
                    done.countDown()
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    failure.set(IOException("Нет ответа выбранного VLESS-маршрута", t))
                    done.countDown()
                }
                // A close from the server before two bytes arrive counts as a failure. After that
                // it only releases the latch.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    if (answer.size() < 2) failure.set(IOException("VLESS-маршрут закрыт"))
                    done.countDown()
                }
            })
            // Storing the socket before checking closed again means a close that races with
            // newWebSocket still cancels it, either here or inside close.
            current.set(socket)
            if (closed) socket.cancel()
            // This matches the 10-second callTimeout. If the latch times out, the probe reports no
            // answer.
            if (!done.await(10, TimeUnit.SECONDS)) throw IOException("Нет ответа выбранного VLESS-маршрута")
            failure.get()?.let { throw it }
            if (closed) throw IOException("Проверка остановлена")
        } finally {
            // The client exists only for this check, so its pooled connections are evicted and its
            // dispatcher executor is shut down on every exit path.
            current.getAndSet(null)?.cancel()
            base.connectionPool.evictAll()
            base.dispatcher.executorService.shutdown()
        }
    }

    /**
     * This can run while check is blocked on another thread. Cancelling triggers onFailure, which
     * releases the latch.
     */
    override fun close() {
        closed = true
        current.getAndSet(null)?.cancel()
    }

    private class ProtectedSockets(private val vpn: VpnService?) : SocketFactory() {
        override fun createSocket(): Socket = Socket(Proxy.NO_PROXY).also {
            // The socket is bound to an ephemeral local port before protect is called. If
            // protection fails while a VPN is given, the socket is closed and the factory throws.
            it.bind(InetSocketAddress(0))
            if (vpn != null && !vpn.protect(it)) {
                it.close()
                throw IOException("Не удалось защитить проверочный сокет")
            }
        }
        /**
         * Connects with a 4-second timeout and closes the socket on any error, so a failed connect
         * leaves no open socket behind.
         */
        private fun connect(host: String, port: Int): Socket = createSocket().also {
            try {
                it.connect(InetSocketAddress(host, port), 4000)
            } catch (error: Exception) {
                it.close()
                throw error
            }
        }
        /**
         * These overloads ignore the requested local address and port and always connect from the
         * bound ephemeral port.
         */
        override fun createSocket(host: String, port: Int): Socket = connect(host, port)
        override fun createSocket(
            host: String,
            port: Int,
            localAddress: InetAddress,
            localPort: Int,
        ): Socket = connect(host, port)
        override fun createSocket(host: InetAddress, port: Int): Socket =
            connect(host.hostAddress, port)
        override fun createSocket(
            host: InetAddress,
            port: Int,
            localAddress: InetAddress,
            localPort: Int,
        ): Socket = connect(host.hostAddress, port)
    }
}
