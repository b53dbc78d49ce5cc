/*
 * Checks that a proxy on a given local port passes traffic by running a SOCKS5 exchange on a
 * single worker thread and waiting for it with a timeout. check() submits either the full-exchange
 * path or a loop over at most two resolved addresses, and each attempt opens a fresh socket that
 * it publishes in a volatile field. Publishing the socket and native probe lets the timeout path
 * or close() shut them from another thread, which unblocks the worker's reads. After close(), any
 * further check() fails at once.
 */
package app.most.phone

import android.net.VpnService
import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.jvm.Volatile
import kotlin.use
import org.json.JSONObject

class TunnelHealthProbe @JvmOverloads constructor(
    private val realExchange: Boolean = false,
    private val nativeProfile: JSONObject? = null,
    private val vpn: VpnService? = null
) : AutoCloseable {
    @Volatile
    private var closed = false
    @Volatile
    private var socket: Socket? = null
    @Volatile
    private var nativeCheck: NativeVlessProbe? = null
    /**
     * A single thread runs one check task at a time, so the socket and nativeCheck fields only
     * ever refer to the current attempt.
     */
    private val worker = Executors.newSingleThreadExecutor()

    @Throws(IOException::class)
    fun check(port: Int) {
        if (closed) throw IOException("Проверка остановлена")
        val future: Future<*> = worker.submit(Runnable {
            if (realExchange) {
                val candidate = Socket(Proxy.NO_PROXY)
                socket = candidate
                try {
                    candidate.use { verifyExchange(it, port) }
                } finally {
                    socket = null
                }
                return@Runnable
            }
            val targets = InetAddress.getAllByName("").take(2)
            var error = IOException("Не удалось проверить выход в интернет")
            for (target in targets) {
                // Stops before trying another address once closed or interrupted, rethrowing the
                // last failure or the initial message.
                if (closed || Thread.currentThread().isInterrupted) throw error
                val candidate = Socket(Proxy.NO_PROXY)
                socket = candidate
                try {
                    candidate.use { verify(it, port, target.address, 443) }
                    // Optionally confirm the route with a direct native probe.
                    nativeProfile?.let { profile ->
                        NativeVlessProbe(profile, vpn).use { nativeProbe ->
                            nativeCheck = nativeProbe
                            try {
                                nativeProbe.check()
                            } finally {
                                nativeCheck = null
                            }
                        }
                    }
                    // The first address that passes both steps ends the task; an IOException from
                    // either the SOCKS step or the native probe is kept as error, and the next
                    // address is tried.
                    return@Runnable
                } catch (failure: IOException) {
                    error = failure
                } finally {
                    socket = null
                }
            }
            // Reached when every tried address failed or none resolved; the Future delivers this
            // error to get().
            throw error
        })
        try {
            // The wait outlasts the socket read timeouts (22 s and 5 s), so a stalled read
            // normally fails inside the task first. The task's own IOException arrives wrapped in
            // ExecutionException and is caught below like a timeout.
            future.get(if (realExchange) 25L else 15L, TimeUnit.SECONDS)
        } catch (error: Exception) {
            // cancel(true) interrupts the worker, but a blocking java.net.Socket read does not
            // react to interrupts, so the published socket and native probe are closed too.
            future.cancel(true)
            runCatching { socket?.close() }
            nativeCheck?.close()
            // Restores the interrupt flag that get() cleared, so the caller's thread still sees
            // it.
            if (error is InterruptedException) Thread.currentThread().interrupt()
            throw IOException("Нет ответа через VPN", error)
        }
    }

    override fun close() {
        // Set before closing so a running loop does not start another address after its socket is
        // closed.
        closed = true
        runCatching { socket?.close() }
        nativeCheck?.close()
        worker.shutdownNow()
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun verifyExchange(socket: Socket, port: Int) {
            // A 2 s connect timeout plus a 22 s read timeout fits inside the 25 s wait in check().
            socket.connect(InetSocketAddress("", port), 2_000)
            socket.soTimeout = 22_000
            val input = DataInputStream(socket.getInputStream())
            val output = socket.getOutputStream()
            output.write(byteArrayOf())
            // The reply must be version 5 and method 0, which means no authentication.
            if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != 0) {
                throw IOException("Локальный VPN не отвечает")
            }
            output.write(byteArrayOf())
            val status = ByteArray(10)
            input.readFully(status)
            if (!status.contentEquals(byteArrayOf())) throw IOException("Нет ответа сайта через VPN")
            // The last bytes must match this ASCII marker exactly; readFully throws EOFException
            // if the stream ends first.
            val marker = "H2-EGRESS-OK".toByteArray(Charsets.US_ASCII)
            val reply = ByteArray(marker.size)
            input.readFully(reply)
            if (!reply.contentEquals(marker)) throw IOException("Проверка передачи данных не прошла")
        }

        @JvmStatic
        @Throws(IOException::class)
        fun verify(socket: Socket, port: Int, address: ByteArray, destinationPort: Int) {
            // Only raw IPv4 (4 bytes) or IPv6 (16 bytes) addresses match the address types written
            // below.
            require(address.size == 4 || address.size == 16)
            socket.connect(InetSocketAddress("", port), 2_000)
            socket.soTimeout = 5_000
            val input = DataInputStream(socket.getInputStream())
            val output = socket.getOutputStream()
            output.write(byteArrayOf())
            if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != 0) {
                throw IOException("Локальный VPN не отвечает")
            }
            // SOCKS5 CONNECT: version 5, command 1, reserved 0, address type 1 for IPv4 or 4 for
            // IPv6, then the address and a big-endian port; for example, 443 becomes bytes 1 and
            // 187 (1×256+187).
            output.write(byteArrayOf(5, 1, 0, if (address.size == 4) 1 else 4)
                .plus(address)
                .plus(byteArrayOf((destinationPort ushr 8).toByte(), destinationPort.toByte())))
            // The reply must carry version 5, status 0 (succeeded) and reserved 0.
            if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != 0 || input.readUnsignedByte() != 0) {
                throw IOException("Сервер не открыл исходящее соединение")
            }
            // Skip the bound address and port of the reply.
            val remaining = when (input.readUnsignedByte()) {
                1 -> 4
                3 -> input.readUnsignedByte()
                4 -> 16
                else -> throw IOException("Неверный ответ VPN")
            }
            // The +2 covers the port bytes, so an IPv4 reply consumes 6 bytes here and a 9-byte
            // domain consumes 11.
            input.readFully(ByteArray(remaining + 2))
        }
    }
}
